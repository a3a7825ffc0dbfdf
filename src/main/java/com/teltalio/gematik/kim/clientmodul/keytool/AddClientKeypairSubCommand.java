/*
 * Imports a client private key into the key store under an alias derived from the partner type.
 * Picocli fills the fields from the command line before call runs. call then checks the partner
 * type and both paths, and opens the store through KeyToolHelper, creating it if needed. It reads
 * the key entry with TlsFileUtils, sets it under the alias, and writes the whole store back to the
 * same file. Any failure is raised as KeyToolException, which KeyToolExceptionHandler turns into
 * an error message and exit code.
 */
package com.teltalio.gematik.kim.clientmodul.keytool;

import com.teltalio.gematik.kim.clientmodul.keytool.helper.StoreAliasUtil;
import com.teltalio.gematik.kim.clientmodul.keytool.helper.StoreType;
import com.teltalio.gematik.kim.clientmodul.keytool.helper.TlsFileUtils;
import com.teltalio.gematik.kim.clientmodul.keytool.helper.TlsPartnerType;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "add-client-keypair", description = {"Adds a private key for the clientmodul to the KeyStore"})
public class AddClientKeypairSubCommand implements Callable<Integer> {

    @CommandLine.Option(names = {"-k", "--key-store"}, required = true, description = {"The KeyStore file in which the client private key is stored"})
    private String keyStorePath;

    // Must match a TlsPartnerType constant name exactly; the alias is derived from it, not taken
    // as given.
    @CommandLine.Option(names = {"-o", "--other-partner"}, required = true, description = {"The partner identifier for which the client private key file is added. "
            + "This parameter is used to generate the alias, the correct suffix (_CERTIFICATE-pk) is automatically added."})
    private String partnerType;

    @CommandLine.Parameters(arity = "1..1", paramLabel = "<private key file>", description = {"The private key file to import"})
    private String pkPath;

    // Interactive, so picocli prompts for the value instead of taking it from the command line; it
    // unlocks the key file, not the store.
    @CommandLine.Option(names = {"-p", "--private-key-password"}, required = true, interactive = true, description = {"The password for the provided private key file."})
    private String password;

    @Override
    public Integer call() {
        String alias;
        try {
            // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name;
            // an IllegalArgumentException from getPrivateKeyAlias is reported with the same
            // message.
            TlsPartnerType tlsPartnerType = TlsPartnerType.valueOf(partnerType);
            alias = StoreAliasUtil.getPrivateKeyAlias(tlsPartnerType);
        } catch (IllegalArgumentException e) {
            throw new KeyToolException(String.format("Unknown partnerType %s, possible values are: %s", partnerType, Arrays.toString(TlsPartnerType.values())));
        }

        File keyStoreFile = new File(keyStorePath);

        // Only a directory is rejected; a missing store file is allowed because loadOrCreateStore
        // creates it.
        if (keyStoreFile.isDirectory()) {
            throw new KeyToolException(String.format("KeyStore exists and is a directory %s", keyStorePath));
        }

        File pkFile = new File(pkPath);

        if (!pkFile.exists() || pkFile.isDirectory()) {
            throw new KeyToolException(String.format("Private key file %s does not exist", pkPath));
        }

        // The store file is created on disk before the key file is read, so a failed read still
        // leaves a new empty store.
        KeyStore keyStore = KeyToolHelper.loadOrCreateStore(keyStoreFile, StoreType.KEY_STORE);
        String keyStorePassword = KeyToolHelper.getStorePwd(StoreType.KEY_STORE);

        Optional<KeyStore.PrivateKeyEntry> privateKeyEntry = TlsFileUtils.readPrivateKeyEntryFromPkcs12File(pkFile, password);

        if (privateKeyEntry.isEmpty()) {
            throw new KeyToolException("Couldn't read private key from file");
        }
        // The entry is protected with the same derived password as the store itself.
        KeyStore.PasswordProtection protectionParameter = new KeyStore.PasswordProtection(keyStorePassword.toCharArray());

        try {
            // An entry that already exists under this alias is replaced.
            keyStore.setEntry(alias, privateKeyEntry.get(), protectionParameter);
        } catch (KeyStoreException e) {
            throw new KeyToolException("Couldn't add private key file to KeyStore");
        }

        // Until this write, the change exists only in the in-memory store.
        KeyToolHelper.writeStore(keyStoreFile, keyStore, StoreType.KEY_STORE);

        KeyToolHelper.log(String.format("Successfully added new private key for partner %s to KeyStore", partnerType));

        return 0;
    }
}
