/*
 * Provides a new search request each time get is called, reaching the search executor through the
 * modules bridge. The bridge supplier is fixed at construction, and by default it comes from
 * Services.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.internal.rd.service.Services;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.modules.ModulesBridge;
import com.lanritec.platform.pegasearch.searcher.PegaSearcherRequest;

import java.util.Objects;
import java.util.function.Supplier;

class SearcherRequestProvider implements Supplier<PegaSearcherRequest>
{

  /** Unique version string and registration */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Supplier<ModulesBridge> bridgeSupplier;

  SearcherRequestProvider()
  {
    this(Services.getDefaultModulesBridgeSupplier());
  }

  SearcherRequestProvider(Supplier<ModulesBridge> bridgeSupplier)
  {
    // A null supplier fails here at construction rather than on the first get.
    this.bridgeSupplier = Objects.requireNonNull(bridgeSupplier);
  }

  @Override
  public PegaSearcherRequest get()
  {
    // The bridge is fetched from the supplier on every call instead of being cached.
    return bridgeSupplier.get().getPegaSearch().getPegaSearchExecutor().searcherRequest();
  }
}
