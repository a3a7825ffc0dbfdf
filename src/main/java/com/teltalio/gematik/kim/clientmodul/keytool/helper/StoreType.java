package com.teltalio.gematik.kim.clientmodul.keytool.helper;

@SuppressWarnings("java:S115")
public enum StoreType {
  /**
   * The identifier is embedded in getStoreIdentifier, e.g. KEY_STORE gives "CMKS%20MIK".
   */
  TRUST_STORE("TS"),
  KEY_STORE("KS");

  private String identifier;

  StoreType(String identifier) {
    this.identifier = identifier;
  }

  public String getIdentifier() {
    return identifier;
  }

  /**
   * Returns the store type identifier. Example
   * value: "CMTS%20MIK".
   * @return store type identifier
   */
  public String getStoreIdentifier() {
    return "CM" + getIdentifier() + "%20MIK";
  }
}
