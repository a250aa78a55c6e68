package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/**
 * This is the AST node object for a page with keyed parameters.
 */
public class PRPageNodeInfo extends PRNodeInfo
{
  private static final String VERSION =
          ModuleVersion.register("$Id: PRPageNodeInfo.java 161957 2015-11-05 19:02:10Z AlexMorgan $");

  /**
   * Declared for this class; nothing shown here logs through it.
   */
  private static final LogHelper oLog = new LogHelper(PRPageNodeInfo.class);

  private String mPageName;

  private String mPageVarName;

  private String mClassName;

  /**
   * Keys are parameter names. The map is stored as given, not copied, and may be null.
   */
  private Map<String, PRNodeInfo> mKeyedParams;

  private boolean mIfPresent;

  /**
   * Constructor
   */
  private PRPageNodeInfo()
  {
    //hide constructor
  }

  /**
   * @param aName
   * @param aKeyedParams
   * @return PRPageNodeInfo
   */
  public static PRPageNodeInfo getInstance(String aName, Map aKeyedParams)
  {
    PRPageNodeInfo ni = new PRPageNodeInfo();
    ni.initialize();
    ni.setText(aName);
    ni.mPageName = aName;
    ni.mKeyedParams = aKeyedParams;
    return ni;
  }

  /**
   * @param aLevel
   * @return {String}
   */
  @Override
  public String describe(int aLevel)
  {
    StringBuilder returnValue = new StringBuilder(256);
    Constants.tabs(returnValue, aLevel);
    returnValue.append("[PRPageNode] ").append(mPageName).append("[]").append("\n");

    if (mKeyedParams != null)
    {
      // Output follows the map's own iteration order, and each value must be non-null.
      for (String arg : mKeyedParams.keySet())
      {
        PRNodeInfo node = mKeyedParams.get(arg);
        returnValue.append(arg).append("\n");
        returnValue.append(node.describe(aLevel + 1));
      }
    }
    return returnValue.toString();
  }

  @Override
  public ClipboardPage generateAnalysisPage()
  {
    //TODO: ClipboardPage class representation for pages
    return null;
  }

  /**
   * @return {String}
   */
  public String getPageName()
  {
    return mPageName;
  }

  /**
   * @param aPageName
   */
  public void setPageName(String aPageName)
  {
    mPageName = aPageName;
  }

  /**
   * @return Map
   */
  public Map<String, PRNodeInfo> getKeyedParams()
  {
    return mKeyedParams;
  }

  /**
   * Sets the key/value pairs of properties in this pre-defined page
   *
   * @param aKeyedParams
   */
  public void setKeyedParams(Map<String, PRNodeInfo> aKeyedParams)
  {
    mKeyedParams = aKeyedParams;
  }

  /**
   * Returns the page variable to be used in the method stub's return stmt
   *
   * @return
   */
  public String getPageVarName()
  {
    return mPageVarName;
  }


  /**
   * @param aPageVarName
   */
  public void setPageVarName(String aPageVarName)
  {
    mPageVarName = aPageVarName;
  }

  public String getClassName()
  {
    return mClassName;
  }

  public void setClassName(String aClassName)
  {
    mClassName = aClassName;
  }

  /**
   * Returns true if the assembly template had the ifpresent attribute present.  This is true
   * if either the ifpresent attribute is on the page node itself, OR an ancestor.
   *
   * @return
   */
  public boolean isIfPresent()
  {
    return mIfPresent;
  }

  /**
   * @param aIfPresent
   * @see #isIfPresent()
   */
  public void setIfPresent(boolean aIfPresent)
  {
    mIfPresent = aIfPresent;
  }


  /**
   * Returns a string containing the page name.  Do not use for code generation.
   *
   * @return
   */
  @Override
  public String toString()
  {
    return "PRPageNodeInfo{" +
      "mPageName='" + mPageName + '\'' +
      ", mPageVarName='" + mPageVarName + '\'' +
      ", mClassName='" + mClassName + '\'' +
      ", mKeyedParams=" + mKeyedParams +
      ", mIfPresent=" + mIfPresent +
      '}';
  }
}
