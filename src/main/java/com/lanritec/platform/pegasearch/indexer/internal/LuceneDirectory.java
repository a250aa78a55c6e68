/*
 * Maps an IndexerAPI type code to one of three short index names, and joins such a name onto the
 * node's default index directory. The name that getIndexRuleType returns is the kind of value
 * getIndexDirectoryPath takes as its indexRuleType.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.IndexerAPI;
import com.lanritec.platform.pegasearch.internal.util.IndexDirectoryUtils;

import java.io.File;

/**
 * Where the local Lucene index of one of the standard index types lies: a directory named after
 * the index under the node's default search index directory.
 */
final class LuceneDirectory {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private LuceneDirectory() {
  }

  /**
   * The index name of an {@link IndexerAPI} type code (TYPE_RULE, TYPE_WORK, TYPE_DATA).
   */
  static String getIndexRuleType(int indexType) {
    switch (indexType) {
      case IndexerAPI.TYPE_RULE:
        return "rule";
      case IndexerAPI.TYPE_WORK:
        return "work";
      case IndexerAPI.TYPE_DATA:
        return "data";
      default:
        // Any other code throws IllegalArgumentException, so no directory path is ever formed for
        // it.
        throw new IllegalArgumentException("No local index for index type " + indexType);
    }
  }

  static String getIndexDirectoryPath(String indexRuleType, PRExecProviderForModules execProvider) {
    // Joined with the platform's File.separator. For example, a default directory D and the name
    // "work" give D, then the separator, then "work".
    return IndexDirectoryUtils.getDefaultIndexDirectory(execProvider.getSettings()) + File.separator + indexRuleType;
  }
}
