/*
 * Carries a user-facing error message and a fixed exit code of -1 for KeyToolExceptionHandler.
 */
package com.teltalio.gematik.kim.clientmodul.keytool;

@SuppressWarnings("serial")
public class KeyToolException extends RuntimeException {
    private final int exitCode = -1;

    public KeyToolException(String message) {
        super(message);
    }

    public int getExitCode() {
        return exitCode;
    }
}
