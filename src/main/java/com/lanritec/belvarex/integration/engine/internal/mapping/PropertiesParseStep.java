package com.lanritec.belvarex.integration.engine.internal.mapping;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Base for parse step wrappers; it accepts any page whose class name starts with Embed-ParseStep-.
 */
public abstract class PropertiesParseStep
{
  private static final String VERSION = ModuleVersion.register("$Id: PropertiesParseStep.java 440 2009-08-14 16:16:39Z asmith $");

  public final static String CLASS_NAME = "Embed-ParseStep-";

  /* Tag names */
  public final static String TAG_DESCRIPTION = "pyDescription";

  protected ClipboardPage page = null;

  /**
   * Constructor
   * 
   * @param page
   * @throws PRException
   */
  public PropertiesParseStep(ClipboardPage page) throws PRException
  {
    // Must supply a suitably initialized clipboard page
    if (page == null)
      throw new PRException("Must supply a clipboard page derived from " + CLASS_NAME + ".");

    // Check page is of the correct class
    if (!page.getClassName().startsWith(CLASS_NAME))
    {
      // The prefix test is case-sensitive, unlike the exact-class checks in the subclass and in
      // PropertiesParseDelimited.
      throw new PRException("Expecting page of class derived from " + CLASS_NAME + " found " + page.getClassName() + ".");
    }

    // Store the page for other methods to access
    this.page = page;
  }

  /**
   * Returns the description
   * 
   * @return
   */
  public String getDescription()
  {
    // Read on every call; nothing here is cached.
    return page.getString(TAG_DESCRIPTION);
  }
}
