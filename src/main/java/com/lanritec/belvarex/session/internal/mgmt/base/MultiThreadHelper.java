/*
 * Gives a requestor thread its own working copy of the shared requestor clipboard page and later
 * merges that copy's changes back into the shared page. makeThreadLocalCopyofRequestorData must
 * run first: it makes or refreshes the copy, stamps it with a change frame number and stores a
 * stream change tracker ID on the thread page. mergeThreadLocalChangesToRequestor then uses that
 * stored ID to find the tracker and fold the copy's changes into the shared page. Both methods
 * hold the requestor's monitor while they touch either page. The class also writes tab-separated
 * diagnostics for multi-threaded requestors and sets up the interaction requestor for each Java
 * thread.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.InteractionRequestor;
import com.lanritec.belvarex.session.external.InteractionRequestorContainer;
import com.lanritec.belvarex.session.external.mgmt.IChangeFrame;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.IPageChangeTracker;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.StreamChangeTracker;

import java.util.ArrayList;
import java.util.List;

public class MultiThreadHelper
{
  /**
   * Registered once, when the class loads; nothing in this class reads it afterwards.
   */
  private static final String VERSION = ModuleVersion.register("$Id: MultiThreadHelper.java 183783 2016-03-25 16:46:19Z DevOne $");
  /**
   * Property on a requestor page that holds, as a decimal string, the change frame number that
   * page was last synchronised to.
   */
  public static final String CHANGE_FRAME_ID = "pzChangeFrameID";
  /**
   * Property written on the thread-local copy after each merge, holding the frame number that
   * merge added.
   */
  public static final String LAST_MERGE_FRAME = "pzLastMergeFrame";
  public static final LogHelper mtLog = new LogHelper("MultiThreadLogger");
  public static final LogHelper mtStreamChangeLog = new LogHelper("MTChangeTrackerLogger");
  /**
   * Thread page property that carries the tracker ID from addChangeTracker to
   * mergeThreadLocalChangesToRequestor.
   */
  private static final String PZ_REQ_PAGE_TRACKER_ID = "pzReqPageTrackerID";
  private static MultiThreadHelper gInstance = new MultiThreadHelper();
  /**
   * Static, so the header row in handleMuliThredDiagnostic is written once per class load, not
   * once per requestor.
   */
  private static boolean isFirstInteraction = true;
  /**
   * Read from the engine settings when the class initialises and false when the setting is absent.
   */
  public static boolean gPrintStackTrace = PREngineProvider.getExec().getSettings()
      .getAsBoolean("initialization/multithread/printStackTrace", false);
  /**
   * Property names passed as the exception list to the stream tracker's mergeChanges, filled once
   * in the static block below.
   */
  private static final List<String> exceptionList = new ArrayList<>();
  static
  {
    exceptionList.add("pxClientExchange");
    exceptionList.add("pxReqNumInputBytes");
    exceptionList.add("pxReqIfModifiedSince");
    exceptionList.add("pxReqIfNoneMatch");
    exceptionList.add("pxReqAcceptEncoding");
    exceptionList.add("pxReqProtocol");
    exceptionList.add("pxReqServerInfo");
    exceptionList.add("pxReqCharEncode");
    exceptionList.add("pxReqRemoteUser");
    exceptionList.add("pxReqSessionId");
    exceptionList.add("pxReqPathInfoReal");
    exceptionList.add("pxReqServletNameReal");
    exceptionList.add("pxReqScheme");
    exceptionList.add("pxReqServer");
    exceptionList.add("pxReqServerPort");
    exceptionList.add("pxReqContextPath");
    exceptionList.add("pxReqURI");
    exceptionList.add("pxReqPathInfo");
    exceptionList.add("pxReqServerPort");
    exceptionList.add("pxReqRemoteAddr");
    exceptionList.add("pxReqRemoteHost");
    exceptionList.add("pxReqAuthType");
    exceptionList.add("pxReqServletName");
    exceptionList.add("pxReqLocale");
    exceptionList.add("pxReqContextName");
    exceptionList.add("pxReqContextURI");
    exceptionList.add("pxReqExportURI");
    exceptionList.add("pxReqHomeURI");
    exceptionList.add("pzReqAgentString");
    exceptionList.add("pxSecuritySnapshot");

  }
  public static MultiThreadHelper getInstance()
  {
    return gInstance;
  }

  /**
   * Returns true only when the thread has a thread-local requestor page and is held by the calling
   * thread. A null thread gives false, and a PRThread that is not an IPRThread fails the cast.
   */
  public boolean areWeInMultiThreadedInteraction(PRThread aThread)
  {
    if( aThread != null )
    {
      IPRThread currThread = (IPRThread) aThread;
      if(currThread.hasThreadLocalReqPage() && currThread.isHeldByCurrentThread() )
        return true;
    }
    return false;
  }

  /**
   * Works under the requestor's monitor, so only one thread at a time copies from or merges into
   * the shared page.
   */
  public ClipboardPage makeThreadLocalCopyofRequestorData(IPRThread aThread)
  {
    ClipboardPage threadLocalReqPage;
    int newChangeFrame;
    IPRRequestor requestor = aThread.getRequestor();
    synchronized (requestor) 
    {
      newChangeFrame = -1;
      // The thread's current page is read before the reset, then put back as the thread-local page
      // once the requestor's page has been read.
      threadLocalReqPage = aThread.getRequestorPage();
      aThread.resetThreadLocaRequestorPage();
      ClipboardPage originalReqPage = requestor.getRequestorPage();
      aThread.setThreadLocalRequestorPage(threadLocalReqPage);
      // A copy counts as existing only if it is non-null and is not the very same object as the
      // requestor's page.
      boolean threadLocalPageExist = isThreadLocalPageExist(threadLocalReqPage, originalReqPage);
      IPageChangeTracker pageChangeTracker = requestor.getPageChangeTracker();
      if(threadLocalPageExist)
      {
        // An existing copy only pulls the changes made since its recorded frame. For example, a
        // copy stamped "3" is merged from frame 3, and the tracker's returned frame, say 5,
        // becomes its new stamp.
        int currentFrameId = getChangeFrameId(threadLocalReqPage); 
        newChangeFrame = pageChangeTracker.mergeChanges(originalReqPage, threadLocalReqPage, currentFrameId);
        if (mtLog.isDebugEnabled())
          mtLog.debug(aThread.getName()+": copied changes from " + currentFrameId + " to " + newChangeFrame);
      }
      else
      {
        // With no separate copy, the whole shared page is copied, and the frame number it already
        // carries, or -1, is passed to useThread.
        threadLocalReqPage = originalReqPage.copy();
        newChangeFrame = getChangeFrameId(threadLocalReqPage);
        pageChangeTracker.useThread(newChangeFrame);
        if (mtLog.isDebugEnabled())
          mtLog.debug(aThread.getName()+": copied changes using copy from " + -1 + " to " + newChangeFrame);
      }
      // Stamps the copy so that the next call can merge from this frame onward.
      threadLocalReqPage.putString(CHANGE_FRAME_ID,newChangeFrame+"");
      aThread.setThreadLocalRequestorPage(threadLocalReqPage);
      addChangeTracker(aThread, threadLocalReqPage);
    }
      return threadLocalReqPage;
  
    
  }
  /**
   * Creates or looks up the stream change tracker for the copy and records its ID on the thread
   * page, where the merge step reads it.
   */
  public static void addChangeTracker(IPRThread aThread, ClipboardPage aThreadLocalPage)
  {
    String trackerID = StreamChangeTracker.getChangeTrackerForRequestorPage(aThread, aThreadLocalPage).getID();
    aThread.getThreadPage().putString(PZ_REQ_PAGE_TRACKER_ID, trackerID); 
  }
  
  /**
   * Returns -1 when the property is missing or blank. A value that is not an integer makes
   * Integer.parseInt throw NumberFormatException.
   */
  private int getChangeFrameId(ClipboardPage aPage)
  { 
    int currentFrameID = -1;
    String currentFrame = aPage.getString(CHANGE_FRAME_ID);
    if(StringUtils.isNotBlank(currentFrame))
    {
      currentFrameID = Integer.parseInt(currentFrame);
    }
    return currentFrameID;
  }
  private boolean isThreadLocalPageExist(ClipboardPage threadLocalReqPage, ClipboardPage originalReqPage)
  {
    boolean threadLocalPageExist = false;
    if(threadLocalReqPage != null &&  originalReqPage != threadLocalReqPage)
    {
      threadLocalPageExist = true;
    }
    return threadLocalPageExist;
  }
  
  /**
   * Returns the shared requestor page after merging, or null with an error log when no tracker ID
   * is recorded. Because the ID is cleared below, a second merge without a new copy returns null.
   */
  public ClipboardPage mergeThreadLocalChangesToRequestor(IPRThread aThread)
  {
    IPRRequestor requestor = aThread.getRequestor();
    ClipboardPage mergeReqPage = null;
      synchronized (requestor) 
      {
        String trackerID = aThread.getThreadPage().getString(PZ_REQ_PAGE_TRACKER_ID);
        if(trackerID != null)
        {
          StreamChangeTracker tracker = StreamChangeTracker.getChangeTrackerFor(aThread, trackerID);
          aThread.getThreadPage().putObject(PZ_REQ_PAGE_TRACKER_ID, null);
          // The local page is taken and the thread-local slot reset before the requestor's page is
          // read, and the local page is restored at the end.
          ClipboardPage localReqPage = aThread.getRequestorPage();
          aThread.resetThreadLocaRequestorPage();
          mergeReqPage = requestor.getRequestorPage();
          // Tracking stops before the merge, so writes made by the merge itself are not recorded
          // as thread changes.
          tracker.stopTracking();
          tracker.mergeChanges(mergeReqPage,localReqPage, exceptionList);
          IChangeFrame changeFrame = tracker.getChangeFrame();
          IPageChangeTracker pageChangeTracker = requestor.getPageChangeTracker(); 
          // The tracker's collected changes become a new frame on the requestor's page change
          // tracker. Its number goes to the shared page as its current frame and to the copy as
          // the last merge frame.
          int changeFrameNo = pageChangeTracker.addChangeFrame(changeFrame);
          if (mtLog.isDebugEnabled())
            mtLog.debug(aThread.getName() + " has added change frame" + changeFrameNo);
          mergeReqPage.putString(CHANGE_FRAME_ID,changeFrameNo+"");
          localReqPage.putString(LAST_MERGE_FRAME,changeFrameNo+"");
          aThread.setThreadLocalRequestorPage(localReqPage);
        }
        else
        {
          mtLog.error("pzReqPageTrackerID value on PRThread: "+aThread.getName()+" is null. Hence unable to merge");
          return null;
        }
      }
    return mergeReqPage;
    
    
  }
 
  /**
   * Runs only for multi-threaded requestors with diagnostics enabled. Times arrive in seconds and
   * are logged in milliseconds, so 0.25 becomes 250.0. The container's counters are cleared after
   * each row, so every row covers one interaction.
   */
  public void handleMuliThredDiagnostic(IPRRequestor aRequestor, double iteractionCPU, double interactionTime)
  {
    if(aRequestor.isMultiThreadRequestor() && MultiThreadedRequestorDiagnosticContainer.mEnableMTDiagnostic){
      StringBuilder diagnostics = new StringBuilder();
      if(isFirstInteraction)
      {
        diagnostics.append("\t").append("Requestor");
        diagnostics.append("\t").append("Last Input");
        diagnostics.append("\t").append("Requestor Page Lock Acquired count");
        diagnostics.append("\t").append("Requestor Page Lock Released count");
        diagnostics.append("\t").append("Other Thread locks Hold count");
        diagnostics.append("\t").append("Requestor Page Lock Wait Wall Time(in Millis)");
        diagnostics.append("\t").append("Requestor Page Lock Wait CPU Time(in Millis)");
        diagnostics.append("\t").append("Total Interaction Wall Time(in Millis)");
        diagnostics.append("\t").append("Total Interaction CPU Time(in Millis)");
        diagnostics.append("\n");
        isFirstInteraction = false;
      }
      diagnostics.append("\t").append(aRequestor.getId());
      diagnostics.append("\t").append(aRequestor.getLastInputForDiagnostic());
      diagnostics.append("\t").append(MultiThreadedRequestorDiagnosticContainer.getRequestorLockRequestedCount());
      diagnostics.append("\t").append(MultiThreadedRequestorDiagnosticContainer.getRequestorLockReleasedCount());
      diagnostics.append("\t").append(MultiThreadedRequestorDiagnosticContainer.getOtherThreadLockHoldCount());
      diagnostics.append("\t").append(MultiThreadedRequestorDiagnosticContainer.getRequestorLockWaitTime().getWallSeconds()*1000.0);
      diagnostics.append("\t").append(MultiThreadedRequestorDiagnosticContainer.getRequestorLockWaitTime().getThreadCPUSeconds()*1000.0);
      diagnostics.append("\t").append(interactionTime*1000);
      diagnostics.append("\t").append(iteractionCPU*1000);
      mtLog.infoForced(diagnostics);
      MultiThreadedRequestorDiagnosticContainer.clear();
    }
    
  }

  /**
   * Allows one InteractionRequestor per container slot; a second call on the same Java thread
   * throws PRRuntimeException instead of replacing the first.
   */
  public void initInteractionRequestor()
  {
    InteractionRequestor interactionReq = InteractionRequestorContainer.get();
    if(interactionReq==null)
    {
      interactionReq = new InteractionRequestor();
      InteractionRequestorContainer.put(interactionReq);
    }
    else
    {
      throw new PRRuntimeException("Interction Requestor is already initialized for the current java thread, cannot initialize again.");
    }
  }
  
}
