/*
 * Declares helper operations for sections: detecting circular references between sections, finding
 * rule pages and full cell paths, reading section-include details from structure properties, and
 * generating new section or include-cell pages. Three methods can throw PRException, which callers
 * must handle.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * 
 * <!-- REGISTER_VERSION --><br>
 * $Id$
 */

public interface ISectionUtils
{
  static final String VERSION = ModuleVersion.register("$Id$");

  /*
   * Check for circular references
   */
  boolean checkForCircularReference(ClipboardPage sectionHeader, StringMap sectionMap) throws PRException;

  /*
   * Check for circular references
   */
  boolean checkForCircularReference(StringMap sectionMap, StringMap defName) throws PRException;

  /**
   * This variant starts from a top-level page rather than a section header or a second map, and it
   * also reports its result as a boolean.
   */
  boolean checkForCircularReferenceRuntime(ClipboardPage top, StringMap sectionMap) throws PRException;

  boolean doesRuleContainRuleReference(PublicAPI apiObj, StringMap ruleObj, String sRuleName, String sClassName);

  void upgradeRuntimeEditOptionForAutoGenSection(ClipboardPage sectionFromRule);

  ClipboardPage findRulePageFromCurrentPage(ClipboardPage clipboard);

  /**
   * Joins a page with a path relative to it and returns the resulting full path as a String.
   */
  String findFullCellPath(ClipboardPage currentPageOrPropertyParameter, String relativePath);

  ClipboardPage generateSectionIncludeCell(String currentPageOrPropertyParameter, String sectionName, String className, String applyToClass, String cellName,
      String sectionClass, PublicAPI apiObj);

  /**
   * Both overloads return a String array read from a structure property; the second one also
   * receives an activity page.
   */
  String[] getSectionIncludeInfoFromStructure(ClipboardProperty structure);

  String[] getSectionIncludeInfoFromStructure(ClipboardProperty activityStruct, ClipboardPage activity);

  String getClassOfPageInSectionsPagesAndClasses(String currentPage, ClipboardPage sectionWithPageAndClass);

  /**
   * Builds and returns a new non-templated section page and can throw PRException; the
   * collectionSection flag is passed through to the implementation.
   */
  ClipboardPage generateNewNonTemplatedSection(PublicAPI apiObj, ClipboardPage clipboard, ClipboardProperty urpProperty, String sectionName, String classFrom, boolean collectionSection)
      throws PRException;

}
