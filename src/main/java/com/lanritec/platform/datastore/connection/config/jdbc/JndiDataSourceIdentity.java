/*
 * Identifies a data source by a single name string, with equality, hashing and the JSON-like
 * toString all based on that name alone.
 */
package com.lanritec.platform.datastore.connection.config.jdbc;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;

public final class JndiDataSourceIdentity implements DataSourceIdentity {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private String dataSource;

  public JndiDataSourceIdentity(String dataSource) {
    this.dataSource = dataSource;
  }

  public String dataSource() {
    return dataSource;
  }

  /**
   * Compares the names case-sensitively; this method and hashCode dereference the name, so both
   * expect it to be non-null.
   */
  @Override
  public boolean equals(Object other) {
    if (other instanceof JndiDataSourceIdentity) {
      return dataSource.equals(((JndiDataSourceIdentity) other).dataSource);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return this.dataSource.hashCode();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("{ \"dataSource\": \"%s\"}");
    return String.format(sb.toString(), dataSource);
  }
}
