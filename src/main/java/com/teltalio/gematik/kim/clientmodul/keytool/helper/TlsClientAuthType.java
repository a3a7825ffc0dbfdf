/*
 * Ways a TLS client can authenticate. The CERTIFICATE and PASSWORD names form part of the aliases
 * built in StoreAliasUtil.
 */
package com.teltalio.gematik.kim.clientmodul.keytool.helper;

public enum TlsClientAuthType {
  CERTIFICATE,
  PASSWORD,
  NONE
}
