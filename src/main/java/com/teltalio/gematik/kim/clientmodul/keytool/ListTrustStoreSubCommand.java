/*
 * Prints the aliases of an existing trust store, along with the subject and validity of each X.509
 * certificate.
 */
package com.teltalio.gematik.kim.clientmodul.keytool;

import com.teltalio.gematik.kim.clientmodul.keytool.helper.StoreType;

import java.io.File;
import java.security.KeyStore;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "list-truststore", description = {"Lists stored certificates in the TrustStore"})
public class ListTrustStoreSubCommand implements Callable<Integer> {

    @CommandLine.Option(names = {"-t", "--trust-store"}, required = true, description = {"The TrustStore file whose content is listed"})
    private String trustStorePath;

    @Override
    public Integer call() {
        File trustStoreFile = new File(trustStorePath);

        // Without this check, loadOrCreateStore would create an empty trust store file, which
        // listing should not do.
        if (!trustStoreFile.exists()) {
            throw new KeyToolException(String.format("TrustStore file doesn't exist: %s", trustStoreFile));
        }

        if (trustStoreFile.isDirectory()) {
            throw new KeyToolException(String.format("TrustStore exists and is a directory: %s", trustStorePath));
        }

        // Uses the trust-store password, so a key store file given here fails to load.
        KeyStore trustStore = KeyToolHelper.loadOrCreateStore(trustStoreFile, StoreType.TRUST_STORE);
        KeyToolHelper.listStoreContent(trustStore);

        return 0;
    }
}
