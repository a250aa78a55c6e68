package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Stores the runtime data for a node.
 */
public class NodeData
{
  
  private static final String VERSION = ModuleVersion.register("$Id: NodeData.java 12721 2011-08-05 11:14:38Z JohnRoe $");

  /** Name of the node. */
  public String mName;
  /** Path name of the node. */
  public String mPathName;
  /** Type of the node. */
  public String mType;
  /** Current iteration index of the node. */  
  public int mCurIter;
  /** Current key of the node. */
  public String mCurKey;  
  /** Name under which the output objects are stored. */
  public String mOutputName;
  /** Name of the key. */
  public String mKeyName;  
}
