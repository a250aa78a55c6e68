package com.lanritec.belvarex.generation.internal.stream.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.tagext.TagLibraryInfo;

/**
 * Contains information about a JSP page.
 */
final class JSPPageInfo
{   
  private static final String VERSION = ModuleVersion.register( "$Id: JSPPageInfo.java 69724 2013-09-24 19:19:02Z jdoe $" );
  private static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";
  
  
  private int mMaxTagNesting = 0;
  /**
   * Starts as true, so a page counts as having scripts unless setHasScripts(false) is called.
   */
  private boolean mHasScripts = true;
  private final Map<String, TagLibraryInfo> mTagLibraries = new HashMap<>();
  private List<String> mImports = null;
  private final JSPBeanRepository mBeanRepository;

  JSPPageInfo( JSPBeanRepository aBeanRepository )
  {
    mBeanRepository = aBeanRepository;
  }
  
  /**
   * Returns the maximum tag nesting in the page.
   */
  int getMaxTagNesting()
  {
    return mMaxTagNesting;
  }

  /**
   * Sets the maximum tag nesting in the page.
   */
  void setMaxTagNesting( int aMaxTagNesting )
  {
    mMaxTagNesting = aMaxTagNesting;
  }

  /**
   * Sets whether the page has script tags.
   */
  void setHasScripts( boolean aHasScripts )
  {
    mHasScripts = aHasScripts;
  }

  /**
   * Returns true if the page has script tags.
   */
  boolean hasScripts()
  {
    return mHasScripts;
  }

  /**
   * Returns an internal map of imported tag libraries.
   *
   * @return Map of tag libraries.
   */
  Map<String, TagLibraryInfo> getTagLibraries()
  {
    // The live map is returned, and callers register tag libraries by adding to it directly.
    return mTagLibraries;
  }
  
  /**
   * Adds imports.
   * 
   * @param aImports imports to add
   */
  void addImports(List<String> aImports)
  {
	  if (mImports == null) {
		  mImports = new ArrayList<String>();
	  }
	  // aImports is appended after any earlier imports, and duplicates are kept. A null aImports
	  // makes addAll throw NullPointerException.
	  mImports.addAll(aImports);
  }
  
  /**
   * Returns null until addImports has been called. Otherwise it returns the live list, so changes
   * made by the caller affect this page info.
   */
  public List getImports(){
	  return mImports;
  }

  JSPBeanRepository getBeanRepository()
  {
    return mBeanRepository;
  }
	
}
