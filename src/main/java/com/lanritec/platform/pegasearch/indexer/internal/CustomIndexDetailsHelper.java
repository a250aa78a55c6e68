/*
 * Answers the index details of a custom index whose name is given at construction. The base class
 * comes from that index's IndexMetadataCache entry, and the type is always CUSTOM. Each
 * getDocument call makes a new CustomDocument, reading the content-field flag from the same cache
 * at that moment. CustomDocument indexes every field, appends every property to the content, and
 * writes string list and group values under their plain names.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.pegasearch.internal.FTSSettings;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Details of a custom index (one made from an index request by name, e.g. for archived cases):
 * its base class is read from the index's meta information, and its documents hold the
 * properties of the page as they stand, with no class model applied.
 */
public class CustomIndexDetailsHelper extends AbstractIndexDetailsHelper {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final FTSSettings ftsSettings;
  private final IndexMetadataCache indexMetadataCache;
  private final PRDateTimeUtils dateTimeUtils;
  private final String indexName;

  public CustomIndexDetailsHelper(FTSSettings ftsSettings, IndexMetadataCache indexMetadataCache,
                                  PRDateTimeUtils dateTimeUtils, String indexName) {
    this.ftsSettings = ftsSettings;
    this.indexMetadataCache = indexMetadataCache;
    this.dateTimeUtils = dateTimeUtils;
    this.indexName = indexName;
  }

  @Override
  public String getBaseClassName() {
    // Looked up on every call, so a change in the cache shows without a new helper.
    return indexMetadataCache.getBaseClassName(indexName);
  }

  @Override
  public IndexType getIndexerType() {
    return IndexType.CUSTOM;
  }

  @Override
  public String getIndexName() {
    return indexName;
  }

  @Override
  public Document getDocument() {
    // A fresh document per call means the per-call state that CustomDocument sets and clears is
    // never shared between callers.
    return new CustomDocument(ftsSettings, dateTimeUtils, indexMetadataCache.isContentFieldPresent(indexName));
  }

  /**
   * The page's own properties (embedded pages and lists included), the additional properties put
   * on the document, and the full text content when the index has that field.
   */
  private static class CustomDocument extends AbstractBaseDocument {

    CustomDocument(FTSSettings ftsSettings, PRDateTimeUtils dateTimeUtils, boolean isContentFieldPresent) {
      super(ftsSettings, dateTimeUtils, isContentFieldPresent);
    }

    @Override
    public JSONObject getDocument(ClipboardPage cbPage, PRThread thread, boolean isSubscript,
                                  Map<String, List<String>> typeToPropertyList) throws IOException {
      Multimap<String, Object> jsonMap = ArrayListMultimap.create();
      try {
        // Stored on the document before processPage runs, so the page is processed with this
        // call's type-to-property list.
        this.typeToPropertyList = typeToPropertyList;
        processPage(cbPage, jsonMap, thread);
      } finally {
        // The finally clears addlFieldsMap even when processPage throws, so extra fields gathered
        // for one page are not carried into the next call on this document.
        addlFieldsMap.clear();
      }
      // Built from asMap, so each field maps to the collection of every value put under it.
      return new JSONObject(jsonMap.asMap());
    }

    @Override
    protected boolean shouldAppendToContent(String propertyPath, String name) {
      // Always true: every property is put forward for the content field.
      return true;
    }

    @Override
    protected boolean skipIndexingField(String propertyName, ClipboardPage instancePage, String parentPath) {
      // Always false: no property is left out of the document.
      return false;
    }

    @Override
    protected void additionalProcessingForStringListOrGroup(Multimap<String, Object> jsonMap, String propertyPath,
                                                            String name, String value, String pzInsKey) {
      // Puts each value under the bare property name. The multimap keeps repeats, so a list of
      // three strings ends up as three values under one name.
      jsonMap.put(name, value);
    }
  }
}
