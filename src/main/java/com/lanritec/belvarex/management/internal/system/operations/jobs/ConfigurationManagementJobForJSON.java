/*
 * Calls ConfigurationManagementJob's invokeOperation directly in the current process and converts
 * each returned setting into a small JSON object. toJSON is the extension point:
 * ConfigurationManagementJobForJSONv2 overrides it to add per-source values and reuses the loop
 * and wrapper here.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.management.internal.system.operations.dto.SystemConfigurationsDTO;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.priv.ModuleVersion;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The configuration settings of the node it runs on as JSON (version 1 of the API):
 * {"configurations":[{"name":..., "value":..., "source":...}, ...]}.
 */
public class ConfigurationManagementJobForJSON extends AbstractSystemOperationsJob<NoInput, JSONObject> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  static final String CONFIGURATIONS = "configurations";
  static final String NAME = "name";
  static final String VALUE = "value";
  static final String SOURCE = "source";

  @Override
  @SuppressWarnings("unchecked")
  public JSONObject invokeOperation(final NoInput aJobInput) {
    JSONArray configurations = new JSONArray();
    // The array keeps the name-sorted order of the list that ConfigurationManagementJob returns.
    for (SystemConfigurationsDTO configuration : new ConfigurationManagementJob().invokeOperation(aJobInput)) {
      configurations.add(toJSON(configuration));
    }
    JSONObject result = new JSONObject();
    result.put(CONFIGURATIONS, configurations);
    return result;
  }

  @SuppressWarnings("unchecked")
  JSONObject toJSON(SystemConfigurationsDTO aConfiguration) {
    JSONObject configuration = new JSONObject();
    configuration.put(NAME, aConfiguration.getSettingName());
    configuration.put(VALUE, aConfiguration.getSettingValue());
    configuration.put(SOURCE, aConfiguration.getSettingSource());
    return configuration;
  }
}
