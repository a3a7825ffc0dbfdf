/*
 * Reads X.509 certificates and PKCS#12 private key entries. Each file variant opens the file and
 * delegates to its stream variant, which does the parsing. I/O and parsing failures are logged in
 * German and returned as an empty Optional instead of being thrown.
 */
package com.teltalio.gematik.kim.clientmodul.keytool.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TlsFileUtils {

  private static final Logger LOG = LoggerFactory.getLogger(TlsFileUtils.class);

  private static final String X_509 = "X.509";

  private TlsFileUtils() {
  }

  public static Optional<X509Certificate> readCertificateFromPem(File pemFile) {
    try (InputStream stream = new FileInputStream(pemFile)) {
      return readCertificateFromPemStream(stream);
    } catch (IOException e) {
      LOG.error("Die Zertifikatsdatei konnte nicht eingelesen werden");
      return Optional.empty();
    }
  }

  public static Optional<X509Certificate> readCertificateFromPemStream(InputStream stream) {
    try {
      CertificateFactory cf = CertificateFactory.getInstance(X_509);
      // The X.509 factory reads one certificate from the stream, and its result is an
      // X509Certificate, so the cast holds.
      return Optional.of((X509Certificate) cf.generateCertificate(stream));
    } catch (CertificateException e) {
      LOG.error("Das Zertifikat konnte nicht aus dem Stream gelesen werden");
      return Optional.empty();
    }
  }

  public static Optional<KeyStore.PrivateKeyEntry> readPrivateKeyEntryFromPkcs12File(File pkcs12File,
                                                                                     String certificatePassword) {
    try (InputStream stream = new FileInputStream(pkcs12File)) {
      return readPrivateKeyEntryFromStream(stream, certificatePassword);
    } catch (IOException e) {
      LOG.error("Der private Schlüssel konnte nicht aus der Datei gelesen werden");
      return Optional.empty();
    }
  }

  public static Optional<KeyStore.PrivateKeyEntry> readPrivateKeyEntryFromStream(InputStream stream,
                                                                                  String certificatePassword) {
    try {
      KeyStore ks = KeyStore.getInstance("pkcs12");
      char[] password = certificatePassword.toCharArray();
      ks.load(stream, password);
      // Only the first alias is used, so a file with several entries yields whichever one the
      // store enumerates first. An empty store makes nextElement throw, which ends in an empty
      // result.
      String alias = ks.aliases().nextElement();
      // The same password unlocks both the PKCS#12 file and the key inside it.
      PrivateKey privateKey = (PrivateKey) ks.getKey(alias, password);
      Certificate[] certificateChain = ks.getCertificateChain(alias);

      return Optional.of(new KeyStore.PrivateKeyEntry(privateKey, certificateChain));
    } catch (Exception e) {
      LOG.error("Der private Schlüssel konnte nicht vom Stream gelesen werden");
      return Optional.empty();
    }
  }
}
