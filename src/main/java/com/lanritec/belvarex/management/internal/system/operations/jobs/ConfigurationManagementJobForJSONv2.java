/*
 * Extends the version 1 JSON by overriding only the per-setting conversion. It takes the base
 * object and adds a sources array built from the DTO's per-source map.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.management.internal.system.operations.dto.SystemConfigurationsDTO;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The configuration settings as JSON, version 2 of the API: each setting also lists the value that
 * each of its sources gives, "sources":[{"source":..., "value":...}, ...], in the order the sources
 * were read (the last one is in force).
 */
public class ConfigurationManagementJobForJSONv2 extends ConfigurationManagementJobForJSON {

  private static final String VERSION = ModuleVersion.register("$Id$");

  static final String SOURCES = "sources";

  @Override
  @SuppressWarnings("unchecked")
  JSONObject toJSON(SystemConfigurationsDTO aConfiguration) {
    JSONObject configuration = super.toJSON(aConfiguration);
    JSONArray sources = new JSONArray();
    // Iterates the DTO's insertion-ordered map, so the array order matches the order the map was
    // filled. A setting with no sources gets an empty array rather than a missing key.
    for (Map.Entry<String, String> source : aConfiguration.getSettingSources().entrySet()) {
      JSONObject sourceJSON = new JSONObject();
      // Reuses the parent's SOURCE and VALUE keys, so each source entry uses the same key names as
      // the setting itself.
      sourceJSON.put(SOURCE, source.getKey());
      sourceJSON.put(VALUE, source.getValue());
      sources.add(sourceJSON);
    }
    configuration.put(SOURCES, sources);
    return configuration;
  }
}
