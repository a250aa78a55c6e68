/*
 * Answers whether batch ID generation tracing is on by reading a dynamic system setting, using
 * settings objects taken from the injected exec provider when the object is built.
 */
package com.lanritec.platform.datastore.id.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.id.IDGenerationSettings;

@Singleton
public class IDGenerationSettingsImpl implements IDGenerationSettings
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  String DYNAMIC_SETTING_OWNING_CORE_RULESET = "Pega-RULES";
  String DYNAMIC_SETTING_ID_GENERATION_ENABLE_TRACING = "idGenerator/trace/enabled";

  private final SystemSettings systemSettings;

  private final Settings setting;

  @Inject
  public IDGenerationSettingsImpl(PRExecProviderForModules execProviderForModules)
  {
    systemSettings = execProviderForModules.getSystemSettings();
    setting = execProviderForModules.getSettings();
  }

  @Override
  public boolean isBatchGenerationTracingEnabled() {
    // The setting is read on every call rather than cached, so a changed value takes effect at
    // once. parseBoolean gives true only for "true" in any letter case, and false for null or
    // anything else.
    return Boolean.parseBoolean(systemSettings.getDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, DYNAMIC_SETTING_ID_GENERATION_ENABLE_TRACING));
  }
}
