/*
 * Turns a search descriptor and an index name provider into a DataSourceConfiguration. Each build
 * call returns a new SearchConfigurationImpl, and the builder itself keeps no state.
 */
package com.lanritec.platform.datastore.connection.internal.config.search;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.config.DataSourceConfiguration;
import com.lanritec.platform.search.internal.ESIndexNameProvider;

final class SearchConfigurationBuilder {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public DataSourceConfiguration build(SearchConfigurationDescriptor descriptor, ESIndexNameProvider indexNameProvider) {
    return new SearchConfigurationImpl(descriptor, indexNameProvider);
  }
}
