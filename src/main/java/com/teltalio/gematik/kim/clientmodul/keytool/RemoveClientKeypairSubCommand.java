/*
 * Deletes a partner's private key entry from an existing key store. The alias is derived from the
 * partner type in the same way as in AddClientKeypairSubCommand, so the entry that command wrote
 * is the one removed. After the alias is resolved and the file checked, the store is loaded, the
 * entry is deleted, and the store is written back.
 */
package com.teltalio.gematik.kim.clientmodul.keytool;

import com.teltalio.gematik.kim.clientmodul.keytool.helper.StoreAliasUtil;
import com.teltalio.gematik.kim.clientmodul.keytool.helper.StoreType;
import com.teltalio.gematik.kim.clientmodul.keytool.helper.TlsPartnerType;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "remove-client-keypair", description = {"Removes a client authentication private key from the clientmodul KeyStore"})
public class RemoveClientKeypairSubCommand implements Callable<Integer> {

    @CommandLine.Option(names = {"-k", "--key-store"}, required = true, description = {"The KeyStore file from which the client authentication is deleted"})
    private String keyStorePath;

    @CommandLine.Option(names = {"-o", "--other-partner"}, required = true, description = {"The partner identifier for which the client auth certificate is deleted. "
            + "This parameter is used to generate the alias, the correct suffix (_CERTIFICATE-pk) is automatically added."})
    private String partnerType;

    @Override
    public Integer call() {
        String alias;
        try {
            // Partner names are matched case-sensitively against TlsPartnerType constants; a
            // failure here stops the command before any file is touched.
            TlsPartnerType tlsPartnerType = TlsPartnerType.valueOf(partnerType);
            alias = StoreAliasUtil.getPrivateKeyAlias(tlsPartnerType);
        } catch (IllegalArgumentException e) {
            throw new KeyToolException(String.format("Unknown partnerType %s, possible values are: %s", partnerType, Arrays.toString(TlsPartnerType.values())));
        }

        File keyStoreFile = new File(keyStorePath);

        // Required, so a missing file is reported instead of being created empty by
        // loadOrCreateStore.
        if (!keyStoreFile.exists()) {
            throw new KeyToolException(String.format("KeyStore file doesn't exist: %s", keyStoreFile));
        }

        if (keyStoreFile.isDirectory()) {
            throw new KeyToolException(String.format("KeyStore exists and is a directory %s", keyStorePath));
        }

        KeyStore keyStore = KeyToolHelper.loadOrCreateStore(keyStoreFile, StoreType.KEY_STORE);

        try {
            if (!keyStore.containsAlias(alias)) {
                // A KeyToolException thrown here is not caught by the KeyStoreException clause
                // below, so the "doesn't exist" message is kept.
                throw new KeyToolException(String.format("Private key entry for partner %s doesn't exist in KeyStore.", partnerType));
            }
            keyStore.deleteEntry(alias);
        } catch (KeyStoreException e) {
            throw new KeyToolException(String.format("Couldn't delete private key entry for partner %s from KeyStore.", partnerType));
        }

        // The deletion reaches the file only through this rewrite.
        KeyToolHelper.writeStore(keyStoreFile, keyStore, StoreType.KEY_STORE);

        KeyToolHelper.log(String.format("Successfully deleted private key entry for partner %s from KeyStore", partnerType));

        return 0;
    }
}
