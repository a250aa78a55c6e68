/*
 * Implements PegaSearchProvider by routing each call to one of two providers. The choice is made
 * again on every call by asking the capability checker whether ES_INITIALIZE_CLUSTER is activated:
 * the Elasticsearch provider if so, the empty provider if not. Because selection is per call, a
 * change in the capability between calls can send, for example, initializeFTS and a later
 * shutdownFTS to different providers.
 */
package com.lanritec.platform.pegasearch.searchmanager.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.NodeSettings;
import com.lanritec.belvarex.priv.search.nextgen.Options;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.Map;

import javax.inject.Inject;

public class PegaSearchProviderSelector implements PegaSearchProvider
{

  private static final String VERSION = ModuleVersion.register("$Id:$"); //NON-NLS-1$
  
  /**
   * Both providers are held for the lifetime of the selector; only which one is returned changes.
   */
  private final PegaSearchProviderImpl elasticsearchProvider;
  private final EmptySearchProvider emptyProvider;
  private final CapabilityChecker capabilityChecker;
  
  @Inject
  public PegaSearchProviderSelector(PegaSearchProviderImpl aElasticsearchProvider, EmptySearchProvider aEmptyProvider, CapabilityChecker aCapabilityChecker)
  {
    this.elasticsearchProvider = aElasticsearchProvider;
    this.emptyProvider = aEmptyProvider;
    this.capabilityChecker = aCapabilityChecker;
  }

  @Override
  public void initializeFTS()
  {
    selectProvider().initializeFTS();
  }

  @Override
  public void initializeFTS(boolean aIsEmbedded)
  {
    selectProvider().initializeFTS(aIsEmbedded);
  }

  @Override
  public void reinitializeFTS(Options aOptions)
  {
    selectProvider().reinitializeFTS(aOptions);
  }

  @Override
  public void reinitializeFTS(NodeSettings aSettings)
  {
    selectProvider().reinitializeFTS(aSettings);
  }

  @Override
  public void shutdownFTS()
  {
    selectProvider().shutdownFTS();
  }

  @Override
  public void updateNumOfReplicas(PRThread aThread)
  {
    selectProvider().updateNumOfReplicas(aThread);
  }

  @Override
  public void configureNode(String aNodeId, NodeSettings aSettings)
  {
    selectProvider().configureNode(aNodeId, aSettings);
  }

  @Override
  public void configureNodes(Map<String, NodeSettings> aEntries)
  {
    selectProvider().configureNodes(aEntries);
  }

  @Override
  public void removeIndexNode(String aNodeId)
  {
    selectProvider().removeIndexNode(aNodeId);
  }

  /**
   * Queries the capability checker on each call with no caching, so the result always follows the
   * checker's current answer.
   */
  private PegaSearchProvider selectProvider()
  {
    if (capabilityChecker.isActivated(SearchCapability.ES_INITIALIZE_CLUSTER))
    {
      return elasticsearchProvider;
    }
    else
    {
      return emptyProvider;
    }
  }
}
