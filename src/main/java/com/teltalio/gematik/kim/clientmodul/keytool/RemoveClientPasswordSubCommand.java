/*
 * Deletes both credential entries, username and password, stored for a partner in an existing key
 * store. The aliases come from StoreAliasUtil, exactly as in AddClientPasswordSubCommand. The
 * store file must already exist. After loading, both aliases are deleted in memory and the whole
 * store is written back.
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

@CommandLine.Command(name = "remove-client-password", description = {"Removes a client authentication username and password from the clientmodul KeyStore"})
public class RemoveClientPasswordSubCommand implements Callable<Integer> {

    @CommandLine.Option(names = {"-k", "--key-store"}, required = true, description = {"The KeyStore file from which the client authentication is deleted"})
    private String keyStorePath;

    @CommandLine.Option(names = {"-o", "--other-partner"}, required = true, description = {"The partner identifier for which the client auth credentials is deleted. "
            + "This parameter is used to generate the aliases, the correct suffixes (_PASSWORD-cred$u and _PASSWORD-cred$p) are automatically added and both entries are deleted."})
    private String partnerType;

    @Override
    public Integer call() {
        String aliasUsername;
        String aliasPassword;
        try {
            // Resolves both aliases before touching any file, so an unknown partner type leaves
            // the store unchanged.
            TlsPartnerType tlsPartnerType = TlsPartnerType.valueOf(partnerType);
            aliasUsername = StoreAliasUtil.getCredentialsAliasUsername(tlsPartnerType);
            aliasPassword = StoreAliasUtil.getCredentialsAliasPassword(tlsPartnerType);
        } catch (IllegalArgumentException e) {
            throw new KeyToolException(String.format("Unknown partnerType %s, possible values are: %s", partnerType, Arrays.toString(TlsPartnerType.values())));
        }

        File keyStoreFile = new File(keyStorePath);

        // Refusing a missing file keeps loadOrCreateStore from creating one.
        if (!keyStoreFile.exists()) {
            throw new KeyToolException(String.format("KeyStore file doesn't exist: %s", keyStoreFile));
        }

        if (keyStoreFile.isDirectory()) {
            throw new KeyToolException(String.format("KeyStore exists and is a directory %s", keyStorePath));
        }

        KeyStore keyStore = KeyToolHelper.loadOrCreateStore(keyStoreFile, StoreType.KEY_STORE);

        try {
            // The error is raised only when neither alias exists; if just one of them is present,
            // the code goes on to delete both.
            if (!keyStore.containsAlias(aliasUsername) && !keyStore.containsAlias(aliasPassword)) {
                throw new KeyToolException(String.format("Credentials entries for partner %s doesn't exist in KeyStore.", partnerType));
            }
            // The username entry is deleted first. If either delete throws, writeStore is skipped
            // and the file keeps both entries.
            keyStore.deleteEntry(aliasUsername);
            keyStore.deleteEntry(aliasPassword);
        } catch (KeyStoreException e) {
            throw new KeyToolException(String.format("Couldn't delete credentials entries for partner %s from KeyStore.", partnerType));
        }

        // Both deletions are saved together in one rewrite of the file.
        KeyToolHelper.writeStore(keyStoreFile, keyStore, StoreType.KEY_STORE);

        KeyToolHelper.log(String.format("Successfully deleted private key entry for partner %s from KeyStore", partnerType));

        return 0;
    }
}
