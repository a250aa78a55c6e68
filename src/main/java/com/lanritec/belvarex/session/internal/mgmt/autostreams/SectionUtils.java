/*
 * Groups stateless section-rule helpers; no method keeps anything between calls. The working
 * lookups only read clipboard pages: one climbs the parent chain, one joins a page reference with
 * a relative path, and one scans the rule's pages-and-classes list. Every other method throws the
 * exception built by notJoined, so a caller that reaches one fails at once with the method's name
 * in the message.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ISectionUtils;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;

/**
 * Section rule helpers of the UI engine. The pages-and-classes lookups work on the section rule's
 * .pyPagesAndClasses list (pyPagesAndClassesPage / pyPagesAndClassesClass), as the pzGetPageClass
 * function reads it. The section designer's operations (circular reference checks, generated
 * section includes, non-templated section generation) have no caller in the build and are not
 * joined: they throw UnsupportedOperationException.
 */
public class SectionUtils implements ISectionUtils
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Walks up from the given page (a cell, layout or row page inside a section rule) to the rule
   * page that holds it: the first enclosing page of a Rule- class, else the top-level page.
   */
  @Override
  public ClipboardPage findRulePageFromCurrentPage(ClipboardPage clipboard)
  {
    ClipboardPage page = clipboard;
    while (page != null)
    {
      String className = page.getClassName();
      // This is a prefix test, so a subclass such as Rule-HTML-Section counts. The page passed in
      // is itself tested first.
      if (className != null && className.startsWith("Rule-"))
      {
        return page;
      }
      page = page.getParentPage();
    }
    // When no Rule- page is on the chain, the start page's top-level page is returned instead. A
    // null start gives null.
    return clipboard == null ? null : clipboard.getTopLevelPage();
  }

  /**
   * The full reference of a path given relative to the current page: ".pyCells(2)" under page
   * "pySectionBody(1)" of "RH_1" gives "RH_1.pySectionBody(1).pyCells(2)".
   */
  @Override
  public String findFullCellPath(ClipboardPage currentPageOrPropertyParameter, String relativePath)
  {
    String base = currentPageOrPropertyParameter.getReference();
    // A null or empty relative path means the page itself.
    if (relativePath == null || relativePath.isEmpty())
    {
      return base;
    }
    // The dot is added only when it is missing, so "pyCells(2)" and ".pyCells(2)" give the same
    // result.
    return relativePath.startsWith(".") ? base + relativePath : base + "." + relativePath;
  }

  /**
   * Returns the class of the first list entry whose pyPagesAndClassesPage equals the page name
   * exactly, case included. It returns an empty string, never null, when the rule has no list, the
   * name is null or no entry matches.
   */
  @Override
  public String getClassOfPageInSectionsPagesAndClasses(String currentPage, ClipboardPage sectionWithPageAndClass)
  {
    ClipboardProperty pcList = sectionWithPageAndClass.getIfPresent(".pyPagesAndClasses");
    if (pcList != null && currentPage != null)
    {
      Iterator it = pcList.iterator();
      while (it.hasNext())
      {
        // Each list element is read as a page-valued property.
        ClipboardPage pg = ((ClipboardProperty) it.next()).getPageValue();
        if (currentPage.equals(pg.getString("pyPagesAndClassesPage")))
        {
          return pg.getString("pyPagesAndClassesClass");
        }
      }
    }
    return "";
  }

  @Override
  public boolean checkForCircularReference(ClipboardPage sectionHeader, StringMap sectionMap) throws PRException
  {
    // Both overloads fail the same way, and the message does not say which overload was called.
    throw notJoined("checkForCircularReference");
  }

  @Override
  public boolean checkForCircularReference(StringMap sectionMap, StringMap defName) throws PRException
  {
    throw notJoined("checkForCircularReference");
  }

  @Override
  public boolean checkForCircularReferenceRuntime(ClipboardPage top, StringMap sectionMap) throws PRException
  {
    throw notJoined("checkForCircularReferenceRuntime");
  }

  @Override
  public boolean doesRuleContainRuleReference(PublicAPI apiObj, StringMap ruleObj, String sRuleName, String sClassName)
  {
    throw notJoined("doesRuleContainRuleReference");
  }

  @Override
  public void upgradeRuntimeEditOptionForAutoGenSection(ClipboardPage sectionFromRule)
  {
    throw notJoined("upgradeRuntimeEditOptionForAutoGenSection");
  }

  @Override
  public ClipboardPage generateSectionIncludeCell(String currentPageOrPropertyParameter, String sectionName, String className, String applyToClass,
      String cellName, String sectionClass, PublicAPI apiObj)
  {
    throw notJoined("generateSectionIncludeCell");
  }

  @Override
  public String[] getSectionIncludeInfoFromStructure(ClipboardProperty structure)
  {
    throw notJoined("getSectionIncludeInfoFromStructure");
  }

  @Override
  public String[] getSectionIncludeInfoFromStructure(ClipboardProperty activityStruct, ClipboardPage activity)
  {
    throw notJoined("getSectionIncludeInfoFromStructure");
  }

  @Override
  public ClipboardPage generateNewNonTemplatedSection(PublicAPI apiObj, ClipboardPage clipboard, ClipboardProperty urpProperty, String sectionName,
      String classFrom, boolean collectionSection) throws PRException
  {
    throw notJoined("generateNewNonTemplatedSection");
  }

  /**
   * Returns the exception rather than throwing it, so callers can write throw notJoined(...) and
   * the compiler needs no return value after it.
   */
  private static UnsupportedOperationException notJoined(String aMethod)
  {
    return new UnsupportedOperationException("SectionUtils." + aMethod + " is not part of this build");
  }
}
