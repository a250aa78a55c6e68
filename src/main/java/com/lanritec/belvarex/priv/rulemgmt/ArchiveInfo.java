/*
 * Describes an archive as ImportableInfo. It has typed getters and setters for product, patch,
 * rule set, file label, operator, install activity, readme and PRPC version fields, plus a generic
 * field-name accessor pair. It also keeps an instance counter, an ABV ruleset context map and the
 * export metadata and export time.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

public abstract interface ArchiveInfo extends ImportableInfo
{
  public static final String VERSION   = ModuleVersion.register("$Id: ArchiveInfo.java 0 2019-10-10 14:59:48Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2010  Pegasystems Inc.";

  /**
   * Fixed label strings. Nothing in this interface ties them to a particular getter, so their use
   * rests with callers and implementations.
   */
  public static final String RULESET_VERSION = "RuleSet Version";
  public static final String CUSTOM = "Custom";
  public static final String PRODUCT = "Product";
  public static final String PATCH   = "Product Patch";
  public static final String APPLICATION = "Application";
  public static final String RULESET = "RuleSet";

  public abstract String getProductCreateDate();

  public abstract String getFileLabel();

  public abstract String getInstallActivity();

  public abstract String getOperatorName();

  public abstract String getProductKey();

  public abstract String getProductName();

  /**
   * @return returns the productPatchVersion
   */
  public abstract String getProductPatchVersion();

  /**
   * @return returns the product type
   */
  public abstract String getProductType();

  /**
   * @return the productVersion
   */
  public abstract String getProductVersion();

  /**
   * Generic access by field name, next to the typed accessors; both sides use plain String values.
   */
  public abstract String getProperty(String field);

  public abstract String getPRPCVersion();

  public abstract String getReadMe();

  public abstract String getRuleSet();

  public abstract String getRuleSetVersion();

  /**
   * The one boolean attribute, set through setSynchronizable.
   */
  public abstract boolean isSynchronizable();

  public abstract void setProductCreateDate(String createDate);

  public abstract void setFileLabel(String fileLabel);

  public abstract void setInstallActivity(String installActivity);

  public abstract void setOperatorName(String operatorName);

  public abstract void setProductKey(String productKey);

  public abstract void setProductName(String productName);

  /**
   * @param productPatchVersion The productPatchVersion to set.
   */
  public abstract void setProductPatchVersion(String productPatchVersion);

  /**
   * @param productType The product type to set.
   */
  public abstract void setProductType(String productType);

  /**
   * @param productVersion The productVersion to set.
   */
  public abstract void setProductVersion(String productVersion);

  public abstract void setProperty(String field, String value);

  public abstract void setPRPCVersion(String version);

  public abstract void setReadMe(String readMe);

  public abstract void setRuleSet(String ruleSet);

  public abstract void setRuleSetVersion(String version);

  public abstract void setSynchronizable(boolean isSynchronizable);

  /**
   * Writes the info to a caller-supplied stream, which the caller keeps and must close.
   */
  public abstract void dumpInfo(OutputStream out);

  public abstract int getInstanceCount();

  public abstract void setInstanceCount(int count);

  /**
   * Unlike setInstanceCount, this returns an int, so callers can advance the counter and read it
   * in one call.
   */
  public abstract int incrementInstanceCount();
  
  /**
   * The context map is a raw Map, so its key and value types are not checked by the compiler.
   */
  public abstract Map getABVRulesetContext();
  
  public abstract void setABVRulesetContext(Map contextMap);

  public abstract IExportMetadata getExportMetadata();
  
  public abstract void setExportMetadata(IExportMetadata exportMetadata);

  /**
   * Export time is set as a Date, while the product create date is handled as a String.
   */
  void setExportTime(Date exportDate);
}
