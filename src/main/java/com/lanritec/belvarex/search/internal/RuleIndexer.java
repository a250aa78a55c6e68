/*
 * Serves the rule indexer contract from one shared instance. It answers the directory and settings
 * calls by delegating to the node's exec settings and reports a fixed idle status. Every index
 * build, update, query and statistics call throws UnsupportedOperationException, so callers that
 * reach those members must expect the exception rather than a result; its message names the class
 * and the method.
 */
package com.lanritec.belvarex.search.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.search.external.IRuleIndexer;
import com.lanritec.platform.pegasearch.internal.util.IndexDirectoryUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The rule indexer of the search provider: the node's indexing settings and its index directory.
 * The index itself (its builds, updates and queries) stands in no part; those members fail naming
 * themselves.
 */
public class RuleIndexer implements IRuleIndexer {

  /**
   * Created eagerly when the class loads; the class holds no fields, so the shared instance has no
   * state to guard between threads.
   */
  private static final RuleIndexer INSTANCE = new RuleIndexer();

  public static RuleIndexer getInstance() {
    return INSTANCE;
  }

  /** The index directory under the node's temporary directory. */
  @Override
  public String getDefaultIndexDir() {
    // Reads the exec settings afresh on each call, so the path follows whatever those settings say
    // at that moment rather than one fixed at startup.
    return IndexDirectoryUtils.getDefaultIndexDirectory(PREngineProvider.getExec().getSettings());
  }

  /** Reads the indexing settings of the system settings again into the node's settings. */
  @Override
  public void reloadIndexingSettings() {
    // Only the settings object changes; this class caches nothing that would need refreshing as
    // well.
    PREngineProvider.getExec().getSettings().setIndexingSettings();
  }

  /** No index build runs here, so there is none to interrupt. */
  @Override
  public void interruptIndexing() {
  }

  @Override
  public boolean isInterrupted() {
    // Always false, consistent with interruptIndexing doing nothing: no interrupt can ever be
    // recorded.
    return false;
  }

  @Override
  public boolean getIndexingStatus() {
    // Returns false on every call, because nothing here tracks indexing.
    return false;
  }

  @Override
  public void noteChange(ClipboardPage aPage, boolean aIsDelete) {
    // Throws for every page, whether aIsDelete is true or false, and records no change before the
    // throw.
    throw new UnsupportedOperationException("RuleIndexer.noteChange: not shipped");
  }

  @Override
  public void updateIndex(Map aIndexUpdates) {
    // The map is never read, because the call throws before touching it; updates passed here are
    // lost unless the caller handles the exception.
    throw new UnsupportedOperationException("RuleIndexer.updateIndex: not shipped");
  }

  @Override
  public void resetIndexBuildStatus() {
    throw new UnsupportedOperationException("RuleIndexer.resetIndexBuildStatus: not shipped");
  }

  @Override
  public void optimizeIndices() throws Exception {
    // Declared to throw Exception, but the only exception raised is the unchecked
    // UnsupportedOperationException.
    throw new UnsupportedOperationException("RuleIndexer.optimizeIndices: not shipped");
  }

  @Override
  public void indexDocumentForPaaSFoundation(String aKey) {
    throw new UnsupportedOperationException("RuleIndexer.indexDocumentForPaaSFoundation: not shipped");
  }

  @Override
  public void handleIndex(int aType, boolean aForce) {
    throw new UnsupportedOperationException("RuleIndexer.handleIndex: not shipped");
  }

  @Override
  public String getIndexerNodeName() {
    throw new UnsupportedOperationException("RuleIndexer.getIndexerNodeName: not shipped");
  }

  @Override
  public boolean isIndexAvailable(int aType) {
    // No index type is ever reported available or unavailable: every aType, valid or not, ends in
    // the exception.
    throw new UnsupportedOperationException("RuleIndexer.isIndexAvailable: not shipped");
  }

  @Override
  public long getAgeOfIndex(int aType) {
    throw new UnsupportedOperationException("RuleIndexer.getAgeOfIndex: not shipped");
  }

  @Override
  public void buildIndex(int aType) {
    throw new UnsupportedOperationException("RuleIndexer.buildIndex: not shipped");
  }

  @Override
  public void buildIndex(int aType, List<String> aExcludeClasses, String aIndexParentDir) {
    // Both buildIndex overloads throw the same message, so the message alone does not tell which
    // one was called.
    throw new UnsupportedOperationException("RuleIndexer.buildIndex: not shipped");
  }

  @Override
  public boolean isErrorReported() {
    throw new UnsupportedOperationException("RuleIndexer.isErrorReported: not shipped");
  }

  @Override
  public int getIndexedRulesCount() {
    throw new UnsupportedOperationException("RuleIndexer.getIndexedRulesCount: not shipped");
  }

  @Override
  public String getIndexingType() {
    throw new UnsupportedOperationException("RuleIndexer.getIndexingType: not shipped");
  }

  @Override
  public String getErrorText() {
    throw new UnsupportedOperationException("RuleIndexer.getErrorText: not shipped");
  }

  @Override
  public int getTotalRulesCount() {
    throw new UnsupportedOperationException("RuleIndexer.getTotalRulesCount: not shipped");
  }

  @Override
  public String getFirstQueuedIndex() {
    throw new UnsupportedOperationException("RuleIndexer.getFirstQueuedIndex: not shipped");
  }

  @Override
  public void addQueuedIndex(int aType) {
    throw new UnsupportedOperationException("RuleIndexer.addQueuedIndex: not shipped");
  }

  @Override
  public Date getLastModifiedTime(int aType) {
    throw new UnsupportedOperationException("RuleIndexer.getLastModifiedTime: not shipped");
  }

  @Override
  public long getIndexSize(int aType) {
    throw new UnsupportedOperationException("RuleIndexer.getIndexSize: not shipped");
  }

  @Override
  public void optimizeIndex(int aType) {
    throw new UnsupportedOperationException("RuleIndexer.optimizeIndex: not shipped");
  }

  @Override
  public int dummySearch(String aQuery) {
    throw new UnsupportedOperationException("RuleIndexer.dummySearch: not shipped");
  }

  @Override
  public String getIndexAvailabilty() {
    throw new UnsupportedOperationException("RuleIndexer.getIndexAvailabilty: not shipped");
  }

  @Override
  public String getIndexStatus(String aRequestedPage) throws IOException {
    // The IOException in the signature is never thrown; only UnsupportedOperationException is.
    throw new UnsupportedOperationException("RuleIndexer.getIndexStatus: not shipped");
  }

  @Override
  public String getDiagnosticCheckIndexStatus() {
    throw new UnsupportedOperationException("RuleIndexer.getDiagnosticCheckIndexStatus: not shipped");
  }

  @Override
  public String getDiagnosticIndexType() {
    throw new UnsupportedOperationException("RuleIndexer.getDiagnosticIndexType: not shipped");
  }

  @Override
  public List<String> tokenizeString(String aQuery) {
    // Even an empty or null query throws, and no tokenizing takes place.
    throw new UnsupportedOperationException("RuleIndexer.tokenizeString: not shipped");
  }
}
