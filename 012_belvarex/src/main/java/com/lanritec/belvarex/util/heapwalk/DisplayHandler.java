/*
 * Serves a debugging web page that walks the node's heap, then lists instance counts by class, the
 * instances of one class, the fields of one instance and the objects that refer to it. invoke
 * reads the query parameters, then runs one action while holding the monitor of the shared static
 * InstanceCount. It writes HTML through the print helpers into mBuf, encodes the page as UTF-8 and
 * fills the response map. The counts, snapshots and object lookups all live in that one static
 * oIC, so every request sees the last walk or saved snapshot. showTopInfo ends by opening a table
 * that the caller must fill, and invoke's finally block closes it.
 */
package com.lanritec.belvarex.util.heapwalk;

import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.etier.engine.WebRequestBase;
import com.lanritec.belvarex.etier.interfaces.EngineServant;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PerfTimer;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

//Overview:
//
//This handler is for debugging.  It walks the heap of the running node.  After data
//is collected during the walk, the user can review lists of instances of each class.
//
//On each list of instances, you can select each by its id (@100fc) to view
//detailed information about each instance and the references to it.
//
//Upon command of the user, the data from the walk of the heap is kept (saved).  After a new walk
//of the heap, the instances not in the saved data can be listed.
//
//===========================================================

public class DisplayHandler extends WebRequestBase implements EngineServant
{  
  public final static String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
  /**
   * Registers the id string with ModuleVersion once, when the class loads.
   */
  public final static String VERSION   = ModuleVersion.register( "$Id: DisplayHandler.java,v 1.5 2006/05/09 19:09:17 devuser Exp $" );
  private final static LogHelper oLog = new LogHelper(DisplayHandler.class);
  
  // Data that is kept between calls.
  private final static PRNodeImpl oNode = (PRNodeImpl)PREnvironment.getNodeContainer();
  /**
   * One InstanceCount serves every request, and invoke holds its monitor while it runs the chosen
   * action.
   */
  private static InstanceCount oIC = null;                // Counts of instances in the heap
  private static boolean bDataCurrent = false;            // Set when data correctly counts walking the heap.
  /**
   * Page size for showInstances; for example, 1234 instances gives pages of 500, 500 and 234.
   */
  private final static int MAX_INSTANCES_PER_PAGE = 500;  // Limit the number of instances we'll display on one page.
  
  /**
   * Per-instance page buffer. The print helpers append to it, so it must be acquired in invoke
   * before any of them is called.
   */
  private StringBuffer mBuf = null;
  
  // Static initializer
  static
  {
    // Creates the shared InstanceCount before any request, so the synchronized block in invoke
    // never locks on null.
    oIC = new InstanceCount();
  }
  
  //Perform a WebRequest
  public Object[] invoke( Object[] aInput, Map aInfo )
  {
    // Declared outside the try so that the outer finally can still add the session flag; if it is
    // still null there, a new HashMap takes its place.
    Map resultMap = null;
    try 
    { 
      // The request map is expected as the first input element, and it goes to setRequestData
      // before any query value is read.
      Map theRequest = (Map) aInput[0];
      setRequestData(theRequest);
      
      //We need a result map even if the method body fails
      resultMap = getResultMap();
      // Only the walk action starts these timers; every other action passes null to showTopInfo,
      // which then omits the timing table.
      PerfTimer gcTimer = new PerfTimer();
      PerfTimer walkTimer = new PerfTimer();
      
      // Initial capacity of 65536; the buffer is handed back to
      // StringBufferFactory.exchangeForString when the page is finished.
      mBuf = StringBufferFactory.acquire(65536);

      println( "<head>" );
      println( "<title>BelvaRex Heap Display</title>" );
      println( "</head>" );
      println( "<body bgcolor=\"white\">" );
      
      String action = (String) mMappedQueryData.get( "action" );
      if ( action != null )
      {
        // Lowercased before unquoting, so a value such as "Walk" matches the "walk" branch below.
        action = action.toLowerCase();
        action = StringUtils.unquote( action );
      }
      // Class selected for the instance displays.
      String selectedClass = (String) mMappedQueryData.get( "class" );
      
      // Column to sort the list of classes by (1 based).
      //         Positive column numbers are sorted ascending, negative are descending.
      String sortString = (String) mMappedQueryData.get( "sort" );
      // The default, 1, means class name ascending, and showClassCounts leaves that list in the
      // order getCounts returns it.
      int sortColumn = 1;
      if ( (sortString != null)  &&  (sortString.length() > 0) )
      {
        // A non-numeric sort value throws NumberFormatException here, outside the inner try, so it
        // leaves invoke after the outer finally has filled the response entries.
        sortColumn = Integer.parseInt( sortString );
      }
      
      // Input params to be "delta" --> show only instances not in snapshot.
      boolean delta = false;
      String deltaString = (String) mMappedQueryData.get( "delta" );
      // Only the exact value "delta" turns this on; with the constant first, a missing parameter
      // simply gives false.
      if ( "delta".equals(deltaString) )
      {
        delta = true;
      }
      
      // Input params to be "bucketstats" --> show statistics of the buckets.
      boolean bucketStats = false;
      String statString = (String) mMappedQueryData.get( "bucketstats" );
      // Only the exact value "bucketstats" turns this on, and the statistics are appended after
      // the table for any action.
      if ( "bucketstats".equals(statString) )
      {
        bucketStats = true;
      }

      try
      {
        // Holding the lock keeps a walk, clear or snapshot from running while another request
        // reads the same counts.
        synchronized (oIC)
        {
          if ( "walk".equals(action) )
          {
            gcTimer.start();
            // Collecting first means objects that are already unreachable are less likely to be
            // counted; its time is reported apart from the walk.
            System.gc();        // Nice to GC some trash before walking the heap.
            gcTimer.stop();
            
            walkTimer.start();
            oIC.walkHeap( oNode, null );
            walkTimer.stop();
            // Set after a successful walk and reset by clearHeap.
            bDataCurrent = true;
            
            // Both timers are passed, so showTopInfo adds the elapsed-time and CPU column for this
            // walk.
            showTopInfo( gcTimer, walkTimer );
            showClassCounts( sortColumn );
          }
          else if ( "clear".equals(action) )
          {
            // Empties the shared counts, so the class table that follows has only its header and
            // total row.
            clearHeap();
            showTopInfo( null, null );
            showClassCounts( sortColumn );
          }
          else if ( "classcounts".equals(action) )
          {
            showTopInfo( null, null );
            showClassCounts( sortColumn );
          }
          else if ( "instances".equals(action) )
          {
            // Because reporting instances may result in a large number of instances,
            // pass an input parameter of page number to indicate which page of the list
            // to display.  (Limit each page to MAX_INSTANCES_PER_PAGE)
            int thePage = 0;
            String selectedPage = (String) mMappedQueryData.get( "page" );
            // A missing or non-numeric page stays at 0, the first page.
            if ( selectedPage != null )
            {
              try
              {
                // Page numbers are 0-based, matching the idx values in the page links that
                // showInstances writes.
                thePage = Integer.parseInt( selectedPage );
              }
              catch (NumberFormatException nfe)
              {
                /* Invalid selected page */
              }
            }
            showTopInfo( null, null );
            showInstances( selectedClass, thePage, delta );
          }
          else if ( "oneinstance".equals(action) )
          {
            String id = (String) mMappedQueryData.get( "id" );
            showTopInfo( null, null );
            // Only the field table is written here; the references to the instance are listed
            // after the table has been closed.
            showOneInstance( selectedClass, id );
          }
          else if ( "savesnap".equals(action) )
          {
            // Keeps the current walk's data, so later walks can list only the instances missing
            // from it and the counts can show the saved column.
            oIC.saveSnapshot();
            showTopInfo( null, null );
            showClassCounts( sortColumn );
          }
          else // Undefined action (or null)
          {
            showTopInfo( null, null );
            if ( action == null )
            {
              println( "Click on one of the links above to walk the BelvaRex heap.<br>" );
              println( "WARNING - this is a time-consuming and cpu-intensive operation that will impact response time for all users." );
            }
            else
            {
              // The action comes from the request, so it is escaped before it is echoed into the
              // page.
              println( "ERROR: \"" + escapeHtml(action) + "\" is not valid");
            }
          }
        }
      }
      catch (Exception ex)
      {
        // Writes the exception's string form into the page, and the rest of the page is still
        // completed.
        println(ex);
      }
      finally
      {
        // Closes the table opened at the end of showTopInfo, even when the action threw.
        println( "</table>" );
      }          
      
      // View one instance or references to one instance may come together after the table display.
      if ( "oneinstance".equals(action) )
      {
        String id = (String) mMappedQueryData.get( "id" );
        // Runs after the table has been closed, so the reference links appear below the field
        // table.
        showInstanceReferences( selectedClass, id );
      }
      
      if ( bucketStats )
      {
        println( oIC.getBucketStatistics() );
      }
      
      // End the web form
      println( "</body>" );
      println( "</html>" );

      //Make Result Map
      mResultStatus = 200; // "200 OK"
      // Declares UTF-8, which matches the encoding used for the bytes below.
      mResultMap.put( "com.lanritec.web.response.content_type", "text/html;charset=UTF-8" );
      
      mResultBytes = null;
      try
      {
        // Turns the finished buffer into a String and encodes it as UTF-8; mBuf is not used after
        // this.
        mResultBytes = (StringBufferFactory.exchangeForString(mBuf)).getBytes("UTF-8");
      }
      catch (UnsupportedEncodingException uee) { /* On this platform? */ }
    }
    finally 
    { 
      // The inner finally makes sure status, headers and bytes are stored even when building the
      // page threw part way through.
      try
      {
        //Always fill in the response entries
        mResultMap.put("com.lanritec.web.response.http_status", IntegerPool.get(mResultStatus));
        mResultMap.put("com.lanritec.web.response.headers", mResultHeaders);
        mResultMap.put("com.lanritec.web.response.result_bytes", mResultBytes);
      }
      finally
      {
        //Always send the maintain session and cookie flag back to the caller
        if ( resultMap == null )
	      {
          resultMap = new HashMap(); 
        }
        // This page always tells the caller not to maintain the session and cookie.
        resultMap.put( "com.lanritec.web.response.maintain_session_and_cookie", "false" );
      } 
    }   
    
    // The caller gets a one-element array that holds the result map.
    return ObjectArrayFactory.acquire(resultMap); 
  }
  
   
  private void print( int aInput )
  {
    mBuf.append( aInput );
  } 
  private void print( Object aInput )
  {
    mBuf.append( aInput );
  }
  private void println( Object aInput )
  {
    // Each line ends with the node's line separator from PREnvironment.
    mBuf.append( aInput ).append( PREnvironment.sLineSeparator );
  }
  
  // Escape request text before writing it into the page.
  private static String escapeHtml( String aText )
  {
    // Null passes through unchanged; otherwise the five HTML-special characters are replaced, so
    // "a<b" becomes "a&lt;b".
    if ( aText == null )
    {
      return null;
    }
    StringBuffer sb = new StringBuffer( aText.length() );
    for ( int idx = 0; idx < aText.length(); idx++ )
    {
      char ch = aText.charAt( idx );
      switch ( ch )
      {
        case '<':  sb.append( "&lt;" ); break;
        case '>':  sb.append( "&gt;" ); break;
        case '&':  sb.append( "&amp;" ); break;
        case '"':  sb.append( "&quot;" ); break;
        case '\'': sb.append( "&#39;" ); break;
        default:   sb.append( ch );
      }
    }
    return sb.toString();
  }
  
  // Clear all the data from walking the heap.
  private void clearHeap()
  {
    oIC.clear();
    // Marks the data as not coming from a walk until the next walk sets the flag again.
    bDataCurrent = false;
  }
  
  // Show top informational tables.
  private void showTopInfo( PerfTimer aGCTimer, PerfTimer aWalkTimer )
  {
    // Print one row with two columns of information
    // One column has a box with action links and some information about the state of things.
    // The other column displays information about the last walk of the heap.
    println( "<table border=\"0\"><tr><td>" );
    println( "<a href=\"HeapDisplay?action=walk\">Walk the BelvaRex Heap</a><br>" );
    println( "<a href=\"HeapDisplay?action=savesnap\">Save current data snapshot</a><br>" );
    println( "<p>" );
    println( "<a href=\"HeapDisplay?action=classcounts\">Show counts by Java Class</a>&nbsp" );
    println( "<br>" );
    println( "<p>" );
    println( "<a href=\"HeapDisplay?action=clear\">Clear data from walking BelvaRex Heap</a><br>" );
    println( "</td><td>" );
    println( "<table border=\"1\">" );
    println( "<colgroup><col align=\"left\"><col align=\"right\"></colgroup" );
    println( "<tr><td>Heap walked at</td><td>" );
    
    // The current walk's snapshot; when no walk has been done it is null, and the cells show a
    // blank, 0 and 0.
    HeapSnapshot snap = oIC.getSnapshot();
    println( snap == null  ?  "&nbsp"  :  snap.getTimeCreated().toString() );
    println( "</td></tr><tr><td>Highest id used</td><td>" );
    long highId = snap == null ? 0 : snap.getHighIdCreated();
    // The highest id is shown in hex, then in decimal, so 255 prints as "ff (255)".
    print( Long.toHexString(highId) );
    print( " (" );
    print( Long.toString(highId) );
    println( ")" );
    println( "</td></tr><tr><td>Number of classes</td><td>" );
    int numClasses = snap == null ? 0 : snap.getNumberOfClasses()  ;
    println( String.valueOf(numClasses) );
    println( "</td></tr><tr><td>Saved snapshot walked at</td><td>" );
    // The same variable is reused for the saved snapshot, which is null until savesnap has run.
    snap = oIC.getSavedSnapshot();
    println( snap == null  ?  "&nbsp"  :  snap.getTimeCreated().toString()  );
    println( "</td></tr><tr><td>Highest id in snapshot</td><td>" );
    highId = snap == null ? 0 : snap.getHighIdCreated();
    print( Long.toHexString(highId) );
    print( " (" );
    print( Long.toString(highId) );
    println( ")" );

    println( "</td></tr></table>" );
    println( "</td>" );
    
    // If this was a walk of the heap, then show some information about what it took to run.
    if ( (aGCTimer != null)  ||  (aWalkTimer != null) )
    {
      println( "<td><table border=\"1\">" );
      println( "<colgroup><col align=\"left\"><col align=\"right\"></colgroup" );
      if ( aGCTimer != null )
      {
        print( "<tr><td>Garbage Collection elapsed</td><td>" );
        print( aGCTimer.formatWall( true ));
        println( "</td></tr>" );
      }
      if ( aWalkTimer != null )
      {
        print( "<tr><td>Heap Walk elapsed</td><td>" );
        print( aWalkTimer.formatWall( true ));
        println( "</td></tr>" );
        print( "<tr><td>Heap Walk CPU</td><td>" );
        print( aWalkTimer.formatThreadCPU( true ));
        println( "</td></tr>" );
      }
      println( "</td></table>" );
    }
    println( "</tr></table>" );
    
    // Left open on purpose: the caller writes rows into this table, and invoke's finally closes
    // it.
    println( "<p><table border=\"1\">" );
  }
  
  
  // Report by classes.  
  private void showClassCounts( int aColumn )
  {
    // The labels decide how many columns there are; the first column is left-aligned and the rest
    // are right-aligned.
    List labels = oIC.getCountLabels();
    Iterator itr = labels.iterator();
    println( "<colgroup>" );
    String align = "left";
    while ( itr.hasNext() )
    {
      itr.next();
      print( "<col align=\"" + align + "\">" );
      align = "right";
    }
    println( "</colgroup>" );
    
    itr = labels.iterator();
    println( "<tr>" );
    int columnNum = 1;              // 1 base
    int curSortCol = Math.abs( aColumn );
    while ( itr.hasNext() )
    {
      String oneLabel = (String) itr.next();
      print( "<th>" );
      print( "<a href=\"HeapDisplay?action=classcounts&sort=" );
      // The label link reverses the order of the column currently sorted: with sort=2 the column-2
      // link asks for -2, and every other column asks for ascending order.
      if ( (columnNum == curSortCol)  &&  (aColumn > 0) )
      {
        print( "-" );
      }
      print( columnNum );
      print( "\">" );
      print( oneLabel );
      print( "</a>" );
      // The "*" link walks the heap again and keeps the current direction for that column: sort=2
      // links to 2, and sort=-2 links to -2.
      print( " <a href=\"HeapDisplay?action=walk&sort=" );
      if ( (columnNum == curSortCol)  &&  (aColumn < 0) )
      {
        print( "-" );
      }
      print( columnNum );
      print( "\">" );
      print( "*" );
      print( "</a>" );
      // The third column holds counts taken from the saved snapshot, so its header says so.
      if ( columnNum == 3 )
      {
        print( "<br>(from saved)" );
      }
      println( "</th>" );
      columnNum++;
    }
    println( "</tr>" );

    List info = oIC.getCounts();
    if ( aColumn != 1 )
    {
      // Any order other than class name ascending is sorted by the chosen column, with ties broken
      // by class name ascending.
      info = sortList( info, aColumn, 1 );
    }
      
    long totalCount = 0;
    long totalSize = 0;
    String curClass = ""; 
    itr = info.iterator();
    // The first cell of the first row opens the row. After each row, delimiter closes it and
    // delimiter2 opens the next one, so rows join without an empty row between them.
    String delimiter = "<tr><td>";
    String delimiter2 = "";
    while ( itr.hasNext() )
    {
      List oneInfo = (List) itr.next();
      Iterator infoItr = oneInfo.iterator();
      int column = 0;
      while ( infoItr.hasNext() )
      {
        String datum = (String) infoItr.next();
        
        println( delimiter );
        print( delimiter2 );
        if ( column == 0 )
        {
          // The class name links to its instance list, and it is kept so that the column-2 link
          // can name the same class.
          print( "<a href=\"HeapDisplay?action=instances&class=" );
          print( datum );
          print( "\">" );
          curClass = datum;
        }
        else if ( column == 1 )
        {
          // Column 1 is a count and column 4 a size; both are summed for the total row and must
          // parse as longs.
          totalCount += Long.parseLong( datum );
        }
        else if ( column == 2 )
        {
          // Column 2 links to the delta listing, which shows only the instances absent from the
          // saved snapshot.
          print( "<a href=\"HeapDisplay?action=instances&delta=delta&class=" );
          print( curClass );
          print( "\">" );
        }
        else if ( column == 4 )
        {
          totalSize += Long.parseLong( datum );
        }
        
        print( datum );
        
        if ( (column == 0) || (column == 2) )
        {
          print( "</a>" );
        }
        // Every later cell in the row just closes the previous cell and opens the next one.
        delimiter = "</td><td>";
        delimiter2 = "";
        column++;
      }
      delimiter = "</td></tr>";
      delimiter2 = "<tr><td>";
    }
    // Closes the last data row and opens the total row, whose blank cells skip columns 2 and 3.
    println( delimiter );
    println( delimiter2 );
    print( "Total</td><td>" );
    print( String.valueOf(totalCount) );
    print( "</td><td>&nbsp</td><td>&nbsp</td><td>" );
    print( String.valueOf(totalSize) );
    println( delimiter );
  }
  
  // Show instances for one class.
  private void showInstances( String aClassName, int aPage, boolean aDelta )
  {    
    // Get the list and decide how many pages (if any) to display.
    List theInstances = oIC.getInstances( aClassName, aDelta );
    // Paging applies only above 500. For example, 1234 instances gives 3 pages, and page 2 skips
    // 1000 ids and shows the remaining 234.
    int numInstances = theInstances.size();
    int numPages = 0;
    int numSkip = 0;
    int numEmit = 0;
    int numThisPage = 0;
    // At 500 or fewer, numPages stays 0, nothing is skipped, and neither a page label nor page
    // links are printed.
    if ( numInstances > MAX_INSTANCES_PER_PAGE )
    {
      numPages = (numInstances + MAX_INSTANCES_PER_PAGE - 1) / MAX_INSTANCES_PER_PAGE;
      numSkip = aPage * MAX_INSTANCES_PER_PAGE;
      numThisPage = aPage + 1;
    }
    
    println( "<colgroup><col align=\"left\"><col align=\"left\"></colgroup" );
    print( "<tr><th colspan=2>Instances of class " );
    print( escapeHtml( aClassName ) );
    if ( numPages > 0 )
    {
      print( " (Page ");
      print( numThisPage );
      print( ")" );
    }
    if ( aDelta )
    {
      print( "<br>(instances not in saved snapshot)" );
    }
    println( "</th></tr>" );
    
    Iterator itr = theInstances.iterator();
    
    while ( itr.hasNext() )
    {
      Long oneId = (Long) itr.next();
      // Ids before the requested page are passed over without being looked up; a page past the end
      // skips every id and shows no rows.
      if ( numSkip > 0 )
      {
        numSkip--;
      }
      else
      {
        // A null result means the id has no object kept for it; no row is written, but the id
        // still counts toward the page limit.
        Object oneInstance = oIC.getObjectById( oneId );
        
        if ( oneInstance != null )
        {
          String datum = "@" + oIC.getStringIdForObject( oneInstance );
          String oneValue = HeapSnapshot.getRefValue( oneInstance );
          print( "<tr><td>" );
          // The id link carries the "@" prefix, which showOneInstance strips again.
          print( "<a href=\"HeapDisplay?action=oneinstance&class=" + escapeHtml( aClassName ) + "&id=" + datum + "\">" + datum );
          Class actualType = oneInstance.getClass();
          if ( actualType.isArray() )
          {
            // For arrays, the element count is shown next to the id, because the value cell alone
            // does not give the length.
            int numElements = Array.getLength( oneInstance );
            print( "&nbsp;&nbsp;(" + numElements + " elements)" );
          }
          println( "</a></td><td>" );
          println( oneValue );
          println( "</td></tr>" );
          
          // Trying to clear a local return value slightly earlier in the method.
          oneInstance = null;
        }
        numEmit++;
        if ( numEmit >= MAX_INSTANCES_PER_PAGE )
        {
          break;
        }
      }
    }
    print( "<tr><td colspan=2>" );
    
    print( "(" );
    print( numInstances );
    print( " instances)&nbsp" );
    if ( numPages > 0 )
    {
      print( "Pages:&nbsp;" );
      // Page links are 0-based in the query and show idx+1, and they keep the delta flag so that
      // paging stays within the delta list.
      for ( int idx=0; idx<numPages; idx++ )
      {
        print( "<a href=\"HeapDisplay?action=instances&class=" + escapeHtml( aClassName ) + "&page=" + idx );
        if ( aDelta )
        {
          print( "&delta=delta" );
        }
        print( "\">" + (idx+1) + "</a>&nbsp;" );
      }
    }
    // Offers the delta view only from the full list, and only once a snapshot has been saved.
    if ( (aDelta == false) && (oIC.haveSnapshot()) )
    { // Display link to change to delta display when possible.
      print( "&nbsp;<a href=\"HeapDisplay?action=instances&class=" + escapeHtml( aClassName ) + "&delta=delta\">Delta from snapshot</a>" );
    }
    println( "</td></tr>" );
  }
  
  // Show instances for one id
  private void showOneInstance( String aClassName, String aId )
  {    
    List labels = InstanceCount.getFieldLabels();
    Iterator itr = labels.iterator();
    println( "<colgroup>" );
    // With four labels, valueCol is 3, and the pre-increment below makes the third column, the
    // value column, right-aligned; the others get "false".
    int valueCol = labels.size() - 1;   // Might as well right justify the value column.
    int colNum = 0;
    while ( itr.hasNext() )
    {
      itr.next();
      print( "<col align=\"" + (++colNum == valueCol ? "right" : "false") + "\">" );
    }
    println( "</colgroup>" );
    
    print( "<tr><th colspan=4>Fields of class " );
    print( escapeHtml( aClassName ) );
    print( " for instance " );
    print( escapeHtml( aId ) );
    println( "</th></tr>" );
    
    itr = labels.iterator();
    println( "<tr>" );
    while ( itr.hasNext() )
    {
      String oneLabel = (String) itr.next();
      print( "<th>" );
      print( oneLabel );
      println( "</th>" );
    }
    println( "</tr>" );
    
    String theId = "0";
    // "@100fc" becomes "100fc", a bare id is used as given, and a null or empty id falls back to
    // "0".
    if ( aId != null && aId.length() > 0 )
    {
      if ( (aId.charAt(0) == '@') )
      {
        theId = aId.substring(1);
      }
      else
      {
        theId = aId;
      }
    }
    
    
    // Each field comes as a list of name, type, value and reference value, in that order.
    List theFields = oIC.getInstanceFields( aClassName, theId );
    itr = theFields.iterator();
    while ( itr.hasNext() )
    {
      List oneField = (List) itr.next();
      String fldName = (String) oneField.get(0);
      String fldType = (String) oneField.get(1);
      Object fldValue = oneField.get(2);
      String fldRefValue = (String) oneField.get(3);
      print( "<tr><td>" );
      print( fldName );
      print( "</td><td>" );
      print( fldType );
      print( "</td><td>" );
      if ( fldValue instanceof String )
      {
        String fldString = (String) fldValue;
        // An empty string prints as a non-breaking space, so the cell keeps its border.
        if ( fldString.length() == 0 )
        {
          print( "&nbsp;" );
        }
        else
        {
          print( fldValue );
        }
      }
      else if ( fldValue instanceof Long )
      {
        // See if it is one that we have saved an object reference for
        Object fldObject = oIC.getObjectById( (Long)fldValue );
        if ( fldObject != null )
        {
          String datum = "@" + oIC.getStringIdForObject( fldObject );
          // The link uses the object's actual class, which can differ from the field's declared
          // type.
          String actualType = ProcessObjectInfo.decoratedClassName( fldObject.getClass() );
          print( "<a href=\"HeapDisplay?action=oneinstance&class=" + actualType + "&id=" + datum + "\">" + datum );
          println( "</a>" );
          // Trying to clear a local return value slightly earlier in the method.
          fldObject = null;
        }
      }
      else
      {
        // This should never happen
        String actualType = ProcessObjectInfo.decoratedClassName( fldValue.getClass() );
        print( "Internal error - unexpected type: " );
        print( actualType );
      }
      print( "</td><td>" );
      print( fldRefValue );
      println( "</td></tr>" );
    }
    
  }
  
  // Show references for one id
  private void showInstanceReferences( String aClassName, String aId )
  {
    // Parses the id the same way showOneInstance does, including the "0" fallback.
    String theId = "0";
    if ( aId != null && aId.length() > 0 )
    {
      if ( (aId.charAt(0) == '@') )
      {
        theId = aId.substring(1);
      }
      else
      {
        theId = aId;
      }
    }
    List theReferences = oIC.getReferences( aClassName, theId );
    // The heading is printed only when at least one referrer was recorded.
    if ( theReferences.size() > 0 )
    {
      println( "<p><p>References to this instance:<p>" );
      Iterator itr = theReferences.iterator();
      while ( itr.hasNext() )
      {
        Long oneId = (Long) itr.next();
        Object oneRef = oIC.getObjectById( oneId );
        if ( oneRef != null )
        {
          String datum = "@" + oIC.getStringIdForObject( oneRef );
          String actualType = ProcessObjectInfo.decoratedClassName( oneRef.getClass() );
          // The link text puts the referrer's class before its id, because the referrers can be of
          // many classes.
          print( "<a href=\"HeapDisplay?action=oneinstance&class=" + actualType + "&id=" + datum + "\">" + actualType + datum );
          println( "</a><br>" );
          // Trying to clear a local return value slightly earlier in the method.
          oneRef = null;
        }
      }
    }
  }
  
  /**
   * Collections.sort sorts the list it is given in place, and the method returns that same list.
   */
  private List sortList( List aList, int aColumn1, int aColumn2 )
  {
    Comparator comp = new CompareList( aColumn1, aColumn2 );
    Collections.sort( aList, comp );
    return aList;
  }

  // P r i v a t e  C l a s s e s
  
  private class CompareList implements Comparator
  {
    private int mCol1 = 1;     // offset 0
    private int mCol2 = 1;     // offset 0     Can be same as col1
    private int mDir1 = 1;     // direction
    private int mDir2 = 1;     // direction
    
    /**
     * Turns 1-based signed columns into 0-based offsets and directions; -3 gives offset 2 and
     * direction -1, and 1 gives offset 0 and direction 1.
     */
    CompareList( int aColumn1, int aColumn2 )
    {
      mCol1 = Math.abs( aColumn1 ) - 1;
      mCol2 = Math.abs( aColumn2 ) - 1;
      mDir1 = (aColumn1 < 0  ?  -1  :  1);
      mDir2 = (aColumn2 < 0  ?  -1  :  1);
    }
        
    //********************************************************************
    // Orders by the first column, then by the second column when the first is equal.
    public int compare( Object o1, Object o2 )
    {
      // Anything other than two lists long enough for both columns compares as equal.
      int result = 0;
      if ( o1 instanceof List  &&  o2 instanceof List )
      {
        List l1 = (List) o1;
        List l2 = (List) o2;
        int size1 = l1.size();
        int size2 = l2.size();
        // Both lists must have both columns, so a short row never throws here.
        if ( size1 > mCol1  &&  size1 > mCol2  &&  size2 > mCol1  &&  size2 > mCol2 )
        {
          String col1L1 = (String) l1.get( mCol1 );
          String col2L1 = (String) l1.get( mCol2 );
          String col1L2 = (String) l2.get( mCol1 );
          String col2L2 = (String) l2.get( mCol2 );
          
          result = compareOne( col1L1, col1L2, mCol1, mDir1 );
          // The second column is used only to break ties; when it is the same column as the first,
          // comparing it again would add nothing.
          if ( (result == 0)  &&  (mCol1 != mCol2) )
          {
            result = compareOne( col2L1, col2L2, mCol2, mDir2 );
          }
        }
      }
      return result;
    }
    
    // Comparison of the datum at one column.
    private int compareOne( String s1, String s2, int aCol, int aDir )
    {
      // Column 0 is compared as text, and multiplying by the direction reverses the order for
      // descending sorts.
      if ( aCol == 0 )
      {
        // Column 0 is always a string (class name).
        return s1.compareTo( s2 ) * aDir;
      }
      else
      {
        // Any other column is a number.
        long l1 = Long.parseLong( s1 );
        // Any other column must parse as a long, so a non-numeric value throws
        // NumberFormatException out of the sort.
        long l2 = Long.parseLong( s2 );
        if ( l1 == l2 )
        {
          return 0;
        }
        else if ( l1 > l2 )
        {
          // Returns -1, 0 or 1 rather than the difference of the values, so the subtraction cannot
          // overflow.
          return 1 * aDir;
        }
        else
        {
          return -1 * aDir;
        }
      }
    }
    
        
  }
}
