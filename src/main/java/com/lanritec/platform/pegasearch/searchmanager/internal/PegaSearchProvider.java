package com.lanritec.platform.pegasearch.searchmanager.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.NodeSettings;
import com.lanritec.belvarex.priv.search.nextgen.Options;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.Map;

/**
 * translator for node configuration into cluster specific settings.
 * 
 */
public interface PegaSearchProvider
{

  /**
   * Implementations either connect to the search cluster or do nothing, and the selector picks
   * between them on each call.
   */
  final static String VERSION = ModuleVersion.register("$Id:$"); //NON-NLS-1$
  
  /**
   * Initialize FTS and sync cluster state.
   * 
   */
  void initializeFTS();

  /**
   * Initialize FTS and optionally sync cluster state.
   * The provided option is a little detail leak of implementation, here ES
   * 
   * @param aIsEmbedded true if ES is embedded, i.e. run locally, otherwise false.
   */
  void initializeFTS(final boolean aIsEmbedded);
  
  /**
   * 
   * @param aOptions options to match for reinitializing FTS
   */
  void reinitializeFTS(Options aOptions);
  
  /**
   * 
   * @param aSettings nodeSettings to match for reinitializing FTS
   */
  void reinitializeFTS(NodeSettings aSettings);
  
  /**
   * Shutdown indexing and search services.
   * 
   * If the configuration is remote then the client side connections are closed and no further interaction with the server is possible. 
   * 
   * If the configuration is embedded, then in addition to closing the client side connections, the underlying wrapped indexing and search service is closed.          
   */
  void shutdownFTS();

  /**
   * 
   * @param aThread thread session
   */
  void updateNumOfReplicas(PRThread aThread);
  
  /**
   * 
   * @param aNodeId node identifier, if empty the current node identifier is used
   * @param aSettings node settings, potentially containing node functional settings like master or data node, node geo location or search only node.
   */
  void configureNode(String aNodeId, NodeSettings aSettings);
  
  /**
   * 
   * @param aEntries new node configuration.
   */
  void configureNodes(Map<String, NodeSettings> aEntries);
  
  /**
   * 
   * @param aName name for removal of node configuration. 
   */
  void removeIndexNode(String aName);
}
