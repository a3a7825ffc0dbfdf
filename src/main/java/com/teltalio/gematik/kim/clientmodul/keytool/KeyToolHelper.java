/*
 * Provides the shared store handling used by every subcommand: load or create a BKS store file,
 * write it back, derive its password, and list its aliases. The password comes from getStorePwd
 * and is recomputed on each call. A store can therefore be reopened only where that method returns
 * the same string it was written with; otherwise loading fails with "Couldn't load KeyStore."
 */
package com.teltalio.gematik.kim.clientmodul.keytool;

import com.teltalio.gematik.kim.clientmodul.keytool.helper.StoreType;
import com.teltalio.gematik.kim.clientmodul.keytool.helper.SystemInfoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class KeyToolHelper {

    private static final Logger LOG = LoggerFactory.getLogger(KeyToolHelper.class);

    /**
     * Key stores and trust stores both use this type, which requires the BouncyCastle provider
     * registered in KeyTool.main.
     */
    public static final String KEYSTORE_TYPE = "BKS";

    private KeyToolHelper() {
    }

    static KeyStore loadOrCreateStore(File file, StoreType storeType) {
        char[] storePwd = getStorePwd(storeType).toCharArray();
        KeyStore store = null;

        // Any load failure is reported as one generic KeyToolException, so a wrong password and a
        // corrupt file look the same to the user.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                store = KeyStore.getInstance(KEYSTORE_TYPE);
                store.load(in, storePwd);
            } catch (Exception e) {
                throw new KeyToolException("Couldn't load KeyStore.");
            }
        }

        // Reached only when the file did not exist, because a failed load already threw.
        if (store == null) {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                store = KeyStore.getInstance(KEYSTORE_TYPE);
                // Initialises an empty store, which is saved at once so that the file exists
                // before the caller changes anything.
                store.load(null, null);
                store.store(fos, storePwd);
            } catch (Exception e) {
                throw new KeyToolException("Couldn't create KeyStore.");
            }
        }

        return store;
    }

    /**
     * Overwrites the whole file with the current contents of the in-memory store.
     */
    static void writeStore(File file, KeyStore store, StoreType storeType) {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            store.store(fos, getStorePwd(storeType).toCharArray());
        } catch (Exception e) {
            throw new KeyToolException("Couldn't save KeyStore.");
        }
    }

    static String getStorePwd(StoreType type) {
        // use HW info as part of store password
        String hwKey = SystemInfoUtil.collectHwInfo();
        // The value from collectHwInfo plus the StoreType identifier, so the key store and the
        // trust store get different passwords.
        return hwKey + type.getStoreIdentifier();
    }

    static void listStoreContent(KeyStore store) {
        try {
            Enumeration<String> aliases = store.aliases();

            log("List:");
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Returns null for an alias with no certificate, such as a secret-key entry; that
                // alias is printed without details.
                Certificate certificate = store.getCertificate(alias);
                log(String.format(" -- %s", alias));
                if (certificate instanceof X509Certificate) {
                    X509Certificate x509Certificate = (X509Certificate) certificate;
                    log(String.format("\t principal: %s", x509Certificate.getSubjectX500Principal()));
                    log(String.format("\t not before: %s not after %s", x509Certificate.getNotBefore(), x509Certificate.getNotAfter()));
                }
            }
        } catch (KeyStoreException e) {
            throw new KeyToolException("Couldn't list content of store.");
        }
    }

    static void log(String msg) {
        LOG.info(msg);
    }

}
