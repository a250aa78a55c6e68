/*
 * Builds the JSON request body for the class statistics query by wrapping the classes and storage
 * unit in a SAASStatisticsRequest and serializing it with Gson.
 */
package com.lanritec.platform.search.internal.saas.statistics;

import com.google.gson.Gson;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.saas.statistics.StorageUnit;

import java.util.Set;

public class SAASStatisticsRequestGenerator {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * One Gson instance is kept per generator and reused for every payload.
   */
  private final Gson gson = new Gson();

  public String generatePayload(Set<String> classes, StorageUnit storageUnit) {
    var payload = new SAASStatisticsRequest(classes, storageUnit);
    return gson.toJson(payload);
  }
}
