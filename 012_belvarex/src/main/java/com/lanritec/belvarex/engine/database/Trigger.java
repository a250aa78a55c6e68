package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.generator.RuleDeclareUtil;
import com.lanritec.belvarex.engine.infengine.ActionRuleDesignation;
import com.lanritec.belvarex.engine.infengine.ChainingEngine;
import com.lanritec.belvarex.engine.infengine.InferenceEngine;
import com.lanritec.belvarex.engine.infengine.InstanceActionNetwork;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Collection;
import java.util.Iterator;

/**
 * Class used by the database layer to evaluate inference engine trigger rules
 * that were declared.
 */
public final class Trigger
{
  /** Class copyright */
  public static final String COPYRIGHT =
    "Copyright (c) 2003  Example Corp.";

  /** Version info for class file */
  public static final String VERSION =
    ModuleVersion.register( "$Id: Trigger.java,v 1.31 2006/06/14 15:10:22 asmith Exp $" );

  private static final LogHelper oLog = new LogHelper( Trigger.class );

  /** Action codes understood by the trigger evaluator. */
  public static final String sActionSave = "s";
  /**
   * Only "s" and "d" take part in the text shown below; the committed variants are passed on
   * unchanged to the action network lookup.
   */
  public static final String sActionDelete = "d";
  public static final String sActionCommittedSave = "cs";
  public static final String sActionCommittedDelete = "cd";

  /**
   * Evaluate the inference engine dependency networks whenever an instance
   * page goes through the Save or Delete action.  Takes the following steps:
   * <li>Find all dependency networks that exist for this particular class of instance
   *     page </li>
   * <li>Find all trigger rules listed in the dependency networks</li>
   * <li>Run any When rules specified for trigger rules</li>
   * <li>Run each Declare Trigger Activity that is specified in a particular trigger rule</li>
   *
   * @param aInstancePage ClipboardPage of an instance data page that is being saved or deleted.
   * @param aAction value describing the action being taken on the page. Predefined value is "s" for
   * save actions, and "d" for delete actions.
   * @param aTools Pega API of the current thread.
   */

  static void evaluateNetworks( ClipboardPage aInstancePage, String aAction, PublicAPI aTools )
  {
    if( aTools == null )
    {
      if( oLog.isDebugEnabled() )
        oLog.debug( "Trigger evaluation skipped for page " + aInstancePage.getReference() + ": aTools is null" );
      return;
    }
    final PRThreadImpl thread = (PRThreadImpl)aTools.getThread();

    if( ! InferenceEngine.isActive( thread ) || ! InferenceEngine.isEnabled( thread ) )
    {
      if( oLog.isInfoEnabled() )
          oLog.info("evaluateNetworks(): Declarative processing disabled for requestor " + aTools.getRequestor().getDiagID());
      return;
    }
        
    String topLevelClass = aInstancePage.getString( "pxObjClass" );
    // Pages of this generated class never fire triggers.
    if( topLevelClass.equals( "Rule-System-Generated-Access" ))
      return;
    if( aAction.equals( sActionSave ))
    {
      // Change-list slot 4 holds the save-time changes; declarative networks run before any
      // trigger lookup, and the epilog runs even if evaluation throws.
      final Collection changeSet = ((ClipboardPageAPI)aInstancePage).getChangeLists().get(4).values();
      if( changeSet.size() > 0 )
        try
        {
          InferenceEngine.evaluateDeclarativeNetworks( 5, changeSet, aTools );
        }
        finally
        {
          // Run the epilog to clean up the Declarative network nodes
          InferenceEngine.evaluationEpilog( changeSet, 4 );
        }
    }
    // The literal 5 and 4 must match the values used by the change-list and epilog calls above;
    // they select the network kind and stage.
    String classToUse = InferenceEngine.getClassToUse( 5 , topLevelClass, thread );
    InstanceActionNetwork iaNet = (InstanceActionNetwork) 
        InferenceEngine.getDependencyNetwork( 5 , 4 , 
                                              classToUse, thread);

    if( iaNet != null )
    {
      final Collection ruleCollection = iaNet.getActionRuleDesignations( aAction );
      if( ruleCollection != null )
      {
        Iterator ruleIterator = ruleCollection.iterator();
        while( ruleIterator.hasNext() )
        {
          ActionRuleDesignation rule = (ActionRuleDesignation)ruleIterator.next();
          if( rule != null )
          {
            StringMap activityKeys = rule.getActivityKeys();

            if (oLog.isInfoEnabled())
              oLog.info("Found trigger activity " + activityKeys.toString() +
                " for action " + ((aAction.equals(sActionSave)) ? "SAVE" : "DELETE") +
                " on page " + aInstancePage.getReference() +
                " of class " + topLevelClass );

            boolean bPopContext = true;
            // A fresh declarative context is pushed for each rule and stays pushed only if the
            // activity started, so the activity owns it from then on.
            final ClipboardPage declarativeContext =
              thread.getDeclarativeContext().newContext();
            try
            {
              StringMap whenRuleKeys = rule.getWhenRuleKeys();
              if (whenRuleKeys != null) {
                boolean result = ChainingEngine.evaluateWhen( aTools, rule.getWhenRuleKeys(), aInstancePage, 5 );
                if( !result )
                {
                  if( oLog.isDebugEnabled() )
                    oLog.debug( "Trigger - When returned false; skipping chaining rule." );
                  // continue still runs the finally block, so a rule skipped by its When condition
                  // pops its context.
                  continue;
                }

              }

              declarativeContext.putString("pyDeclarativeRuleKey", rule.getRuleKey());
              declarativeContext.putString("pyTriggerAction", rule.getOriginalAction());

              // Always true because null aTools returned at the top of the method.
              if (aTools != null) {
                PegaAPI pega = (PegaAPI)aTools;
                String ruleSet = rule.getRuleSet();
                String type = RuleDeclareUtil.eventType("Rule-Declare-Trigger");
                if (pega.isTraceEnabled(type, ruleSet)) {
                  pega.logTraceEvent(type, type, null, ruleSet, rule.getRuleKey(), (aAction.equals(sActionSave)) ? "SAVE" : "DELETE", false, aInstancePage, null, declarativeContext);
                }
              }

              ChainingEngine.runActivity( activityKeys, aInstancePage,
                  rule.getEvaluationMethod(), rule.getFlavor(), aTools );
              // Cleared only after runActivity returns normally; if the activity throws, the
              // finally block pops the context.
              bPopContext = false;
            }
            finally
            {
              if (bPopContext)
              {
                thread.getDeclarativeContext().popContext();
              }
            }
          }
        }
      }
    }
    else
    {
      if( oLog.isDebugEnabled() )
      {
        oLog.debug( "No action network found for page " + aInstancePage.getReference() +
            " of class " + topLevelClass );
      }
    }
  }
}
