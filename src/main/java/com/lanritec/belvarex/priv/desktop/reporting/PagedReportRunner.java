/*
 * Walks the rows of a report one at a time, fetching further batches on demand. Each iterator
 * starts with the rows already in .pxResults of the shared page. When those run out and fewer than
 * .pxTotalResultCount rows have been returned, it writes the next start index into .pyStartIndex,
 * reruns the report definition and then reads .pxResults again. Because this state lives on the
 * shared page, iterators over the same runner overwrite each other's start index and results.
 */
package com.lanritec.belvarex.priv.desktop.reporting;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class PagedReportRunner implements Iterable<ClipboardPage>
{
   public static final String VERSION   = ModuleVersion.register ("$Id: PagedReportRunner.java 0 2019-10-10 14:59:43Z - $");
   public static final String COPYRIGHT = "Copyright (c) 2016  Sample Vendor Ltd.";

   protected final PublicAPI tools;
   protected final ClipboardPage cpl;

   public PagedReportRunner(PublicAPI tools, ClipboardPage cpl)
   {
      this.tools = tools;
      this.cpl = cpl;
   }

   
   @Override
   public Iterator<ClipboardPage> iterator()
   {
      return new PagedReportIterator();
   }
   
   
   class PagedReportIterator implements Iterator<ClipboardPage>
   {
      private final ClipboardPage contentPage;
      private final StringMap reportKeys;
      
      private Iterator<ClipboardProperty> resultIter;
      private final int totalResults;
      /**
       * One-based number of the next row to return: with 25 total rows and a first batch of 10, it
       * reaches 11 after ten calls to next, and hasNext stays true until it passes 25.
       */
      private int nextResultIndex;
      
      
      protected PagedReportIterator()
      {
         ClipboardPage report = cpl.getPage(".pyReportDefinition");
         String reportClass = report.getString(".pyClassName");
         String reportName = report.getString(".pyStreamName");

         // Keys that identify the report definition rule to rerun for each later batch.
         this.reportKeys = new HashStringMap();
         this.reportKeys.put("pxObjClass", "Rule-Obj-Report-Definition");
         this.reportKeys.put("pyClassName", reportClass);
         this.reportKeys.put("pyStreamName", reportName);
         
         this.contentPage = cpl.getPage(".pyReportDefinition")
                               .getPage(".pyContent");
         
         resetResultIterator();
         totalResults = cpl.getInteger(".pxTotalResultCount");
         nextResultIndex = 1;
      }
      
      private void runNextPage()
      {
         // The start index is written before the action runs, so the next batch begins at the
         // first row not yet returned.
         cpl.putString(".pyStartIndex", Integer.toString(nextResultIndex));
         
         tools.doAction(this.reportKeys,
                        this.contentPage,
                        tools.getParameterPage());
         
         resetResultIterator();
      }
      
      private void
      resetResultIterator()
      {
         this.resultIter = cpl.getProperty(".pxResults")
                              .iterator();
      }
      
      
      @Override
      public boolean hasNext()
      {
         return resultIter.hasNext() || nextResultIndex <= totalResults;
      }

      @Override
      public ClipboardPage next()
      {
         if (hasNext())
         {
            if (! resultIter.hasNext())
            {
               runNextPage();
            }
            
            nextResultIndex += 1;
            return resultIter.next().getPageValue();
         }
         else
         {
            throw new NoSuchElementException();
         }
      }

      @Override
      public void remove()
      {
         // Removes only from the current batch's property list.
         this.resultIter.remove();

      }
   }
}
