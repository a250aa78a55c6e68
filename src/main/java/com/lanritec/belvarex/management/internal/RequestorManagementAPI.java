/*
 * Builds XML management reports about the node's requestors and carries out actions on them, such
 * as stop, interrupt, lock, profile, passivate, database tracing and method-execution trace
 * triggers. Each report method takes a StringBuffer from StringBufferFactory, opens it with
 * initialize, appends elements through the ManagementAPIHelper helpers, closes it with finish and
 * returns it through exchangeForString. Methods that read a requestor's internals save the
 * caller's PRThread, clear ThreadContainer, run an EngineRunnable under doWithRequestorLocked and
 * put the saved thread back in finally. Most action methods apply their change and then return a
 * fresh RequestorList, so the caller always gets the current list back.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.management.api.PegaManagementAPI;
import com.lanritec.belvarex.priv.management.api.PegaRequestorManagement;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.internal.mgmt.PREnvironment;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.PRRequestorImpl;
import com.lanritec.belvarex.monitor.eventlogger.MethodExecutionTraceController;
import com.lanritec.belvarex.monitor.eventlogger.MethodExecutionTraceTrigger;
import com.lanritec.belvarex.monitor.eventlogger.RuleExecutionTraceTrigger;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.monitor.external.tracer.TracerSessionRack;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.pub.util.XMLUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

/**
 *
 *  A class to display management information for requestors
 *
 */

/*
 * Module: RequestorManagementAPI.java
 * 
 * Description:
 * A class to display management information for requestors
 *
 */

public class RequestorManagementAPI extends ManagementAPIHelper
{
  /*
   *   CONSTANTS
   */

  public static final String   LOCKED_STRING  = "locked";
  public static final String   COPYRIGHT      = "Copyright (c) 2005 Sample Vendor";
  public static final String   VERSION        = ModuleVersion.register("$Id: RequestorManagementAPI.java,v 1.34 2007/03/23 18:19:23 devuser Exp $");

  /**
   * Holds the Class used to build the logger below. It starts null, so the static initializer
   * fills it through classForName the first time it is needed.
   */
  static Class requestorManagementAPIClass;

  // Permanent logging facility
  private static final LogHelper oLog           = new LogHelper(requestorManagementAPIClass == null ? (requestorManagementAPIClass = classForName("com.lanritec.belvarex.management.internal.RequestorManagementAPI")) : requestorManagementAPIClass);

  // String constants
  //
  
  private static final long LOCK_WAIT             = 0L;
  /**
   * PerformanceDetails and Clipboard pass these two values to doWithRequestorLocked. RequestorList
   * and PerfDetailsRequestorType pass 1 and 300L directly instead.
   */
  private static final int  LOCK_ATTEMPTS         = 0;
  private static final String NONE                = "none";
  private static final String BLANK               = "";
  private static final String NO                  = "No";
  private static final String YES                 = "Yes";
  private static final String WAITING             = "Waiting";
  /**
   * Stands in for a null or empty trace entry in RequestorDetails, so every TraceItem element has
   * visible text.
   */
  private static final String sElement            = "(empty)";
  /**
   * Marks the end of an XML declaration. Clipboard keeps only the text after it: for "<?xml
   * version='1.0'?><pagedata>..." it cuts at idx + 2 and keeps "<pagedata>...", so no declaration
   * ends up nested inside the report.
   */
  private static final String sQmarkGthan         = "?>";
  /**
   * Root element names, passed to initialize, finish and processException. RequestorList and
   * RequestorListWithSize both use REQUESTOR_LIST as their root.
   */
  private static final String REQUESTOR_LIST      = "RequestorList";
  private static final String REQUESTOR_PERFORMANCEDETAILS 
                                                  = "RequestorPerformanceDetails";
  private static final String REQUESTOR_DETAILS   = "RequestorDetails";
  private static final String REQUESTOR_CLIPBOARD = "RequestorClipboard";
  private static final String REQUESTOR_TRACERURL = "RequestorTracerURL";
  private static final String REQUESTOR_PERFDETAILSREQUESTORTYPE
                                                  = "RequestorPerfDetailsRequestorType";
  
  /**
   * Node singleton fetched once when the class loads. Name listing, interrupting and profiling go
   * through this instance, while requestor lookup uses the static PRNodeImpl.retrieveRequestor.
   */
  private static final PRNodeImpl oNode = (PRNodeImpl) PRNodeImpl.getInstance();

  /**
   * List all of one nodes requestors
   * @return An XML representation of the list of requestors
   */
  public static String RequestorList()
  {
    // A null tenant makes isOfTenant accept every requestor, so this lists the whole node.
    return RequestorList(null);
  }

  /**
   * List the requestors of one tenant of the node (all of them for no tenant)
   * @return An XML representation of the list of requestors
   */
  public static String RequestorList(String tenant)
  {   
    // 3000 is the initial size requested from the factory. Every exit path hands the buffer back
    // through exchangeForString.
    StringBuffer sb = StringBufferFactory.acquire(3000);

    try
    {
      // initialize opens the report under the root name. The matching finish call comes only after
      // the Requestors and Summary sections have been written.
      initialize(sb, REQUESTOR_LIST);
      String[] requestorSet = oNode.getRequestorNames();
      // When the node has no requestors, an error report is returned straight away through
      // processException, and no Requestors or Summary section is written.
      if (requestorSet.length <= 0) {
        String msg = "No requestors found";
        processException(sb, msg, REQUESTOR_LIST);
        return StringBufferFactory.exchangeForString(sb);
      }
      //
      // Display summary information for each requestor
      //

      Arrays.sort(requestorSet); // for repeatable listing order
      // Names are sorted ascending first, so the listing order does not depend on the order the
      // node returns them in.
      appendElementStart(sb, "Requestors");
  
      // Per-type tallies for the Summary section. They are only incremented after the tenant
      // filter, so they count just the listed requestors.
      int applicationRequestors = 0;
      int batchRequestors = 0;
      int browserRequestors = 0;
      int portalRequestors = 0;
      int otherRequestors = 0;

      // Walks the sorted array from its end, so output is in descending name order. For example,
      // sorted ["A1","B2","H3"] is listed as H3, B2, A1.
      for (int i = requestorSet.length - 1 ; i >= 0  ; i --)
      {
        final String      req          = requestorSet[i];
        // Tenant filtering fetches the requestor once more through isOfTenant. A requestor that
        // has ended by now fails the filter and is skipped.
        if (!isOfTenant(req, tenant))
        {
          continue;
        }
        // Looks up the tracer session under the requestor's name. A null session leaves the Traced
        // value at "No".
        TracerSession tracerSession    = com.lanritec.belvarex.common.PREngineProvider.getMon().getTracerSessionRack().getSession(req);
        String        trace            = "No";
	
        //
        // Check if a tracer session is currently running
        //

        if ( tracerSession != null )
        {
          // A session whose client is connected reports "Yes". A session that exists but has no
          // client yet reports "Waiting".
          if ( tracerSession.isClientConnected() )
          {
            trace = YES;
          }
          else
          {
            trace = WAITING;
          }
        }
        
        appendElementStart(sb, "Requestor");
        appendSimpleElement(sb, "Name", req);
        // The first character of the name decides the tally: H is browser, B batch, A application,
        // P portal and Z other. A requestor with any other first letter is listed but counted in
        // no total.
        char useTypeCode   = req.charAt(0); 
        if(useTypeCode=='H')
          browserRequestors++;
        else if(useTypeCode=='B')
          batchRequestors++;
        else if(useTypeCode=='A')
          applicationRequestors++;
        else if(useTypeCode=='P')
          portalRequestors++;
        else if(useTypeCode=='Z')
          otherRequestors++;
        //
        // Output the last activity information (one line per requestor).
        // If the requestor is already locked we can't get the information,
        // we'll report this.
        //

        final PRRequestorImpl req2   =  (PRRequestorImpl) PRNodeImpl.retrieveRequestor(req,false);

        // The caller's PRThread is saved before the container is cleared, so the finally block can
        // restore the caller's context whatever the lock outcome.
        PRThread tmp = ThreadContainer.get();
        try
        {
          //exit PR thread
          ThreadContainer.clear();
          // Tries to lock the requestor, passing 1 and 300L, and runs the runnable only while it
          // holds the lock. If this call throws, the catch block below writes fallback values
          // instead, so one busy requestor does not break the list.
          com.lanritec.belvarex.common.PREngineProvider.getSession().doWithRequestorLocked(req2, 1, 300L, null, null,null,null,new EngineRunnable()
	      {
	        public Object run(com.lanritec.belvarex.session.external.mgmt.IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
	        {	
	          // getLastAccess is read as epoch milliseconds, wrapped in a Date and formatted by
	          // the helper's formatDate.
	          Date          dla              = new Date(req2.getLastAccess());
	          String        lastacc          = formatDate(dla);
	          
	          // Under the lock the JavaThread element is left blank. Only the fallback path reads
	          // the Java thread's name.
	          appendSimpleElement(sb, "JavaThread", BLANK);
	          appendSimpleElement(sb, "UserName", req2.getAuthentication().isAuthenticated() ? req2.getAuthentication().getUserName() : NONE);
	          appendSimpleElement(sb, "ClientAddress", req2.getClientIPAddress() == null ? NONE : req2.getClientIPAddress());
	          appendSimpleElement(sb, "LastAccess", lastacc);
	          appendSimpleElement(sb, "LastInput", req2.getLastInputForDiagnostic() == null ? BLANK : req2.getLastInputForDiagnostic());
	          // Writes Yes or No depending on whether profiling is turned on for this requestor,
	          // which ProfileRequestorStart and ProfileRequestorStop switch.
	          appendSimpleElement(sb, "Profiling", req2.getProfileThisRequestor() ? YES : NO);
	          
	          return null;
	        }
	      });

        }
        catch ( Throwable t )
        {
          // First fallback: reads what it can without the lock, taking the thread name from the
          // requestor's Java thread, or blank when it has none. If these reads also throw, the
          // inner catch writes LOCKED_STRING placeholders.
          try
          {
            Thread reqThread  = req2.getJavaThread();
            String tName      = reqThread != null ? reqThread.getName() : BLANK;
            tName             = tName.length() < 1 ? BLANK : tName;
  
            appendSimpleElement(sb, "JavaThread", tName);
            appendSimpleElement(sb, "UserName", req2.getAuthentication().isAuthenticated() ? req2.getAuthentication().getUserName() : NONE);
            appendSimpleElement(sb, "ClientAddress", req2.getClientIPAddress() == null ? NONE : req2.getClientIPAddress());
            appendSimpleElement(sb, "LastInput", req2.getLastInputForDiagnostic() == null ? BLANK : req2.getLastInputForDiagnostic());
          }
          catch (Throwable t2)
          {
            appendSimpleElement(sb, "JavaThread", BLANK);
            appendSimpleElement(sb, "UserName", LOCKED_STRING);
            appendSimpleElement(sb, "ClientAddress", LOCKED_STRING);
            appendSimpleElement(sb, "LastInput", LOCKED_STRING);
          }
          // Whichever fallback ran, the values that are only read under the lock are reported as
          // LOCKED_STRING.
          appendSimpleElement(sb, "LastAccess", LOCKED_STRING);
          appendSimpleElement(sb, "JavaThread", LOCKED_STRING);
          appendSimpleElement(sb, "Profiling", LOCKED_STRING);
        }
        finally
        {
          // Restores only a thread that was actually saved. If the caller had none, the container
          // stays cleared.
          if ( tmp != null )
            ThreadContainer.put(tmp);
        }
          
        // Traced is appended after the lock outcome, so in every branch it is the last child
        // element of Requestor.
        appendSimpleElement(sb, "Traced", trace);
        appendElementEnd(sb, "Requestor");
      }
      appendElementEnd(sb, "Requestors");
      
      appendElementStart(sb, "Summary");
      // Uses the default locale's number format, so a count of 1234 shows as "1,234" in an English
      // locale.
      NumberFormat nf = NumberFormat.getInstance();
         
      appendSimpleElement(sb, "applicationRequestors", nf.format(applicationRequestors));
      appendSimpleElement(sb, "batchRequestors", nf.format(batchRequestors));
      appendSimpleElement(sb, "browserRequestors", nf.format(browserRequestors));
      appendSimpleElement(sb, "portalRequestors", nf.format(portalRequestors));
      appendSimpleElement(sb, "otherRequestors", nf.format(otherRequestors));
      appendElementEnd(sb, "Summary");
      
      finish( sb, REQUESTOR_LIST );
    }

    catch ( Exception e )
    {
      // Catches Exceptions thrown outside the per-requestor block, such as during name listing. It
      // logs them and turns them into an error report. Throwables raised while locking are handled
      // inside the loop.
      String msg = "Exception getting requestor information" + ": " + e.toString();
      oLog.error( msg, e );
      processException(sb, msg, REQUESTOR_LIST );
    }
    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * Release an existing requestor
   */

  public static String StopRequestor(String reqId)
  {

    // A missing requestor, or one whose allowTerminate returns false, is left alone without any
    // error. Otherwise returnRequestor hands it back to the session.
    PRRequestorImpl req =  (PRRequestorImpl)PRNodeImpl.retrieveRequestor(reqId,false);
    if(req != null && (req.allowTerminate()))
      com.lanritec.belvarex.common.PREngineProvider.getSession().returnRequestor(req);
    
    // Returns the refreshed list for all tenants, so the caller sees the result of the stop.
    return RequestorList();
  }

  /**
   * Force current activity to be interrupted for the specified requestor
   */

  public static String InterruptRequestor(String reqId)
  {

    // The node handles the interrupt, including when no requestor has this id. Then the current
    // list is returned.
    oNode.interruptRequestor(reqId);
    return RequestorList();

  }
  
  /**
   * Forces a time out and lock of the specified requestor
   */

  public static String LockRequestor(String reqId)
  {

    // Forces the requestor's authentication to time out. An unknown id is ignored and the list is
    // still returned.
    PRRequestorImpl req =  (PRRequestorImpl)PRNodeImpl.retrieveRequestor(reqId,false);
    if(req != null)
      req.getAuthentication().forceTimeout();
      
    return RequestorList();
  }
  
  /**
   * List info for a requestor
   * @return An XML representation of the list of requestors
   */
  public static String RequestorDetails(String reqId)
  {

    StringBuffer sb = StringBufferFactory.acquire(3000);

    initialize(sb, REQUESTOR_DETAILS);
    // A null result means no such requestor. In that case a PRMBeanError element is written inside
    // a normally finished report rather than throwing.
    PRRequestorImpl req =  (PRRequestorImpl)PRNodeImpl.retrieveRequestor(reqId,false);
    
    if (req != null)
    {
      appendElementStart(sb, "TraceList");
      
      // A null trace list still produces an empty TraceList element.
      List traceList = req.getTraceList();
      
      if (traceList != null)
      {
        Iterator itr = traceList.iterator();
        
        String element = null;

        while (itr.hasNext())
        {
          // Each entry is cast to String, and no catch surrounds this loop.
          element = (String)itr.next();
          
          if (element == null || element.length() == 0)
            element = sElement;
          
          // Encoding happens after the empty-entry substitution, so both real and substituted text
          // are XML-escaped.
          element = XMLUtils.encodeString(element);
          
          appendSimpleElement(sb, "TraceItem", element);
        }
      }
        
      appendElementEnd(sb, "TraceList");
    }
    else
    {
      appendSimpleElement(sb, "PRMBeanError", "Failed to get details for requestor: " + reqId);
    }
      
    finish( sb, REQUESTOR_DETAILS);
    return StringBufferFactory.exchangeForString(sb);
  }
  
  /**
   * List performance details for a requestor
   * @return An XML representation of the performance details
   */
  public static String PerformanceDetails(String reqId)
  {

    StringBuffer sb = StringBufferFactory.acquire(3000);

    initialize(sb, REQUESTOR_PERFORMANCEDETAILS);
    
    // A null id, a missing requestor and a lock failure each add one PRMBeanError element. In all
    // three cases the report is still closed by the finish call below.
    if ( reqId != null )
    {  
      final PRRequestorImpl req =  (PRRequestorImpl)PRNodeImpl.retrieveRequestor(reqId,false);
      PRThread tmp = ThreadContainer.get();
      
      if ( req != null )
      {
        try
        {
          ThreadContainer.clear();
          
          com.lanritec.belvarex.common.PREngineProvider.getSession().doWithRequestorLocked(req, LOCK_ATTEMPTS, LOCK_WAIT, null, null,null,null,new EngineRunnable()
      	      {
      	        public Object run(com.lanritec.belvarex.session.external.mgmt.IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
      	        {	
      	          // Makes the STANDARD thread, creating it if absent, the processing thread before
      	          // the statistics are read.
      	          req.setProcessingThread(req.getOrCreateThread("STANDARD"));
      	          // The statistics page comes from the PAL of the requestor's most recently used
      	          // thread.
      	          ClipboardPage phaseData = req.getThread(req.getLastThreadName()).getPAL().getStats();        
      	          String perfData = phaseData.getXML();
      	          // Copies the inner content of the stats page's pagedata element. The +10 skips
      	          // the ten characters of "<pagedata>", so "<pagedata><a>1</a></pagedata>"
      	          // contributes "<a>1</a>".
      	          sb.append(perfData.substring(perfData.indexOf("<pagedata>")+10, perfData.indexOf("</pagedata>")));

                  appendSimpleElement(sb, "pxInteractionCount", phaseData.getString("pxInteractions"));
                  
                  // RAElapsed is the sum of the assemble, compile and syntax elapsed values. For
                  // example, 1.5 + 0.25 + 0.25 gives 2.0.
                  float tempFloat = Float.parseFloat(phaseData.getString("pxJavaAssembleElapsed")) + 
                                    Float.parseFloat(phaseData.getString("pxJavaCompileElapsed")) + 
                                    Float.parseFloat(phaseData.getString("pxJavaSyntaxElapsed"));
                  
                  appendSimpleElement(sb, "RAElapsed", tempFloat);        
              
                  // RACPU adds the same three phases, using their CPU values instead.
                  tempFloat = Float.parseFloat(phaseData.getString("pxJavaAssembleCPU")) + 
                              Float.parseFloat(phaseData.getString("pxJavaCompileCPU")) + 
                              Float.parseFloat(phaseData.getString("pxJavaSyntaxCPU"));
                  
                  appendSimpleElement(sb, "RACPU", tempFloat);        
              
                  // TotalBytes adds output and input bytes as floats, so very large counts lose
                  // precision.
                  tempFloat = Float.parseFloat(phaseData.getString("pxOutputBytes")) + 
                              Float.parseFloat(phaseData.getString("pxInputBytes"));
                  
                  appendSimpleElement(sb, "TotalBytes", tempFloat);
                  
                  return null;
      	        }
      	      });
        }
        catch ( Throwable t )
        {
          // The message is built by string concatenation, so a Throwable with no message shows as
          // "null".
          appendSimpleElement(sb, "PRMBeanError", "Error locking requestor: " + t.getMessage());
        }
        finally
        {
          if ( tmp != null )
            ThreadContainer.put(tmp);
        }
          
      }
      else
      {
        appendSimpleElement(sb, "PRMBeanError", "Requestor does not exist, it may have been terminated: " + reqId);   
      }
    }
    else
    {
      appendSimpleElement(sb, "PRMBeanError", "Requestor ID not specified");
    }
      
    finish( sb, REQUESTOR_PERFORMANCEDETAILS);
    return StringBufferFactory.exchangeForString(sb);
  }
    
  /**
   * Dumps the requestor's own clipboard pages and then the STANDARD thread's pages. Unlike the
   * other reports, a failure here discards the buffer and returns processFatalException's result
   * rather than a partial report.
   */
  public static String Clipboard(String reqId)
  {

    StringBuffer sb = StringBufferFactory.acquire(3000);

    initialize(sb, REQUESTOR_CLIPBOARD, 250000);

    if ( reqId != null )
    {
      final PRRequestorImpl req =  (PRRequestorImpl)PRNodeImpl.retrieveRequestor(reqId,false);
      PRThread tmp = ThreadContainer.get();
      
      if ( req != null )
      {
        try
        {
          ThreadContainer.clear();
          
          com.lanritec.belvarex.common.PREngineProvider.getSession().doWithRequestorLocked(req, LOCK_ATTEMPTS, LOCK_WAIT, null, null,null,null,new EngineRunnable()
      	      {
      	        public Object run(com.lanritec.belvarex.session.external.mgmt.IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
      	        {	
      	          // Creates the STANDARD thread if it does not exist. The later
      	          // getThread("STANDARD") lookup depends on this.
      	          req.setProcessingThread(req.getOrCreateThread("STANDARD"));

                  // Start processing the requestor clipboard pages
            
                  // Generate the requestor memory info by page
            
                  appendElementStart(sb, "RequestorPages");
                  // Each requestor page becomes an element named after the page, holding the page
                  // XML minus any declaration.
                  Iterator iterator = req.getPageNames().iterator();
                  String reqPageName = null;
                  String reqPageInfo = null;
                  ClipboardPage reqCp = null;
                  String reqXML = null;
                  int idx;
            
                  while (iterator.hasNext())
                  {
                    reqPageName = (String) iterator.next();
                    reqCp =  req.getPage(reqPageName);
                    reqXML = reqCp.getXML();
                    idx = reqXML.indexOf(sQmarkGthan);
                    if ( idx > -1 )
                    {
                      reqPageInfo = reqXML.substring(idx + 2).toString();
                    }
                    else
                    {
                      reqPageInfo = reqXML;
                    }
                    
                    // The page name is used directly as the element name.
                    appendSimpleElement(sb, reqPageName, reqPageInfo);
                  }
                  appendElementEnd(sb, "RequestorPages");
            
                  // Generate the user page info
            
                  appendElementStart(sb, "UserPages");
                  // Reads the STANDARD thread, which the getOrCreateThread call at the top of this
                  // runnable made sure exists.
                  PRThread thread = req.getThread("STANDARD");
                  // Output the user's pages
                  iterator = thread.getPageNames().iterator();
                  String threadPageName = null;
                  String threadPageInfo = null;
                  ClipboardPage threadCp = null;
                  String threadXML = null;
            
                  while (iterator.hasNext())
                  {
                    threadPageName = (String) iterator.next();
                    threadPageInfo = null;
                    threadCp = thread.getPage(threadPageName);
                    threadXML = threadCp.getXML();
                    idx = threadXML.indexOf(sQmarkGthan);
                    if ( idx > -1 )
                    {
                      threadPageInfo = threadXML.substring(idx + 2).toString();
                    }
                    else
                    {
                      threadPageInfo = threadXML;
                    }
                    
                    appendSimpleElement(sb, threadPageName, threadPageInfo);
                  }
                  appendElementEnd(sb, "UserPages");
                  
                  return null;
      	        }
      	      });
        }
        catch ( Throwable t )
        {
          // The partial report is abandoned. The buffer goes back to the factory, and
          // processFatalException supplies the whole reply.
          StringBufferFactory.release(sb);
          return processFatalException("Error locking requestor", t);
        }
        finally
        {
          if ( tmp != null )
            ThreadContainer.put(tmp);
        }
          
        // finish is reached only when the locked dump completed.
        finish( sb, REQUESTOR_CLIPBOARD);
        return StringBufferFactory.exchangeForString(sb);
      }
      else
      {
        // The buffer is released here too, because this branch never builds a report of its own.
        StringBufferFactory.release(sb);
        return processFatalException("Requestor does not exist, it may have been terminated: " + reqId);   
      }
    }
    else
    {
      StringBufferFactory.release(sb);
      return processFatalException("Requestor ID not specified");
    }
    
  }

  public static String TracerURL(String reqId)
  {

    StringBuffer sb = StringBufferFactory.acquire(3000);

    initialize(sb, REQUESTOR_TRACERURL, 1000); 
    
    if ( reqId != null )
    {
      PRRequestorImpl req =  (PRRequestorImpl)PRNodeImpl.retrieveRequestor(reqId,false);
      
      if ( req != null )
      {
        try
        {
          String clientIPAddress = req.getClientIPAddress();
      	  
      	  // A client address that starts with "(" is treated as an environment or master requestor
      	  // and gets an error instead of a URL. A null address passes through to the URL branch.
      	  if ( clientIPAddress != null && clientIPAddress.startsWith("(") )
          {
            appendSimpleElement(sb, "PRMBeanError", "Cannot trace environment or master requestors");
          }
          else
          {
            // Returns a relative query string that runs the tracer options activity, with
            // ConnectionID set to the requestor id.
            appendSimpleElement(sb, "TracerURL", "?pyActivity=Data-TRACERSettings.TracerOptionsAvailable&ConnectionID=" + reqId);
          }
        }
        catch ( Exception e )
        {
          // Only an Exception from reading the address is caught. It is reported inside the
          // finished report.
          appendSimpleElement(sb, "PRMBeanError", "Unable to access client IP Address: " + e.toString());
        }
      }
      else
      {
        appendSimpleElement(sb, "PRMBeanError", "Requestor does not exist, it may have been terminated: " + reqId);
      }
    }
    else
    {
      appendSimpleElement(sb, "PRMBeanError", "Requestor ID not specified");
    }
      
    finish( sb, REQUESTOR_TRACERURL);
    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * Sums performance statistics across all browser (H) and portal (P) requestors. It reports
   * per-type totals and how many requestors could and could not be locked.
   */
  public static String PerfDetailsRequestorType()
  {

    StringBuffer sb = StringBufferFactory.acquire(3000);

    try
    {
      initialize(sb, REQUESTOR_PERFDETAILSREQUESTORTYPE);
      String[] requestorSet = oNode.getRequestorNames();
      
      // Counts of H and P requestors whose lock failed. They are reported as NoLockReq.
      float noLockCountH              = 0;
      float noLockCountP              = 0;
      // Six running totals per type: 0 connect, 1 rule assembly (assemble + compile + syntax), 2
      // database and IO, 3 declarative rules invoked, 4 total request time, 5 interactions.
      // valuesH is for browser requestors and valuesP for portal ones.
      float[] valuesH                 = new float[6]; //connect, RA time, db time
      float[] valuesP                 = new float[6]; //connect, RA time, db time
      
      List requestorList = new ArrayList();
      // Counts of successfully locked H (index 0) and P (index 1) requestors, kept as strings. The
      // runnable must update them, and an anonymous class can only capture final locals, so the
      // counts live in this mutable list; the arrays above serve the same purpose.
      List returnVals = new ArrayList();
      
      returnVals.add("0");
      returnVals.add("0");
      
      //Find requestors of interest and add them to the list to be used
      for(int i=0; i<requestorSet.length; i++)
      {
        // Only names starting with H or P are kept. Every other requestor is left out of all
        // totals.
        if(requestorSet[i].startsWith("H") || requestorSet[i].startsWith("P"))
        {
          requestorList.add(requestorSet[i]);
        }
      }
      
      Iterator requestorIter = requestorList.iterator();
      
      while(requestorIter.hasNext())
      {
        final String currentReq = requestorIter.next().toString();
        
        final PRRequestorImpl req =  (PRRequestorImpl)PRNodeImpl.retrieveRequestor(currentReq,false);
        PRThread tmp = ThreadContainer.get();
      
          try
          {
            ThreadContainer.clear();
            
            // Uses the same one attempt and 300L as RequestorList, so a busy requestor fails
            // quickly and is counted under NoLockReq.
            com.lanritec.belvarex.common.PREngineProvider.getSession().doWithRequestorLocked(req, 1, 300L, null, null,null,null,new EngineRunnable()
        	      {
        	        public Object run(com.lanritec.belvarex.session.external.mgmt.IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
        	        {	
        	          req.setProcessingThread(req.getOrCreateThread("STANDARD"));
                    ClipboardPage phaseData = req.getThread(req.getLastThreadName()).getPAL().getStats();        
                    // Reads the current counts before the sums. They are incremented once at the
                    // end of this runnable, after every value has been added.
                    int currentCountH = Integer.parseInt(returnVals.get(0).toString());
                    int currentCountP = Integer.parseInt(returnVals.get(1).toString());
                    
                    if(currentReq.startsWith("H") || currentReq.startsWith("P"))
                    {
                      float tempFloat = Float.parseFloat(phaseData.getString("pxConnectElapsed"));
                      if(currentReq.startsWith("H"))
                        valuesH[0] = valuesH[0] + tempFloat;
                      else
                        valuesP[0] = valuesP[0] + tempFloat;
                      
                      tempFloat = Float.parseFloat(phaseData.getString("pxJavaAssembleElapsed")) + 
                                  Float.parseFloat(phaseData.getString("pxJavaCompileElapsed")) + 
                                  Float.parseFloat(phaseData.getString("pxJavaSyntaxElapsed"));
                    
                      if(currentReq.startsWith("H"))
                        valuesH[1] = valuesH[1] + tempFloat; 
                      else
                        valuesP[1] = valuesP[1] + tempFloat; 
            
                      // The database figure sums eight IO, browse, filter, lookup and commit
                      // elapsed values.
                      tempFloat = Float.parseFloat(phaseData.getString("pxOtherIOElapsed")) + 
                                  Float.parseFloat(phaseData.getString("pxRuleIOElapsed")) + 
                                  Float.parseFloat(phaseData.getString("pxDeclarativeRulesLookupElapsed")) + 
                                  Float.parseFloat(phaseData.getString("pxOtherBrowseElapsed")) + 
                                  Float.parseFloat(phaseData.getString("pxRuleBrowseElapsed")) + 
                                  Float.parseFloat(phaseData.getString("pxCommitElapsed")) + 
                                  Float.parseFloat(phaseData.getString("pxOtherBrowseFilterElapsed")) + 
                                  Float.parseFloat(phaseData.getString("pxRuleBrowseFilterElapsed"));
                                  
                      if(currentReq.startsWith("H"))
                        valuesH[2] = valuesH[2] + tempFloat; 
                      else
                        valuesP[2] = valuesP[2] + tempFloat; 
                        
                      tempFloat = Float.parseFloat(phaseData.getString("pxDeclarativeRulesInvokedElapsed"));
                      if(currentReq.startsWith("H"))
                        valuesH[3] = valuesH[3] + tempFloat;   
                      else
                        valuesP[3] = valuesP[3] + tempFloat; 
                      
                      tempFloat = Float.parseFloat(phaseData.getString("pxTotalReqTime"));
                      if(currentReq.startsWith("H"))
                        valuesH[4] = valuesH[4] + tempFloat;
                      else
                        valuesP[4] = valuesP[4] + tempFloat;
                      
                      tempFloat = Float.parseFloat(phaseData.getString("pxInteractions"));
                      if(currentReq.startsWith("H"))
                        valuesH[5] = valuesH[5] + tempFloat;
                      else
                        valuesP[5] = valuesP[5] + tempFloat;
                      
                      
                      // Removing and re-adding at the same index replaces the count in place. For
                      // example, ["2","0"] becomes ["3","0"] after an H requestor.
                      if(currentReq.startsWith("H"))
                      {
                        returnVals.remove(0);
                        returnVals.add(0, Integer.toString(currentCountH+1));
                      }
                      else
                      {
                        returnVals.remove(1);
                        returnVals.add(1, Integer.toString(currentCountP+1));
                      }      
                    }
                    return null;
        	        }
        	      });
          }
          catch ( Throwable t )
          {
            // Each lock failure writes its own PRMBeanError element. These errors come before the
            // Browser and Portal elements in the report.
            appendSimpleElement(sb, "PRMBeanError", "Error locking requestor: " + t.getMessage());
            
            if(currentReq.startsWith("H"))
            {
              noLockCountH++;
            }
            if(currentReq.startsWith("P"))
            {
              noLockCountP++;
            }
            
          }
          finally
          {
            if ( tmp != null )
              ThreadContainer.put(tmp);
          }
        
      }
      
      //Append Browser and Portal tags, subtags, and calculated values
      appendElementStart(sb, "Browser");
      
      // These are totals over the successfully locked requestors, not averages. A consumer can
      // divide by LockReq.
      appendSimpleElement(sb, "Connect", valuesH[0]);
      appendSimpleElement(sb, "RA", valuesH[1]);
      appendSimpleElement(sb, "Database", valuesH[2]);
      appendSimpleElement(sb, "Rules", valuesH[3]);
      appendSimpleElement(sb, "TotTime", valuesH[4]);
      appendSimpleElement(sb, "IntNum", valuesH[5]);
      
      // LockReq comes from returnVals and counts only requestors whose runnable ran.
      appendSimpleElement(sb, "LockReq", returnVals.get(0).toString());
      appendSimpleElement(sb, "NoLockReq", noLockCountH);
      appendElementEnd(sb, "Browser");
      
      appendElementStart(sb, "Portal");
      
      appendSimpleElement(sb, "Connect", valuesP[0]);
      appendSimpleElement(sb, "RA", valuesP[1]);
      appendSimpleElement(sb, "Database", valuesP[2]);
      appendSimpleElement(sb, "Rules", valuesP[3]);
      appendSimpleElement(sb, "TotTime", valuesP[4]);
      appendSimpleElement(sb, "IntNum", valuesP[5]);
      
      appendSimpleElement(sb, "LockReq", returnVals.get(1).toString());
      appendSimpleElement(sb, "NoLockReq", noLockCountP);
      appendElementEnd(sb, "Portal");
    }

    catch ( Exception e )
    {
      String msg = "Exception getting requestor information" + e.toString();
      oLog.error( msg, e );
      processException(sb, msg, REQUESTOR_PERFDETAILSREQUESTORTYPE );
    }

    // finish runs both after the totals and after the catch path above.
    finish( sb, REQUESTOR_PERFDETAILSREQUESTORTYPE );
    return StringBufferFactory.exchangeForString(sb);
  }
  
  /**
   * Start requestor profiling
   */

  public static String ProfileRequestorStart(String reqId)
  {

    // Turns profiling on for the requestor through the node. The Profiling column of the returned
    // list reflects this.
    oNode.profileRequestor(reqId,true);
    return RequestorList();
  }
  
  /**
   * Stop requestor profiling
   */

  public static String ProfileRequestorStop(String reqId)
  {

    oNode.profileRequestor(reqId,false);
    return RequestorList();
  }
  /**
   * Whether the requestor belongs to the tenant; every requestor does when no tenant is named.
   */
  static boolean isOfTenant(String aRequestorId, String aTenant)
  {
    // A null or empty tenant matches every requestor.
    if (aTenant == null || aTenant.length() == 0)
    {
      return true;
    }
    // A requestor that has ended since its name was read returns null here and counts as not
    // belonging to the tenant.
    IPRRequestor requestor = (IPRRequestor) PRNodeImpl.retrieveRequestor(aRequestorId, false);
    return requestor != null && aTenant.equals(requestor.getTenantName());
  }

  /**
   * The ids of the node's requestors, as a list.
   */
  public static Object GetRequestorList()
  {
    // Copies the node's names into a new ArrayList. The list is unsorted and covers all tenants.
    return new ArrayList<String>(Arrays.asList(oNode.getRequestorNames()));
  }

  public static String RequestorListWithSize()
  {
    // A null tenant lists every requestor with its size.
    return RequestorListWithSize(null);
  }

  /**
   * The requestors of the node (of one tenant when named), each with the estimated size of its
   * clipboard data.
   */
  public static String RequestorListWithSize(String tenant)
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, REQUESTOR_LIST);
    String[] requestorSet = oNode.getRequestorNames();
    // Sorted ascending and listed in that order, unlike RequestorList's descending walk.
    Arrays.sort(requestorSet);
    appendElementStart(sb, "Requestors");
    for (int i = 0; i < requestorSet.length; i++)
    {
      String req = requestorSet[i];
      if (!isOfTenant(req, tenant))
      {
        continue;
      }
      appendElementStart(sb, "Requestor");
      appendSimpleElement(sb, "Name", req);
      // A failure for one requestor writes NONE as its size instead of aborting the whole list.
      try
      {
        appendSimpleElement(sb, "EstimatedSize", requestorManagement().getEstimatedDataSize(req));
      }
      catch (RuntimeException e)
      {
        // the requestor ended since the names were read
        appendSimpleElement(sb, "EstimatedSize", NONE);
      }
      appendElementEnd(sb, "Requestor");
    }
    appendElementEnd(sb, "Requestors");
    finish(sb, REQUESTOR_LIST);
    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * The advanced requestor list takes options that no part of the engine reads.
   */
  public static String RequestorListAdvanced(String aOptions)
  {
    // Every call throws, so nothing is returned.
    throw new UnsupportedOperationException("RequestorListAdvanced: the options of the advanced requestor list are read by no part of the engine");
  }

  /**
   * Passivate an existing requestor (its state is saved and its memory freed)
   */
  public static String PassivateRequestor(String reqId)
  {
    // Passivates through the requestor management API, then returns the refreshed list.
    requestorManagement().passivateRequestor(reqId);
    return RequestorList();
  }

  /**
   * A requestor id names one requestor of the node, whatever its tenant.
   */
  public static String RequestorDetails(String reqId, String tenantName)
  {
    // The tenant name is ignored because a requestor id alone identifies the requestor. The same
    // holds for the two overloads below.
    return RequestorDetails(reqId);
  }

  public static String PerformanceDetails(String reqId, String tenantName)
  {
    return PerformanceDetails(reqId);
  }

  public static String Clipboard(String reqId, String tenantName)
  {
    return Clipboard(reqId);
  }

  public static String DBTraceStart(String reqId)
  {
    // The management API's result string is wrapped in a Status element under a root named after
    // the operation.
    return requestorOperation("DBTraceStart", requestorManagement().DBTraceStart(reqId));
  }

  public static String DBTraceStop(String reqId)
  {
    // Same wrapping as DBTraceStart, with the stop operation's name as root.
    return requestorOperation("DBTraceStop", requestorManagement().DBTraceStop(reqId));
  }

  public static String RequestorSize(String reqId, String thread)
  {
    // Delegates with no tenant. The three-argument form ignores its tenant argument anyway.
    return RequestorSize(reqId, thread, null);
  }

  /**
   * The size of the requestor's clipboard pages in their stream form; thread "Requestor" takes
   * the requestor's own pages, "Thread" those of its threads, anything else both.
   */
  public static String RequestorSize(String reqId, String thread, String tenantName)
  {
    // The first argument is passed as null, and the thread selector goes through unchanged.
    ClipboardPage sizes = requestorManagement().getClipboardSize(null, reqId, thread);
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, "RequestorSize");
    appendSimpleElement(sb, "Name", reqId);
    ClipboardProperty results = sizes.getProperty("pxResults");
    appendElementStart(sb, "Pages");
    // ClipboardProperty entries are indexed from 1, so the loop runs from 1 to size inclusive.
    for (int i = 1; i <= results.size(); i++)
    {
      ClipboardPage entry = results.getPageValue(i);
      appendElementStart(sb, "Page");
      appendSimpleElement(sb, "PageName", entry.getString("pyPageName"));
      appendSimpleElement(sb, "ThreadName", entry.getString("pyThreadName"));
      appendSimpleElement(sb, "Size", entry.getString("pySize"));
      appendElementEnd(sb, "Page");
    }
    appendElementEnd(sb, "Pages");
    // TotalSize comes from the result page's own pySize rather than from summing the entries.
    appendSimpleElement(sb, "TotalSize", sizes.getString("pySize"));
    finish(sb, "RequestorSize");
    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * The Java stack of the thread processing the requestor now (empty while it is idle)
   */
  public static String RequestorStackTrace(String reqId)
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, "RequestorStackTrace");
    appendSimpleElement(sb, "Name", reqId);
    // Encoded so that characters such as < in class or method names don't break the XML.
    appendSimpleElement(sb, "StackTrace", XMLUtils.encodeString(requestorManagement().getStackTrace(reqId).getStringValue()));
    finish(sb, "RequestorStackTrace");
    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * Adds to the requestor's method execution traces a trigger of a rule execution pattern: the
   * requestor's executions of the activities whose class.name matches it are traced.
   */
  public static String MethodExecutionAddRuleExecutionTrigger(String reqId, String pattern)
  {
    // A null id or a missing requestor gives an error report named after this operation.
    MethodExecutionTraceController traces = methodExecutionTraces(reqId);
    if (traces == null)
      return methodExecutionError("MethodExecutionAddRuleExecutionTrigger", reqId);
    // Each call adds a new trigger, then the updated trigger list is returned.
    MethodExecutionTraceTrigger trigger = new RuleExecutionTraceTrigger(pattern);
    traces.addTrigger(trigger);
    return MethodExecutionTriggerList(reqId);
  }

  public static String MethodExecutionClearTriggers(String reqId)
  {
    MethodExecutionTraceController traces = methodExecutionTraces(reqId);
    if (traces == null)
      return methodExecutionError("MethodExecutionClearTriggers", reqId);
    // Removes all of the requestor's triggers, then returns the now-empty list.
    traces.clearTriggers();
    return MethodExecutionTriggerList(reqId);
  }

  /**
   * The requestor's triggers: each with its id, its category and what it matches.
   */
  public static String MethodExecutionTriggerList(String reqId)
  {
    MethodExecutionTraceController traces = methodExecutionTraces(reqId);
    if (traces == null)
      return methodExecutionError("MethodExecutionTriggerList", reqId);
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, "MethodExecutionTriggerList");
    appendSimpleElement(sb, "Name", reqId);
    appendElementStart(sb, "Triggers");
    // Pattern is filled from the trigger's toString.
    for (MethodExecutionTraceTrigger trigger : traces.getTriggers())
    {
      appendElementStart(sb, "Trigger");
      appendSimpleElement(sb, "ID", trigger.getId());
      appendSimpleElement(sb, "Category", trigger.getCategory());
      appendSimpleElement(sb, "Pattern", trigger.toString());
      appendElementEnd(sb, "Trigger");
    }
    appendElementEnd(sb, "Triggers");
    finish(sb, "MethodExecutionTriggerList");
    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * The traces of one trigger of the requestor, bundled as a zip of their JSON files in the
   * diagnostic file storage.
   */
  public static String MethodExecutionTriggerReport(String reqId, Long triggerId)
  {
    MethodExecutionTraceController traces = methodExecutionTraces(reqId);
    if (traces == null)
      return methodExecutionError("MethodExecutionTriggerReport", reqId);
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, "MethodExecutionTriggerReport");
    appendSimpleElement(sb, "Name", reqId);
    // The file name includes the trigger id and the current time in milliseconds. For trigger 7 it
    // is MethodExecutionTraces_7_<millis>.zip, so repeated reports don't collide.
    String path = "/SystemManagement/RequestorManagement/MethodExecutionTraces_" + triggerId + "_" + System.currentTimeMillis() + ".zip";
    // The try-with-resources block closes the zip stream and the diagnostic output beneath it
    // before finish is called.
    try (ZipOutputStream out = new ZipOutputStream(new PROutputStream("file://diagnostic:" + path)))
    {
      // A false result means the requestor has no trigger with this id. The FileURL is a relative
      // query naming the zip's path.
      if (traces.bundleTracesFor(triggerId.longValue(), out))
        appendSimpleElement(sb, "FileURL", "?path=" + path);
      else
        appendSimpleElement(sb, "PRMBeanError", "The requestor has no trigger " + triggerId);
    }
    catch (Exception e)
    {
      // Any Exception, including one from a null triggerId at longValue, ends up here. The result
      // is returned straight away through processException, without finish.
      processException(sb, "Exception writing the traces of trigger " + triggerId + ": " + e, "MethodExecutionTriggerReport");
      return StringBufferFactory.exchangeForString(sb);
    }
    finish(sb, "MethodExecutionTriggerReport");
    return StringBufferFactory.exchangeForString(sb);
  }

  private static MethodExecutionTraceController methodExecutionTraces(String reqId)
  {
    // A null id short-circuits without a lookup. Both a null id and an unknown requestor give null
    // to the callers.
    IPRRequestor req = reqId == null ? null : (IPRRequestor) PRNodeImpl.retrieveRequestor(reqId, false);
    return req == null ? null : req.getMethodExecutionTraceController();
  }

  private static String methodExecutionError(String aOperation, String reqId)
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, aOperation);
    // Every method-execution operation uses this same message. Only the root element name tells
    // the operations apart.
    appendSimpleElement(sb, "PRMBeanError", "Requestor does not exist, it may have been terminated: " + reqId);
    finish(sb, aOperation);
    return StringBufferFactory.exchangeForString(sb);
  }

  private static String requestorOperation(String aOperation, String aResult)
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, aOperation);
    // The result string is written as-is, not XML-encoded.
    appendSimpleElement(sb, "Status", aResult);
    finish(sb, aOperation);
    return StringBufferFactory.exchangeForString(sb);
  }

  private static PegaRequestorManagement requestorManagement()
  {
    // Fetched on each call instead of being cached in a static field.
    return PegaManagementAPI.getInstance().getPegaRequestorManagement();
  }

  /*
   * Loads a class by name, reporting a missing class as NoClassDefFoundError
   */
  static Class classForName( String className )
  {
  	// A missing class surfaces as NoClassDefFoundError, an Error, so the static initializer that
  	// uses this method fails instead of building a logger without a class.
  	try
  	{
  		return Class.forName(className);
  	}
  	catch (ClassNotFoundException e)
  	{
  		throw new NoClassDefFoundError(e.getMessage());
  	}
  }
}
