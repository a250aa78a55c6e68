/*
 * Builds connection descriptors from a database page or from an already parsed DataAdminDbName.
 * Each path first fills fields, either from page properties or by reflection. It then binds
 * configuration-backed fields from the Configuration given to the constructor. A descriptor is
 * returned only after both steps.
 */
package com.lanritec.platform.logicaldatastore.connection.internal.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.datastore.ConfigurationException;
import com.lanritec.platform.datastore.connection.config.DataSourceConfigurationDescriptor;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.logicaldatastore.internal.LogicalDataStoreImpl;
import com.lanritec.platform.message.MessageKey;
import com.lanritec.platform.pegaclass.ClipboardPageParser;
import com.lanritec.platform.pegaconfig.ConfigurationParser;

import java.lang.reflect.Field;

class DataAdminDbNameParser {
  // 1. Static & Constants
  // ------------------------------------------------------------------------------------------------------------------

  private static final String VERSION = ModuleVersion.register("$Id:$");

  // 2. Instance variables
  // ----------------------------------------------------------------------------------------------------------

  private final Configuration config;

  /**
   * Built once and reused for every dbNameFromPage call. The other two methods build a new parser
   * for each call.
   */
  private ConfigurationParser dataAdminDbNameConfigurationParser = new ConfigurationParser(DataAdminDbName.class);

  DataAdminDbNameParser(Configuration config) {
    this.config = config;
  }

  DataAdminDbName dbNameFromPage(final ClipboardPage page) {
    // Page properties are filled first; bind then adds the configuration-backed fields, such as
    // type, to the same object.
    final DataAdminDbName dbName = ClipboardPageParser.parse(DataAdminDbName.class, page);
    dataAdminDbNameConfigurationParser.bind(dbName, config);
    return dbName;
  }

  DataSourceConfigurationDescriptor descriptorForPage(final ClipboardPage page, final Class<? extends DataSourceConfigurationDescriptor> configurationObjectClass) {
    DataSourceConfigurationDescriptor descriptor = ClipboardPageParser.parse(configurationObjectClass, page);
    ConfigurationParser parser = new ConfigurationParser(configurationObjectClass);
    parser.bind(descriptor,config);
    return descriptor;
  }

  /**
   * The target class needs a no-argument constructor that newInstance can call. It must also
   * declare fields named database and connectMethod itself, because getDeclaredField does not
   * search superclasses.
   */
  DataSourceConfigurationDescriptor descriptorForDbName(final DataAdminDbName dbName, final Class<? extends DataSourceConfigurationDescriptor> configurationObjectClass) {
    try {
      DataSourceConfigurationDescriptor descriptor = configurationObjectClass.newInstance();
      Field database = configurationObjectClass.getDeclaredField("database");
      database.setAccessible(true);
      database.set(descriptor, dbName.getDatabase());

      Field connectMethod = configurationObjectClass.getDeclaredField("connectMethod");
      connectMethod.setAccessible(true);

      // The enum's name is stored as text, for example URL becomes "URL", so the connectMethod
      // field must accept a String. A null connect method throws NullPointerException here.
      connectMethod.set(descriptor, dbName.getConnectMethod().name());
      ConfigurationParser parser  = new ConfigurationParser(configurationObjectClass);
      parser.bind(descriptor, config);

      return descriptor;
    } catch (InstantiationException | IllegalAccessException | NoSuchFieldException e) {
      throw new ConfigurationException(e, LogicalDataStoreImpl.messageFinder().get(new MessageKey("@baseclass", "PegaClass-IntrospectionError")));
    }
  }


}
