/*
 * Runs declare-trigger rules after a page has been saved or deleted. evaluateNetworks first pushes
 * the page's pending property changes through the inference engine, but only for a plain save. It
 * then maps the action code to an event name, fetches the trigger designations for the page's
 * class and removes those whose purpose is disabled for that class. For each remaining trigger it
 * resolves activity parameters against the page, checks the when rules, pushes a declarative
 * context, optionally traces, and runs the activity. The pushed context is popped unless the
 * activity ran to completion.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.external.declare.infengine.Trigger;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.LazyDeclarativeCacheManagerMember;
import com.lanritec.belvarex.exec.internal.rules.RuleDeclareUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TriggerImpl extends LazyDeclarativeCacheManagerMember
   implements Trigger
   {
   public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Co.";
   public static final String VERSION   = ModuleVersion.register
      ( "$Id: TriggerImpl.java 0 2019-10-10 14:59:00Z - $" );

   private static final LogHelper oLog = new LogHelper(TriggerImpl.class);

   /**
    * Looks to see what triggers apply to the current page and, after checking
    *  their when conditions, runs their activities.
    * @param aInstancePage in which the save or delete action has just been done
    * @param aAction "s" (save), "d" (delete), "cs" (committed save) or "cd" (committed delete)
    * @param aTools The Tools used to evaluate and run the triggers; nothing is done
    *  when it is null.
    */
   public final void evaluateNetworks
     (ClipboardPage aInstancePage,
      String        aAction,
      PublicAPI     aTools       )
   {
      // A null aTools returns at once. Debug logging still reads aInstancePage here.
      if ( aTools == null )
      {
         // Nothing can be evaluated without tools; skip with a debug message.
         if ( oLog.isDebugEnabled() )
         {
            oLog.debug( "Trigger evaluation skipped for page "
                        + aInstancePage.getReference() + ": aTools is null" );
         }
         return;
      }

      IPRThread thread = (IPRThread)aTools.getThread();

      // Triggers run only when the engine is both active and enabled for this thread. Otherwise
      // only an info message is written.
      if ( getInferenceEngine().isActive  (thread) &&
           getInferenceEngine().isEnabled (thread)     )
      {
         String topLevelClass = aInstancePage.getString("pxObjClass");

         // Only a plain save "s" propagates changes; "cs" does not. A null aAction throws
         // NullPointerException at this first equals.
         if (aAction.equals("s") )
           {
              // Passes the values of the page's change list at position 4 to the engine. An empty
              // list skips evaluation entirely.
              Collection oInstancePropertyChanges = ((ClipboardPageAPI)aInstancePage).getChangeLists()
                                                    .get(4).values();
              if ( oInstancePropertyChanges.size() > 0 )
              {
                 try
                 {
                    getInferenceEngine().evaluateDeclarativeNetworks
                         ( 5,
                           oInstancePropertyChanges, aTools );
                 }
                 finally
                 {
                    // Placed in finally so the epilog runs even when network evaluation throws.
                    getInferenceEngine().evaluationEpilog
                        ( oInstancePropertyChanges, 4 );
                 }
              }
           }

         // This starts null and is assigned only from unrestrickedRules, so both names end up
         // referring to the same collection.
         Collection                      restrickedSpecificRules    = null;
         Collection<ActionRuleDesignation> unrestrickedRules        = null;

         String sActionConst = null;

         // Maps "cd", "cs", "d" and "s" to the event names. Any other code logs an error and
         // returns before any trigger is looked up.
         if ( aAction.equals("cd") )
         {
            sActionConst = "COMMITTED-DELETE";
         }
         else if ( aAction.equals("cs") )
         {
            sActionConst = "COMMITTED-SAVE";
         }
         else if ( aAction.equals("d") )
         {
            sActionConst = "DELETED";
         }
         else if ( aAction.equals("s") )
         {
            sActionConst = "SAVED";
         }
         else
         {
            oLog.error("Unknown action constant: " +aAction);
            return;
         }

         unrestrickedRules = PREngineProvider.getExec().getProcessingSupport().getUnqualifiedTriggers( thread,
               topLevelClass, sActionConst);
         if(restrickedSpecificRules == null && unrestrickedRules != null)
         {
            restrickedSpecificRules = unrestrickedRules;
         }

         if ( restrickedSpecificRules != null && !restrickedSpecificRules.isEmpty() )
         {
        	 // Removes disabled triggers in place, from the very collection returned by
        	 // getUnqualifiedTriggers.
        	 removeDisabledTriggers(restrickedSpecificRules, topLevelClass);
         }

         if ( null != restrickedSpecificRules )
         {
            Iterator itRulesIter = restrickedSpecificRules.iterator();
	
	        while ( itRulesIter.hasNext() )
	        {
	          ActionRuleDesignation  ardSpecificRule = (ActionRuleDesignation) itRulesIter.next();
	
	          // Null entries in the collection are skipped.
	          if(ardSpecificRule!=null)
	          {
	            StringMap activityKeys = ardSpecificRule.getActivityKeys();
		        StringMap activityParams = ardSpecificRule.getActivityParams();
		        // Each trigger gets a fresh parameter page. An activity parameter named
		        // pyClassName or pyRuleSet overwrites these values, because the activity
		        // parameters are put afterwards.
		        ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();
		        paramPage.putString("pyClassName", ardSpecificRule.getRuleClassName());
		        paramPage.putString("pyRuleSet", ardSpecificRule.getRuleSet());
	
		        if ((activityParams != null) && (activityParams.size() > 0))
		        {
		          // Uses an array borrowed from a pool. Null slots are skipped, and the finally
		          // block returns the array even if resolution throws.
		          Object[] entries = ObjectArrayFactory.acquire(activityParams.size());
		          try{
		          activityParams.entrySet().toArray(entries);
		          for (int i = 0; i < entries.length; i++) {
		            Map.Entry entry = (Map.Entry)entries[i];
		            if (entry!=null)
		            {
		              String paramName = (String)entry.getKey();
		              String paramValue = (String)(entry.getValue());
		              String paramResolvedValue = null;
	
	
		              // Resolution rules by example: "\"abc\"" is unquoted to abc. A value with no
		              // dot, such as Open, or a whitespace-only value is used as it is. A dotted
		              // value such as .pyID is read from the saved page.
		              if ((paramValue.trim().length() > 0) && (paramValue.charAt(0)=='"') && (paramValue.charAt(paramValue.length()-1)=='"')) {
	
		                paramResolvedValue = StringUtils.unquote(paramValue);
	
		              } else if (paramValue.indexOf('.') < 0) {
		                //this is a constant
	
		                paramResolvedValue =  paramValue;
	
	
		              } else {
		                PropertyReference.I ref = null;
	
		                try {
		                  ref = PropertyReferencePool.get(paramValue);
	
		                  // Reads the referenced property from the saved page through a pooled
		                  // property reference.
		                  paramResolvedValue = ref.getStringIfPresent((ClipboardPage)aInstancePage);
		                } catch (InvalidReferenceException e) {
	
		                  if (oLog.isDebugEnabled()){
		                    oLog.debug("Invalid Reference - Parameter to Trigger Activity:" + ardSpecificRule.getActivityKeys().toString());
		                  }
	
		                  // If the reference cannot be parsed, the raw text is used as the
		                  // parameter value.
		                  paramResolvedValue = paramValue;
		                }
	
		              }
	
	
		              paramPage.put(paramName, paramResolvedValue);
		            }
		          }
		          }finally{
		            ObjectArrayFactory.release(entries);
		          }
		        }
	
		        if ( oLog.isInfoEnabled() )
		        {
		           oLog.info ( "Found trigger activity " + activityKeys.toString()
		                       + " for action "
		                       + ( aAction.equals("s")
		                           ? "SAVE" : "DELETE" )
		                       + " on page " + aInstancePage.getReference()
		                       + " of class " + topLevelClass );
		        }
		
		        // Stays true unless runActivity returns normally, so the finally block pops the
		        // context on a skip or an exception.
		        boolean bPopContext = true;
		
	              /*------------------------------------------
	              ** Create a declarative context in the thread for this rule.
	              **
	              ** It is popped in the finally unless the activity has been run.
	              ------------------------------------------*/
		
		        ClipboardPage declarativeContext = ((DeclarativeContextImpl)thread.getDeclarativeContext()).newContext(ardSpecificRule.getRuleKey());
		        try {
		          // Triggers with no when-rule keys run unconditionally.
		          StringMap whenRuleKeys = ardSpecificRule.getWhenRuleKeys();
		          if (whenRuleKeys != null)
		          {
		            boolean result = PREngineProvider.getExec().getChainingEngineUtil().evaluateWhen(
		              aTools,
		              ardSpecificRule.getWhenRuleKeys(),
		              aInstancePage,
		              5);
	
		            if (!result)
		            {
		              if (oLog.isDebugEnabled())
		              {
		                oLog.debug("Trigger - When returned false; skipping chaining rule.");
		              }
		              // The continue still passes through the finally block, so the context pushed
		              // for this skipped trigger is popped.
		              continue;
		            }
		          }
	
			        // Records on the new context page the action that this trigger was defined
			        // for.
			        declarativeContext.putString( "pyTriggerAction", ardSpecificRule.getOriginalAction() );
			        // aTools is always non-null here because of the early return, so this branch
			        // is always taken.
			        if (aTools != null)
			        {
			          PegaAPI pega = (PegaAPI) aTools;
			          String ruleSet = ardSpecificRule.getRuleSet();
			          String type = RuleDeclareUtil.eventType("Rule-Declare-Trigger");
	
			          // Traces only when tracing is enabled for this event type and rule set. "s"
			          // and "cs" are reported as SAVE and every other action as DELETE.
			          if (pega.isTraceEnabled(type, ruleSet))
			          {
			            pega.logTraceEvent(
			              type,
			              type,
			              null,
			              ruleSet,
			              ardSpecificRule.getRuleKey(),
			              aAction.equals("s")|| aAction.equals("cs")? "SAVE": "DELETE",
			              false,
			              aInstancePage,
			              null,
			              declarativeContext);
			          }
			        }
		
		          /*------------------------------------------
		          ** Run the associated activity with the rule's evaluation method.
		          ------------------------------------------*/
		          ChainingEngineUtilImpl.getInstance().runActivity
		           ( activityKeys,
		             paramPage,
		             aInstancePage,
		             ardSpecificRule.getEvaluationMethod(),
		             ardSpecificRule.getFlavor(),
		             aTools,
		             0,
		             null,
		             null        );
		
		        // Reached only after runActivity returns. The context is then left on the thread's
		        // context stack.
		        bPopContext = false;
		        }
		        finally
		        {
		          if (bPopContext)
		          {
		            ((DeclarativeContextImpl)thread.getDeclarativeContext()).popContext();
		          }
		        }
		
	          }
	
	          }
	        }
      }
      else if ( oLog.isInfoEnabled() )
      {
         oLog.info
           ( "evaluateNetworks(): Declarative processing disabled for requestor "
             + aTools.getRequestor().getDiagID() );
      }
   }
   /**
   * Retrieve the purposes of the disabled triggers for the given class.
   * @param topLevelClass class of the page being processed
   */
  private List<String> getDisabledTriggersForClass(String topLevelClass)
  {
	  // Gets the disabled-trigger purposes for the class from the execution engine's trigger state
	  // manager.
	  DeclareTriggerStateManager triggerStateManager = PRModulesProvider.get().getExecutionEngine().getDeclareTriggerStateManager();
	  return triggerStateManager.getDisabledTriggersForClass(topLevelClass);
  }
  
  /**
   * Remove the disabled triggers of the given class from the given triggers.
   * @param fromTriggers triggers to remove the disabled ones from
   * @param forClass class whose disabled triggers are looked up
   */
  void removeDisabledTriggers(Collection<ActionRuleDesignation> fromTriggers, String forClass)
  {
	  // A null or empty list leaves fromTriggers unchanged.
	  List<String> disabledTriggers = getDisabledTriggersForClass(forClass);

      if (disabledTriggers != null && !disabledTriggers.isEmpty())
      {
         Collection<ActionRuleDesignation> triggerToBeRemoved = new ArrayList<>();
         // Matching is by rule purpose, so every trigger sharing a disabled purpose is removed.
         // Matches are collected first so the collection is not changed while it is being
         // iterated.
         Set<String> disabledTriggersSet = new HashSet<> (disabledTriggers);
         for (ActionRuleDesignation trigger : fromTriggers)
         {
            if (disabledTriggersSet.contains(trigger.getRulePurpose()))
            {
               triggerToBeRemoved.add(trigger);
            }
         }

         // Requires fromTriggers to be modifiable, since the removal happens in place.
         fromTriggers.removeAll(triggerToBeRemoved);
      }
  }

}
