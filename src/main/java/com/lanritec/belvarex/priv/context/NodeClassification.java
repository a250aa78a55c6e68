package com.lanritec.belvarex.priv.context;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * NodeClassification is a public interface for getting node classification and the corresponding methods.
 */
public interface NodeClassification
{
  public final static String COPYRIGHT = "Copyright (c) 2013  Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: NodeClassification.java 0 2019-10-10 14:59:41Z - $"); //$NON-NLS-1$

  final static LogHelper oLog = new LogHelper (NodeClassification.class);

  /**
   * Defaults are WebUser, BackgroundProcessing, Search and Stream, stored by their display names.
   */
  static final ImmutableList<String> defaultNodeTypes = ImmutableList.of( NODE_TYPE.WEBUSER.getName(), NODE_TYPE.BACKGROUNDPROCESSING.getName() , NODE_TYPE.SEARCH.getName() ,
                                                                          NODE_TYPE.STREAM.getName());

  public static enum NODE_TYPE
  {
    SEARCH ("Search"), WEBUSER ("WebUser"), BIX ("BIX"), BACKGROUNDPROCESSING ("BackgroundProcessing"), 
    UNIVERSAL ("Universal"), CUSTOM1 ("Custom1"), CUSTOM2 ("Custom2"), CUSTOM3 ("Custom3"), CUSTOM4 ("Custom4"), CUSTOM5 ("Custom5"), 
    DDS ("DDS"), ADM ("ADM"), BATCH ("Batch"), REALTIME ("RealTime"), RTDG("RTDG"),STREAM("Stream");

    String mName;
    String mKey;

    private NODE_TYPE (String aName)
    {
      mName = aName;
      // The upper-cased key allows getNodeType to match without regard to case.
      mKey = aName.toUpperCase();
    }
    
    public String getName()
    {
      return mName;
    }
    
    public String getKey()
    {
      return mKey;
    }
    
    /**
     * Trims and ignores case, so " webuser " yields WEBUSER; null or an unknown name yields null.
     */
    public static  NODE_TYPE getNodeType(String nodeType)
    {
      if (nodeType != null)
      {
        String node = nodeType.trim().toUpperCase();
        for (NODE_TYPE type : values())
        {
          if (type.getKey().equals(node))
          {
            return type;
          }
        }
      }
      return null;
    }
    
    /**
     * Display names in declaration order.
     */
    public static List<String> getList()
    {
      NODE_TYPE[] list = values();
      List<String> toString = new ArrayList<String> (list.length);
      for (NODE_TYPE type : values())
      {
        toString.add(type.getName());
      }
      return toString;
    }
    
    public static ImmutableList<String> getDefaultNodeTypes()
    {
      return defaultNodeTypes;
    }
    
    /**
     * Leaves out UNIVERSAL only when excludeUniversal is true.
     */
    public static List<String> getList(boolean excludeUniversal)
    {
      NODE_TYPE[] list = values();
      List<String> toString = new ArrayList<String> (list.length);
      for (NODE_TYPE type : values())
      {
        if ( !excludeUniversal || type != UNIVERSAL ) 
        {
          toString.add(type.getName());
        }
      }
      return toString;
    }
  };

  public List<String> getCurrentNodeTypes();

  public boolean isNodeTypeDefault();
  
  public List<String> getNodeTypesList();

  /**
   * Get the list of Node Types applicable for enabling configuration for Rule/Data instances.
   *
   * @return the Node Types List for applying configuration
   */
  public List<String> getApplicableNodeTypesList();

  /**
   * Validate if a given nodeType is valid or not.
   *
   * @return boolean value to verify if given node type is valid or not
   */
  public boolean isNodeTypeValid(String nodeType);

  public String getNameFromApplicableNodeTypes(String nodeType);

  /**
   * @return whether node classification is enabled
   */
  @Deprecated
  public boolean isNodeClassificationEnabled();
  
  /**
   * Get the default node type.
   *
   * @return NODE_TYPE_NAME - String value of the local node type name/description
   */
  public String getDefaultNodeType();

  /**
   * Check if the incoming Node type is the default type or not
   *
   * @return true if given node type is the default type or not
   */
  public boolean isNodeTypeDefault(String nodeType);  
  
  /**
   * Gets the list of nodes belonging to the given node type
   *
   * @param nodeType incoming node type
   * @return List<String> value of nodes belonging to the given node type
   */  
  public List<String> getNodesOfType(String nodeType);
  
  /**
   * Maps each node type to the nodes of that type.
   */
  public Map<String, List<String>> getNodesTypes();
  
  /**
   * Return the name of the node type to which the current node is an "Association Node" of.
   *
   * @return the node type name
   */
  public String getDefaultNodeTypeAssociation();
  
  public void updateApplicableNodeTypesInCluster();
}
