/*
 * Queues activity, stream and action requests for one requestor thread and later runs them in
 * order. It keeps three lists in mActivityLists, which this class shares with its superclass. The
 * appendActivity and prependActivity overloads put ActivityQueueElement entries into list 0, 1 or
 * 2. On WEB and WEBTESTING nodes, the overload that takes isFromWeb first calls isActivityAllowed.
 * That method checks rule permissions and, on WEBTESTING nodes, records each attempt in a
 * Log-Security-WebNode instance. runActivitiesAlt drains the lists through pullQueueElement,
 * running every element through the thread's API while this thread is installed in
 * ThreadContainer. Afterwards it clears all lists and restores whatever thread ThreadContainer
 * held before.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatType;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.SecurityAlertCode;
import com.lanritec.belvarex.priv.context.DumpContextError;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.RuleGenerationException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.AutoClosableAPI;
import com.lanritec.belvarex.session.external.mgmt.util.AutoClosableAPIs;
import com.lanritec.belvarex.session.internal.mgmt.Executable;
import com.lanritec.belvarex.session.internal.mgmt.ProcessingStatusImpl;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class ThreadRunner extends ThreadPassivation
{
  private static final String VERSION = ModuleVersion.register("$Id: ThreadRunner.java 182149 2016-03-16 17:06:05Z SampleCommitter $");
  private static final LogHelper oLog = new LogHelper(ThreadRunner.class);
  /**
   * Computed once, when the class is initialised, from the node type: true for WEB or WEBTESTING
   * nodes. A session must therefore exist at class load, and a later change of node type is not
   * seen.
   */
  private static final boolean isActivityCheckRequired = (PREngineProvider.getSession().static_PRNodeImpl().getNodeTypeChar() == IPRNode.NodeType.WEB)
																					  ||
																					  (PREngineProvider.getSession().static_PRNodeImpl().getNodeTypeChar() == IPRNode.NodeType.WEBTESTING);
  
  /**
   * One queued request. runActivitiesAlt uses mActivityRuleClass to choose the dispatch:
   * "Rule-Obj-Activity" calls doActivity, "Rule-Obj-HTML" renders a stream named by mActivityName,
   * and any other class calls doAction. It is an inner class, so each element is tied to its
   * enclosing ThreadRunner.
   */
  public class ActivityQueueElement
  {
    String mActivityRuleClass;
    String mClassName;
    String mActivityName;
    ClipboardPage mPrimaryPage;
    ParameterPage mParameterPage;
    /**
     * Optional duration timer for the run; null means the run is not timed.
     */
    PALStatistic  mPALDurationStatistic;
    /**
     * ClipboardPage objects whose contents are copied onto same-named thread pages just before
     * this element runs.
     */
    List mOtherPages;
    
    public PALStatistic getPALStatistic()
    { return mPALDurationStatistic; }
    public String getActivityRuleClass()
    { return mActivityRuleClass; }
    public String getClassName()
    { return mClassName; }
    public String getActivityName()
    { return mActivityName; }
    public ClipboardPage getPrimaryPage()
    { return mPrimaryPage; }
    public ParameterPage getParameterPage()
    { return mParameterPage; }
    public List getOtherPages()
    { return mOtherPages; }

    /**
     * Supplies the default rule class for the two constructors that chain to it.
     */
    private ActivityQueueElement()
    {
      mActivityRuleClass = "Rule-Obj-Activity"; 
    }
    
    ActivityQueueElement(String aClassName, String aActivityName, ClipboardPage aPrimaryPage, ParameterPage aParamPage)
    {
      this();
      this.mClassName     = aClassName;
      this.mActivityName  = aActivityName;
      this.mPrimaryPage   = aPrimaryPage;
      this.mParameterPage = aParamPage;
    }
    ActivityQueueElement(String aClassName, String aActivityName, ClipboardPage aPrimaryPage, ParameterPage aParamPage, List aOtherPages, PALStatistic aPALDurationStatistic)
    {
      this();
      this.mClassName     = aClassName;
      this.mActivityName  = aActivityName;
      this.mPrimaryPage   = aPrimaryPage;
      this.mParameterPage = aParamPage;
      this.mPALDurationStatistic   = aPALDurationStatistic;
      this.mOtherPages    = aOtherPages;
    }
    /**
     * Doesn't chain to this(), so the rule class is whatever the caller passes; the statistic and
     * other pages stay null.
     */
    ActivityQueueElement(String aActivityRuleClass, String aClassName, String aActivityName, ClipboardPage aPrimaryPage, ParameterPage aParamPage)
    {
      this.mActivityRuleClass   = aActivityRuleClass;
      this.mClassName     = aClassName;
      this.mActivityName  = aActivityName;
      this.mPrimaryPage   = aPrimaryPage;
      this.mParameterPage = aParamPage;
    }
  }

  /**
   * Looks only at list 0, so entries waiting in lists 1 or 2 alone leave this false.
   */
  public boolean haveActivityQueue()
  {
    return (mActivityLists[0].size() != 0);
  }
  
  /**
   * Permission-gated entry point. A request that is refused is dropped without an exception, and
   * only a security alert is logged. On nodes other than WEB or WEBTESTING, isActivityAllowed
   * returns true at once.
   */
  public final void appendActivity(int aWhichList, String aClassName, String aActivityName, ClipboardPage aPrimaryPage, ParameterPage aParamPage, boolean isFromWeb)
  {
    if (isActivityAllowed(aClassName,aActivityName,aPrimaryPage,aParamPage))
    	appendActivity(aWhichList,aClassName,aActivityName,aPrimaryPage,aParamPage);
    else
    {
    	// isActivityAllowed returns only a boolean, so the message lists every possible reason for
    	// the refusal together.
    	String error = StringUtils.concat(0,"Activity '", aClassName,".", aActivityName, "' was not allowed to run in WEB node because <it is not in the allowed activities list/it's pyInputMayStart property is not set/it requires authentication>");
    	oLog.alertSecurity(SecurityAlertCode.SECU0003, error);
    }
 
  }  
  /**
   * The list index must be 0 to 2; any other value throws after the element is built. No
   * permission check happens on this path.
   */
  public final void appendActivity(int aWhichList, String aClassName, String aActivityName, ClipboardPage aPrimaryPage, ParameterPage aParamPage)
  {
    ActivityQueueElement theActivity = new ActivityQueueElement(aClassName,aActivityName,aPrimaryPage,aParamPage);      

    if ( (aWhichList >= 0) && (aWhichList <= 2) )
      mActivityLists[aWhichList].add(theActivity);
    else
      throw new RuntimeException("Invalid Activity Queue");
  }
  public final void appendActivity(int aWhichList, String aClassName, String aActivityName, ClipboardPage aPrimaryPage, ParameterPage aParamPage, List aOtherPages, PALStatistic aPALDurationStatistic)
  {
    // The type must be Duration because runActivitiesAlt casts the statistic's value to
    // PALDuration; null is accepted and disables timing.
    if ( (aPALDurationStatistic != null) && (aPALDurationStatistic.getType() != PALStatType.oDuration) )
      throw new InvalidParameterException("PRThreadImpl.appendActivity(): aPALTimer must be a Duration statistic");
      
    ActivityQueueElement theActivity = new ActivityQueueElement(aClassName,aActivityName,aPrimaryPage,aParamPage,aOtherPages,aPALDurationStatistic);      

    if ( (aWhichList >= 0) && (aWhichList <= 2) )
      mActivityLists[aWhichList].add(theActivity);
    else
      throw new RuntimeException("Invalid Activity Queue");
  }

  /**
   * Lets the caller pick the rule class; for example "Rule-Obj-HTML" queues a stream, with
   * aActivityName used as the stream name.
   */
  public final void appendActivity(int aWhichList, String aActivityRuleClass, String aClassName, String aActivityName, ClipboardPage aPrimaryPage, ParameterPage aParamPage)
  {
    ActivityQueueElement theActivity = new ActivityQueueElement(aActivityRuleClass, aClassName,aActivityName,aPrimaryPage,aParamPage);

    if ( (aWhichList >= 0) && (aWhichList <= 2) )
      mActivityLists[aWhichList].add(theActivity);
    else
      throw new RuntimeException("Invalid Activity Queue");
  }  

  /**
   * Inserts at index 0, so this element runs before everything already in the same list, but still
   * after any entries in lower-numbered lists.
   */
  public final void prependActivity(int aWhichList, String aClassName, String aActivityName, ClipboardPage aPrimaryPage, ParameterPage aParamPage)
  {
    ActivityQueueElement theActivity = new ActivityQueueElement(aClassName,aActivityName,aPrimaryPage,aParamPage);

    if ( (aWhichList >= 0) && (aWhichList <= 2) )
      mActivityLists[aWhichList].add(0,theActivity);
    else
      throw new RuntimeException("Invalid Activity Queue");
  }
  
  /**
   * Installs this thread in ThreadContainer and gets an Executable for it. For ShowView on a
   * ListView or SummaryView, it checks the view rule first and then the activity rule. A WEB node
   * returns the rule checks' verdict. A WEBTESTING node always returns true, but logs and records
   * any denial. The outer finally puts back the caller's ThreadContainer state on every path.
   */
  private final boolean isActivityAllowed(String aClassName, String aActivityName, ClipboardPage aPrimaryPage, ParameterPage aParamPage)
  {
  	// Only WEB and WEBTESTING nodes check activities.
  	if (!isActivityCheckRequired)
  		return true;

  	PRThread prtStartedWith =  ThreadContainer.get();
  	boolean isActivityAllowed;
		// Obtained before this thread is put into ThreadContainer; the inner finally calls pop()
		// on it on every exit from the checks.
		Executable baseExecutable = (Executable)Executable.getInstance((IPRThread) mThisImpl);
  	try {
  		ThreadContainer.put((PRThread)mThisImpl);
  		StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
  		
  		StringMap keys = null;
  		try {
  			String strListViewName = "";
  			String strSummaryViewName = "";
  			String strOwner = "";
  			boolean isWebEnabled = false;
  			// The view rule is looked up by pxObjClass plus ViewClass, ViewPurpose and ViewOwner,
  			// all taken from the parameter page.
  			if ((aActivityName.equalsIgnoreCase("ShowView")) && 
  					((aClassName.equalsIgnoreCase("Rule-Obj-ListView")) || (aClassName.equalsIgnoreCase("Rule-Obj-SummaryView"))))   // ListView/SummaryView activity.
  			{
  				StringMap keys2 = smFactory.acquire();
  				keys2.putString("pxObjClass", aClassName);
  				keys2.putString("pyClassName", aParamPage.getString("ViewClass"));
  				keys2.putString("pyStreamName", aParamPage.getString("ViewPurpose"));
  				// Both a null and an empty ViewOwner fall back to the owner "ALL".
  				if ((aParamPage.getString("ViewOwner") != null) && (!aParamPage.getString("ViewOwner").equals("")))
  				{
  					keys2.putString("pyOwner", aParamPage.getString("ViewOwner"));
  					strOwner = aParamPage.getString("ViewOwner");
  				}
  				else
  				{
  					keys2.putString("pyOwner", "ALL");//If Owner is not provided, take 'ALL' as owner.
  					strOwner = "ALL";
  				}
  				isWebEnabled = baseExecutable.isAllowedInWeb(keys2, aPrimaryPage, aParamPage);
  				// When the view isn't web-enabled, a WEB node refuses at once. A WEBTESTING node
  				// only records the view name, e.g. "MyClass.MyPurpose.ALL", for the log record and
  				// goes on to the activity check.
  				if (!isWebEnabled)
  				{
  					if (PREngineProvider.getSession().static_PRNodeImpl().getNodeTypeChar() == IPRNode.NodeType.WEB) // if the node is running with IsWebEnabled set.
  					{
	  					String error = StringUtils.concat(0,"ListView/SummaryView '", aParamPage.getString("ViewClass"),".", aParamPage.getString("ViewPurpose")
	    							, ".", strOwner, "' was not allowed to run in WEB node because it's pyIsWebEnabled property is not set");
	  					oLog.alertSecurity(SecurityAlertCode.SECU0003, error);
	  					return false;
  					}
  					else if (PREngineProvider.getSession().static_PRNodeImpl().getNodeTypeChar() == IPRNode.NodeType.WEBTESTING)
  					{
    					if (aClassName.equalsIgnoreCase("Rule-Obj-ListView"))
    						strListViewName = StringUtils.concat(0, aParamPage.getString("ViewClass"),".", aParamPage.getString("ViewPurpose"), ".", strOwner);
    					else
    						strSummaryViewName = StringUtils.concat(0, aParamPage.getString("ViewClass"),".", aParamPage.getString("ViewPurpose"), ".", strOwner);
  					}
  				}
  				smFactory.release(keys2);
  			}

  			//activity logging
  			String className = aClassName; 
  			String primaryPageClass = ((aPrimaryPage!=null) ? aPrimaryPage.getClassName() :"");
  			// A null or empty class name falls back to the primary page's class, or to "" when
  			// there is no primary page; e.g. "" with a primary page of class Work-A gives
  			// "Work-A".
  			className = (className==null || (className!=null && className.length()==0)) ? primaryPageClass : className;  //if owner class is not passed for the activity we interpret the principal unqualified class as the owner class
  			keys = smFactory.acquire();
  			keys.putString("pxObjClass", "Rule-Obj-Activity");
  			keys.putString("pyClassName", className);
  			keys.putString("pyActivityName", aActivityName);
  			
  			// On a WEB node the lookup result is the answer, and nothing is written to the
  			// security log.
  			if (PREngineProvider.getSession().static_PRNodeImpl().getNodeTypeChar() == IPRNode.NodeType.WEB) // if the node is running with IsWebEnabled set.
					return baseExecutable.isAllowedInWeb(keys, aPrimaryPage, aParamPage);
  			else
  			{
	  			// On a WEBTESTING node a denial doesn't block the activity. The warning names the
	  			// class the rule definition applies to, which can differ from the requested class.
	  			isActivityAllowed = baseExecutable.isAllowedInWeb(keys, aPrimaryPage, aParamPage);   //false if allowing to proceed but logging attempt
	  			className = baseExecutable.getDefinitionAppliesToClass(keys, aPrimaryPage, aParamPage);
	  			if (!isActivityAllowed)
	  				oLog.warn(StringUtils.concat(0,className, ".", aActivityName, " is not allowed in WEB Node"));
	
  				// Every WEBTESTING check, allowed or not, appends a record; returning true then
  				// lets appendActivity queue the element.
  				writeInfoInLogRecord(className, aActivityName, isActivityAllowed, strListViewName, strSummaryViewName, isWebEnabled);
  				return true;
  			}
  			
  		} finally {
  	  		// keys is still null if the code returned before acquiring it, e.g. after a WEB view
  	  		// denial, so release is guarded. On a return at 233, the return value is computed
  	  		// before this release runs.
  	  		if (keys != null)
  	  			smFactory.release(keys);
  			baseExecutable.pop();   
  		}
  		
  	}
  	finally
  	{
  		// Restores the caller's thread, or clears the container if there was none, so the
  		// temporary install at 177 doesn't leak out.
  		if (prtStartedWith !=null)
  			ThreadContainer.put(prtStartedWith);
  		else
  			ThreadContainer.clear();
  	}
  }
  
  /**
   * Opens the Log-Security-WebNode instance keyed by node id, node name and node start time, or
   * builds a new page with those keys when none exists. It then appends one
   * Embed-Activity-WebNodeData entry to pyActivities and saves the instance, so each call costs
   * one open and one save.
   */
  private void writeInfoInLogRecord(String aClassName, String aActivityName, boolean aIsAllowed, String aListViewName, String aSummaryViewName, boolean isWebEnabled)
  {
	  // build fully qualified activity name        
	  String strActivityName = null;
	  // Example: class "Work-A" and activity "Run" give "Work-A.Run"; a null or empty class gives
	  // just "Run".
	  if ( aClassName != null && !aClassName.equals("") )      
		  strActivityName = StringUtils.concat(0,aClassName,".",aActivityName);
	  else
		  strActivityName = aActivityName;
	      
      StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
      StringMap workPage = smFactory.acquire();
      workPage.putString("pxObjClass",        "Log-Security-WebNode");
      workPage.putString("pyNodeId",          mNode.getNodeUniqueID());
      workPage.putString("pyNodeName",      mNode.getName());
      workPage.putString("pyNodeStartTime", mNodePage.getString("pxProcessStartedWall"));
         
      Database db = getThread().getDatabase();
      ClipboardPage resultPage = null;
      try 
      {
    	  resultPage = db.open(workPage, false);
    	  smFactory.release(workPage);
    	  
    	  // null means no saved record exists yet for this node and start time.
    	  if ( resultPage == null )
    	  {
    		  // no existing log page for this node
    		  resultPage = ClipboardPageFactory.acquire();
    		  resultPage.putString("pxObjClass",        "Log-Security-WebNode");
    		  resultPage.putString("pyNodeId",          mNode.getNodeUniqueID());
    		  resultPage.putString("pyNodeName",      mNode.getName());
    		  resultPage.putString("pyNodeStartTime", mNodePage.getString("pxProcessStartedWall"));
    	  }
    	  
    	  ClipboardPage activityPage = ClipboardPageFactory.acquire();
    	  activityPage.putString("pxObjClass", "Embed-Activity-WebNodeData");
    	  // The view fields are filled only when isActivityAllowed recorded a denied view name on
    	  // a WEBTESTING node.
    	  if (aListViewName.length() >0 || aSummaryViewName.length() > 0)
    	  {
    		  activityPage.putString("pyIsWebEnabled", (isWebEnabled ? "true" :"false"));
    		  activityPage.putString("pyListView", aListViewName);
    		  activityPage.putString("pySummaryView", aSummaryViewName);
    	  }
    	  activityPage.putString("pyIsAllowed", (aIsAllowed ? "true" :"false"));
    	  activityPage.putString("pyActivityName", strActivityName);    	  
    	  
    	  resultPage.getProperty("pyActivities").add(activityPage);
    	  // A DatabaseException during open or save is wrapped in a PRRuntimeException. That
    	  // exception propagates through isActivityAllowed to the appendActivity caller.
    	  db.save(resultPage, false, false);
      } 
      catch (DatabaseException dbEx) { throw new PRRuntimeException("Error saving Log-Security-WebNode", dbEx);}
  }
  
  
  /**
   * Clears the requestor trace list before running; runActivitiesAlt alone leaves that list as it
   * is.
   */
  public final void runActivities()
  {
    mRequestor.clearTraceList();
    runActivitiesAlt();
  }

  /**
   * For each element it builds the rule key map, copies other pages, signals a start to
   * mExecThreadState, starts any timer, dispatches, stops the timer, updates the step status and
   * signals an end. Its finally blocks remove "locate" pages, clear every list, signal end once
   * more and restore ThreadContainer.
   */
  public final void runActivitiesAlt()
  {
    if(oLog.isDebugEnabled())
      oLog.debug("Running activities.");
    
    PRThread prtStartedWith =  ThreadContainer.get();
    try
    {

    	// The API is built from the session for this thread, before the thread is installed in
    	// ThreadContainer. It is closed after the queue is drained or an exception leaves the
    	// loop, before ThreadContainer is restored.
    	try (AutoClosableAPI api = new AutoClosableAPIs(PREngineProvider::getSession).apply((IPRThread) mThisImpl))
    	{

      ThreadContainer.put((PRThread)mThisImpl);
      ActivityQueueElement aqe = null;

      try
      {

        // The lists are re-read on every pass, so elements appended while an activity runs are
        // executed in this same call.
        while( (aqe = this.pullQueueElement()) != null )
        {
          // Initialize Variables
          boolean isStream = "Rule-Obj-HTML".equals( aqe.mActivityRuleClass );
          String className = aqe.getClassName();
          String primaryPageClass = ((aqe.getPrimaryPage()!=null) ? aqe.getPrimaryPage().getClassName() :"");
          className = (className==null || (className!=null && className.length()==0)) ? primaryPageClass : className;  //if owner class is not passed for the activity we interpret the principal unqualified class as the owner class
          String ruleName = aqe.getActivityName();
          StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
          StringMap params = smFactory.acquire();

          
          // A stream is keyed by pyStreamName alone; activities and actions are keyed by class and
          // activity name.
          params.putString( "pxObjClass", aqe.mActivityRuleClass );
          if( isStream )
          {
            params.putString( "pyStreamName",  ruleName );
          }
          else
          {
            params.putString( "pyClassName",    className );
            params.putString( "pyActivityName", ruleName );
          }


          // build up primary, parameter
          ClipboardPage   primaryPage = aqe.getPrimaryPage();
          ParameterPage parameterPage = aqe.getParameterPage();
          
          
          // push additionalPages on thread clipboard
          List otherPagesList = aqe.getOtherPages();
          if (otherPagesList != null)
          {
            Iterator otherPagesIter = otherPagesList.iterator();
            while (otherPagesIter.hasNext())
            {
              ClipboardPage origPage = (ClipboardPage)otherPagesIter.next();
              // For each extra page, a thread page with the same name is created and its contents
              // are replaced by the queued page's contents.
              ClipboardPage threadPage = createPage("", origPage.getName(), false, IPRThread.LEGACY_CREATE_PAGE_FUNCTION);
              threadPage.replace(origPage);
            }
          }
          
          // On the normal path each element gets one start and one end call, and the cleanup
          // finally makes one more end call.
          this.mExecThreadState.handle_runActivitiesAltStart();
          
          // Obtain the PALDuration timer for the activity, if a statistic was supplied.
          PALDuration activityTimer = null;
          IPAL pal = (IPAL)mRequestor.getPAL();
          PALStatistic palStat = aqe.getPALStatistic();
          if( palStat != null )
          {
            // The cast relies on the Duration type check done in appendActivity. Recursive timing
            // started here is stopped in the finally below, whatever the outcome.
            activityTimer = (PALDuration) pal.getStatVal( palStat );
            activityTimer.startRecursiveTiming();
          }

          // Run the activity, handle errors
          //
          try
          {
            if( aqe.mActivityRuleClass.equals("Rule-Obj-Activity") )
            {
              api.get().doActivity(params, primaryPage, parameterPage);
            }
            else if( isStream )
            {
              String pyHTMLFrame;           
              // The frame comes from pyTargetFrame, else pzFromFrame, else "". A stream element
              // with a null parameter page fails here, and the Throwable handler turns that
              // failure into a PRRuntimeError.
              if ( parameterPage.containsKey( "pyTargetFrame" ) )
                  pyHTMLFrame = parameterPage.getString( "pyTargetFrame" );
              else if ( parameterPage.containsKey( "pzFromFrame" ) )
                  pyHTMLFrame = parameterPage.getString( "pzFromFrame" );
              else
                  pyHTMLFrame = "";

              mThreadPage.putString("pyHTMLFrame", pyHTMLFrame );
              
              // Get the String for the HTML page
              IExecutable executable = api.get(IExecutable.class).orElseThrow(IllegalStateException::new);
              // Pushes a frame carrying the parameter and primary pages, so getStream evaluates
              // the stream in that context.
              executable.pushStackFrame(parameterPage, primaryPage, true, false, PRStackFrame.Type.DEFAULT, "PRServlet");
              String htmlStream = executable.getStream(params, primaryPage);

              // The rendered HTML is stored on the thread page rather than returned.
              executable.setStreamWithAlert(mThreadPage, htmlStream, oLog);
            }
            else
            {
              api.get().doAction(params, primaryPage, parameterPage);
            }
          }
          catch( ActivityTerminateException ate )
          {
            if( oLog.isInfoEnabled() )
            {
              String actSignature = className + "\t" + ruleName;
              oLog.info( "Execution of " + (isStream ? "stream " : "activity ") + actSignature + " was terminated.", ate );
            }
          }
          catch( RuleGenerationException rge )
          {
            if( oLog.isInfoEnabled() )
            {
              String actSignature = className + "\t" + ruleName;
              oLog.info( "Execution of " + (isStream ? "stream " : "activity ") + actSignature + " was aborted due to rule generation error.", rge );
            }
            // Rethrown unchanged, which ends the loop; the cleanup finally still discards the
            // remaining queue.
            throw rge;
          }
          catch( DumpContextError dcErr )
          {
            oLog.error("Context Dumpt in runActivitiesAlt(): Requestor Page = "+mRequestorPage.getXML());
            throw dcErr;
          }
          catch( Throwable th )
          {
            if( oLog.isInfoEnabled() )
            {
              String actSignature = className + "\t" + ruleName;
              oLog.info( "Execution of " + (isStream ? "stream " : "activity ") + actSignature + " was aborted due to thrown event.", th );
            }
            PREngineProvider.getManagement().getHealthMonitorService().processCriticalError( th );
            throw new PRRuntimeError( th );
          }
          finally
          {
            if( palStat != null )
              activityTimer.stopTiming();
          }
          // Assumes an executable is bound, since getStepStatus returns null when mExecutable is
          // null.
          ProcessingStatusImpl status = (ProcessingStatusImpl)getStepStatus();
          status.updateMethodStatus();
          
          this.mExecThreadState.handle_runActivitiesAltEnd();          
          smFactory.release(params);
        } // while pullQueueElement()
          
      } // try
      finally  // clean up
      {
        // remove the thread's user pages whose names start with "locate"
        if (mUserPageHandler != null && mUserPageHandler.size()!=0)
        {
          Set<String> threadPagesNames = getUserPageNames();
          for(String pageName : threadPagesNames)
          {
            if(pageName.startsWith("locate"))
              removeUserPageInCurrentDir(pageName);
          }
        }
      
        // clear ActivityList regardless of success or error
        clearActivityLists();
        this.mExecThreadState.handle_runActivitiesAltEnd();
      }
    	} // try
    } // try
    finally
    {
      // Puts back the thread that was current on entry, or empties the container if there was
      // none.
      if (prtStartedWith !=null)
        ThreadContainer.put(prtStartedWith);
      else
        ThreadContainer.clear();

    }
    
    if(oLog.isDebugEnabled())
      oLog.debug("Activity run completed.");
  }

  
  
  /**
   * Priority order: list 0 empties before list 1, and list 1 before list 2, first-in-first-out
   * within each list. Example: list 0 empty, list 1 = [A, B], list 2 = [C] yields A, B, C, then
   * null.
   */
  public final ActivityQueueElement pullQueueElement()
  {
    ActivityQueueElement aqe = null;

    if(! mActivityLists[0].isEmpty())
      aqe = (ActivityQueueElement) mActivityLists[0].remove(0);
    else if(!mActivityLists[1].isEmpty())
      aqe = (ActivityQueueElement) mActivityLists[1].remove(0);
    else if(!mActivityLists[2].isEmpty())
      aqe = (ActivityQueueElement) mActivityLists[2].remove(0);

    return aqe;
  }

  
  /**
   * null when no executable is bound to this thread.
   */
  public final ProcessingStatus getActivityStatus()
  {
    if (mExecutable == null)
      return null;
    
    return mExecutable.getActivityStatus();
  }

  public final ProcessingStatus getStepStatus()
  {
    if (mExecutable == null)
      return null;

    return mExecutable.getStepStatus();
  }
  
  
  /**
   * Returns the same executable that getPublicAPI returns, under the IExecutable type.
   */
  public final IExecutable retrieveContext()
  {
    return mExecutable;
  }

  public final PublicAPI getPublicAPI()
  {
    return mExecutable;
  }

  
  /**
   * Passing null also clears the page aliases, so alias mappings don't outlive the context they
   * were made in.
   */
  public final void updateContext(IExecutable aExecutable)
  {
    this.mExecutable = aExecutable;
    if (aExecutable == null) {
        this.mPageAliases.clear();
    }
  }
  
  /**
   * Holds whatever string the last setLastInputForDiagnostic call stored, null until one is made.
   */
  public final String getLastInputForDiagnostic()
  {
	  return mLastInputForDiag;
  }

  public final void setLastInputForDiagnostic(String aLastCommand)
  {
	  mLastInputForDiag = aLastCommand;
  }

}
