/*
 * Builds a DATABASE source from settings read over JDBC. The constructor opens a connection from
 * the given DataSource and asks SettingReaderDB for the settings of the given classification and
 * schema. It normalizes each key, copies the result into the inherited map, and try-with-resources
 * closes the connection. A failure to connect, or any SQLException, is logged and leaves the
 * source empty.
 */
package com.lanritec.platform.environment.configuration.internal.sources;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.SourceType;
import com.lanritec.platform.environment.configuration.internal.ConfigurationUtils;
import com.lanritec.platform.environment.configuration.internal.bridge.SettingReaderDB;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataAdminSystemConfigurationSource extends MapBasedConfigurationSource {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final Logger slf4jLog = LoggerFactory.getLogger(DataAdminSystemConfigurationSource.class);

  public DataAdminSystemConfigurationSource(final DataSource dataSource,
                                            final SettingReaderDB settingReader,
                                            final String classification,
                                            final String dataSchemaName) {
    super(new HashMap<>(), SourceType.DATABASE);
    this.configuration.putAll(readConfiguration(dataSource, settingReader, classification, dataSchemaName));
  }

  private Map<String, String> readConfiguration(final DataSource dataSource,
                                                final SettingReaderDB settingReader,
                                                final String classification,
                                                final String dataSchemaName) {
    Map<String, String> dbConfiguration = new HashMap<>();
    try (Connection dbConnection = dataSource.getConnection()) {

      // Keys and values come back untyped and are cast to String below. A non-String entry throws
      // ClassCastException, which is not caught, since only SQLException is.
      Map<?, ?> rawConfiguration = settingReader.getConfig(classification, dbConnection, dataSchemaName);

      for (Map.Entry<?, ?> setting : rawConfiguration.entrySet()) {
        // Raw keys that normalize to the same name collapse into one entry, and the one iterated
        // last is kept.
        dbConfiguration.put(ConfigurationUtils.normalizeName((String) setting.getKey()), (String) setting.getValue());
      }

    } catch (SQLException e) {
      slf4jLog.error("Unable to connect to database. Will only use properties from file.", e);
    }

    return dbConfiguration;
  }
}
