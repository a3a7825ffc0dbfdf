/*
 * Prints the aliases of an existing key store, and for each X.509 certificate entry its subject
 * and validity dates.
 */
package com.teltalio.gematik.kim.clientmodul.keytool;

import com.teltalio.gematik.kim.clientmodul.keytool.helper.StoreType;

import java.io.File;
import java.security.KeyStore;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "list-keystore", description = {"Lists stored certificates in the KeyStore"})
public class ListKeyStoreSubCommand implements Callable<Integer> {

    @CommandLine.Option(names = {"-k", "--key-store"}, required = true, description = {"The KeyStore file whose content is listed"})
    private String keyStorePath;

    @Override
    public Integer call() {
        File keyStoreFile = new File(keyStorePath);

        // Checked first, so that listing never goes through the create branch of loadOrCreateStore
        // and leaves a new empty file behind.
        if (!keyStoreFile.exists()) {
            throw new KeyToolException(String.format("KeyStore file doesn't exist: %s", keyStorePath));
        }

        if (keyStoreFile.isDirectory()) {
            throw new KeyToolException(String.format("KeyStore exists and is a directory: %s", keyStorePath));
        }

        // Opens the store with the key-store password; a store written with another password fails
        // to load.
        KeyStore keyStore = KeyToolHelper.loadOrCreateStore(keyStoreFile, StoreType.KEY_STORE);
        KeyToolHelper.listStoreContent(keyStore);

        return 0;
    }
}
