package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.DynamicTemplate;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.Field;

/**
 * The Class IndexRequestBuilder.
 */
public class IndexRequestBuilder {
	
  /** The Constant VERSION. */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /** The index request content. */
  private IndexRequestContent indexRequestContent = null;

  /** The index name. */
  private final String indexName;

  /**
   * Instantiates a new index request builder.
   * 
   * @param indexName
   *          the index name
   */
  public IndexRequestBuilder(String indexName) {
    // The content object is created once per builder; every setter below mutates this same
    // instance, so the builder is not reusable for a second index.
    indexRequestContent = new IndexRequestContent();
    this.indexName = indexName;
  }

  /**
   * Sets the numberof shards.
   * 
   * @param numberofShards
   *          the numberof shards
   * @return the index request builder
   */
  public IndexRequestBuilder setNumberofShards(int numberofShards) {
    // Returns this so calls can be chained; the last value set wins.
    indexRequestContent.setNumberOfShards(numberofShards);
    return this;
  }

  /**
   * Sets the source enabled.
   * 
   * @param enableSource
   *          the enable source
   * @return the index request builder
   */
  public IndexRequestBuilder setSourceEnabled(boolean enableSource) {
    indexRequestContent.setEnableSource(enableSource);
    return this;
  }

  /**
   * Adds the field.
   * 
   * @param field
   *          the field
   * @return the index request builder
   */
  public IndexRequestBuilder addField(Field field) {
    // Appends to the live list held by the content, so fields accumulate in call order and
    // duplicates are kept.
    indexRequestContent.getFields().add(field);
    return this;
  }

  /**
   * Adds the dynamic template.
   * 
   * @param dynamicTemplate
   *          the dynamic template
   * @return the index request builder
   */
  public IndexRequestBuilder addDynamicTemplate(DynamicTemplate dynamicTemplate) {
    indexRequestContent.getDynamicTemplates().add(dynamicTemplate);
    return this;
  }

  /**
   * Adds the key properties.
   * 
   * @param keys
   *          the key properties
   * @return the index request builder. This should be equivalent to primary key
   */
  public IndexRequestBuilder addKeyProperties(String... keys) {
    // Keys are appended in argument order after any already added; a call with no arguments adds
    // nothing, and a null array throws NullPointerException.
    int length = keys.length;
    for (int i = 0; i < length; i++) {
      indexRequestContent.getKeyProperties().add(keys[i]);
    }
    return this;
  }

  /**
   * Gets the index content.
   * 
   * @return the index content
   */
  public IndexRequestContent getIndexContent() {
    // Returns the live content object, not a copy, so later builder calls still change what the
    // caller holds.
    return indexRequestContent;
  }

  /**
   * Gets the index name.
   * 
   * @return the index name
   */
  public String getIndexName() {
    return indexName;
  }

}
