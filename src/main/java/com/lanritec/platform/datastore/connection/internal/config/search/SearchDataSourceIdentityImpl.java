/*
 * Identifies a search data source by endpoint and region, so configurations with the same pair
 * give equal identities and share one map key. equals compares the endpoint with String.equals,
 * which needs a non-null endpoint on this side, and compares the region null-safely.
 */
package com.lanritec.platform.datastore.connection.internal.config.search;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.SearchDataSourceIdentity;

import java.util.Objects;

public class SearchDataSourceIdentityImpl implements SearchDataSourceIdentity {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private String searchEndPoint;
  private String awsRegion;

  SearchDataSourceIdentityImpl(String searchEndPoint, String awsRegion) {
    this.searchEndPoint = searchEndPoint;
    this.awsRegion = awsRegion;
  }

  @Override
  public String searchEndPoint() {
    return this.searchEndPoint;
  }

  @Override
  public String awsRegion() {
    return this.awsRegion;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof SearchDataSourceIdentityImpl &&
        this.searchEndPoint.equals(((SearchDataSourceIdentityImpl) other).searchEndPoint) &&
        Objects.equals(this.awsRegion, ((SearchDataSourceIdentityImpl) other).awsRegion());
  }

  @Override
  public int hashCode() {
    // Hashes the joined text, so equal identities hash alike. A null region joins as the text
    // null; for example, endpoint "a" with no region hashes "anull".
    return (searchEndPoint + awsRegion).hashCode();
  }
}
