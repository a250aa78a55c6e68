package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Base interface for descriptors for URIs.
 */
public abstract interface PageDescriptor
{
  public static final String VERSION = ModuleVersion.register("$Id: PageDescriptor.java 0 2019-10-10 14:59:55Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
  /**
   * These character codes are the values getMatchType returns. N means no match, P a prefix match
   * and E an exact match.
   */
  public static final char MATCH_NOT_FOUND = 'N';
  public static final char MATCH_PREFIX = 'P';
  public static final char MATCH_EXACT = 'E';
  
  /**
   * Get the name of the page represented by this URI.
   */
  String getPageName();

  /**
   * Get the class name implied by this URI.
   * @return a string representing the class name, or null if the URI has no class name.
   */
  String getClassName();

  /**
   * Returns true if this descriptor gives an exact page class, if present.
   */
  boolean isExactClass();

  /**
   * Returns true if this descriptor identifies a property step 
   */
  boolean isParameter();
  
  /**
   * Return the match type from the descriptor, if available.
   */
  char getMatchType();
  
  /**
   * Return the number of matched segments from the descriptor, if available.
   */
  int getMatchSegments();

  /**
   * Returns the scope of the descriptor, if it is a page with thread-, request-, or requestor- scope.
   * Returns null otherwise.
   */
  String getScopeName();

  /**
   * Returns true if this step has a scope other than classic.
   */
  boolean isScopedStep();

  /**
   * Set the class on the URI - to resolve a class which is not determined by the URI itself.
   * @param aClassName the name of the class to set as a 'class override', or null to remove a previously established override
   * @param aIsExact True if the class override is exact and should always be used, false if it should be used in 'guess' mode if no better class can be determined.
   * @return true if the class was set successfully, false otherwise.
   */
  boolean setClass(String aClassName, boolean aIsExact);
  
  /**
   * Remember if the page class was resolved as an exact assumption or a guess.
   */
  void setIsExactClass(boolean aIsExact);
  
  /**
   * Set the match data for a descriptor which lacks it.
   */
  void setMatchData(char aMatchType, int aMatchSegments);

  /*
   * Set or clear a flag that indicates that the page derived from this descriptor is the Primary Page for Assembly of the class in question.
   * @param aPrimaryPageForAssembly - set to true if the page is primary, to false otherwise
   */
  void setPrimaryPageForAssembly( boolean aPrimaryPageForAssembly, PrimaryAssemblyPageReliability aReliability );

  /*
   * Is this "the Primary Page for Assembly" of the class-with-page containing the user-interface step in question?
   */
  boolean isPrimaryPageForAssembly();

  /*
   * Get the reliability of the PrimaryPageForAssembly value.
   */
  PrimaryAssemblyPageReliability getPrimaryPageValueReliability();
  
  /**
   * The values pair a certainty (ABSOLUTE or GUESS) with an outcome, which lets callers weigh the
   * primary-page flag by how reliable it is.
   */
  enum PrimaryAssemblyPageReliability
  {
    ABSOLUTE_IS_PRIMARY,
    ABSOLUTE_IS_NOT_PRIMARY,
    GUESS_IS_PRIMARY,
    GUESS_IS_NOT_PRIMARY,
    GUESS_FOR_CLASSLESS_ASSEMBLY,
    ABSOLUTE_FOR_CLASSLESS_ASSEMBLY,
    /**
     * The trailing comma is legal in a Java enum and allows more constants to be added without
     * editing this line.
     */
    ABSOLUTE_ULTIMATE_STEP_PAGE,
  }
    
}
