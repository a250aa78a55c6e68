package com.lanritec.belvarex.priv.compare;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Entry point for comparing two clipboard pages and for filtering which differences are reported
 * through ignore, white and black lists given as JSON text.
 */
public interface PegaCompareTools
{
  public static final String VERSION =
    ModuleVersion.register ("$Id: PegaCompareTools.java 0 2019-10-10 14:59:41Z - $"); 

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  /**
   * Compare two clipboard pages
   * @param aLeftPage left page to compare
   * @param aRightPage right page to compare
   * @param aStringOptions string options
   * @return the root level difference
   */
  @Deprecated
  public Difference compareClipboardPages (ClipboardPage aLeftPage, ClipboardPage aRightPage, String aStringOptions);

  /**
   * Compare two clipboard pages
   * @param aLeftPage left page to compare
   * @param aRightPage right page to compare
   * @return the root level difference
   */
  public Difference compareClipboardPages (ClipboardPage aLeftPage, ClipboardPage aRightPage);

  /**
   * Apply a JsonData ignore map to a page
   * @param aPage the clipboard page
   * @param asJsonData the ignore map as JSON data
   */
  public void applyIgnoreMap(ClipboardPage aPage, String asJsonData);
  
  /**
   * Applies a JSON white list to a page, in the same way applyIgnoreMap applies an ignore map.
   */
  public void applyWhiteList(ClipboardPage aPage, String asJsonData);

  /**
   * set the sJsonData white list for differences
   * @param asJsonData
   */
  public void setWhiteList(String asJsonData);

  /**
   * set the sJsonData black list for differences
   * @param asJsonData
   */
  public void setBlackList(String asJsonData);

}
