/*
 * Implements requestor administration as static methods, each returning one XML document built in
 * a buffer taken from StringBufferFactory. Each method wraps its output between initialize and
 * finish under an API element name and looks requestors up by ID through
 * PRNodeImpl.retrieveRequestor. The buffer is exchanged for the returned String at the end. Stop,
 * interrupt and lock perform their action and then return RequestorList, so the caller sees the
 * state after the action. Clipboard, performance and tracer-URL reads try to lock the requestor,
 * bind its STANDARD thread as the processing thread, and call lockRelease in a finally block.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.tracer.TracerSession;
import com.lanritec.belvarex.engine.tracer.TracerSessionRack;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.XMLUtils;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class RequestorManagementAPI extends ManagementAPIHelper {

  public static final String COPYRIGHT = "Copyright (c) 2005 Pegasystems Inc.";
  public static final String VERSION =
      ModuleVersion.register("$Id: RequestorManagementAPI.java,v 1.18 2006/05/31 14:01:06 devuser1 Exp $");

  private static final LogHelper oLog = new LogHelper((RequestorManagementAPI.requestorManagementAPIClass == null)
      ? RequestorManagementAPI.requestorManagementAPIClass = classForName("com.lanritec.belvarex.management.RequestorManagementAPI")
      : RequestorManagementAPI.requestorManagementAPIClass);

  // Values used in the requestor list
  private static final String NONE = "none";
  private static final String BLANK = "";

  private static final String NO = "No";
  private static final String YES = "Yes";
  private static final String WAITING = "Waiting";

  /**
   * Written in place of a null or empty trace entry in RequestorDetails.
   */
  private static final String sElement = "(empty)";
  /**
   * End of an XML declaration; Clipboard keeps only the text after it from each page's XML.
   */
  private static final String sQmarkGthan = "?>";

  // API name XML elements
  private static final String REQUESTOR_LIST = "RequestorList";
  private static final String REQUESTOR_INTERRUPT = "RequestorInterrupt";
  private static final String REQUESTOR_LOCK = "RequestorLock";
  private static final String REQUESTOR_PERFORMANCEDETAILS = "RequestorPerformanceDetails";
  private static final String REQUESTOR_DETAILS = "RequestorDetails";
  private static final String REQUESTOR_STOP = "RequestorStop";
  private static final String REQUESTOR_CLIPBOARD = "RequestorClipboard";
  private static final String REQUESTOR_TRACERURL = "RequestorTracerURL";

  /**
   * Resolved once during class initialization; the cast throws if the node container is not a
   * PRNodeImpl, which makes class initialization fail.
   */
  private static final PRNodeImpl oNode = (PRNodeImpl) PREnvironment.getNodeContainer();

  /**
  * Generates an XML string that lists the requestors currently running at
  * this node. Returned XML has the form:
  *
  * <RequestorList>
  *   <Requestors>
  *     <Requestor>
  *       <Name>...</Name>
  *       <UserName>none</UserName>
  *       <ClientAddress>none</ClientAddress>
  *       <LastAccess>...</LastAccess>
  *       <LastInput>...</LastInput>
  *       <Traced>No</Traced>
  *       <JavaThread>...</JavaThread>
  *     </Requestor>
  *   </Requestors>
  * </RequestorList>
  */
  public static String RequestorList() {

    StringBuffer sb = StringBufferFactory.acquire(3000);
    try {
      initialize(sb, REQUESTOR_LIST);
      // The names are read once, and each requestor is then looked up again by name inside the
      // loop.
      String[] requestorSet = oNode.getRequestorNames();

      appendElementStart(sb, "Requestors");

      for (int i = 0; i < requestorSet.length; i++) {
        PRRequestorImpl req = (PRRequestorImpl) PRNodeImpl.retrieveRequestor(requestorSet[i], false);
        // The last-access value is wrapped in a Date and rendered with formatDate.
        Date dla = new Date(req.getLastAccess());
        String lastacc = formatDate(dla);

        TracerSession session = TracerSessionRack.getSession(req.getId());
        // Traced column: "No" when there is no tracer session, "Yes" when the session has a
        // connected client, "Waiting" otherwise.
        String trace = NO;
        if (session != null) {
          if (session.isClientConnected())
            trace = YES;
          else
            trace = WAITING;
        }  // session != null

        Thread reqThread = req.getJavaThread();
        // A requestor with no Java thread reports an empty thread name.
        String tName = (reqThread != null) ? reqThread.getName() : "";
        tName = (tName.length() < 1) ? BLANK : tName;

        appendElementStart(sb, "Requestor");
        appendSimpleElement(sb, "Name", req.getId());
        // The user name is shown only for authenticated requestors, otherwise "none"; a null
        // client address likewise becomes "none" and a null last input becomes empty.
        appendSimpleElement(sb, "UserName", (req.getAuthentication().isAuthenticated()) ? req.getAuthentication().getUserName() : NONE);
        appendSimpleElement(sb, "ClientAddress", (req.getClientIPAddress() == null) ? NONE : req.getClientIPAddress());
        appendSimpleElement(sb, "LastAccess", lastacc);
        appendSimpleElement(sb, "LastInput", (req.getLastInputForDiagnostic() == null) ? BLANK : req.getLastInputForDiagnostic());
        appendSimpleElement(sb, "Traced", trace);
        appendSimpleElement(sb, "JavaThread", tName);
        appendElementEnd(sb, "Requestor");
      }

      appendElementEnd(sb, "Requestors");
      finish(sb, REQUESTOR_LIST);
    } catch (Exception e) {
      String msg = "Exception getting requestor information: " + e.toString();
      oLog.error(msg, e);
      processException(sb, msg, REQUESTOR_LIST);
    }
    return StringBufferFactory.exchangeForString(sb);
  }

  public static String StopRequestor(String reqId) {

    // An unknown ID does nothing. Termination through PREnvironment.returnRequestor happens only
    // when allowTerminate returns true.
    PRRequestorImpl req = (PRRequestorImpl) PRNodeImpl.retrieveRequestor(reqId, false);
    if (req != null) {
      if (req.allowTerminate()) {
        PREnvironment.returnRequestor(req);
      }
    }
    // The list is built after the action, so it reflects the requestor being gone when termination
    // happened.
    return RequestorList();
  }

  public static String InterruptRequestor(String reqId) {

    // Delegated to the node by ID; no lookup or existence check is done here.
    oNode.interruptRequestor(reqId);
    return RequestorList();
  }

  public static String LockRequestor(String reqId) {

    PRRequestorImpl req = (PRRequestorImpl) PRNodeImpl.retrieveRequestor(reqId, false);
    if (req != null) {
      // Forces the requestor's authentication to time out, then falls through to return the
      // refreshed list.
      req.getAuthentication().forceTimeout();
    }
    return RequestorList();
  }

  public static String RequestorDetails(String reqId) {

    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, REQUESTOR_DETAILS);
    // When no requestor is found, a single PRMBeanError element replaces the three trace lists.
    PRRequestorImpl req = (PRRequestorImpl) PRNodeImpl.retrieveRequestor(reqId, false);
    if (req != null) {
      appendElementStart(sb, "TraceList");
      // For each of the three lists, a null list gives an empty wrapper element. Each entry is
      // cast to String, replaced with "(empty)" when null or empty, and XML-encoded before it is
      // appended.
      List traceList = req.getTraceList();
      if (traceList != null) {
        Iterator itr = traceList.iterator();
        String element = null;
        while (itr.hasNext()) {
          element = (String) itr.next();
          if (element == null || element.length() == 0) {
            element = sElement;
          }
          element = XMLUtils.encodeString(element);
          appendSimpleElement(sb, "TraceItem", element);
        }
      }
      appendElementEnd(sb, "TraceList");

      appendElementStart(sb, "RRTraceList");
      traceList = req.getRRTraceList();
      if (traceList != null) {
        Iterator itr = traceList.iterator();
        String element = null;
        while (itr.hasNext()) {
          element = (String) itr.next();
          if (element == null || element.length() == 0)
            element = sElement;
          element = XMLUtils.encodeString(element);
          appendSimpleElement(sb, "RRTraceItem", element);
        }
      }
      appendElementEnd(sb, "RRTraceList");

      appendElementStart(sb, "SyncTraceList");
      traceList = req.getSyncTraceList();
      if (traceList != null) {
        // Collections.sort reorders the requestor's own list in place by natural String order, so
        // the stored order changes too, and every entry must be a mutually comparable String.
        Collections.sort(traceList);
        Iterator itr = traceList.iterator();
        String element = null;
        while (itr.hasNext()) {
          element = (String) itr.next();
          if (element == null || element.length() == 0)
            element = sElement;
          element = XMLUtils.encodeString(element);
          appendSimpleElement(sb, "SyncTraceItem", element);
        }
      }
      appendElementEnd(sb, "SyncTraceList");
    } else {
      appendSimpleElement(sb, "PRMBeanError", "Failed to get details for requestor: " + reqId);
    }
    finish(sb, REQUESTOR_DETAILS);
    return StringBufferFactory.exchangeForString(sb);
  }

  /*
   * Returns an XML string with the performance details of the requestor
   */
  public static String PerformanceDetails(String reqId) {

    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, REQUESTOR_PERFORMANCEDETAILS);
    // Checks run in order: a missing ID, then an unknown requestor, then a failed lock. Each
    // failure produces its own PRMBeanError message inside the document.
    if (reqId != null) {
      PRRequestorImpl req = (PRRequestorImpl) PRNodeImpl.retrieveRequestor(reqId, false);
      if (req != null) {
        try {
          // Tries for the lock with a bound of 30000. A false result writes "Cannot lock"; an
          // interrupt while waiting is caught below and reported separately.
          if (req.lockAttempt(30000L)) {
            // Binds the STANDARD thread, as returned by getOrCreateThread, as the processing
            // thread before any thread data is read.
            req.setProcessingThread(req.getOrCreateThread("STANDARD"));
            // The statistics come from the thread named by getLastThreadName, which need not be
            // the STANDARD thread bound above.
            ClipboardPage phaseData = req.getThread(req.getLastThreadName()).getPAL().getStats();
            String perfData = phaseData.getXML();
            // Copies only the inner content of the pagedata element; the offset of 10 is the
            // length of "<pagedata>". For "<x><pagedata><a>1</a></pagedata>" the start is 3+10=13,
            // giving "<a>1</a>".
            sb.append(perfData.substring(perfData.indexOf("<pagedata>") + 10, perfData.indexOf("</pagedata>")));
            appendSimpleElement(sb, "pxInteractionCount", phaseData.getString("pxInteractions"));
            // RAElapsed is the sum of the assemble, compile and syntax elapsed values, for example
            // 1.5+0.25+0.25 = 2.0. parseFloat throws on a null or non-numeric value, and only
            // InterruptedException is caught here.
            float tempFloat = Float.parseFloat(phaseData.getString("pxJavaAssembleElapsed"))
                + Float.parseFloat(phaseData.getString("pxJavaCompileElapsed"))
                + Float.parseFloat(phaseData.getString("pxJavaSyntaxElapsed"));
            appendSimpleElement(sb, "RAElapsed", tempFloat);
            tempFloat = Float.parseFloat(phaseData.getString("pxJavaAssembleCPU"))
                + Float.parseFloat(phaseData.getString("pxJavaCompileCPU"))
                + Float.parseFloat(phaseData.getString("pxJavaSyntaxCPU"));
            appendSimpleElement(sb, "RACPU", tempFloat);
            // TotalBytes adds output and input bytes as a float, for example "100" and "250" give
            // 350.0.
            tempFloat = Float.parseFloat(phaseData.getString("pxOutputBytes"))
                + Float.parseFloat(phaseData.getString("pxInputBytes"));
            appendSimpleElement(sb, "TotalBytes", tempFloat);
          } else {
            String msg = "Cannot lock specified requestor: " + reqId;
            appendSimpleElement(sb, "PRMBeanError", msg);
          }
        } catch (InterruptedException ie) {
          appendSimpleElement(sb, "PRMBeanError", "Interrupted while waiting for lock on specified requestor: " + reqId);
        } finally {
          // Runs on every path after a successful lookup, including when lockAttempt returned
          // false or was interrupted.
          req.lockRelease();
        }
      } else {
        appendSimpleElement(sb, "PRMBeanError", "Requestor does not exist, it may have been terminated: " + reqId);
      }
    } else {
      appendSimpleElement(sb, "PRMBeanError", "Requestor ID not specified");
    }
    finish(sb, REQUESTOR_PERFORMANCEDETAILS);
    return StringBufferFactory.exchangeForString(sb);
  }

  public static String Clipboard(String reqId) {

    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, REQUESTOR_CLIPBOARD, 250000);
    if (reqId != null) {
      PRRequestorImpl req = (PRRequestorImpl) PRNodeImpl.retrieveRequestor(reqId, false);
      if (req != null) {
        try {
          if (req.lockAttempt(30000L)) {
            req.setProcessingThread(req.getOrCreateThread("STANDARD"));

            // get the included page names
            appendElementStart(sb, "RequestorPages");
            // Each requestor-level page becomes an element named after the page, holding that
            // page's XML.
            Iterator iterator = req.getPageNames().iterator();
            String reqPageName = null;
            String reqPageInfo = null;
            ClipboardPage reqCp = null;
            String reqXML = null;
            while (iterator.hasNext()) {
              reqPageName = (String) iterator.next();
              reqCp = req.getPage(reqPageName);
              // get the XML and remove the XML header
              reqXML = reqCp.getXML();
              // For "<?xml version='1.0'?><page/>", idx points at "?>", and substring(idx + 2)
              // keeps "<page/>". XML without a declaration is used unchanged.
              int idx = reqXML.indexOf(sQmarkGthan);
              if (idx > -1) {
                reqPageInfo = reqXML.substring(idx + 2).toString();
              } else {
                reqPageInfo = reqXML;
              }
              // set the page name and page info
              appendSimpleElement(sb, reqPageName, reqPageInfo);
            }
            // close the requestor pages element
            appendElementEnd(sb, "RequestorPages");

            // now do the same for the standard thread
            appendElementStart(sb, "UserPages");
            // Second pass over the pages of the STANDARD thread, written under UserPages in the
            // same way as the requestor pages.
            PRThread thread = req.getThread("STANDARD");
            // get the included page names
            iterator = thread.getPageNames().iterator();
            String threadPageName = null;
            String threadPageInfo = null;
            ClipboardPage threadCp = null;
            String threadXML = null;
            while (iterator.hasNext()) {
              threadPageName = (String) iterator.next();
              threadPageInfo = null;
              threadCp = thread.getPage(threadPageName);
              // get the XML and remove the XML header
              threadXML = threadCp.getXML();
              int idx = threadXML.indexOf(sQmarkGthan);
              if (idx > -1) {
                threadPageInfo = threadXML.substring(idx + 2).toString();
              } else {
                threadPageInfo = threadXML;
              }
              // set the page name and page info
              appendSimpleElement(sb, threadPageName, threadPageInfo);
            }
            // close the user pages element
            appendElementEnd(sb, "UserPages");
          } else {
            appendSimpleElement(sb, "PRMBeanError", "Cannot lock specified requestor: " + reqId);
          }
        } catch (InterruptedException ie) {
          appendSimpleElement(sb, "PRMBeanError", "Interrupted while waiting for lock on specified requestor: " + reqId);
        } finally {
          req.lockRelease();
        }
      } else {
        appendSimpleElement(sb, "PRMBeanError", "Requestor does not exist, it may have been terminated: " + reqId);
      }
    } else {
      appendSimpleElement(sb, "PRMBeanError", "Requestor ID not specified");
    }

    finish(sb, REQUESTOR_CLIPBOARD);
    return StringBufferFactory.exchangeForString(sb);
  }

  public static String TracerURL(String reqId) {

    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, REQUESTOR_TRACERURL, 1000);
    if (reqId != null) {
      PRRequestorImpl req = (PRRequestorImpl) PRNodeImpl.retrieveRequestor(reqId, false);
      if (req != null) {
        try {
          if (req.lockAttempt(30000L)) {

            req.setProcessingThread(req.getOrCreateThread("STANDARD"));

            //Get rules URL
            ClipboardPage reqCp = req.getPage("pxRequestor");
            // A missing pxRequestor page, or a missing pxReqContextURI property on it, each
            // produce a distinct PRMBeanError instead of a URL.
            if (reqCp == null) {
              appendSimpleElement(sb, "PRMBeanError","Unable to get reference to pxRequestor clipboard page: " + reqId);
            } else {
              ClipboardProperty reqContextURI = reqCp.getIfPresent("pxReqContextURI");
              if (reqContextURI == null) {
                appendSimpleElement(sb, "PRMBeanError", "Unable to get value of pxReqContextURI property: " + reqId);
              } else {
                String value = reqContextURI.getStringValue();
                // The URL is the context URI value, followed by the servlet path and activity,
                // with ConnectionID set to the requested ID.
                String strURL = value + "/PRServlet?pyActivity=Data-TRACERSettings.TracerOptionsAvailable&ConnectionID=" + reqId;
                appendSimpleElement(sb, "TracerURL", strURL);
              }
            }
          } else // lockAttempt() failed
          {
            appendSimpleElement(sb, "PRMBeanError", "Cannot lock specified requestor: " + reqId);
          }
        } catch (InterruptedException ie) {
          appendSimpleElement(sb, "PRMBeanError", "Interrupted while waiting for lock on specified requestor: " + reqId);
        } finally {
          // The lock is released on every path after lookup, including a failed or interrupted
          // lockAttempt.
          req.lockRelease();
        }
      } else // retrieveRequestor() failed
      {
        appendSimpleElement(sb, "PRMBeanError", "Requestor does not exist, it may have been terminated: " + reqId);
      }
    } else // reqId not specified
    {
      appendSimpleElement(sb, "PRMBeanError", "Requestor ID not specified");
    }
    finish(sb, REQUESTOR_TRACERURL);
    return StringBufferFactory.exchangeForString(sb);
  }
  static Class requestorManagementAPIClass;

  /**
   * Resolves a class by name and rethrows ClassNotFoundException as the unchecked
   * NoClassDefFoundError, which allows its use in the logger's static initializer.
   */
  static Class classForName(String arg0) {
    try {
      return Class.forName(arg0);
    } catch (ClassNotFoundException x) {
      throw new NoClassDefFoundError(x.getMessage());
    }
  }
}
