/*
 * Holds the settings of a search data source, filled in through the annotations. Database and
 * connect method come from mapped class properties, while endpoint, region and prefix are read
 * from configuration keys. The three-argument constructor sets only endpoint, region and prefix,
 * so database and connectMethod stay null.
 */
package com.lanritec.platform.datastore.connection.internal.config.search;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.config.DataSourceConfigurationDescriptor;
import com.lanritec.platform.pegaclass.Property;
import com.lanritec.platform.pegaconfig.Config;
import com.lanritec.platform.pegaconfig.Root;

@com.lanritec.platform.pegaclass.Class(name = "Data-Admin-DB-Name")
@Root(root = "database/databases")
public class SearchConfigurationDescriptor implements DataSourceConfigurationDescriptor {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Property(name = "pyRWDatabase")
  private String database;

  @Property(name = "pyConnectMethod")
  private String connectMethod;

  @Config(name = "{database}/searchEndpoint")
  private String searchEndpoint;

  @Config(name = "{database}/region")
  private String awsRegion;

  @Config(name = "{database}/prefix")
  private String prefix;

  public SearchConfigurationDescriptor() {
    
  }

  public SearchConfigurationDescriptor(String searchEndpoint, String awsRegion, String prefix) {
    this.searchEndpoint = searchEndpoint;
    this.awsRegion = awsRegion;
    this.prefix = prefix;
  }

  @Override
  public String getDatabase() {
    return this.database;
  }

  /**
   * Returns an empty string instead of null. SearchDataSourceIdentityImpl calls equals on the
   * endpoint, so an identity built from this getter always has a non-null endpoint.
   */
  String getSearchEndpoint() {
    return this.searchEndpoint == null ? "" : this.searchEndpoint;
  }

  String getAwsRegion() {
    return this.awsRegion;
  }

  String getPrefix() {
    return this.prefix;
  }
}
