/*
 * Adds a certificate to the trust store under an alias chosen by the user. The trust store file is
 * loaded or created through KeyToolHelper with the trust-store password. The certificate is read
 * from the given PEM file by TlsFileUtils and set as a trusted certificate entry. The store is
 * then written back to the same file.
 */
package com.teltalio.gematik.kim.clientmodul.keytool;

import com.teltalio.gematik.kim.clientmodul.keytool.helper.StoreType;
import com.teltalio.gematik.kim.clientmodul.keytool.helper.TlsFileUtils;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "add-certificate", description = {"Adds a trusted certificate to the TrustStore"})
public class AddTrustedCertificateSubCommand implements Callable<Integer> {

    @CommandLine.Option(names = {"-t", "--trust-store"}, required = true, description = {"The TrustStore file in which the cert file is imported"})
    private String trustStorePath;

    // Used verbatim. An existing trusted-certificate entry with this alias is overwritten, while a
    // key entry with this alias makes setCertificateEntry throw KeyStoreException.
    @CommandLine.Option(names = {"-a", "--alias"}, required = true, description = {"The alias under which the certificate is stored"})
    private String alias;

    @CommandLine.Parameters(arity = "1..1", paramLabel = "<cert file>", description = {"The certificate file to import"})
    private String certPath;

    @Override
    public Integer call() {
        File trustStoreFile = new File(trustStorePath);

        if (trustStoreFile.isDirectory()) {
            throw new KeyToolException(String.format("TrustStore exists and is a directory %s", trustStorePath));
        }

        File certFile = new File(certPath);

        if (!certFile.exists() || certFile.isDirectory()) {
            throw new KeyToolException(String.format("cert file %s does not exist", certPath));
        }

        // An absent trust store is created and saved here, even if reading the certificate fails
        // afterwards.
        KeyStore trustStore = KeyToolHelper.loadOrCreateStore(trustStoreFile, StoreType.TRUST_STORE);
        try {
            Optional<X509Certificate> cert = TlsFileUtils.readCertificateFromPem(certFile);
            if (cert.isEmpty()) {
                // This KeyToolException is not caught by the KeyStoreException clause below, so
                // its own message reaches the user.
                throw new KeyToolException("Couldn't read certificate from file");
            }
            trustStore.setCertificateEntry(alias, cert.get());
        } catch (KeyStoreException e) {
            throw new KeyToolException("Couldn't add certificate entry in TrustStore");
        }
        KeyToolHelper.writeStore(trustStoreFile, trustStore, StoreType.TRUST_STORE);

        KeyToolHelper.log(String.format("Successfully added new certificate %s to TrustStore", alias));

        return 0;
    }

}
