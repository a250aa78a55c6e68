/*
 * Carries one document operation for the indexer: the JSON body, target index, document id and
 * flags marking it as delete, update or upsert. The shorter constructors chain to the six-argument
 * one with the flags false, so a plain three-argument instance means an ordinary index operation.
 * Upsert is set only through its setter. The group name is kept in a general metadata map under a
 * fixed key rather than in a field of its own.
 */
package com.lanritec.platform.search.indexer;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * This POJO class encapsulates the result of the document to be indexed
 * including the data to be indexed,index name & type
 */
public class IndexContent {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final String DEFAULT_TYPE = "def";
  private static final String GROUP_NAME_METADATA_KEY = "GROUP_NAME";

  private JSONObject json;
  private String indexName;
  /**
   * Defaults to "def"; the setter accepts null, and AbstractESIndexer.getDefaultType maps null
   * back to "def".
   */
  private String defaultIndexType = DEFAULT_TYPE;
  private String docId;
  private boolean isDelete;
  private boolean isUpdate;
  private boolean isUpsert;
  /**
   * Stays null unless setTypeToPropertyList is called; no constructor fills it.
   */
  private Map<String, List<String>> typeToPropertyList;
  /**
   * Created per instance and never null; a later setGroupName overwrites the earlier value, and
   * getGroupName returns null if none was set.
   */
  private Map<String, String> metadata = new HashMap<>();
  /**
   * False unless passed to the six-argument constructor or set afterwards.
   */
  private boolean retryOnMapperParsingException;

  public IndexContent(JSONObject json, String indexName, String docId) {
    this(json, indexName, docId, false, false);
  }

  public IndexContent(JSONObject json, String indexName, String docId, boolean isDelete, boolean isUpdate) {
    this(json, indexName, docId, isDelete, isUpdate, false);
  }

  public IndexContent(JSONObject json, String indexName, String docId,
                      boolean isDelete, boolean isUpdate, boolean retryOnMapperParsingException) {
    this.json = json;
    this.indexName = indexName;
    this.docId = docId;
    this.isDelete = isDelete;
    this.isUpdate = isUpdate;
    this.retryOnMapperParsingException = retryOnMapperParsingException;
  }

  public void setDefaultIndexType(String aDefaultIndexType) {
    this.defaultIndexType = aDefaultIndexType;
  }

  public String getIndexName() {
    return indexName;
  }

  public void setIndexName(String aIndexName) {
    this.indexName = aIndexName;
  }

  public String getDefaultIndexType() {
    return defaultIndexType;
  }

  public String getDocId() {
    return docId;
  }

  public JSONObject getContent() {
    return json;
  }

  public void setGroupName(String groupName) { this.metadata.put(GROUP_NAME_METADATA_KEY, groupName); }

  public String getGroupName() { return metadata.get(GROUP_NAME_METADATA_KEY); }

  public boolean isDelete() {
    return isDelete;
  }
  
  public boolean isUpdate() {
	return isUpdate;
  }

  public void setUpdate (boolean isUpdate) {
    this.isUpdate = isUpdate;
  }

  public void setUpsert(boolean isUpsert) {
    this.isUpsert = isUpsert;
  }

  public boolean isUpsert() {
    return this.isUpsert;
  }

  public Map<String, List<String>> getTypeToPropertyList() {
    return typeToPropertyList;
  }

  public void setTypeToPropertyList(Map<String, List<String>> typeToPropertyList) {
    this.typeToPropertyList = typeToPropertyList;
  }

  public boolean isRetryOnMapperParsingException() {
    return retryOnMapperParsingException;
  }

  public void setRetryOnMapperParsingException(boolean retryOnMapperParsingException) {
    this.retryOnMapperParsingException = retryOnMapperParsingException;
  }
}
