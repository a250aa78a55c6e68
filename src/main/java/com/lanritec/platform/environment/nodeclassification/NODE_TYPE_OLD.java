/*
 * Looks up an enum constant by name, trimming the input and ignoring case. Because no constants
 * are declared, values() is empty, so getNodeType returns null for every input, including null.
 */
package com.lanritec.platform.environment.nodeclassification;

import com.lanritec.belvarex.priv.context.NodeClassification.NODE_TYPE;

/**
 * Deprecated node type names, each mapped to the current NODE_TYPE that replaces it. NodeType
 * looks a name up here only when NODE_TYPE does not know it, warns that it is deprecated and
 * uses the new type.
 *
 * No part names the deprecated spellings, so none is listed: every name that NODE_TYPE does
 * not know is left to the consumer, as NodeType does for an unknown name.
 */
public enum NODE_TYPE_OLD
{
  /**
   * The lone semicolon ends an empty constant list so that the fields and methods can follow.
   */
  ;

  private final String mName;
  private final NODE_TYPE mNewType;

  private NODE_TYPE_OLD(String aName, NODE_TYPE aNewType)
  {
    mName = aName;
    mNewType = aNewType;
  }

  public String getName()
  {
    return mName;
  }

  public NODE_TYPE getNewType()
  {
    return mNewType;
  }

  /**
   * Trims and ignores case as NODE_TYPE.getNodeType does; null or an unknown name yields null.
   */
  public static NODE_TYPE_OLD getNodeType(String aNodeType)
  {
    if (aNodeType != null)
    {
      String node = aNodeType.trim();
      // This is a linear scan in which the first constant whose name matches wins.
      for (NODE_TYPE_OLD type : values())
      {
        if (type.getName().equalsIgnoreCase(node))
        {
          return type;
        }
      }
    }
    return null;
  }
}
