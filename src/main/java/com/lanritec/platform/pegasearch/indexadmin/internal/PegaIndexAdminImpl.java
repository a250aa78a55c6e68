/*
 * Plain index operations (exists, delete, truncate, refresh) go to the IndexAdmin, which is
 * fetched from Search on every call. Creating a custom or dedicated index first creates the index
 * and then writes meta documents that record its category. getIndicesInfo chains status, health
 * and category providers over one set of names and files each index under out-of-the-box,
 * dedicated or custom. markAsCurrent writes the marker document and then refreshes.
 * createDedicatedIndexes walks every class the data model cache lists.
 */
package com.lanritec.platform.pegasearch.indexadmin.internal;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexCategory;
import com.lanritec.belvarex.priv.search.nextgen.IndexRequestBuilder;
import com.lanritec.belvarex.priv.search.nextgen.IndexesInfo;
import com.lanritec.belvarex.priv.search.nextgen.SearchIndexStatus;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.platform.pegasearch.clustermanager.SearchClusterAdmin;
import com.lanritec.platform.pegasearch.indexer.internal.FTSDataModelCacheImpl;
import com.lanritec.platform.pegasearch.indexer.internal.IndexUtils;
import com.lanritec.platform.pegasearch.internal.DataIndexBuilder;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.IndexBuilder;
import com.lanritec.platform.pegasearch.internal.RuleIndexBuilder;
import com.lanritec.platform.pegasearch.internal.WorkIndexBuilder;
import com.lanritec.platform.pegasearch.searcher.PegaSearcher;
import com.lanritec.platform.search.Search;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexmanager.IndexAdmin;
import com.lanritec.belvarex.priv.search.nextgen.IndexRequestContent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.json.simple.JSONObject;

/**
 * Administration of the search indexes: the search area's index admin does the index work; this
 * adds the categories of the indexes (out of the box, dedicated to a class, custom), their health,
 * custom and dedicated index creation and the "current" mark (the dummy document whose presence
 * tells that an index is complete).
 */
public class PegaIndexAdminImpl implements PegaIndexAdminInternal {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.PegaIndexAdmin");

  /**
   * Serves as both the instance name and the insert key of the marker document, and its document
   * id is derived from it, so every mark targets the same document id.
   */
  private static final String DUMMY_DOCUMENT = "dummyindexasqwertyuiopasdf";

  private final Search search;
  private final PegaSearcher pegaSearcher;
  private final FTSDataModelCacheImpl dataCache;
  private final FTSSettings ftsSettings;
  private final SearchClusterAdmin clusterAdmin;

  @Inject
  public PegaIndexAdminImpl(Search search, PegaSearcher pegaSearcher, FTSDataModelCacheImpl dataCache,
                            FTSSettings ftsSettings, SearchClusterAdmin clusterAdmin) {
    this.search = search;
    this.pegaSearcher = pegaSearcher;
    this.dataCache = dataCache;
    this.ftsSettings = ftsSettings;
    this.clusterAdmin = clusterAdmin;
  }

  /**
   * Not cached: each operation uses whatever IndexAdmin Search holds at that moment.
   */
  private IndexAdmin indexAdmin() {
    return search.getIndexAdmin();
  }

  @Override
  public boolean indexExists(String indexName) {
    return indexAdmin().indexExists(indexName);
  }

  @Override
  public void deleteIndex(String indexName) {
    indexAdmin().deleteIndex(indexName);
  }

  @Override
  public boolean truncateIndex(String indexName) {
    return indexAdmin().truncateIndex(indexName);
  }

  @Override
  public void refreshIndex(String indexName) {
    indexAdmin().refreshIndex(indexName);
  }

  @Override
  public boolean createCustomIndex(IndexRequestBuilder indexBuilder) {
    String indexName = indexBuilder.getIndexName();
    // If creation fails, nothing more is written and false is returned. Otherwise the result is
    // true only when both meta writes succeed, and && skips the key property write once the meta
    // write has failed.
    if (!indexAdmin().createIndex(indexName, indexBuilder.getIndexContent())) {
      return false;
    }
    // The meta information gives the index its category; the key property document names the
    // properties whose values make the id of each document of the index.
    return IndexAdminUtils.indexMetaInfoDocument(search.getIndexExecutor(), indexAdmin(), indexName, null, null,
        IndexCategory.CUSTOM.asString())
        && IndexAdminUtils.indexKeyPropertyInfo(search.getIndexExecutor(), indexName,
            indexBuilder.getIndexContent().getKeyProperties(), indexAdmin());
  }

  /**
   * Writes the dummy document into the index, which from then on counts as complete.
   */
  @Override
  public void markAsCurrent(String indexName) {
    // A multimap whose asMap view becomes the JSON, so each key maps to a collection of its
    // values, here one value each.
    Multimap<String, Object> jsonMap = ArrayListMultimap.create();
    jsonMap.put("_instancename", DUMMY_DOCUMENT);
    jsonMap.put("pzInsKey", DUMMY_DOCUMENT);
    // The id comes from IndexUtils.getDocId on the marker name, so it matches across calls.
    search.getIndexExecutor().index(new IndexContent(new JSONObject(jsonMap.asMap()), indexName,
        IndexUtils.getDocId(DUMMY_DOCUMENT, null, false)));
    // The refresh comes after the write, in that order, so it covers the new marker document.
    indexAdmin().refreshIndex(indexName);
  }

  @Override
  public IndexesInfo getIndicesInfo() {
    // Takes every index the IndexAdmin reports, passes that set through
    // IndexesForPegaAdminTransformer, and classifies the result with the set-based overload.
    return getIndicesInfo(IndexesForPegaAdminTransformer.transformForPegaAdmin(
        ImmutableSet.copyOf(Arrays.asList(indexAdmin().getIndicesInfo()))));
  }

  @Override
  public IndexesInfo getIndicesInfo(Set<String> indexNames) {
    // Copied once into an immutable set, so all the providers and the loop see the same names even
    // if the caller's set changes.
    ImmutableSet<String> names = ImmutableSet.copyOf(indexNames);
    IndexStatusesProvider statuses = new IndexStatusesProvider(indexAdmin(), names);
    // The providers are chained: healthy is built on statuses, and both health and categories are
    // built on healthy.
    HealthyIndexesProvider healthy = new HealthyIndexesProvider(statuses, names);
    IndexesHealthProvider health = new IndexesHealthProvider(pegaSearcher, healthy);
    IndexCategoryChecker categories = new IndexCategoryChecker(search.getSearchExecutor(), healthy);

    Map<String, SearchIndexStatus> ootb = new HashMap<>();
    Map<String, SearchIndexStatus> dedicated = new HashMap<>();
    Map<String, SearchIndexStatus> custom = new HashMap<>();
    for (String name : names) {
      SearchIndexStatus status = new SearchIndexStatus(statuses.provideIndexStatus(name), health.provideIndexHealth(name));
      // The order of checks matters. An out-of-the-box name is never tested for dedicated or
      // custom, and a dedicated index is never also custom, so each index lands in at most one
      // map.
      if (IndexUtils.isOOTBIndex(name)) {
        ootb.put(name, status);
      } else if (categories.isDedicated(name)) {
        dedicated.put(name, status);
      } else if (categories.isCustom(name)) {
        custom.put(name, status);
      } else if (oLog.isDebugEnabled()) {
        oLog.debug("getIndicesInfo: index '%s' has no known category", name);
      }
    }
    return new IndexesInfo(ootb, dedicated, custom);
  }

  /**
   * Creates the dedicated index that the search model of the class names, when it is missing. Only
   * with isAutoCreateRequired is a missing index created; the answer is whether the index exists
   * afterwards. With isClusterInfoLookupRequired the replica count follows the cluster.
   */
  @Override
  public boolean createDedicatedIndex(String className, boolean isClusterInfoLookupRequired, boolean isAutoCreateRequired) {
    PRThread thread = ThreadContainer.get();
    // A null name returns false before any index is looked at or created.
    String indexName = IndexAdminUtils.getDedicatedIndexName(className, thread, dataCache, null, false, ftsSettings);
    if (indexName == null) {
      return false;
    }
    // An index that already exists counts as success, whatever isAutoCreateRequired says.
    if (indexAdmin().indexExists(indexName)) {
      return true;
    }
    if (!isAutoCreateRequired) {
      return false;
    }
    // The builder follows the class's ancestry. A descendant of Work- gets the work builder, else
    // a descendant of Rule- gets the rule builder, and every other class gets the data builder.
    IndexBuilder builder = thread.getDictionary().getClassInfo("Work-").isAncestorOf(className)
        ? WorkIndexBuilder.getInstance()
        : thread.getDictionary().getClassInfo("Rule-").isAncestorOf(className)
            ? RuleIndexBuilder.getInstance() : DataIndexBuilder.getInstance();
    IndexRequestContent content = builder.createIndexBuilder();
    // The shard count always comes from the settings. The replica count is set only with
    // isClusterInfoLookupRequired; otherwise the content keeps what the builder gave it.
    content.setNumberOfShards(ftsSettings.getNumOfShards());
    if (isClusterInfoLookupRequired) {
      content.setNumberOfReplicas(IndexUtils.getReplicaCount(ftsSettings, indexAdmin(), clusterAdmin));
    }
    if (!indexAdmin().createIndex(indexName, content)) {
      oLog.error("Failed to create the dedicated index [%s] of class [%s]", indexName, className);
      return false;
    }
    // The meta document records the class name and the dedicated category. If writing it fails,
    // the index has been created but false is returned.
    return IndexAdminUtils.indexMetaInfoDocument(search.getIndexExecutor(), indexAdmin(), indexName, className, null,
        IndexCategory.DEDICATED.asString());
  }

  @Override
  public boolean createDedicatedIndexes() {
    // Starts true, and &= keeps it false after the first failure. Every class is still tried,
    // because &= does not short-circuit. An empty class list returns true.
    boolean created = true;
    for (String className : dataCache.getClassesHavingDedicatedIndex()) {
      created &= createDedicatedIndex(className, true, true);
    }
    return created;
  }

  @Override
  public String createDedicatedIndex(String className) {
    throw new UnsupportedOperationException("PegaIndexAdminImpl.createDedicatedIndex: not shipped");
  }

  @Override
  public String getDedicatedIndexName(String className) {
    throw new UnsupportedOperationException("PegaIndexAdminImpl.getDedicatedIndexName: not shipped");
  }

  @Override
  public String getDedicatedIndexMappingStatus(String className) {
    throw new UnsupportedOperationException("PegaIndexAdminImpl.getDedicatedIndexMappingStatus: not shipped");
  }

  @Override
  public String getClassWithIndexDefinition(String className, String applyIndex) {
    throw new UnsupportedOperationException("PegaIndexAdminImpl.getClassWithIndexDefinition: not shipped");
  }
}
