/*
 * Builds key store alias strings by appending a fixed suffix, made from a TlsClientAuthType name,
 * to a TlsPartnerType name.
 */
package com.teltalio.gematik.kim.clientmodul.keytool.helper;

public class StoreAliasUtil {
  /**
   * For KON, the private key alias is "KON_CERTIFICATE-pk". The username and password aliases are
   * "KON_PASSWORD-cred$u" and "KON_PASSWORD-cred$p", which differ only in the final character.
   */
  private static final String CERT_SUFFIX = "_" + TlsClientAuthType.CERTIFICATE + "-pk";
  private static final String USERNAME_SUFFIX = "_" + TlsClientAuthType.PASSWORD + "-cred$u";
  private static final String PASSWORD_SUFFIX = "_" + TlsClientAuthType.PASSWORD + "-cred$p";

  private StoreAliasUtil() {
  }

  public static String getPrivateKeyAlias(TlsPartnerType tlsPartnerType) {
    return tlsPartnerType.name() + CERT_SUFFIX;
  }

  public static String getCredentialsAliasUsername(TlsPartnerType tlsPartnerType) {
    return tlsPartnerType.name() + USERNAME_SUFFIX;
  }

  public static String getCredentialsAliasPassword(TlsPartnerType tlsPartnerType) {
    return tlsPartnerType.name() + PASSWORD_SUFFIX;
  }

}
