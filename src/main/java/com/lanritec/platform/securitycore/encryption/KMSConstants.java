/*
 * Groups two key-management enums: KMSType, the kind of key store, with a string parser, and
 * CDKType, with three levels.
 */
package com.lanritec.platform.securitycore.encryption;

public class KMSConstants {

  public enum KMSType {
    AWS,
    AZURE,
    HASHICORP,
    GCP,
    KEYSTORE,
    SITE_SPECIFIC,
    SYSTEM_DEFAULT,
    SYSTEM_CUSTOM,
    EMPTY, // Used as null value
    CUSTOM_DATAPAGE;

    /**
     * Only exact uppercase names match. Any other string, lowercase or empty included, yields
     * EMPTY instead of throwing. A null argument throws NullPointerException, because a switch on
     * a String dereferences it.
     */
    public static KMSType parse(String kmsType) {
      switch (kmsType) {
        case "AWS":
          return AWS;
        case "AZURE":
          return AZURE;
        case "HASHICORP":
          return HASHICORP;
        case "GCP":
          return GCP;
        case "KEYSTORE":
          return KEYSTORE;
        case "SITE_SPECIFIC":
          return SITE_SPECIFIC;
        case "SYSTEM_DEFAULT":
          return SYSTEM_DEFAULT;
        case "SYSTEM_CUSTOM":
          return SYSTEM_CUSTOM;
        case "CUSTOM_DATAPAGE":
          return CUSTOM_DATAPAGE;
        default:
          return EMPTY;
      }
    }

  }

  public enum CDKType {
    INTERNAL, PLATFORM, APPLICATION;
  }

}
