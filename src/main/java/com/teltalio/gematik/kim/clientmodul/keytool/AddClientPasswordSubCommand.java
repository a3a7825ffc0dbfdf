/*
 * Stores a username and password for a partner as two secret-key entries in the key store. The
 * aliases are derived from the partner type, which must name a TlsPartnerType constant. Each value
 * is UTF-8 encoded and then Base64 encoded. It is wrapped in a SecretKeySpec labelled AES, so the
 * store can hold it as a SecretKeyEntry. The store is loaded or created through KeyToolHelper,
 * both entries are set under the derived store password, and the file is rewritten. Failures are
 * reported as KeyToolException.
 */
package com.teltalio.gematik.kim.clientmodul.keytool;

import com.teltalio.gematik.kim.clientmodul.keytool.helper.StoreAliasUtil;
import com.teltalio.gematik.kim.clientmodul.keytool.helper.StoreType;
import com.teltalio.gematik.kim.clientmodul.keytool.helper.TlsPartnerType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import picocli.CommandLine;

@CommandLine.Command(name = "add-client-password", description = {"Adds a client username and password for the clientmodul to the KeyStore"})
public class AddClientPasswordSubCommand implements Callable<Integer> {

    @CommandLine.Option(names = {"-k", "--key-store"}, required = true, description = {"The KeyStore file in which the credentials are stored"})
    private String keyStorePath;

    @CommandLine.Option(names = {"-o", "--other-partner"}, required = true, description = {"The partner identifier for which the credentials are added. "
            + "This parameter is used to generate the alias, the correct suffixes (_PASSWORD-cred$u and _PASSWORD-cred$p) are automatically added."})
    private String partnerType;

    // Both options are interactive, so picocli prompts for their values rather than reading them
    // as plain arguments.
    @CommandLine.Option(names = {"-u", "--username"}, required = true, interactive = true, description = {"The username for authentication."})
    private String username;

    @CommandLine.Option(names = {"-p", "--password"}, required = true, interactive = true, description = {"The password for authentication."})
    private String password;

    @Override
    public Integer call() {
        String aliasUsername;
        String aliasPassword;
        try {
            // An IllegalArgumentException from valueOf or from either alias lookup becomes the
            // unknown-partner error below.
            TlsPartnerType tlsPartnerType = TlsPartnerType.valueOf(partnerType);
            aliasUsername = StoreAliasUtil.getCredentialsAliasUsername(tlsPartnerType);
            aliasPassword = StoreAliasUtil.getCredentialsAliasPassword(tlsPartnerType);
        } catch (IllegalArgumentException e) {
            throw new KeyToolException(String.format("Unknown partnerType %s, possible values are: %s", partnerType, Arrays.toString(TlsPartnerType.values())));
        }

        File keyStoreFile = new File(keyStorePath);

        // A missing file is accepted and created by loadOrCreateStore; only a directory path is
        // refused.
        if (keyStoreFile.isDirectory()) {
            throw new KeyToolException(String.format("KeyStore exists and is a directory %s", keyStorePath));
        }

        KeyStore keyStore = KeyToolHelper.loadOrCreateStore(keyStoreFile, StoreType.KEY_STORE);
        String keyStorePassword = KeyToolHelper.getStorePwd(StoreType.KEY_STORE);
        KeyStore.PasswordProtection protectionParameter = new KeyStore.PasswordProtection(keyStorePassword.toCharArray());

        // wrap Base64-encoded username as secret key entry
        byte[] encodedUsername = Base64.getEncoder().encode(username.getBytes(StandardCharsets.UTF_8));
        // The AES label only lets the bytes be kept as a secret key. The length is not checked
        // against AES key sizes.
        SecretKey secretKeyUsername = new SecretKeySpec(encodedUsername, 0, encodedUsername.length, "AES");
        KeyStore.SecretKeyEntry secretKeyEntryUsername = new KeyStore.SecretKeyEntry(secretKeyUsername);

        // wrap Base64-encoded password as secret key entry
        byte[] encodedPassword = Base64.getEncoder().encode(password.getBytes(StandardCharsets.UTF_8));
        SecretKey secretKeyPassword = new SecretKeySpec(encodedPassword, 0, encodedPassword.length, "AES");
        KeyStore.SecretKeyEntry secretKeyEntryPassword = new KeyStore.SecretKeyEntry(secretKeyPassword);

        try {
            // If the second setEntry fails, the first entry exists only in memory, because the
            // exception skips writeStore and the file stays unchanged.
            keyStore.setEntry(aliasUsername, secretKeyEntryUsername, protectionParameter);
            keyStore.setEntry(aliasPassword, secretKeyEntryPassword, protectionParameter);
        } catch (KeyStoreException e) {
            throw new KeyToolException("Couldn't add private key file to KeyStore");
        }

        // Writes both new entries together in one rewrite of the store file.
        KeyToolHelper.writeStore(keyStoreFile, keyStore, StoreType.KEY_STORE);

        KeyToolHelper.log(String.format("Successfully added new private key for partner %s to KeyStore", partnerType));

        return 0;
    }
}
