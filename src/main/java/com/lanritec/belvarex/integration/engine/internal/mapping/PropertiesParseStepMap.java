/*
 * Wraps an embedded parse-step page whose class must be Embed-ParseStep-Map and exposes its map-to
 * target, map-to key and required flag. PropertiesParseDelimited builds one of these for each
 * entry of its pyParseSteps list. Unlike that class, the getters here cache nothing and read the
 * page on every call.
 */
package com.lanritec.belvarex.integration.engine.internal.mapping;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public class PropertiesParseStepMap extends PropertiesParseStep
{
  private static final String VERSION = ModuleVersion.register("$Id: PropertiesParseStepMap.java 43634 2013-01-14 18:04:07Z jdoe $");

  public final static String CLASS_NAME = "Embed-ParseStep-Map";

  public final static String TAG_MAP_TO = "pyMapTo";
  public final static String TAG_MAP_TO_KEY = "pyMapToKey";
  public final static String TAG_REQUIRED = "pyRequired";
  
  public final static String MT_CLIPBOARD = "Clipboard";
  public final static String MT_RP_STRUCT = "Structured-ParseRule";
  public final static String MT_RP_STRUCT2 = "Structured ParseRule";
  public final static String MT_RP_XML = "XML-ParseRule";
  public final static String MT_RP_XML2 = "XML ParseRule";
  public final static String MT_RP_DELIM = "Delimited-ParseRule";
  public final static String MT_RP_DELIM2 = "Delimited ParseRule";

  /**
   * Constructor
   * 
   * @param page
   * @throws PRException
   */
  public PropertiesParseStepMap(ClipboardPage page) throws PRException
  {
    // The base constructor runs first and rejects a null page or a class not starting with
    // Embed-ParseStep-. That prefix test is case-sensitive, so only the exact-name check below
    // ignores case.
    super(page);

    // Check page is of the correct class
    if (!page.getClassName().equalsIgnoreCase(CLASS_NAME))
    {
      throw new PRException("Expecting page of class " + CLASS_NAME + " found " + page.getClassName() + ".");
    }
  }

  /**
   * Returns the map-to.
   * 
   * @return
   */
  public String getMapTo()
  {
    return page.getString(TAG_MAP_TO);
  }

  /**
   * Returns the map-to-key.
   * 
   * @return
   */
  public String getMapToKey()
  {
    return page.getString(TAG_MAP_TO_KEY);
  }
 
  /**
   * Returns the required flag.
   * 
   * @return
   */
  public boolean getRequired()
  {
    // Only the exact lowercase "true" counts, so "TRUE" or a missing value yields false.
    return "true".equals(page.getString(TAG_REQUIRED));
  }
}
