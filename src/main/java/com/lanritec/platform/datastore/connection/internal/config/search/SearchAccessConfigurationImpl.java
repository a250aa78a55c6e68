/*
 * Provides the access configuration for search data stores, and it carries nothing: the
 * constructor takes a search descriptor but keeps none of it, and toString returns an empty
 * string.
 */
package com.lanritec.platform.datastore.connection.internal.config.search;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.config.AccessConfiguration;

public class SearchAccessConfigurationImpl implements AccessConfiguration {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public SearchAccessConfigurationImpl(SearchConfigurationDescriptor descriptor) {
  }

  @Override
  public String toString() {
    return "";
  }

}
