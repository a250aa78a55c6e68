/*
 * Records a dependency network's top-level class, its flavor and the scope derived from it, an
 * optional request id, and a map of rule designations that starts empty. Flavor and scope are set
 * only in the constructor, so they stay consistent for the object's life.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;

import java.util.HashMap;
import java.util.Map;

public class BasicDependencyNetwork extends NetworkCacheEntry
{
  public static final String COPYRIGHT =
      "Copyright (c) 2003  Pegasystems Inc.";

  public static final String VERSION =
      ModuleVersion.register("$Id: BasicDependencyNetwork.java,v 1.12 2006/04/26 21:10:13 jdoe Exp $");

  protected static final LogHelper oLog = new LogHelper(BasicDependencyNetwork.class);
  protected String mTopLevelClass;
  protected int mFlavor;
  protected int mScope;
  /**
   * hasDefinedDesignations reports whether this map has any entries, and this class adds none
   * itself.
   */
  protected Map mRuleDesignations;
  private   String mHashKey  = null;
  /**
   * Starts non-null, so getReqId returns null only if setReqId was given null.
   */
  private String mReqId = "";

  protected BasicDependencyNetwork(String topClass,
                                   int aFlavor)
  {
    mRuleDesignations =  new HashMap();
    mTopLevelClass = topClass;
    mFlavor= aFlavor;
    // map the network flavor to its rule scope
    switch (aFlavor) {
    case 1:
    case 2:
    case 4:
      mScope = 1;
      break;
    case 3:
      mScope = 2;
      break;
    case 5:
      mScope = 4;
      break;
    default :
      throw new InvalidParameterException("invalid flavor " + aFlavor);
    }

  }

  public String getTopLevelClass()
  {
    return mTopLevelClass;
  }

  public void setTopLevelClass(String aTopLevelClass)
  {
    mTopLevelClass = aTopLevelClass;
  }
  public void setReqId(String aReqId)
  {
    this.mReqId = aReqId;
  }

  public String getReqId()
  {
    return this.mReqId;
  }

  public boolean hasDefinedDesignations()
  {
    return !mRuleDesignations.isEmpty();
  }
}
