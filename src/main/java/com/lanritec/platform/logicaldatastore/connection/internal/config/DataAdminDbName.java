/*
 * Describes one Data-Admin-DB-Name record. Page properties fill the annotated fields, and type is
 * read from configuration under the database/databases root using a key pattern that names the
 * database field. The constructors let code build the same descriptor directly. Inheritance is
 * stored as a text flag and read back as a boolean.
 */
package com.lanritec.platform.logicaldatastore.connection.internal.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.config.DataSourceConfigurationDescriptor;
import com.lanritec.platform.pegaclass.Property;
import com.lanritec.platform.pegaconfig.Config;
import com.lanritec.platform.pegaconfig.Root;

@com.lanritec.platform.pegaclass.Class(name = "Data-Admin-DB-Name")
@Root(root = "database/databases")
public class DataAdminDbName implements DataSourceConfigurationDescriptor {
  String COPYRIGHT = "Copyright (c) 2017  Example Vendor";

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Property(name = "pyRWDatabase")
  private String database;

  @Property(name = "pyConnectMethod")
  private ConnectMethod connectMethod;

  @Property(name = "pyInheritedFrom")
  private String inheritedDbName;

  /**
   * This is text rather than a boolean; isInherited() turns it into one.
   */
  @Property(name = "pyIsInherited")
  private String isInherited;

  @Config(name = "{database}/type")
  private String type;

  /**
   * ComponentUtilitiesBridge matches only the first three names; the two NoSQL values leave the
   * page unchanged.
   */
  public enum ConnectMethod {
    DataSource,
    URL,
    PreferenceEntry,
    CouchbaseNoSQL,
    CassandraNoSQL
  }
  public DataAdminDbName() {}

  public DataAdminDbName(final String database,
                         final ConnectMethod connectMethod,
                         final String type) {
    this(database, connectMethod, type, null);
  }

  public DataAdminDbName(final String database,
                         final ConnectMethod connectMethod,
                         final String type,
                         final String inheritedDbName) {
    this.database = database;
    this.connectMethod = connectMethod;
    this.type = type;
    this.inheritedDbName = inheritedDbName;

    // The flag is set only when a parent name is given, so the three-argument constructor, which
    // passes null, builds a descriptor that is not inherited.
    if (inheritedDbName != null) {
      this.isInherited = "true";
    }
  }

  @Override
  public String getDatabase() {
    return this.database;
  }

  public ConnectMethod getConnectMethod() {
    return connectMethod;
  }

  public String getType() {
    return this.type;
  }

  public boolean isInherited() {
    // Boolean.parseBoolean returns true only for "true", ignoring case. A null or any other text
    // gives false.
    return Boolean.parseBoolean(isInherited);
  }

  public String getInheritedDbName() {
    return inheritedDbName;
  }

  // --------------------------------
  // Java Object methods
  // --------------------------------
  @Override
  public String toString() {
    // The parent name appears only when inherited; for example, ("orders", URL, "postgres") prints
    // DataAdminDbName{database='orders', connectMethod=URL, type='postgres'}.
    return "DataAdminDbName{" +
      "database='" + database + '\'' +
      ", connectMethod=" + connectMethod +
      ", type='" + type + '\'' +
      (isInherited() ? ", inheritedDbName=" + inheritedDbName : "") +
      '}';
  }

}
