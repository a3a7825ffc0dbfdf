/*
 * Serves as the command-line entry point. It registers the BouncyCastle provider, lets picocli
 * parse the arguments and run the selected subcommand, and exits the process with that command's
 * exit code.
 */
package com.teltalio.gematik.kim.clientmodul.keytool;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import picocli.CommandLine;

@CommandLine.Command(name = "KeyTool",
        subcommands = {AddTrustedCertificateSubCommand.class,
                AddClientKeypairSubCommand.class,
                AddClientPasswordSubCommand.class,
                ListTrustStoreSubCommand.class,
                ListKeyStoreSubCommand.class,
                RemoveTrustedCertificateSubCommand.class,
                RemoveClientKeypairSubCommand.class,
                RemoveClientPasswordSubCommand.class,
                CommandLine.HelpCommand.class},
        description = {"This tool manages certificates and keys for the clientmodul"})
public class KeyTool {

    public static void main(String[] args) {
        // Must precede any command, because KeyToolHelper asks for a "BKS" KeyStore, and that type
        // comes from this provider. Position 1 makes the provider the first one consulted.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);

        // Without this handler, a KeyToolException would get picocli's default handling instead of
        // its own message and exit code.
        int exitCode = new CommandLine(new KeyTool())
                .setExecutionExceptionHandler(new KeyToolExceptionHandler())
                .execute(args);

        System.exit(exitCode);
    }
}
