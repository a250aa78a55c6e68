package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.HashMap;
import java.util.Iterator;

// Holds the information for one row fetched by the DB from a query.
// This implementation will generate the summary page with the instances results in
// one of two formats - pxInstances or pxLightweightInstances
final class GroupedPageResultPackager extends PageResultPackager
{
  private static final String VERSION = ModuleVersion.register("$Id: GroupedPageResultPackager.java 24551 2012-04-04 03:01:27Z DevUserB $"); //$NON-NLS-1$
  
  GroupedPageResultPackager( PageListSpecificationImpl aListSpec,
      ClipboardPage aListPage,
      Database aDB )
  throws DatabaseException
  {
    super( aListSpec, aListPage, aDB );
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
   * Results are grouped by pxInsName into one summary page per name, each with a count and the
   * matching instances.
   */
  protected int createResultPages( final int aMaxResultCount,
      final ResultPageIterator aResultIter,
      final ClipboardPage aListPage )
  throws DatabaseException
  {
    // Build up the summary page map.
    // This allows us to easily look up an existing summary page if it already
    // exists within the list page.
    
    HashMap summaryMap = new HashMap();
    ClipboardProperty summaryListProperty;
    // Existing summaries are indexed so new rows with the same name join them instead of making
    // duplicates.
    if(aListPage.containsKey("pxSummaries")) {
      summaryListProperty = aListPage.getProperty("pxSummaries");     
      Iterator summaryIter = summaryListProperty.iterator();
      
      while( summaryIter.hasNext() )
        {
          ClipboardPage summaryPage = ((ClipboardProperty)summaryIter.next()).getPageValue();
          
          String instanceName = summaryPage.getString("pxInsName");
          
          // Summaries with an empty name are left out of the index, so later rows with an empty
          // name start a new summary. A missing pxInsName would throw here.
          if(instanceName.equals(""))
            continue;
          
          summaryMap.put(instanceName, summaryPage);
        }
    } else {
      summaryListProperty = aListPage.getProperty("pxSummaries");     
    }
    
    // Scan through the result pages, building up the summary page list
    
    int resultCount = 0;
    ClipboardPage resultPage = null;
    
    while( aResultIter.hasNext() )
      {
        resultPage = (ClipboardPage)aResultIter.next();
      
        resultCount++;
        
        // Check to see if we have an existing summary page
        String resultName = resultPage.getString("pxInsName");
        ClipboardPage summaryPage = (ClipboardPage)summaryMap.get(resultName);
                 
        String instancesListPropertyName;
        
        // Lightweight lists keep their results under a separate property
        if(mListSpec.useLightweightList())  
          instancesListPropertyName = "pxLightweightInstances";
        else
          instancesListPropertyName = "pxInstances";
        
        // First row for this name: the summary starts with count 1 and is added to the list
        // straight away, so summaries keep the order in which each name first appears.
        if(summaryPage == null)
        {
          summaryPage = ClipboardPageFactoryImpl.acquire();  
          
          summaryPage.putString("pxObjClass", "Code-Pega-Summary");
          
          summaryPage.putString("pxInsName", resultName);
          summaryPage.putString("pxCount", "1");
          
          ClipboardProperty instancesProperty = summaryPage.getProperty(instancesListPropertyName);
          instancesProperty.add(resultPage);
          
          summaryListProperty.add(summaryPage); // add the summary page when created to preserve the result ordering
          
          // And keep track of the new summary page
          summaryMap.put(resultName, summaryPage);
        }
         else
         {
          // The count is stored as text, so it is parsed and rewritten, for example "2" becomes
          // "3".
          int currentSummaryCount = Integer.parseInt( summaryPage.getString("pxCount") );
          summaryPage.putString("pxCount", String.valueOf(currentSummaryCount + 1) );
          
          ClipboardProperty instancesProperty = summaryPage.getProperty(instancesListPropertyName);
          instancesProperty.add(resultPage);
         }
        
       // A limit of zero or less means no limit; otherwise reading stops after exactly
       // aMaxResultCount rows.
       if(aMaxResultCount > 0 && resultCount == aMaxResultCount) // Check for some upper limit to the number of results pages
            break;
      }
    
    return resultCount;
  }

}
