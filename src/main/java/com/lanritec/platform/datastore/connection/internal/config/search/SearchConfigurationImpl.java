/*
 * Adapts a search descriptor to the generic data source configuration. The identity is built once
 * in the constructor from endpoint and region, and the prefix is asked of the index name provider.
 * The other options return fixed values: no quoted or skipped columns, no exceptions to ignore and
 * no custom data page.
 */
package com.lanritec.platform.datastore.connection.internal.config.search;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.SearchDataSourceIdentity;
import com.lanritec.platform.datastore.connection.config.DataSourceConfiguration;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;
import com.lanritec.platform.search.internal.ESIndexNameProvider;

public class SearchConfigurationImpl implements DataSourceConfiguration {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final SearchDataSourceIdentity identity;

  private final ESIndexNameProvider indexNameProvider;

  SearchConfigurationImpl(SearchConfigurationDescriptor descriptor, ESIndexNameProvider indexNameProvider) {
    // Built once here, so later changes to the descriptor do not reach the identity; the endpoint
    // is never null because the descriptor getter maps null to an empty string.
    this.identity = new SearchDataSourceIdentityImpl(descriptor.getSearchEndpoint(), descriptor.getAwsRegion());
    this.indexNameProvider = indexNameProvider;
  }

  @Override
  public DataSourceIdentity identity() {
    return this.identity;
  }

  @Override
  public boolean useQuotedColumnNames() {
    return false;
  }

  @Override
  public String exceptionsToIgnore() {
    return "";
  }

  @Override
  public String prefix() {
    // Comes from the index name provider, not from the descriptor's prefix field, and is fetched
    // anew on each call.
    return indexNameProvider.getPrefix();
  }

  @Override
  public String customInfoDataPage() {
    return null;
  }

  @Override
  public boolean skipUnmappedColumns() {
    return false;
  }
}
