package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.engine.clipboard.ClipboardObject;
import com.lanritec.belvarex.engine.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.generator.RuleDeclareUtil;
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

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class InferenceEngine extends InferenceEngineCacheManager
{

  public final static String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
  public final static String VERSION = ModuleVersion
      .register("$Id: InferenceEngine.java,v 1.188 2006/04/26 21:10:13 devuser Exp $");

  /**
   * This is a stub method which will be called before a set of declarative entries are evaluated.  Currently,
   * nothing happens here.
   */
  static public void evaluationProlog(java.util.Collection aChangeSet)
  {
  } // evaluationProlog

  /**
   * @param aChangeSet Clear the clipboard of tracked changes then clear the change set variable.
   * @param aChangeScope scope of the tracked changes to clear
   */
  static public void evaluationEpilog(java.util.Collection aChangeSet, int aChangeScope)
  {
    // Null and empty change sets return at once, so nothing is cleared and the finally block is
    // not reached.
    if (aChangeSet == null || aChangeSet.size() == 0)
      return;

    try
    {
      // Each entry must be a VariableChange; any other element type throws inside the try and ends
      // the loop early.
      Iterator changeSetIterator = aChangeSet.iterator();
      while (changeSetIterator.hasNext())
      {
        VariableChange varChange = (VariableChange)changeSetIterator.next();
        ClipboardProperty prop  = varChange.getProperty();
        ((ClipboardPropertyAPI)prop).clearTracked(aChangeScope);
      }
    }
    catch (Throwable e)
    {
      // Cleanup failures are only logged; the change set is still cleared below.
      oLog.error("Exception thrown while resetting changed properties.  Change lists will be cleared, but change tracking may behave unpredictibly.");
      // The return only skips the rest of the loop; the finally block still clears the change set
      // before the method exits.
      return;
    }
    finally
    {
      // Runs on every path after the non-empty check, including the logged failure, so the
      // caller's change set is always empty once this method returns.
      aChangeSet.clear();
    }
  } // evaluationEpilog


  /**
   * Runs forward chaining over the dependency network of each top-level class found in the change set.
   *
   * @param aFlavor    execution flavor
   * @param aChangeSet change set used to determine changed variables
   * @param aTools     execution context
   */
  final static public void evaluateDeclarativeNetworks(int aFlavor, Collection aChangeSet,
                                                       PublicAPI aTools)
  {
    // Check whether we have changed properties
    if (aChangeSet.size() == 0)
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("evaluateDeclarativeNetworks(): Skipping forward chaining for flavor "
                   + getFlavorName(aFlavor) + ", no changed variables found.");
      }
      return;
    }

    if (oLog.isDebugEnabled())
    {
      oLog.debug("evaluateDeclarativeNetworks(): Starting forward chaining for flavor "
                 + getFlavorName(aFlavor) + " on " + aChangeSet.size() + " changed variables.");
    }

    // Evaluate the network for the top-level class
    ChainingEngine chainingEngine = ChainingEngineFactory.acquire(aTools);
    try
    {
      // Build a list of candidate networks
      HashsetOfString classSet = new HashsetOfString();
      // The first pass collects the distinct top-level class names, so each network is run once
      // however many changes fall under its class.
      Iterator changeIter = aChangeSet.iterator();
      while (changeIter.hasNext())
      {
        VariableChange change = (VariableChange)changeIter.next();
        String topClass = change.getTopLevelClassName();
        classSet.add(topClass);
      }

      // this will hold the changed properties for the top level classes
      HashtableOfString changeGroups = new HashtableOfString();

      // For each top level class, grab the changed properties that top level page
      for (int i = 0; i < classSet.keyTable.length; i++)
      {
        String className = classSet.keyTable[i];
        if (className != null)
        {
          // A second pass over the whole change set builds the group for each class, giving a cost
          // of classes times changes; for example, 3 classes and 100 changes make 300 visits.
          Set changeGroup = new HashSet();
          changeIter = aChangeSet.iterator();
          while (changeIter.hasNext())
          {
            VariableChange change = (VariableChange)changeIter.next();
            String topClass = change.getTopLevelClassName();
            if (topClass.equals(className))
            {
              changeGroup.add(change);
            }
          }
          changeGroups.put(className, changeGroup);
        }
      }

      PegaAPI pega = (PegaAPI)aTools;
      String ruleSet = ((Executable)aTools).getActivityRuleSet();

      // now run each network
      for (int i = 0; i < changeGroups.keyTable.length; i++)
      {
        String groupKey = changeGroups.keyTable[i];
        if (groupKey != null)
        {
          Set changeSubSet = (Set)changeGroups.get(groupKey);
          if (oLog.isDebugEnabled())
            oLog.debug("evaluateDeclarativeNetworks(): Evaluating network for "
                       + changeSubSet.size() + " changed variables in class: " + groupKey);

          // Grab a dependency network for the given top-level class
          DependencyNetwork dn = null;

          String classToUse = null;

          // The group key is mapped to the class whose network is used; when no network exists for
          // that class, the group is skipped without evaluation.
          classToUse = getClassToUse(aFlavor, groupKey, aTools.getThread());
          dn = (DependencyNetwork)getDependencyNetwork(aFlavor,
                                                       1,
                                                       classToUse, aTools.getThread());

          if (dn != null)
          {
            if (oLog.isDebugEnabled())
              oLog.debug("evaluateDeclarativeNetworks(): Using network for class " + classToUse);

            String type = StringUtils.concat(0, "Declare ", getFlavorName(aFlavor));
            if (pega.isTraceEnabled(type, ruleSet))
            {
              StringMap params = new HashStringMap();
              params.putString("Name", "ChangedProperties");
              changeIter = changeSubSet.iterator();
              while (changeIter.hasNext())
              {
                VariableChange change = (VariableChange)changeIter.next();

                // added value for trace page
                String value = "";
                ClipboardProperty changeProp = change.getProperty();
                if (changeProp.isScalar())
                {
                  // The auto-chaining flag is saved and forced on so that reading the value for
                  // the trace cannot itself set off declarative evaluation; the finally block
                  // restores the saved flag even if the read throws.
                  boolean oldFlag =
                    ((PRThreadImpl)pega.getThread()).getDisableAutoChaining();
                  //reset it right after we're done gabbing the value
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
                // Non-scalar properties are traced with an empty value.
                params.putString(change.getPropertyPath(), value);
              }
              pega.logTraceEvent(type, getFlavorName(aFlavor), null, ruleSet,
                                 StringUtils.concat(0, "Using network for class: ", groupKey),
                                 "Forward Chaining Start", false, pega.getPrimaryPage(), null,
                                 params);
            }
            // Evaluate the dependency network.
            chainingEngine.evaluateDependencyNetwork(aFlavor, changeSubSet, dn);
            // The end trace event is logged only after the evaluation returns normally; an
            // exception from the evaluation skips it.
            if (pega.isTraceEnabled(type, ruleSet))
            {
              pega.logTraceEvent(type, getFlavorName(aFlavor), null, ruleSet,
                                 StringUtils.concat(0, "Using network for class: ", groupKey),
                                 "Forward Chaining End", false, pega.getPrimaryPage(), null,
                                 null);
            }
          }
        }
      }
      if (oLog.isDebugEnabled())
        oLog.debug("evaluateDeclarativeNetworks(): Completed forward chaining.");
    }
    finally
    {
      // The engine taken from the factory is handed back here on every exit path, including
      // exceptions thrown by a network evaluation.
      ChainingEngineFactory.release(chainingEngine);
    }
  } // evaluateDeclarativeNetworks

  /**
   * Calculates dependencies for the specified goal property (used for backward-chaining).
   *
   * @param aTools        execution context doing the calculation
   * @param aGoalProperty the property for which we are trying to determine values used in the calcluation
   */
  final static public void seekGoalValue(PublicAPI aTools, ClipboardProperty aGoalProperty)
  {
    String type = RuleDeclareUtil.eventType("Rule-Declare-Expressions");
    String ruleSet = ((Executable)aTools).getActivityRuleSet();
    PegaAPI pega = (PegaAPI)aTools;

    // Acquire a chaining engine for the goal seek.
    ChainingEngine chainingEngine = ChainingEngineFactory.acquire(aTools);
    try
    {
      if (oLog.isDebugEnabled() && aGoalProperty != null)
      {
        oLog.debug("seekGoalValue: " + aGoalProperty.getReference());
      }

      // Sanity check - do we have a goal property?
      if (aGoalProperty == null)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("seekGoalValue(): Goal property not specified.");
        }
        // A null goal fails before any trace event, so the trace never gets a start event without
        // a matching end event.
        throw new MissingPropertyException(null, "goal property");
      }
      String goalReference = aGoalProperty.getReference();

      // Trace starts
      if (pega.isTraceEnabled(type, ruleSet))
      {
        pega.logTraceEvent(type, getFlavorName(FLAVOR_EXPRESSION), null, ruleSet,
                           StringUtils.concat(0, "Seeking property: ", goalReference),
                           "Backward Chaining Start", false, pega.getPrimaryPage(), null, null);
      }

      // The inner finally logs "Backward Chaining End" for every failure after the start event,
      // including the indeterminate-goal exceptions thrown below.
      try
      {
        String topLevelClass = null;
        DependencyNetwork dn = null;
        String classToUse = null;


        // Figure out top level class
        ClipboardPage topLevelPage = ((ClipboardObject)aGoalProperty).getTopLevelPage("Code-");
        if (topLevelPage == null)
        {
          if (oLog.isDebugEnabled())
          {
            oLog.debug("seekGoalValue(): Cannot determine top-level page of goal property: "
                       + goalReference);
          }
          throw new IndeterminateGoalException(null, goalReference,
                                               "cannot determine top-level page of goal property");
        }
        topLevelClass = topLevelPage.getClassName();

        if (oLog.isDebugEnabled())
        {
          oLog.debug("seekGoalValue(): Checking top level class " + topLevelClass
                     + " for property: " + goalReference);
        }

        // Figure out the actual top level class to use
        classToUse = getClassToUse(FLAVOR_EXPRESSION, topLevelClass, aTools.getThread());
        if (classToUse == null)
        {
          if (oLog.isDebugEnabled())
          {
            oLog.debug("seekGoalValue(): Cannot determine top-level page class for goal property: "
                       + goalReference);
          }
          throw new IndeterminateGoalException(topLevelPage, goalReference,
                                               "cannot determine actual class to use for goal seek - given class was '"
                                               + topLevelClass + "'");
        }

        // Grab the network
        if (oLog.isDebugEnabled())
        {
          oLog.debug("seekGoalValue(): Using actual top level class " + classToUse
                     + " for property: " + goalReference);
        }

        // Grab the dependency network for the top-level class of the goal property.
        dn = (DependencyNetwork)getDependencyNetwork(FLAVOR_EXPRESSION,
                                                     1,
                                                     classToUse, aTools.getThread());
        if (dn == null)
        {
          if (oLog.isDebugEnabled())
          {
            oLog.debug("seekGoalValue(): Cannot find dependency network for class: "
                       + classToUse);
          }

          // Trace - no networks
          if (pega.isTraceEnabled(type, ruleSet))
          {
            pega.logTraceEvent(type, getFlavorName(FLAVOR_EXPRESSION), null, ruleSet,
                               StringUtils.concat(0, "Cannot find expressions for class ", classToUse),
                               "Backward Chaining", false, pega.getPrimaryPage(), null, null);
          }
          // The exception carries the top-level page so that callers can see which page the seek
          // failed on.
          throw new IndeterminateGoalException(topLevelPage, goalReference,
                                               "no networks found for class: " + classToUse);
        }
        if (oLog.isDebugEnabled())
        {
          oLog.debug("evaluateDeclarativeNetworks(): Using network for class " + classToUse);
        }

        // Using a network - trace
        if (pega.isTraceEnabled(type, ruleSet))
        {
          pega.logTraceEvent(type, getFlavorName(FLAVOR_EXPRESSION), null, ruleSet,
                             StringUtils.concat(0, "Using network for class ", classToUse),
                             "Backward Chaining", false, pega.getPrimaryPage(), null, null);
        }

        // Now, evaluate the backward slice of the network
        chainingEngine.evaluateDependencyNetwork(dn, topLevelPage, aGoalProperty);
      }
      finally
      {
        // Trace - ends
        if (pega.isTraceEnabled(type, ruleSet))
        {
          pega.logTraceEvent(type, getFlavorName(FLAVOR_EXPRESSION), null, ruleSet, "",
                             "Backward Chaining End", false, pega.getPrimaryPage(), null,
                             null);
        }
      }
    }
    finally
    {
      ChainingEngineFactory.release(chainingEngine);
    }
  } // seekGoalValue

}
