package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.DynamicTemplate;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class IndexRequestContent.
 */
public class IndexRequestContent {

  /** The Constant VERSION. */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /** The field mappings. */
  private List<Field> fieldMappings = new ArrayList<Field>();

  /** The dynamic templates. */
  private List<DynamicTemplate> dynamicTemplates = new ArrayList<DynamicTemplate>();

  /** The number of shards. */
  private int numberOfShards = 1;

  /** The enable source. */
  private boolean enableSource = false;
  
  /**
   * Defaults to zero replicas, while shards default to one and source storage defaults to off.
   */
  private int numberOfReplicas = 0;

  /** The key properties. */
  private List<String> keyProperties = new ArrayList<String>();

  /**
   * Returns the backing list itself; callers such as the builder add to it directly.
   */
  public List<Field> getFields() {
    return fieldMappings;
  }

  public void addField(Field oField) {
    fieldMappings.add(oField);
  }

  /**
   * Gets the dynamic templates.
   * 
   * @return the dynamic templates
   */
  public List<DynamicTemplate> getDynamicTemplates() {
    return dynamicTemplates;
  }

  public void addDynamicTemplate(DynamicTemplate oDynamicTemplate) {
    dynamicTemplates.add(oDynamicTemplate);
  }

  public int getNumberOfShards() {
    return numberOfShards;
  }

  /**
   * Sets the number of shards.
   * 
   * @param aNumberOfShards
   *          the new number of shards
   */
  public void setNumberOfShards(int aNumberOfShards) {
    numberOfShards = aNumberOfShards;
  }

  /**
   * Checks if is source enabled.
   * 
   * @return true, if is source enabled
   */
  public boolean isSourceEnabled() {
    return enableSource;
  }

  /**
   * Sets the enable source.
   * 
   * @param aEnableSource
   *          the new enable source
   */
  public void setEnableSource(boolean aEnableSource) {
    enableSource = aEnableSource;
  }

  /**
   * Gets the key properties.
   * 
   * @return the key properties
   */
  public List<String> getKeyProperties() {
    return keyProperties;
  }

  /**
   * Sets the key properties.
   * 
   * @param keyProperties
   *          the key properties
   */
  public void setKeyProperties(List<String> keyProperties) {
    // Replaces the list reference outright, so lists obtained earlier from getKeyProperties no
    // longer reflect this object.
    this.keyProperties = keyProperties;
  }
  
  public void setNumberOfReplicas(int aNumberOfReplicas) {
  		numberOfReplicas = aNumberOfReplicas;
  }
  
  public int getNumberOfReplicas() {
  		return numberOfReplicas;
  }
}
