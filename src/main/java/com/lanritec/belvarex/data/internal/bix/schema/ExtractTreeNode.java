/*
 * Holds one node of an extract's property tree: a leaf with a name, type and mode string, or an
 * embedded or grouping node that carries a child list. The constructor that is called decides
 * which fields are set. There are no add methods, so children can only be added through the list
 * returned by getNodeList.
 */
package com.lanritec.belvarex.data.internal.bix.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExtractTreeNode implements Serializable{

  private static final long serialVersionUID = 1L;

  public enum PropertyMode {SCALAR,EMBEDDED};
  
  private PropertyMode mode;
  private String propertyName;
  private String propertyType;
  private String propertyMode;
  private String embedClassName;
  private List<ExtractTreeNode> nodeList;
  private Map<String,ExtractTreeNode> lookupMap;
  
  /**
   * With this constructor, embedClassName, nodeList and lookupMap stay null, so getNodeList
   * returns null for such nodes.
   */
  public ExtractTreeNode(PropertyMode mode, String propertyName,String propertyType,String propertyMode)
  {
    this.mode = mode;
    this.propertyName = propertyName;
    this.propertyType = propertyType;
    this.propertyMode = propertyMode;
  }
  /**
   * Sets everything except lookupMap and starts with an empty, mutable child list.
   */
  public ExtractTreeNode(PropertyMode mode, String propertyName,String propertyType,String propertyMode, String embedClassName)
  {
    this.mode = mode;
    this.propertyName = propertyName;
    this.propertyType = propertyType;
    this.embedClassName = embedClassName;
    this.propertyMode = propertyMode;
    this.nodeList = new ArrayList<ExtractTreeNode>();
  }
  /**
   * Leaves the type, mode string and embed class null. The given map is stored as is, not copied,
   * so it is shared with the caller.
   */
  public ExtractTreeNode(PropertyMode mode, String propertyName, Map<String,ExtractTreeNode> lookupMap)
  {
    this.mode = mode;
    this.propertyName = propertyName;
    this.nodeList = new ArrayList<ExtractTreeNode>();
    this.lookupMap = lookupMap;
  }

  public PropertyMode getMode() 
  {
      return this.mode;
  }
  public String getPropertyName() 
  {
      return this.propertyName;
  }
  public String getPropertyType() 
  {
      return this.propertyType;
  }
  public String getPropertyMode() 
  {
      return this.propertyMode;
  }
  public String getEmbedClassName() 
  {
      return this.embedClassName;
  }
  public List<ExtractTreeNode> getNodeList() 
  {
      return this.nodeList;
  }
  public Map<String,ExtractTreeNode>  getLookupMap() 
  {
      return this.lookupMap;
  }
  /** for debugging */
  public String	toString() {return(propertyName + " " +  this.mode + " " +this.propertyType + " " +this.propertyMode);}
}
