/*
 * Kinds of TLS peer whose names prefix the aliases built by StoreAliasUtil.
 */
package com.teltalio.gematik.kim.clientmodul.keytool.helper;

public enum TlsPartnerType {
  KON,
  FD,
  CLIENT
}
