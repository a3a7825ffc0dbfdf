/*
 * Turns exceptions thrown by a subcommand into an error line on picocli's error stream and a
 * process exit code.
 */
package com.teltalio.gematik.kim.clientmodul.keytool;

import picocli.CommandLine;

public class KeyToolExceptionHandler implements CommandLine.IExecutionExceptionHandler {

    @Override
    public int handleExecutionException(Exception ex, CommandLine commandLine, CommandLine.ParseResult parseResult) {
        // The message of a KeyToolException is printed as is, and its exit code, always -1, is
        // returned.
        if (ex instanceof KeyToolException) {
            KeyToolException keyToolException = (KeyToolException) ex;
            commandLine.getErr().println(commandLine.getColorScheme().errorText(ex.getMessage()));
            return keyToolException.getExitCode();
        }
        // any other exception will be handled as "normal"
        commandLine.getErr().println(commandLine.getColorScheme().errorText("Invocation of Keytool failed with an exception."));
        // If a mapper from exceptions to exit codes is configured, it decides the code; otherwise
        // the command's configured exit code for execution exceptions is used.
        return commandLine.getExitCodeExceptionMapper() != null ? commandLine.getExitCodeExceptionMapper().getExitCode(ex) : commandLine.getCommandSpec().exitCodeOnExecutionException();
    }

}
