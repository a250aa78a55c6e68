package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This interface is used to define characteristics of the page descriptor. Primarily, the page descriptors are used to
 * register classes for pages being passed into the current method or method context. Implementations will include the
 * name of the page (as used within the method), the scope the page is found in (top, page, step), the class name if
 * specified, whether it's a page parameter (if so, it's used differently for static method calls) they may also be used
 * to register pages (as can be extracted from Property, PageGroup, Delete, and similar PR Steps)
 * 
 *  
 */

public interface PageDescriptor
{
  /**
   * Registers this file's revision string with ModuleVersion when the interface is first loaded.
   */
  String VERSION = ModuleVersion.register( "$Id: PageDescriptor.java 69724 2013-09-24 19:19:02Z RobinHale $" ); //$NON-NLS-1$ //$NON-NLS-1$

  /**
   * Codes returned by getMatchType: 'N' no match, 'P' a prefix of the page name matched, 'E' the
   * full name matched.
   */
  static final char MATCH_NOT_FOUND = 'N';
  static final char MATCH_PREFIX = 'P';
  static final char MATCH_EXACT = 'E';

  /**
   * ABSOLUTE values mark a certain answer about the primary page, GUESS values an inferred one;
   * the last three cover classless assembly and the ultimate step page.
   */
  enum PrimaryAssemblyPageReliability { ABSOLUTE_IS_PRIMARY, ABSOLUTE_IS_NOT_PRIMARY, GUESS_IS_PRIMARY, GUESS_IS_NOT_PRIMARY,
                                        GUESS_FOR_CLASSLESS_ASSEMBLY, ABSOLUTE_FOR_CLASSLESS_ASSEMBLY, ABSOLUTE_ULTIMATE_STEP_PAGE } 
  
  /**
   * Return the name of the page as used within the statement list.
   * @return page name
   */
  String getPageName();

  /**
   * If the class for the page is specified, then it will be returned. (the class may be specified by a standard, top
   * level parameter declaration, or a "Obj-Open" statement The Scope for the page, determining whether it should be
   * applied to the top level of the rule or locally to the page, is accessible by calling getScopeName()
   * <P>
   * Returns null for a page of an unknown class.
   * 
   * @return page's definition class name
   */
  String getClassName();

  /**
   * Returns whether the page's definition class is an exact class match, as set by setClass or setIsExactClass.
   * 
   */
  boolean isExactClass();

  /**
   * Returns whether this page is a parameter.
   * 
   * @return the parameter
   */
  boolean isParameter();

  /**
   * Testing for matching - also registered is the type of match made
   */

  char getMatchType();

  /**
   * we have a specified number of segments used to perform the match (ignoring the last segment, which is a property
   * name. For this purpose, the scope and clipboard are not included in the page name (e.g. Caller.pReportingManager
   * would have 2 matching segments - scope segment and clipboard not stored)
   */
  int getMatchSegments();

  /**
   * This returns the name of the (currently) Scope of the Page
   * 
   */
  String getScopeName();

  /**
   * This returns whether the page is defined at a scoped level
   * 
   */
  boolean isScopedStep();

  /**
   * "Setters" are only applicable to parameters. The return value indicates whether the specification of the class
   * succeeded. If the parameter's class is different than a previous declaraion, this returns false and changes
   * nothing.
   * 
   * @param className specified Class (fully qualified)
   * @param markExact true if the definition class is presumed exact.
   * @return true if the class was correct or matching
   */
  boolean setClass( String className, boolean markExact );

  /**
   * Indicate whether this page is an exact class match
   * 
   * @param exact - true or false value
   */
  void setIsExactClass( boolean exact );

  /**
   * Overwrites the current registered values with the provided ones
   * 
   * @param matchType
   * @param matchSegments
   */
  void setMatchData( char matchType, int matchSegments );

  // Whether this page is the primary page for assembly, and how reliable that determination is
  boolean isPrimaryPageForAssembly();
  /**
   * Tells how far isPrimaryPageForAssembly can be relied on, for example an ABSOLUTE value against
   * a GUESS value.
   */
  PrimaryAssemblyPageReliability getPrimaryPageValueReliability();
  /**
   * Sets both the primary flag and its reliability together, so the two always describe the same
   * determination.
   */
  void setPrimaryPageForAssembly( boolean f, PrimaryAssemblyPageReliability sureness);
}
