/*
 * Holds authentication metadata as plain public fields, with nested types for signing keys and
 * endpoints, so a Jackson mapper can fill it by matching JSON member names to field names; with no
 * logic here, renaming a field changes which JSON member it reads.
 */
package com.lanritec.belvarex.pub.util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanritec.belvarex.priv.ModuleVersion;

public class ExchangeAuthMetadata {
  public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: ExchangeAuthMetadata.java 0 2019-10-10 14:59:57Z - $");

  public String id;
  public String version;
  public String name;
  public String realm;
  public String serviceName;
  public String issuer;
  public String[] allowedAudiences;
  public ExchangeKey[] keys;

@JsonIgnoreProperties public Endpoints[] endpoints;

  /**
   * Each key pairs a usage string with its key info and its typed key value.
   */
  public static class ExchangeKey {
    public String usage;
    public ExchangeKeyInfo keyinfo;
    public ExchangeKeyValue keyvalue;

    public static class ExchangeKeyInfo {
      public String x5t;
    }

    public static class ExchangeKeyValue {
      public String type;
      public String value;
    }
  }

  public static class Endpoints {
    public String location;
    public String protocol;
    public String usage;
  }
}
