/*
 * Resolves DB2 z/OS settings for one named database in two tiers. get looks only at the
 * environment configuration and turns a missing or empty value into an empty Optional.
 * getOrDefault calls get first, then falls back to the dynamic system setting, and fails when
 * neither source has a non-empty value. Both tiers look up the same key, which settingName builds
 * from the database name and the property's lower-cased name.
 */
package com.lanritec.platform.schemamanagement.internal.dbinfo;

import com.google.common.base.Strings;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;
import com.lanritec.platform.schemageneration.SchemaGenerationRuntimeException;
import com.lanritec.platform.schemageneration.dbinfo.DB2ZosPropertyProvider;
import com.lanritec.platform.schemageneration.dbinfo.ZosProperty;

import java.util.Optional;

/**
 * The DB2 z/OS settings of one database. A setting is read from the environment configuration as
 * "database/databases/&lt;database&gt;/db2zos/&lt;name&gt;" (the names {@link ZosProperty} and the
 * JDBC configuration use); where the environment does not give it, the dynamic system setting of the
 * same name in ruleset Pega-ImportExport (where the z/OS DDL switch lives too) is its default.
 */
class DB2ZosPropertyProviderImpl implements DB2ZosPropertyProvider
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  static final String DSS_RULESET = "Pega-ImportExport";
  /**
   * Filled with the database name first, then the property's lower-cased name, so every property
   * of one database shares the prefix database/databases/<database>/db2zos/.
   */
  private static final String SETTING_NAME = "database/databases/%s/db2zos/%s";

  private final String name;
  private final SystemSettings settings;
  private final Configuration configuration;

  DB2ZosPropertyProviderImpl(String name, SystemSettings settings, Configuration configuration, Database db)
  {
    this.name = name;
    this.settings = settings;
    this.configuration = configuration;
  }

  @Override
  public String getPegaDBName()
  {
    return name;
  }

  @Override
  public String getOrDefault(ZosProperty property)
  {
    Optional<String> value = get(property);
    if (value.isPresent())
    {
      return value.get();
    }
    // Reached only when the environment has no non-empty value; the same key then serves as the
    // dynamic setting name.
    String settingName = settingName(property);
    String dynamic = settings.getDynamic(DSS_RULESET, settingName);
    // An empty dynamic value counts as absent, just like an empty environment value in get, so
    // callers never receive an empty string from either source.
    if (Strings.isNullOrEmpty(dynamic))
    {
      throw new SchemaGenerationRuntimeException("DB2 z/OS setting '" + settingName + "' is given neither in the environment nor as a system setting of " + DSS_RULESET);
    }
    return dynamic;
  }

  @Override
  public Optional<String> get(ZosProperty property)
  {
    // The null default makes an unset key come back as null; the description only labels the
    // setting.
    String value = configuration.get(EnvironmentSettings.env(settingName(property), (String) null, EnvironmentSettings.describe("DB2 z/OS " + property.name())));
    // emptyToNull folds an empty configured value into null, so it yields Optional.empty and lets
    // getOrDefault fall back.
    return Optional.ofNullable(Strings.emptyToNull(value));
  }

  private String settingName(ZosProperty property)
  {
    return String.format(SETTING_NAME, name, property.getLowerCasedPropName());
  }
}
