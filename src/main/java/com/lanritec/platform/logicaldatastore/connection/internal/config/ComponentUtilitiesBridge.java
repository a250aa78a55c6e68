/*
 * Strips connection properties that a database page's connect method does not use, keyed on the
 * case-insensitive value of pyConnectMethod. Callers pass the page in and it is changed in place;
 * nothing is returned or copied.
 */
package com.lanritec.platform.logicaldatastore.connection.internal.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Removes properties from a database page that do not apply to its connect method.
 */
@Deprecated
public class ComponentUtilitiesBridge {
  // 1. Static & Constants
  // ------------------------------------------------------------------------------------------------------------------

  private static final String VERSION = ModuleVersion.register("$Id:$");

  // 2. Public API Methods (incl Getters/Setters)
  // ------------------------------------------------------------------------------------------------

  public void cleanUnusedPropertiesFromPage(final ClipboardPage dbPage) {
    final String connectMethodType = dbPage.getString("pyConnectMethod");
    // URL keeps the URL, user and password and drops the JNDI name, DataSource keeps the JNDI name
    // and drops the other three, and PreferenceEntry drops all four. Any other value, such as
    // CouchbaseNoSQL or CassandraNoSQL from DataAdminDbName.ConnectMethod, leaves the page
    // untouched.
    if (connectMethodType.equalsIgnoreCase("URL")) {
      removeDataSourcePropertiesFromPage(dbPage);
    } else if (connectMethodType.equalsIgnoreCase("DataSource")) {
      removeUrlPropertiesFromPage(dbPage);
    } else if (connectMethodType.equalsIgnoreCase("PreferenceEntry")) {
      removeDataSourcePropertiesFromPage(dbPage);
      removeUrlPropertiesFromPage(dbPage);
    }
  }

  // 3. Non-public/private Methods
  // ------------------------------------------------------------------------------------------------

  private static void removeUrlPropertiesFromPage(final ClipboardPage dbPage) {
    dbPage.remove("pyDatabaseURL");
    dbPage.remove("pyDBUser");
    dbPage.remove("pyDBPassword");
  }

  /**
   * The JNDI name is the only property tied to the DataSource method.
   */
  private static void removeDataSourcePropertiesFromPage(final ClipboardPage dbPage) {
    dbPage.remove("pyDataSourceJNDIName");
  }

}
