/*
 * Runs declarative rule evaluation in two ways: forward chaining over recorded property changes,
 * and backward chaining to derive one goal property. Forward chaining groups VariableChange
 * records by the top-level page or class they belong to. When
 * DeclarativeCommon.runChangeBasedImplementation() is true, each group goes to an ExecutionPlanner
 * through invokeForwardChaining; otherwise it goes to a dependency network fetched from the
 * inherited cache for that class. Goal seeking resolves the goal's top-level page and class and
 * then follows the same two paths. evaluationEpilog clears each changed property's tracking for a
 * scope and then empties the change set.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.engine.clipboard.ClipboardObject;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.generator.RuleDeclareUtil;
import com.lanritec.belvarex.engine.infengine.cbi.ExecutionPlanner;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.infengine.IndeterminateGoalException;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.collections.HashsetOfString;
import com.lanritec.belvarex.util.collections.HashtableOfString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manager for Inference Rules Engine
 *
 */
public class InferenceEngine extends InferenceEngineCacheManager
{

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  /**
   * Set during class initialisation from the result of ModuleVersion.register.
   */
  public static final String VERSION = ModuleVersion.register("$Id: InferenceEngine.java,v 1.197 2007/03/19 22:37:48 builder Exp $");

  public InferenceEngine()
  {
  }

  /**
   * Only logs the change set at debug level; it neither reads nor changes any property.
   */
  public static void evaluationProlog(Collection aChangeSet)
  {
    if(oLog.isDebugEnabled())
    {
      oLog.debug("prolog: " + aChangeSet);
    }
  }

  /**
   * Null or empty input returns at once. Otherwise each element is cast to VariableChange and its
   * property's tracking is cleared for aChangeScope. The loop sits inside the try, so the first
   * failure stops clearing for the remaining entries and logs one error with no exception detail.
   */
  public static void evaluationEpilog(Collection aChangeSet, int aChangeScope)
  {
    if(aChangeSet != null && aChangeSet.size() != 0)
    {
      try
      {
        for(Iterator changeSetIterator = aChangeSet.iterator(); changeSetIterator.hasNext();)
        {
          // A non-VariableChange element throws ClassCastException here, which the Throwable catch
          // absorbs like any other failure.
          VariableChange varChange = (VariableChange)changeSetIterator.next();
          ClipboardProperty prop = varChange.getProperty();
          ((ClipboardPropertyAPI)prop).clearTracked(aChangeScope);
        }

      }
      catch(Throwable e)
      {
        oLog.error("Exception thrown while resetting changed properties.  Change lists will be cleared, but change tracking may behave unpredictibly.");
      }
      finally
      {
        // Runs whether or not the reset loop failed, so the caller always gets an empty collection
        // back.
        aChangeSet.clear();
      }
      return;
    }
    else
    {
      return;
    }
  }

  /**
   * aChangeSet must be non-null, because size() is called on it directly. An empty set returns
   * before any chaining engine is acquired. aTools must also implement the trace-capable API cast
   * below and Executable, or the casts throw.
   */
  public static final void evaluateDeclarativeNetworks(int aFlavor, Collection aChangeSet, PublicAPI aTools)
  {
    // return immediately if no change list
    if(aChangeSet.size() == 0)
    {
      if(oLog.isDebugEnabled())
      {
        oLog.debug("evaluateDeclarativeNetworks(): Skipping forward chaining for flavor " + getFlavorName(aFlavor) + ", no changed variables found.");
      }

      return;
    }

    if(oLog.isDebugEnabled())
    {
      oLog.debug("evaluateDeclarativeNetworks(): Starting forward chaining for flavor " + getFlavorName(aFlavor) + " on " + aChangeSet.size() + " changed variables.");
    }

    // get the rules engine interface
    ChainingEngine chainingEngine = ChainingEngineFactory.acquire(aTools);
    // The same tools object is used both for tracing and to read the activity rule set.
    PegaAPI pega = (PegaAPI)aTools;

    if(DeclarativeCommon.runChangeBasedImplementation())
    {
      // hmPageGroups maps a resolved top-level page to its changes. hmOrphans maps a top-level
      // class name to changes whose page could not be found at all.
      HashMap hmPageGroups = new HashMap();
      HashMap hmOrphans = new HashMap();

      /*
       * Find change groups.
       */
      Iterator iterChanges = aChangeSet.iterator();
      while(iterChanges.hasNext())
      {
        VariableChange vcEntry = (VariableChange)iterChanges.next();
        ClipboardPage cpTopLevelPage = ((ClipboardPropertyAPI)vcEntry.getProperty()).getTopLevelPage("Code-");
        // The property's own top-level page is tried first. If that is null, the parent page
        // stored with the change is asked the same way, with the same "Code-" argument.
        if(cpTopLevelPage == null)
        {
          /*
           * Fall back to the parent page recorded with the change.
           */
          cpTopLevelPage = ((ClipboardPageAPI)vcEntry.getParentPage()).getTopLevelPage("Code-");
        }

        // Orphans from different pages of the same class merge into one group. For example, two
        // unresolved changes whose top-level class is X end up in a single list under key X and
        // are chained once.
        if(cpTopLevelPage == null)
        {
          /*
           * Still don't know the page, so we'll have to key off name.
           */
          List lstChanges = (List)hmOrphans.get(vcEntry.getTopLevelClassName());
          if(lstChanges == null)
          {
            lstChanges = new ArrayList();
            hmOrphans.put(vcEntry.getTopLevelClassName(), lstChanges);
          }

          lstChanges.add(vcEntry);
        }
        else
        {
          // Changes that resolve to an equal page key share one list, kept in the change set's
          // iteration order.
          List lstChanges = (List)hmPageGroups.get(cpTopLevelPage);
          if(lstChanges == null)
          {
            lstChanges = new ArrayList();
            hmPageGroups.put(cpTopLevelPage, lstChanges);
          }

          lstChanges.add(vcEntry);
        }
      }

      /*
       * Debugging
       */
      if(oLog.isInfoEnabled())
      {
        oLog.info("// ----- Change Report (Processing " + getFlavorName(aFlavor) + ")----- //");
        Iterator iterPages = hmPageGroups.entrySet().iterator();
        while(iterPages.hasNext())
        {
          Map.Entry mePageToList = (Map.Entry)iterPages.next();
          ClipboardPage cpPage = (ClipboardPage)mePageToList.getKey();
          List lstChanges = (List)mePageToList.getValue();
          oLog.info("For page named \"" + cpPage.getName() + "\" of class " + cpPage.getClassName() + ":");
          for(int i=0; i<lstChanges.size(); i++)
          {
            oLog.info("\t" + lstChanges.get(i));
          }
        }

        Iterator iterOrphans = hmOrphans.entrySet().iterator();
        while(iterOrphans.hasNext())
        {
          Map.Entry meClassToList = (Map.Entry)iterOrphans.next();
          String sPageClass = (String)meClassToList.getKey();
          List lstChanges = (List)meClassToList.getValue();
          oLog.info("For unknown page of class \"" + sPageClass + "\":");
          for(int i=0; i<lstChanges.size(); i++)
          {
            oLog.info("\t" + lstChanges.get(i));
          }
        }
        oLog.info("// ----- End Change Report ----- //");
      }

      /*
       * Process change groups until no more.
       */
      Iterator iterPageBasedChangeGroups = hmPageGroups.entrySet().iterator();
      // Every page group is chained using that page's class name, so two pages of the same class
      // give two separate invocations. All page groups run before any orphan group, and the order
      // within each map follows HashMap iteration.
      while(iterPageBasedChangeGroups.hasNext())
      {
        Map.Entry meGroup = (Map.Entry)iterPageBasedChangeGroups.next();
        ClipboardPage cpTopLevelPage = (ClipboardPage)meGroup.getKey();
        Collection colChanges = (Collection)meGroup.getValue();
        invokeForwardChaining(aFlavor, cpTopLevelPage.getClassName(), colChanges, chainingEngine, pega);
      }

      Iterator iterClassBasedChangeGroups = hmOrphans.entrySet().iterator();
        while (iterClassBasedChangeGroups.hasNext())
        {
          Map.Entry meGroup = (Map.Entry)iterClassBasedChangeGroups.next();
          String sTopLevelClass = (String)meGroup.getKey();
          Collection colChanges = (Collection)meGroup.getValue();
          invokeForwardChaining(aFlavor, sTopLevelClass, colChanges, chainingEngine, pega);
        }
      // Returns before the legacy path, so only one implementation runs per call.
      return;
    }// feature enabled

    // Legacy path: the finally releases the chaining engine whether or not evaluation throws.
    try
    {

      /*
       * Collect the set of top-level classes that have received property
       * changes which forward chaining must consider.  The top-level
       * class selects the network to be checked.
       */
      HashsetOfString classSet = new HashsetOfString();
      Iterator changeIter = aChangeSet.iterator();
      while(changeIter.hasNext())
      {
        VariableChange change = (VariableChange)changeIter.next();
        classSet.add(change.getTopLevelClassName());
      }

      /*
       * Create change groups.  Each change group represents all the
       * variable changes that applies to fields under a given target
       * class.
       */
      HashtableOfString changeGroups = new HashtableOfString();
      // Scans the set's backing key array, where null entries are empty slots. The change set is
      // rescanned once for each class, so the cost grows as classes times changes.
      for(int i = 0; i < classSet.keyTable.length; ++i)
      {
        String className = classSet.keyTable[i];
        if(className != null)
        {

          // Each group is a set, so equal change records
          // are kept only once.
          Set changeGroup = new HashSet();
          // A fresh set per class, filled with the changes whose top-level class equals that name.
          for(changeIter = aChangeSet.iterator(); changeIter.hasNext();)
          {
            VariableChange change = (VariableChange)changeIter.next();
            String topClass = null;
            topClass = change.getTopLevelClassName();

            if(topClass.equals(className))
            {
              changeGroup.add(change);
            }
          }

          changeGroups.put(className, changeGroup);
        }
      }

      /*
       * Select a series of dependency networks for checking.
       */
      String ruleSet = ((Executable)aTools).getActivityRuleSet();
      for(int i = 0; i < changeGroups.keyTable.length; ++i)
      {

        String groupKey = changeGroups.keyTable[i];
        if(groupKey == null)
        {
          continue;
        }

        // Get the next change group.
        Set changeSubSet = (Set)changeGroups.get(groupKey);

        if(oLog.isDebugEnabled())
        {
          oLog.debug("evaluateDeclarativeNetworks(): Evaluating network for " + changeSubSet.size() + " changed variables in class: " + groupKey);
        }

        // get dependency network & engage forward chaining
        INetworkContext dnCheck = null;

        // groupKey is replaced by the class getClassToUse selects. changeSubSet was already
        // fetched under the original name, so only the network lookup and trace text use the
        // resolved class.
        groupKey = getClassToUse(aFlavor, groupKey, aTools.getThread());
        dnCheck = (DependencyNetwork)getDependencyNetwork(aFlavor, 1, groupKey, aTools.getThread());

        // A null network means none is available for this class, and the group is skipped without
        // a log or trace entry.
        if(dnCheck != null)
        {

          if(oLog.isDebugEnabled())
          {
            oLog.debug("evaluateDeclarativeNetworks(): Checking network: " + groupKey);
          }
          // The trace type is "Declare " followed by the flavor name, for example "Declare X" for
          // a flavor named X.
          String type = StringUtils.concat(0, "Declare ", getFlavorName(aFlavor));
          if(pega.isTraceEnabled(type, ruleSet))
          {
            StringMap params = new HashStringMap();
            params.putString("Name", "ChangedProperties");
            for(changeIter = changeSubSet.iterator(); changeIter.hasNext();)
            {
              VariableChange change = (VariableChange)changeIter.next();
              String value = "";
              ClipboardProperty changeProp = change.getProperty();
              if(changeProp.isScalar())
              {
                // The thread's auto-chaining-disable flag is forced to true only while the value
                // is read for the trace. The previous value is put back in the finally, even if
                // the read throws.
                boolean oldFlag = ((PRThreadImpl)pega.getThread()).getDisableAutoChaining();
                ((PRThreadImpl)pega.getThread()).setDisableAutoChaining(true);
                try
                {
                  value = changeProp.getStringValue();
                }
                finally
                {
                  ((PRThreadImpl)pega.getThread()).setDisableAutoChaining(oldFlag);
                }
              }
              // Non-scalar properties are traced with an empty value. Entries are keyed by
              // property path, so two changes on the same path keep only the later value.
              params.putString(change.getPropertyPath(), value);
            }
            pega.logTraceEvent(type, getFlavorName(aFlavor), null, ruleSet, StringUtils.concat(0, "Using network for class: ", groupKey), "Forward Chaining Start", false, pega.getPrimaryPage(), null, params);
          }
          // If evaluation throws, the start trace has no matching "Forward Chaining End" event.
          chainingEngine.evaluateDependencyNetwork(changeSubSet, dnCheck);
          if(pega.isTraceEnabled(type, ruleSet))
          {
            pega.logTraceEvent(type, getFlavorName(aFlavor), null, ruleSet, StringUtils.concat(0, "Using network for class: ", groupKey), "Forward Chaining End", false, pega.getPrimaryPage(), null, null);
          }
        }
      }

      if(oLog.isDebugEnabled())
      {
        oLog.debug("evaluateDeclarativeNetworks(): Completed forward chaining.");
      }
    }
    finally
    {
      // release engine
      ChainingEngineFactory.release(chainingEngine);
    }
  }

  /**
   * Backward chaining for one goal property, always with flavor 1. A null goal raises
   * MissingPropertyException. A goal whose top-level page or class cannot be found, or for which
   * no rules or network exist, raises IndeterminateGoalException. The chaining engine is acquired
   * first and released in the outer finally on every exit, including these exceptions.
   */
  public static final void seekGoalValue(PublicAPI aTools, ClipboardProperty aGoalProperty)
  {

    /*
     * Get stuff we'll need for trace.
     */
    String type = RuleDeclareUtil.eventType("Rule-Declare-Expressions");
    String ruleSet = ((Executable)aTools).getActivityRuleSet();
    PegaAPI pega = (PegaAPI)aTools;

    // get the rules engine interface
    ChainingEngine chainingEngine = ChainingEngineFactory.acquire(aTools);

    try
    {
      if(oLog.isDebugEnabled())
      {
        oLog.debug("seekGoalValue: " + (aGoalProperty == null ? null : aGoalProperty.getReference()));
      }

      // Checked after the engine is acquired; the outer finally still releases it.
      if(aGoalProperty == null)
      {
        if(oLog.isDebugEnabled())
        {
          oLog.debug("seekGoalValue(): Goal property not specified.");
        }
        throw new MissingPropertyException(null, "goal property");
      }

      // grab the goal name for tracing & debugging
      String goalReference = aGoalProperty.getReference();

      // fire trace event if wanted
      if(pega.isTraceEnabled(type, ruleSet))
      {
        // The start event is logged before the page checks. Because the inner finally always logs
        // the end event, even rejected goals produce a matched start/end pair.
        pega.logTraceEvent(type, getFlavorName(1), null, ruleSet, StringUtils.concat(0, "Seeking property: ", goalReference), "Backward Chaining Start", false, pega.getPrimaryPage(), null, null);
      }

      // The finally of this block logs "Backward Chaining End" on every exit, including the early
      // return and each exception below.
      try
      {
        String topLevelClass = null;
        /*
         *  Without a top-level page the goal's class and network
         *  can't be determined, so the goal is rejected.
         */
        ClipboardPage topLevelPage = ((ClipboardObject)aGoalProperty).getTopLevelPage("Code-");
        // The exception carries a null page, since no page was found.
        if(topLevelPage == null)
        {
          if(oLog.isDebugEnabled())
          {
            oLog.debug("seekGoalValue(): Cannot determine top-level page of goal property: " + goalReference);
          }
          throw new IndeterminateGoalException(null, goalReference, "cannot determine top-level page of goal property");
        }
        topLevelClass = topLevelPage.getClassName();
        // A null or empty class name is rejected the same way, but with the goal's reference only.
        if(topLevelClass == null || topLevelClass.equals(""))
        {
          throw new IndeterminateGoalException(null, goalReference, "top level page is classless");
        }

        if(oLog.isDebugEnabled())
        {
          oLog.debug("seekGoalValue(): Checking top level class " + topLevelClass + " for property: " + goalReference);
        }

        /*
         * Chaining happens here.
         */
        INetworkContext dn = null;
        // Change-based path: a planner is built from the thread, flavor 1 and the goal. If it
        // finds no work, the goal is reported as indeterminate rather than left unset. It returns
        // before the legacy network lookup.
        if(DeclarativeCommon.runChangeBasedImplementation())
        {
          ExecutionPlanner epGoalSeek = new ExecutionPlanner( (PRThreadImpl) aTools.getThread(),
          1, aGoalProperty );
          if(epGoalSeek.isThereWorkToDo())
          {
            if ( pega.isTraceEnabled( type, ruleSet ))
            {
              pega.logTraceEvent(type, getFlavorName(1), null, ruleSet, StringUtils.concat(0, "Checking class for networks: ", topLevelClass), "Backward Chaining", false, pega.getPrimaryPage(), null, null);
            }
            chainingEngine.forceFeedDeriveGoalValue( epGoalSeek.convertToChainingEngineStyle(), aGoalProperty );
          }
          else
          {
            throw new IndeterminateGoalException(topLevelPage, aGoalProperty.getReference(), "no declarative rules found to compute goal");
          }
          return;
        }
        // Legacy path: the class is resolved first and then used to look up the cached network.
        topLevelClass = getClassToUse(1, topLevelClass, aTools.getThread());
        dn = (DependencyNetwork)getDependencyNetwork(1, 1, topLevelClass, aTools.getThread());

        // A missing network is logged at debug level, traced if tracing is on, and then thrown as
        // indeterminate with the class name in the message.
        if(dn == null)
        {
          if(oLog.isDebugEnabled())
          {
            oLog.debug("seekGoalValue(): Cannot find dependency network for class: " + topLevelClass);
          }
          if(pega.isTraceEnabled(type, ruleSet))
          {
            pega.logTraceEvent(type, getFlavorName(1), null, ruleSet, StringUtils.concat(0, "Cannot find expressions for class ", topLevelClass), "Backward Chaining", false, pega.getPrimaryPage(), null, null);
          }
          throw new IndeterminateGoalException(topLevelPage, goalReference, new StringBuffer().append("no networks found for class: ").append( topLevelClass).toString());
        }
        if(oLog.isDebugEnabled())
        {
          oLog.debug("evaluateDeclarativeNetworks(): Checking class for networks: " + topLevelClass);
        }
        if(pega.isTraceEnabled(type, ruleSet))
        {
          pega.logTraceEvent(type, getFlavorName(1), null, ruleSet, StringUtils.concat(0, "Checking class for networks: ", topLevelClass), "Backward Chaining", false, pega.getPrimaryPage(), null, null);
        }
        // Evaluation runs against the original top-level page, even when getClassToUse returned a
        // different class.
        chainingEngine.evaluateDependencyNetwork(dn, topLevelPage, aGoalProperty);
      }
      finally
      {
        if(pega.isTraceEnabled(type, ruleSet))
        {
          pega.logTraceEvent(type, getFlavorName(1), null, ruleSet, "", "Backward Chaining End", false, pega.getPrimaryPage(), null, null);
        }
      }

    }// try

    finally
    {
      // release engine
      ChainingEngineFactory.release(chainingEngine);
    }
  }

  /**
   * Handles one change group for the change-based path. It traces the changed values, builds an
   * ExecutionPlanner for the whole group, and passes the plan to the engine only when the planner
   * reports work. A group with no work is not an error here, unlike goal seeking; only the start
   * and end traces appear.
   */
  private static void invokeForwardChaining(int aFlavor, String aClassName, Collection aChangeGroup, ChainingEngine aEngine, PegaAPI aTools)
  {
    String sTopLevelClass = aClassName;
    String sActivityRuleSet = ((Executable)aTools).getActivityRuleSet();

    if(oLog.isDebugEnabled())
    {
      oLog.debug("invokeForwardChaining(): Evaluating network for " + aChangeGroup.size() + " changed variables in class: " + sTopLevelClass);
    }

    if(oLog.isDebugEnabled())
    {
      oLog.debug("invokeForwardChaining(): Checking network: " + sTopLevelClass);
    }

    String sDeclarativeType = StringUtils.concat(0, "Declare ", getFlavorName(aFlavor));
    if(aTools.isTraceEnabled(sDeclarativeType, sActivityRuleSet))
    {
      HashStringMap hsmParams = new HashStringMap();
      hsmParams.putString("Name", "ChangedProperties");
      Iterator iterChanges = aChangeGroup.iterator();
      while(iterChanges.hasNext())
      {
        VariableChange vcEntry = (VariableChange)iterChanges.next();
        String sValue = "";
        ClipboardProperty propChange = vcEntry.getProperty();
        if(propChange.isScalar())
        {
          // Same handling as the legacy trace: the disable flag is forced to true only for the
          // read and restored in the finally.
          boolean bOrigSetting = ((PRThreadImpl)aTools.getThread()).getDisableAutoChaining();
          ((PRThreadImpl)aTools.getThread()).setDisableAutoChaining(true);
          try
          {
            sValue = propChange.getStringValue();
          }
          finally
          {
            ((PRThreadImpl)aTools.getThread()).setDisableAutoChaining(bOrigSetting);
          }
        }
        // Keyed by property path, so a repeated path keeps the last value read.
        hsmParams.putString(vcEntry.getPropertyPath(), sValue);
      }
      aTools.logTraceEvent( sDeclarativeType,
          getFlavorName( aFlavor ),
          null,
          sActivityRuleSet,
          StringUtils.concat(0, "Using network for class: ", sTopLevelClass),
          "Forward Chaining Start", false, aTools.getPrimaryPage(),
          null,
          hsmParams );
    }

    // The planner receives the whole group at once, so the engine gets one combined plan rather
    // than one per change.
    ExecutionPlanner epForCollection = new ExecutionPlanner( (PRThreadImpl) aTools.getThread(), aFlavor, aChangeGroup ) ;

    if(epForCollection.isThereWorkToDo())
    {
      aEngine.forceFeedProcessVariableChanges(epForCollection.convertToChainingEngineStyle());
    }

    // Logged whether or not any work was fed, but skipped if the force-feed throws.
    if ( aTools.isTraceEnabled( sDeclarativeType,sActivityRuleSet ) )
    {
      aTools.logTraceEvent( sDeclarativeType,
          getFlavorName( aFlavor ),
          null,
          sActivityRuleSet,
          StringUtils.concat(0, "Using network for class: ", sTopLevelClass),
          "Forward Chaining End", false, aTools.getPrimaryPage(),
          null,
          null );

    }

    if(oLog.isDebugEnabled())
    {
      oLog.debug("invokeForwardChaining(): Completed forward chaining.");
    }
  }
}
