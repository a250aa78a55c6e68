/*
 * Holds one property's mapping data in public mutable fields with no behavior of its own.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>
 * PropertyData holds the Rule-Obj-Property mapping data.
 * </p>
 */
public class PropertyData {
    
  private static final String VERSION = ModuleVersion.register("$Id: PropertyData.java 111929 2014-11-06 06:57:11Z bjones $");
  
  public String mName;
  public String mShortName;
  public String mOutputName;
  public String mValueName;
  public String mType;
  public int mNodeLevel;
  public String mNodeName;
  public String mPrecision;
  public boolean mGenerated;
  public boolean mIsIndexOrKey;
  public boolean mIsPageProp;
  public boolean mIsTenantName = false;
  /**
   * Starts at -1 until assigned, unlike the other int fields, which start at 0.
   */
  public int mColumnLength = -1;
  public int mColumnType;
}
