/*
 * Declares rule-index operations layered on IndexerAPI: recording one page's change, applying
 * batched updates, build status, optimization and node naming. It holds no state, so any call
 * order is set by implementations.
 */
package com.lanritec.belvarex.search.external;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.IndexerAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/**
 * Rule-index operations added on top of IndexerAPI.
 */
public abstract interface IRuleIndexer extends IndexerAPI
{
  public static final String VERSION = ModuleVersion.register("$Id: IRuleIndexer.java 28680 2012-06-04 11:39:03Z SamCarter $");

  public abstract void noteChange(ClipboardPage aPage, boolean aIsDelete);

  public abstract void updateIndex(Map aIndexUpdates);

  public abstract void resetIndexBuildStatus();

  /**
   * Callers must catch or declare Exception, since any checked exception may escape.
   */
  public abstract void optimizeIndices()
    throws Exception;

  public abstract void indexDocumentForPaaSFoundation(String aKey);

  /**
   * Semantics of the int and flag are defined by implementations.
   */
  public abstract void handleIndex(int aType, boolean aForce);

  public abstract String getIndexerNodeName();
}
