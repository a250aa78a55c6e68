/*
 * Groups database result pages into summary pages on the list page, one summary per distinct
 * pxInsName. It overrides three hooks of PageResultPackager: the two list-type names, and
 * createResultPages. createResultPages walks the result iterator, counts each result into its
 * summary's pxCount, and appends the result page to that summary's instances list.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.HashMap;
import java.util.Iterator;

final class GroupedPageResultPackager extends PageResultPackager
{
  public final static String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public final static String VERSION = ModuleVersion.register("$Id: GroupedPageResultPackager.java,v 1.13 2006/04/26 21:10:33 devuser Exp $");

  GroupedPageResultPackager(PageListSpecification aListSpec,
                            ClipboardPage aListPage, Database aDB)
      throws DatabaseException
  {
    super(aListSpec, aListPage, aDB);
  }

  protected String getListType()
  {
    return "ListDistinct";
  }

  protected String getInheritedListType()
  {
    return "ListDistinctInherited";
  }

  /**
   * Returns the number of results consumed. With aMaxResultCount 3 and five results waiting, the
   * loop stops after the third and returns 3. A zero or negative maximum consumes the whole
   * iterator.
   */
  protected int createResultPages(int aMaxResultCount, ResultPageIterator aResultIter, ClipboardPage aListPage) throws DatabaseException
  {
    HashMap summaryMap = new HashMap();
    ClipboardProperty summaryListProperty;

    // Summaries already on the list page are indexed by name first, so new results for an existing
    // name join that summary instead of creating a second one. Summaries with an empty pxInsName
    // are left out of the index.
    if (aListPage.containsKey("pxSummaries"))
    {
      summaryListProperty = aListPage.getProperty("pxSummaries");

      Iterator summaryIter = summaryListProperty.iterator();
      while (summaryIter.hasNext())
      {
        ClipboardPage summaryPage = ((ClipboardProperty)summaryIter.next()).getPageValue();
        String instanceName = summaryPage.getString("pxInsName");
        if (instanceName.equals(""))
          continue;
        summaryMap.put(instanceName, summaryPage);
      }
    }
    else
    {
      summaryListProperty = aListPage.getProperty("pxSummaries");
    }

    int resultCount = 0;
    ClipboardPage resultPage = null;
    while (aResultIter.hasNext())
    {
      resultPage = (ClipboardPage)aResultIter.next();
      resultCount++;


      String resultName = resultPage.getString("pxInsName");

      ClipboardPage summaryPage = (ClipboardPage)summaryMap.get(resultName);

      String instancesListPropertyName;

      // The list spec chooses which property receives the member pages, so every summary touched
      // in one call uses the same list.
      if (mListSpec.useLightweightList())
        instancesListPropertyName = "pxLightweightInstances";
      else
        instancesListPropertyName = "pxInstances";

      // For the first result with a given name, a new summary starts with pxCount 1. It is both
      // appended to pxSummaries and indexed, so later results with the same name find it.
      if (summaryPage == null)
      {
        summaryPage = ClipboardPageFactory.acquire();

        summaryPage.putString("pxObjClass", "Code-Pega-Summary");
        summaryPage.putString("pxInsName", resultName);
        summaryPage.putString("pxCount", "1");

        summaryPage.getProperty(instancesListPropertyName).add(resultPage);

        summaryListProperty.add(summaryPage);
        summaryMap.put(resultName, summaryPage);
      }
      else
      {
        // pxCount is kept as a string, so a summary holding "4" becomes "5". A non-numeric value
        // makes parseInt throw NumberFormatException.
        int currentSummaryCount = Integer.parseInt(summaryPage.getString("pxCount"));
        summaryPage.putString("pxCount", String.valueOf(currentSummaryCount + 1));

        summaryPage.getProperty(instancesListPropertyName).add(resultPage);
      }

      // The check runs after the result is packaged, so the result that reaches the maximum is
      // still included.
      if (aMaxResultCount > 0 && resultCount == aMaxResultCount)
        break;

    }

    return resultCount;
  }

}
