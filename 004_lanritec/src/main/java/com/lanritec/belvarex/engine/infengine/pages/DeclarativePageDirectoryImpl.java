package com.lanritec.belvarex.engine.infengine.pages;

import com.lanritec.belvarex.authorization.Authorization;
import com.lanritec.belvarex.engine.clipboard.ClipboardObject;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.web.ProcessingValve;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DeclarativePageDirectoryImpl extends DeclarativePageConstants {
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  
  public static final String VERSION = ModuleVersion.register
  ("$Id: DeclarativePageDirectoryImpl.java,v 1.32 2007/05/08 20:15:13 devuser Exp $");
  
  /**
   * ProcessingValve used to serialize processing of improperly synchronized requests
   * for declarative pages.
   */
  private static final ProcessingValve oPageLoadingValve = new ProcessingValve();
  
  
  /**
   * Searches through a single declarative page directory looking for a page with
   * the given pageName.
   *
   * @param aDirectory the declarative page directory
   * @param aThread The PRThread being used to accesses this page.
   * @param aScope The scope of the declarative page.
   * @param aPageName The name of the declarative page.
   */
  public static ClipboardPage findDeclarativePage(Map aDirectory, PRThread aThread,
  int aScope, String aPageName) {
    
    if (aPageName == null) return null;
    
    if (oLog.isDebugEnabled()) {
      oLog.debug(StringUtils.concat(0, "findDeclarativePage(): ",
      DeclarativePageDefinitionCache.getHash(aThread.getRequestor())," ",
      DeclarativePageDefinition.getScopeName(aScope), " ", aPageName));
    }
    
    String pageNameInDirectory = null; // For referencing the page in the PoolMap.
    
    DeclarativePageInstance dpi = null; // Active DeclarativePageImpl Instance.
    
    // See if a declarative instance is stored in the pool.
    DeclarativePageDefinition def = DeclarativePageDefinitionCache.getDefinition
    (aThread, aScope, aPageName);
    // Scope-1 entries are keyed by the definition key, so a lookup without a definition finds
    // nothing. The other scopes are keyed by the page name itself.
    if (aScope == 1) {
      if (def != null) {
        pageNameInDirectory = def.getKey();
        dpi = (DeclarativePageInstance)aDirectory.get(pageNameInDirectory);
      }
    } else {
      pageNameInDirectory = aPageName;
      dpi = (DeclarativePageInstance)aDirectory.get(pageNameInDirectory);
    }
    boolean isInDirectory = false;
    DeclarativePageInstance dpiUsingObsoleteDef = null;
    
    // If a cached DeclarativePageImpl was found, check to see if it is still fresh.
    if (dpi != null) {
      isInDirectory = true; // Used to delete stale page from directory later
      if (oLog.isDebugEnabled()) {
        oLog.debug(new StringBuffer().append("found in pool: ").append(aPageName).toString());
      }
      
      if (def != null) {
        // Check if the definition has changed
        if (!dpi.getRDPKey().equals(def.getKey())) {
          if (oLog.isInfoEnabled()) {
            oLog.info(new StringBuffer()
            	.append("Forced expire of page: ")
            	.append(dpi.getName())
            	.append(" in scope ")
            	.append(DeclarativePageDefinition.getScopeName(aScope))
            	.append(" for definition ")
            	.append(def.getCacheKey())
            	.append(" because a different definition was found").toString());
          }
          if (isTraceEnabled(aThread, def)) {
            trace(aThread, dpi.getPage(), def, "new definition for page", "stale");
          }          
          // The stale instance is kept for the identity check in the valve loop. That check stops
          // a concurrent re-read from handing back this same obsolete instance.
          dpiUsingObsoleteDef = dpi;
          dpi = null;
        } else {
          // If the instance was generated before the definition was created or updated
          long instanceLoadTime = dpi.getLoadDateTime();
          long defLoadTime = def.getForcedExpireDateTime();
          // Timestamps are in milliseconds. An instance loaded before the definition's
          // forced-expire time is treated as stale even when its key matches.
          if (instanceLoadTime < defLoadTime) {
            if (oLog.isInfoEnabled()) {
              oLog.info(new StringBuffer()
              	.append("Forced expire of page: ")
              	.append(dpi.getName())
            	  .append(" in scope ")
            	  .append(DeclarativePageDefinition.getScopeName(aScope))
            	  .append(" for definition ")
            	  .append(def.getCacheKey())
            	  .append("; instance load time = ")
              	.append(new Date(instanceLoadTime))
            	  .append(", definition load time = ")
            	  .append(new Date(defLoadTime)).toString());
            }
            if (isTraceEnabled(aThread, def)) {
              trace(aThread, dpi.getPage(), def, "page older than definition", "stale");
            }          
            dpiUsingObsoleteDef = dpi;
            dpi = null;
          }
        }
        // Instance looks fresh, do we need to evaluate when?
      } else {
        // When no definition is found, the cached instance cannot be refreshed. Because def is
        // null, nothing is loaded below, and the stored entry is removed at the end.
        if (oLog.isDebugEnabled()) {
				oLog.debug(new StringBuffer()
				.append("Definition missing from cache for: ")
				.append(dpi.getDiagId())
				.toString());
		  }        
        dpiUsingObsoleteDef = dpi;
        dpi = null;
      }
    }
    PRThreadImpl threadImpl = (PRThreadImpl)aThread;
    
    // Did directory have non-stale declarative page?
    if(dpi != null) {
      ClipboardPage page = dpi.getPage();
      if (isTraceEnabled(aThread, def)) {
        trace(aThread, page, def, StringUtils.concat(0, "found in ", DeclarativePageDefinition.getScopeName(aScope)));
      }
      // if current thread has already evaluated freshness of this declarative page
      // then don't re-evaluate it again
      if (threadImpl.haveAlreadyEvaluatedFreshness(aPageName)) {
        if (oLog.isDebugEnabled()) oLog.debug("Already evaluated freshness");
        if (isTraceEnabled(aThread, def)) {
          trace(aThread, page, def, "fresh (already evaluated)");
        }
        return page;
      }
      
      boolean isFresh = true; // assume fresh to start
      
      // check for timeout freshness
      if (def.useTimeout()) {
        long timeout = def.getTimeout();
        // The timeout is an age limit in milliseconds. For example, a page loaded 90 s ago with a
        // 60 s timeout gives a difference of 30000 ms, so it has expired by 30 s.
        long timeoutDiff = System.currentTimeMillis() - dpi.getLoadDateTime() - timeout;
        if ( timeoutDiff < 0 ) {
          // still within timeout period
          if (oLog.isDebugEnabled()) oLog.debug("no timeout");
          trace(aThread, page, def,
              StringUtils.concat(0, "within timeout by ", Long.toString(-timeoutDiff/1000), "s"), "fresh");
          isFresh = true; // indeterminate, but continue tests of freshness
        } else {
          if (oLog.isDebugEnabled()) oLog.debug(new StringBuffer()
          .append("timed out by ")
          .append(timeoutDiff)
          .append(" ms")
          .toString());
          trace(aThread, page, def,
              StringUtils.concat(0, "expired by ", Long.toString(timeoutDiff/1000), "s"), "stale");
          isFresh = false; // expired - stop tests
        }
      }
      
      // The When rule is evaluated only if the page survived the timeout test. A true result keeps
      // the page; a false result forces a reload.
      if (isFresh && def.useWhen()) {
        // construct arguments to runRule
        StringMap whenKeys = new HashStringMap();
        whenKeys.putString("pxObjClass", "Rule-Obj-When");
        whenKeys.putString("pyClassName", def.getClassName());
        whenKeys.putString("pyBlockName", def.getWhen());
        
        if (isTraceEnabled(aThread, def)) {
          trace(aThread, page, def, "evaluating When");
        }
        ClipboardObject oldParent = null;
        try {
          // The page is temporarily registered on the thread as an ordinary named page with no
          // parent, so rules can refer to it by name. The finally block always restores its parent
          // and its declarative flag.
          oldParent = simulateThreadPageStart(aThread, aPageName, page);
          
          if (runRule(aThread, aScope, whenKeys, page, null, null, null)) {
            if (isTraceEnabled(aThread, def)) {
              trace(aThread, page, def, "When returned true", "fresh");
            }
            isFresh = true; // stop tests but treat page as fresh
          } else {
            trace(aThread, page, def, "When returned false", "stale");
            isFresh = false; // stop tests but treat page as stale
          }
        } finally {
          // tidy up before we run activity
          simulateThreadPageEnd(aThread, aPageName, page, oldParent);
        }
      }
      
      if (isFresh) {
        return dpi.getPage(); // we already evaluated freshness
      }
      // Only scope-1 directories drop the stale entry at this point. For other scopes the entry is
      // overwritten when the new instance is put below.
      if (aScope == 1) aDirectory.remove(pageNameInDirectory);
      dpi = null; // it's stale
    }
    
    // instantiate page by running activity
    if (def != null) {
      if (aScope == 1) {
        if (oLog.isDebugEnabled()) oLog.debug(new StringBuffer()
          .append("Attempting to register with processing valve for: ")
          .append(pageNameInDirectory)
          .toString());
        
        // Other threads loading the same key may finish here. The loop below re-reads the
        // directory before claiming the valve, so a page stored by another thread is returned
        // without running the load activity again.
        oPageLoadingValve.waitOnPendingRequests(pageNameInDirectory);
        boolean anotherThreadIsLoading=false;
        do {
          
          dpi = (DeclarativePageInstance)aDirectory.get(pageNameInDirectory);
          
          // An instance that was just judged stale is still stored under this key until it is
          // replaced. Comparing identity with the stale instance keeps it from being taken as a
          // freshly loaded page.
          if(dpi==dpiUsingObsoleteDef){
            dpi=null;
          }
          
          if(dpi!=null){
            // we already found a page.
            threadImpl.setEvaluatedFreshness(aPageName); // don't repeat calculation of When
            return dpi.getPage();
          }
          // see if we are the first thread to want to load this page.
          anotherThreadIsLoading = !oPageLoadingValve.handleRequest(pageNameInDirectory);
        } while(anotherThreadIsLoading);
        // we now obtained ownership of the processing valve.
        
        if (dpi == null)  {
          try{
            dpi = runLoadActivity(aThread,aScope,aPageName);
          } finally {
            if (oLog.isDebugEnabled()) oLog.debug("- Registering completion of job.");
            // This runs in the finally block so the valve is always released, even when the load
            // throws. Without it, waiting threads for this key would never be let through.
            oPageLoadingValve.noteRequestStatus(pageNameInDirectory,true);
          }
        }
      } else {
        dpi = runLoadActivity(aThread, aScope, aPageName);
      }
    }
    
	  if (dpi != null) {
	    // do we need to protect against removing a previous instance?
      boolean addToDirectory=true; // used to control adding to directory
		  // A failed load must not replace a page that is already stored under the same key. The
		  // error is still thrown below, but the stored page stays in the directory.
		  if(dpi.hasLoadProblem()){
		    // look up the page in the directory
		    // if we found a page in the directory, then we should not store the result of the
		    // exception.  otherwise, we should store it.
		    DeclarativePageInstance originalDpi = 
          (DeclarativePageInstance)aDirectory.get(pageNameInDirectory);
		    if(originalDpi!=null){
		      addToDirectory = false;
		    }
		  }
      
		  // When gUseSynchPages is off, the shared page is fully expanded and made read-only
		  // before it is published, so readers never modify it.
		  if(!gUseSynchPages){
			  ClipboardPage page = dpi.getPage();
			  // Expand the page fully and make it read-only.
			  ((ClipboardPageAPI)page).expandAll(true);
			  ((ClipboardPageAPI)page).setIsReadOnly(true);
		  }
      
      // Only store the instance if we are going to have a good instance of it and if
      // we do not already have a page stored in our directory
      if (addToDirectory) {
        // put the instance in the pool
        if (aScope == 1) {
          ((ClipboardPageAPI)dpi.getPage()).setParent((PRNodeImpl)threadImpl.getRequestor().getNode());
        } else {
          ((ClipboardPageAPI)dpi.getPage()).setParent(threadImpl);
        }
        // Scope-1 pages are parented to the node and the other scopes to the thread. The parent is
        // set before the put, so the page is never stored without it.
        aDirectory.put(pageNameInDirectory, dpi);
      }
      // Marking freshness before throwing means a failed load is not retried or re-evaluated again
      // within this thread.
      threadImpl.setEvaluatedFreshness(aPageName);
		  if (dpi.hasLoadProblem()) {
        oLog.error(new StringBuffer()
		      .append("Error during load of declarative page ")
		      .append(aPageName)
          .toString(), dpi.getLoadProblem());
		    throw dpi.getLoadProblem();
		  }
      return dpi.getPage(); // we just generated this page
      
    }
    // flush dpi from directory
    if (isInDirectory) aDirectory.remove(pageNameInDirectory);
    // we didn't run an activity
		return null;
  }
  
  // Returns whether tracing of declarative pages is turned on for the definition's ruleset
  static boolean isTraceEnabled(PRThread aThread, DeclarativePageDefinition aDef) {
    PegaAPI pega = (PegaAPI)aThread.getPublicAPI();
    if (pega != null) {
      return pega.isTraceEnabled("Declare Pages", aDef.getRuleSet());
    }
    return false;
  }
  
	
  
  /**
   * Construct an instance of the DeclarativePage object.  Part of this involves
   * running the specified activity.
   *
   * @param aThread The PRThread being used to accesses this page.
   * @param aScope The scope of the declarative page.
   * @param aPageName The name of the declarative page, used to find
   * the declarative page rule that defines this declarative page.
   */
  private static DeclarativePageInstance runLoadActivity(PRThread aThread, int aScope,
  String aPageName){
    
    String rsListHash = DeclarativePageDefinitionCache.getHash
      (aThread.getRequestor());
    if (oLog.isDebugEnabled()) oLog.debug(StringUtils.concat
      (0, "runLoadActivity(): ",rsListHash," ",aPageName));
    // Too late to guard anything, because aThread was already dereferenced on the line above.
    if (aThread == null) {
        throw new InvalidParameterException("aThread", "PageDirectoryImpl",
        "getDeclarativePage()", "cannot be null");
    }
    
    // get parameters of the declarative page
    DeclarativePageDefinition dpDef =
    DeclarativePageDefinitionCache.getDefinition(aThread, aScope, aPageName);
    if (dpDef == null) return null;
    
    // get handle to PAL for performance collection
    PALImpl pal = (PALImpl)aThread.getPAL();
    ((PALCount) pal.getStatVal(PALStatistic.oDeclarativePageLoadCount)).increment();
    PALDuration loadTimer = (PALDuration)
    pal.getStatVal(PALStatistic.oDeclarativePageLoadTime);
    loadTimer.startRecursiveTiming();
    try {
      // Build the parameters for the activity
      HashStringMap activityKeys = new HashStringMap();
      activityKeys.put("pyClassName", dpDef.getClassName());
      activityKeys.put("pyActivityName", dpDef.getActivityName());
      activityKeys.put("pxObjClass", "Rule-Obj-Activity");
      ClipboardPage declPage = ClipboardPageFactory.acquire();
      // Ensure the top level page has the right pxObjClass
      char mode = dpDef.getPageStructure();
      String topClass = null;
      // Page structure 'S' uses the definition class and 'L' uses the list class. Any other value
      // leaves topClass null, and the class check after the load then fails.
      if (mode == 'S') {
        topClass = dpDef.getClassName();
      } else if (mode == 'L') {
        topClass = "Code-Pega-List";
      }
      declPage.putString( "pxObjClass", topClass );
      if (aThread == null) throw new NullPointerException("aThread is null");
      
      ((ClipboardPageAPI)declPage).setName(aPageName);
      
      ParameterPage paramPage = new ParameterPage();
      paramPage.putString("pyClassName", dpDef.getClassName());
      paramPage.putString("pyPageName", aPageName);
      paramPage.putString("pyPageStructure",
      (dpDef.getPageStructure()=='S'?"page":"list"));
      paramPage.putString("pyDefinitionKey", dpDef.getKey());
      paramPage.putString("pyRuleSet", dpDef.getRuleSet());
      if (dpDef.hasParameters()) {
        Map paramsMap = dpDef.getParameters();
        // Copy all the parameters into the parameter page, resolving
        // property references against the declarative page
        Object[] entries = ObjectArrayFactory.acquire(paramsMap.size());
        try {
          paramsMap.entrySet().toArray(entries);
          for (int i = 0; i < entries.length; i++) {
            Map.Entry entry = (Map.Entry) entries[i];
            if (entry != null) {
              String paramName = (String)entry.getKey();
              Object paramValue = entry.getValue();
              String paramResolvedValue = null;
              if (paramValue instanceof String) {
                paramResolvedValue = (String)paramValue;
              } else {
                // Values that are not strings are property references. They are resolved against
                // the new page before the activity runs, so they see only its initial content,
                // pxObjClass.
                paramResolvedValue = ((PropertyReference)paramValue).getStringIfPresent(declPage);
              }
              paramPage.put(paramName, paramResolvedValue);
            }
          }
        } finally {
          // The array comes from a pool and is always returned to it. It may be longer than the
          // map, which is why null entries are skipped.
          ObjectArrayFactory.release(entries);
        }
      }
      List runningRSL = null;
      List runningRoleList = null;
      RuntimeException loadException = null; 
      if (aScope == 1) {
        runningRSL = dpDef.getLoadingRuleSetList();
        runningRoleList = dpDef.getLoadingRoleList();
        
        // A missing loading ruleset list or role list means the definition failed to initialize.
        // Its stored exception becomes the load problem, and the activity is not run.
        if (runningRSL == null || runningRoleList == null) {
          // assume the failure was eith ruleset or role and reuse the exception
          loadException = dpDef.getInitializationException();
        }
      }
      
      if (loadException == null) {
        if (isTraceEnabled(aThread, dpDef)) {
          trace(aThread, declPage, dpDef, StringUtils.concat(0, "load in ", DeclarativePageDefinition.getScopeName(aScope), " scope"));
        }
        
        // push a psuedo-page on the top of the stack while running activity
        try {
          simulateThreadPageStart(aThread, aPageName, declPage);
          
          ((ClipboardPageAPI)declPage).setInDeclarativeLoad(true);
          runRule(aThread, aScope, activityKeys, declPage, paramPage, runningRSL, runningRoleList);
        } catch (Throwable ex) {
          // Record the failure as the load problem of the page
          loadException = new PRRuntimeException(
          new StringBuffer()
          .append("Error loading ")
          .append(aPageName)
          .append(" with definition ")
          .append(dpDef.getKey())
          .append(" using activity ")
          .append(activityKeys)
          .toString(),
          ex);
        } finally {
          simulateThreadPageEnd(aThread, aPageName, declPage, null);
          
          ((ClipboardPageAPI)declPage).setInDeclarativeLoad(false);
        }
        // The activity must leave the top-level page class unchanged. Otherwise the load is
        // recorded as a problem.
        if ( !declPage.getString("pxObjClass").equals(topClass)) {
          loadException = new PRRuntimeException(new StringBuffer()
          .append("Class mismatch for page ")
          .append(aPageName)
          .append(": Expected ")
          .append(topClass)
          .append(", found ")
          .append(declPage.getString("pxObjClass"))
          .toString());
        }
      }
      
      // build the page instance from the loaded page
      DeclarativePageInstance dpi = dpDef.generatePageInstance
      (dpDef.getKey(), declPage, rsListHash,((PRRequestorImpl)aThread.getRequestor()).getRulesetList().toString(aScope!=1), loadException);
      
      if ( loadException != null && oLog.isDebugEnabled() ) {
        oLog.debug(
        new StringBuffer()
        .append("Delaying next attempted load by ")
        .append((dpi.getAllowedIdleTime())/1000)
        .append(" seconds")
        .toString());
      }
      // Warn if the declarative page overrides an existing page
      if (((PRThreadImpl)aThread).directPageExists(aPageName, false)) {
        
        aThread.getStepStatus().add(20
        ,"DeclarePage-OverridesExisting"
        ,aPageName);
        if (isTraceEnabled(aThread, dpDef)) {
          trace(aThread, declPage, dpDef,
              aThread.getPublicAPI().getRuleMessage(StringUtils.concat(0, "DeclarePage-OverridesExisting\t",
                                                     aPageName)));
        }
      }
      
      return dpi;
    } finally {
      loadTimer.stopTiming();
    }
  }
  
  /**
   * Returns the page's previous parent so it can be restored by simulateThreadPageEnd.
   */
  private static final ClipboardObject simulateThreadPageStart(PRThread aThread,
  String aPageName, ClipboardPage aPage) {
    ClipboardObject oldParent = ((ClipboardPageAPI)aPage).getParent();
    if (oldParent != null) {
      ((ClipboardPageAPI)aPage).setParent(null);
    }
    
    ((PRThreadImpl)aThread).setIsDeclarativePageName(aPageName, false);
    ((PRThreadImpl)aThread).putPage(aPageName, aPage);
    
    return oldParent;
  }
  
  private static final void simulateThreadPageEnd(PRThread aThread,
  String aPageName, ClipboardPage aPage,
  ClipboardObject aOldParent) {
    ((PRThreadImpl)aThread).removePage(aPage);
    
    ((ClipboardPageAPI)aPage).setParent(aOldParent);
    ((PRThreadImpl)aThread).setIsDeclarativePageName(aPageName, true);
  }
  /**
   * For scope 1, the requestor's ruleset list and role list are temporarily replaced by the
   * definition's lists and restored in the finally block. An activity always returns true, a When
   * returns its own result, and any other rule class returns false.
   */
  private static boolean runRule(PRThread aThread, int aScope, StringMap aRuleKeys,
  ClipboardPage aPrimaryPage, ParameterPage aParamPage, List aRunningRuleSetList,
  List aRunningRoleList) {
    if (oLog.isDebugEnabled()) oLog.debug(
    new StringBuffer()
    .append("run: ")
    .append(aRuleKeys.toString())
    .toString());
    if (aThread == null) throw new NullPointerException("aThread is null");
    List origRSL = null;
    List origRoleList = null;
    Authorization auth = null;
    if (aScope == 1) {
      // setup ruleset list and role list from definition
      auth = ((PRRequestorImpl)aThread.getRequestor()).getAuthorization();
      // Copies of the current lists are taken before they are altered so that they can be restored
      // afterward.
      origRSL = auth.getRuleSets().toListOfStrings();
      origRoleList = new ArrayList(auth.getRoles());
      if (oLog.isDebugEnabled()) {
        oLog.debug(
        new StringBuffer()
        .append("setupContext: temporarily setting ruleset list to: ")
        .append(aRunningRuleSetList)
        .append(" and role list to: ")
        .append(aRunningRoleList)
        .toString());
      }
      auth.alterRuleSetList(4, aRunningRuleSetList,false);
      auth.alterRoleList(4, aRunningRoleList);
    }
    Executable executable = null;
    try {
      executable = Executable.getInstance((PRThreadImpl)aThread);
      if( (aRuleKeys.getString("pxObjClass")).equals("Rule-Obj-Activity")) {
        executable.doActivity(aRuleKeys, aPrimaryPage, aParamPage);
      }
      else {
        if((aRuleKeys.getString("pxObjClass")).equals("Rule-Obj-When")) {
          // evaluate When condition
          // Need to declare the param page in order to resolve parameter references in when rules
          PRStackFrame frame = executable.pushStackFrame
          ("when", aParamPage, aPrimaryPage, true, false);
          try {
            return executable.evaluateWhen(aRuleKeys);
          } finally {
            // The pseudo frame is pushed so that parameter references in the When rule can
            // resolve. It is always popped, even if evaluation throws.
            executable.popStackFrame(frame, false);
          }
        } else return false;
      }
    } finally {
      if(executable != null) executable.pop();
      if (aScope == 1) {
        if (oLog.isDebugEnabled()) {
          oLog.debug(
          new StringBuffer()
          .append("setupContext: restoring ruleset list to: ")
          .append(origRSL)
          .append(" and role list to: ")
          .append(origRoleList)
          .toString()
          );
        }
        auth.alterRuleSetList(4, origRSL);
        auth.alterRoleList(4, origRoleList);
      }
    }
    return true;
  }
  
  // Traces an event without a status
  static void trace(PRThread aThread, ClipboardPage aPage, DeclarativePageDefinition aDef, String aLabel) {
    trace(aThread, aPage, aDef, aLabel, null);
  }
  
  static void trace(PRThread aThread, ClipboardPage aPage,
      DeclarativePageDefinition aDef, String aLabel, String aStatus) {
    PegaAPI pega = (PegaAPI)aThread.getPublicAPI();
    if (pega != null) {
      pega.logTraceEvent("Declare Pages", "Declare Pages", aStatus, aDef.getRuleSet(),
        aDef.getKey(), StringUtils.concat(0, aPage.getName(), ": ", aLabel), false, aPage, null, null);
    }
  }
  
}
