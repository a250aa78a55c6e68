/*
 * Caches three facts per index: the class it is built from, read from the index's meta info
 * document; whether its mapping has a _content property; and its key property info. Each value is
 * fetched from PegaSearcher or IndexAdmin on first request and reused until invalidateIndexEntry
 * drops all three for that name. The key property cache is bounded, while the other two grow with
 * each distinct index name.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.pegasearch.searcher.PegaSearcher;
import com.lanritec.platform.search.indexmanager.IndexAdmin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

public class IndexMetadataCache {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(IndexMetadataCache.class);
    private static final String CONTENT = "_content";
    private static final int INDEX_TO_KEY_PROPERTIES_INFO_MAP_MAX_SIZE = 3;

    private Map<String, String> indexToClassNameMap = new HashMap<>();
    private Map<String, Boolean> indexToContentFieldMap = new HashMap<>();
    private Map<String, StringMap> indexToKeyPropertiesInfoMap =
            new LinkedHashMap<String, StringMap>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String,
                        StringMap> eldest) {
                    // Checked after each put. A fourth entry makes the size 4, which exceeds the
                    // bound of 3, so the eldest entry by insertion is removed; reads do not
                    // reorder entries because the map keeps insertion order, not access order.
                    return size() > INDEX_TO_KEY_PROPERTIES_INFO_MAP_MAX_SIZE;
                }
            };

    private final PegaSearcher pegaSearcher;
    private final IndexAdmin indexAdmin;

    @Inject
    public IndexMetadataCache(PegaSearcher pegaSearcher, IndexAdmin indexAdmin) {
        this.pegaSearcher = pegaSearcher;
        this.indexAdmin = indexAdmin;
    }


    /**
     * Invalidates the index cache mapped to passed in indexName
     * @param indexName - name of the index
     */
    public void invalidateIndexEntry(String indexName) {
        indexToClassNameMap.remove(indexName);
        indexToContentFieldMap.remove(indexName);
        indexToKeyPropertiesInfoMap.remove(indexName);
    }

    /**
     * Retrieves the class name which indexName is built from
     * @param indexName - name of the index
     * @return - class name - className
     */
    public String getBaseClassName(String indexName) {
        // get is an expensive operation and hence invoking once and storing it to cache for future probable usages
        String indexLowerCase = indexName.toLowerCase();
        // The cache key is the lower-cased name, so names that differ only in case share one
        // entry, while the lookup itself uses the name as given. A failed lookup throws before the
        // put, so nothing is cached and the next call tries again.
        if (!indexToClassNameMap.containsKey(indexLowerCase)) {
            indexToClassNameMap.put(indexLowerCase, getIndexClassName(indexName));
        }
        return indexToClassNameMap.get(indexLowerCase);
    }

    public boolean isContentFieldPresent(String indexName) {
        // A false result is cached too, both when the mapping is null and when it lacks a
        // properties map or the _content key, so later calls do not query IndexAdmin again.
        if (!indexToContentFieldMap.containsKey(indexName)) {
            boolean isPresent = false;
            try {
                Map<String, Object> indexMappings = this.indexAdmin.getMappings(indexName);
                if (indexMappings != null) {
                    Map<String, Map> properties = (Map) indexMappings.get("properties");
                    isPresent = properties != null && properties.containsKey(CONTENT);
                }
            } catch (Exception e) {
                // Nothing is cached on this path, so the next call fetches the mappings again.
                throw new FTSException(String.format("Unable to fetch mappings for index: %s", indexName));
            }
            indexToContentFieldMap.put(indexName, isPresent);
        }

        return indexToContentFieldMap.get(indexName);
    }

    public StringMap getKeyPropertiesInfo(String indexName) {
        if (null == indexName) {
            throw new IllegalArgumentException("Index name cannot be null");
        }
        // A null result from the searcher is not stored, so each call for such an index queries
        // again and returns null. A stored entry may also have been evicted by the size bound,
        // which likewise leads to a fresh query.
        if (!indexToKeyPropertiesInfoMap.containsKey(indexName)) {
            StringMap keyPropertiesInfo = this.pegaSearcher.getKeyPropertyInfo(indexName);
            if (null != keyPropertiesInfo) {
                indexToKeyPropertiesInfoMap.put(indexName, keyPropertiesInfo);
            }
        }
        return indexToKeyPropertiesInfoMap.get(indexName);
    }

    /**
     * Private helper method which derives className from the meta info document of the index
     * @param indexName - index name
     * @return - classname of indexName as string pxInsName
     */
    private String getIndexClassName(String indexName) {

        StringMap searchResult = null;
        try {
            searchResult = pegaSearcher.getMetaInfoDocument(indexName);
        } catch (Exception e) {
            throw new FTSException(String.format("Unable to derive classname for index: %s", indexName));
        }

        // A missing document and a blank pxInsName both throw FTSException, as does a failure to
        // fetch the document, so callers never receive a null or blank class name.
        if (null != searchResult && !StringUtils.isBlank(searchResult.getString("pxInsName"))) {
            return searchResult.getString("pxInsName");
        } else {
            throw new FTSException(String.format("Classname for index is missing: %s", indexName));
        }
    }
}
