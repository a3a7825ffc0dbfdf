/*
 * Picocli subcommand that deletes one alias from an existing trust store file and saves the
 * result. The file must exist and must not be a directory. The store is loaded through
 * KeyToolHelper, and the alias is checked and removed in memory. The whole store is then written
 * back and success is logged. Every failure surfaces as a KeyToolException, and only the success
 * path returns exit code 0.
 */
package com.teltalio.gematik.kim.clientmodul.keytool;

import com.teltalio.gematik.kim.clientmodul.keytool.helper.StoreType;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "remove-certificate", description = "Removes a trusted certificate from the TrustStore")
public class RemoveTrustedCertificateSubCommand implements Callable<Integer> {

  @CommandLine.Option(names = {"-t", "--trust-store"},
      required = true,
      description = "The TrustStore file from which the certificate is deleted")
  private String trustStorePath;

  @CommandLine.Option(names = {"-a", "--alias"},
      required = true,
      description = "The alias which should be deleted")
  private String alias;

  @Override
  public Integer call() {
    File trustStoreFile = new File(trustStorePath);
    if (!trustStoreFile.exists()) {
      throw new KeyToolException(String.format("TrustStore file doesn't exist: %s", trustStoreFile));
    }
    if (trustStoreFile.isDirectory()) {
      throw new KeyToolException(String.format("TrustStore exists and is a directory %s", trustStorePath));
    }

    KeyStore trustStore = KeyToolHelper.loadOrCreateStore(trustStoreFile, StoreType.TRUST_STORE);
    try {
      // A missing alias is reported explicitly rather than passed silently to deleteEntry.
      if (!trustStore.containsAlias(alias)) {
        throw new KeyToolException(String.format("Certificate %s doesn't exist in TrustStore.", alias));
      }
      trustStore.deleteEntry(alias);
    } catch (KeyStoreException e) {
      // A KeyStoreException from the lookup or the delete is rewrapped, with the alias named in
      // the message.
      throw new KeyToolException(String.format("Couldn't delete certificate %s from TrustStore.", alias));
    }

    // Nothing is persisted until this write, so the deletion exists only in memory before this
    // point.
    KeyToolHelper.writeStore(trustStoreFile, trustStore, StoreType.TRUST_STORE);

    KeyToolHelper.log(String.format("Successfully deleted certificate %s from TrustStore", alias));
    return 0;
  }
}
