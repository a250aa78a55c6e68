/*
 * Base search manager that forwards start, shutdown and node lookup to the search provider and
 * keeps the search config for callers. Both isReady() and isMasterReachable() reduce to
 * isReady(false), the non-local check, so subclasses supply only the one-argument readiness test.
 */
package com.lanritec.platform.search.searchmanager.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.SearchProvider;
import com.lanritec.platform.search.SettingsConfiguration;
import com.lanritec.platform.search.searchmanager.SearchConfig;
import com.lanritec.platform.search.searchmanager.SearchManager;

public abstract class AbstractSearchManager implements SearchManager
{

  private static final String VERSION = ModuleVersion.register( "$Id:$" );
  protected SearchProvider searchProvider;
  private SearchConfig searchConfig;

  public AbstractSearchManager( SearchProvider searchProvider, SearchConfig searchConfig )
  {
    this.searchProvider = searchProvider;
    this.searchConfig = searchConfig;
  }

  @Override
  public void startSearch( SettingsConfiguration searchConfig )
  {
    // The provider starts with the SettingsConfiguration argument, not the stored SearchConfig
    // field of the same name.
    searchProvider.startSearch( searchConfig );
  }


  @Override
  public void shutdownSearch()
  {
    searchProvider.shutdownSearch();
  }

  @Override
  public SearchConfig getSearchConfig()
  {
    return searchConfig;
  }

  @Override
  public Object getNode()
  {
    return searchProvider.getSearchNode();
  }

  @Override
  public boolean isMasterReachable() {
    return isReady( false );
  }

  @Override
  public boolean isReady() {
    return isReady(false);
  }
}
