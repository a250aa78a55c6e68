/*
 * Reads a Rule-Declare-Expressions definition page into an immutable description and answers the
 * rule engine's questions about it. ExpressionRuleImpl is a thin wrapper: constructImmutable
 * installs or reinitializes an ExpressionRuleImmut, and nearly every public method casts the
 * immutable and delegates to it. The immutable parses the evaluation mode (.pyMode), the context
 * behavior (Bound, Contained or Free) with its optional class filter list, the target property and
 * the activity keys in applyFullImplDefinition. Its getters and checks read those fields, so they
 * return nulls or defaults until that parsing has run, and most public getters call validateUse
 * first. For context-flexible rules it also decides whether the rule applies in a given evaluation
 * context and which base context a matched change reference should be loaded from.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ExpressionRule;
import com.lanritec.belvarex.exec.external.util.MemoryEstimation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.declare.ITrackableReference;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExpressionRuleImpl extends DeclarativeRuleImpl implements ExpressionRule
{
   /**
    * Registers this class's version identifier with ModuleVersion when the class is loaded.
    */
   static
   {
      ModuleVersion.register("$Id: ExpressionRuleImpl.java 172964 2016-01-28 09:22:26Z devuser $");
   }
  
   private static final LogHelper oLog = new LogHelper(ExpressionRuleImpl.class);
   
   public ExpressionRuleImpl(IPRThread aThread, StringMap aDefinition, DeclarativeCacheManagerImpl aManager) throws DatabaseException
   {
      super(aThread, aDefinition, aManager);
   }
   
   /**
    * On the first call no immutable exists, so a new ExpressionRuleImmut bound to this wrapper is
    * created and stored. On later calls the existing immutable is reinitialized in place from the
    * new definition, so the same object keeps being returned by getImmutable.
    */
   protected void constructImmutable(BaseRuleImpl aOwningRule, IPRThread aThread, StringMap aDefinition, boolean aTempDecisionRule, DeclarativeCacheManagerImpl aManager)
      throws DatabaseException
   {
      BaseRuleImmut immutable = getImmutable();
      
      if (immutable == null)
      {
         immutable = new ExpressionRuleImmut(this, aThread, aDefinition, aManager);
         setImmutable(immutable);
      }
      else
      {
         immutable.initialize(this, aThread, aDefinition, aTempDecisionRule);
      }
   }
   
   /**
    * Like the other delegating methods below, this casts the immutable to ExpressionRuleImmut,
    * relying on constructImmutable having installed that type when no immutable was set.
    */
   protected PropertyReference.I extractLoadContext(PropertyReference.I aMatchingReference, AtomicChangeReferenceImpl aMatchingChangeRef)
   {
      return ((ExpressionRuleImmut)getImmutable()).extractLoadContext(aMatchingReference, aMatchingChangeRef);
   }
   
   /**
    * Pairs the evaluation mode name with the single-letter code that getLegacyInvocationMode later
    * returns.
    */
   static class EvaluationModeDescription
   {
      String                     mString                     = null;
      char                       mLegacyVariableDescription  = 0;
   }
   
   /**
    * Maps .pyMode to a mode name and letter code: INPUTSCHANGE 'i', MISSINGOREMPTY 'e', MISSING
    * 'm', ALWAYS 'a', RULECOLLECTION 'c', PROCEDURAL 'p'. A missing property, a null value or any
    * other string falls back to INPUTSCHANGE with 'i' and is logged with the instance key, so the
    * result is never null. For example, "MISSING" yields ("MISSING", 'm'), while "missing" in
    * lower case is unknown and yields ("INPUTSCHANGE", 'i').
    */
   static EvaluationModeDescription getEvaluationModeDescription(ClipboardPage aInstance)
   {
      EvaluationModeDescription result = new EvaluationModeDescription();

      {
         ClipboardProperty propTrackMode = aInstance.getIfPresent(".pyMode");
         if (propTrackMode == null)
         {
            oLog.info("Malformed Rule-Declare-Expressions definition (" + aInstance.getString("pzInsKey") + "): Missing .pyMode; assuming When Inputs Change");
            result.mString = "INPUTSCHANGE";
            result.mLegacyVariableDescription = 'i';
         }
         else
         {
            String sValue = propTrackMode.getStringValue();
            if (sValue == null)
            {
               oLog.info("Malformed Rule-Declare-Expressions definition (" + aInstance.getString("pzInsKey") + "): Value of .pyMode is null; assuming When Inputs Change");
               result.mString = "INPUTSCHANGE";
               result.mLegacyVariableDescription = 'i';
            }
            else if (sValue.equals("INPUTSCHANGE"))
            {
               result.mString = sValue;
               result.mLegacyVariableDescription = 'i';
            }
            else if (sValue.equals("MISSINGOREMPTY"))
            {
               result.mString = sValue;
               result.mLegacyVariableDescription = 'e';
            }
            else if (sValue.equals("MISSING"))
            {
               result.mString = sValue;
               result.mLegacyVariableDescription = 'm';
            }
            else if (sValue.equals("ALWAYS"))
            {
               result.mString = sValue;
               result.mLegacyVariableDescription = 'a';
            }
            else if (sValue.equals("RULECOLLECTION"))
            {
               result.mString = sValue;
               result.mLegacyVariableDescription = 'c';
            }
            else if (sValue.equals("PROCEDURAL"))
            {
               result.mString = sValue;
               result.mLegacyVariableDescription = 'p';
            }
            else
            {
               // Only the unknown-value case logs at warn level; a missing or null .pyMode logs at
               // info level.
               oLog.warn("Malformed Rule-Declare-Expressions definition (" + aInstance.getString("pzInsKey") + "): Value of .pyMode is unknown value \"" + sValue + "\"; assuming When Inputs Change");
               result.mString = "INPUTSCHANGE";
               result.mLegacyVariableDescription = 'i';
            }
         }
      }
      
      return result;
   }
   
   protected boolean isCompatibleWithTopLevelPageClass(IPRThread aThread, String aTopLevelPageClass)
   {
      return ((ExpressionRuleImmut)getImmutable()).isCompatibleWithTopLevelPageClass(aThread, aTopLevelPageClass);
   }
   
   public boolean usesFirstMatchInParent()
   {
       return ((ExpressionRuleImmut)getImmutable()).usesFirstMatchInParent();
   }

   public String getInvocationMode()
   {
      return ((ExpressionRuleImmut)getImmutable()).getInvocationMode();
   }

   public String getContextBehavior()
   {
      return ((ExpressionRuleImmut)getImmutable()).getContextBehavior();
   }

   public char getLegacyInvocationMode()
   {
      return ((ExpressionRuleImmut)getImmutable()).getLegacyInvocationMode();
   }

   public String getTargetProperty()
   {
      return ((ExpressionRuleImmut)getImmutable()).getTargetProperty();
   }

   public boolean isNewRule()
   {
      return ((ExpressionRuleImmut)getImmutable()).isNewRule();
   }

   public StringMap getActivityKeys(int aIndex)
   {
      return ((ExpressionRuleImmut)getImmutable()).getActivityKeys(aIndex);
   }
   
   public ITrackableReference getTargetReference(AtomicChangeReference aReference)
   {
      return ((ExpressionRuleImmut)getImmutable()).getTargetReference(aReference);
   }
   
   /**
    * Holds the parsed definition shared by every wrapper call; its fields are set only in
    * applyFullImplDefinition.
    */
   public static class ExpressionRuleImmut extends DeclarativeRuleImpl.DeclarativeRuleImmut implements ExpressionRule
   {
      static
      {
         ModuleVersion.register("$Id: ExpressionRuleImpl.java 172964 2016-01-28 09:22:26Z devuser $");
      }
     
      private static final LogHelper oLog = new LogHelper(ExpressionRuleImmut.class);

      private String                      mInvocationMode;
      private char                        mLegacyEvaluationMode;
      private String                     mTargetProperty;
      private StringMap                   mActivityKeys;
      private String                     mContextBehavior;
      /**
       * True only when the Contained filter behavior resolved to Include; it decides what a match
       * in mFlexibleClassList means in isCompatibleWithTopLevelPageClass.
       */
      private boolean                     mFlexibleListIsInclusive;
      /**
       * Null unless the rule is Contained and the chosen include or exclude list property is
       * present on the definition.
       */
      private List<String>              mFlexibleClassList;
      private boolean                     mUsesFirstMatchInParent;
      private boolean                     isNewRule;

      public ExpressionRuleImmut(BaseRuleImpl aOwningRule, IPRThread aThread, StringMap aDefinition, DeclarativeCacheManagerImpl aManager) throws DatabaseException
      {
         super(aOwningRule, aThread, aDefinition, aManager);
      }
      
      public final String getObjClass()
      {
         return "Rule-Declare-Expressions";
      }
      
      /**
       * Parses the definition into this object's fields and returns aPurpose unchanged. The
       * context behavior is normalized to one of three strings, and the class filter list is read
       * only for Contained rules.
       */
      protected String applyFullImplDefinition(BaseRuleImpl aOwningRule, ClipboardPage aInstance, String aPurpose)
      {
         EvaluationModeDescription evaluationModeDescription = ExpressionRuleImpl.getEvaluationModeDescription(aInstance);
         String sContextBehavior   = aInstance.getStringIfPresent(".pyContextBehavior");
         
         boolean bFlexibleInclusive = false;
         List lstFilterClasses = null;
         // A definition without .pyContextBehavior is treated as Bound.
         if (sContextBehavior == null)
         {
            oLog.info("Detected older rule, lacking pyContextBehavior. Assuming bound definition.");
            sContextBehavior = "Bound";
         }
         else if (sContextBehavior.equals("Bound"))
         {
            sContextBehavior = "Bound";
         }
         else if (sContextBehavior.equals("Contained"))
         {
            // A Contained rule must have an empty page context; otherwise parsing stops with an
            // IllegalStateException before any field is assigned.
            if (!getPageContext().equals(""))
            {
               throw new IllegalStateException("A context-flexible expression may not have a page context.");
            }
            sContextBehavior = "Contained";
            
            String sFilterBehavior = aInstance.getStringIfPresent(".pyContextClassFiltering");
            
            // The constant-first equals tolerates a missing .pyContextClassFiltering, which then
            // falls through to the warning and defaults to Include.
            if ("Include".equals(sFilterBehavior))
            {
               sFilterBehavior = "Include";
            }
            else if ("Exclude".equals(sFilterBehavior))
            {
               sFilterBehavior = "Exclude";
            }
            else
            {
               oLog.warn("Unknown filter behavior \"" + sFilterBehavior + "\"; assuming Inclusive");
               sFilterBehavior = "Include";
            }
            
            ClipboardProperty propList = null;
            
            if (sFilterBehavior.equals("Include"))
            {
               propList = aInstance.getIfPresent(".pyContextClassesInclude");
               bFlexibleInclusive = true;
            }
            else
            {
               propList = aInstance.getIfPresent(".pyContextClassesExclude");
            }
            
            // Clipboard list values are read with one-based indexes, so a list of size 3 is read
            // at indexes 1, 2 and 3. An absent list leaves lstFilterClasses null.
            if (propList != null)
            {
               lstFilterClasses = new ArrayList<String>();
               
               for (int i = 0; i < propList.size(); i++)
               {
                  lstFilterClasses.add(propList.getStringValue(i+1));
               }
            }
         }
         else if (sContextBehavior.equals("Free"))
         {
            sContextBehavior = "Free";
         }
         else
         {
            oLog.warn("Unknown context behavior value \"" + sContextBehavior + "\"; assuming bound.");
            sContextBehavior = "Bound";
         }
         
         mInvocationMode   = evaluationModeDescription.mString;
         mContextBehavior  = sContextBehavior;
         mFlexibleListIsInclusive = bFlexibleInclusive;
         mFlexibleClassList = lstFilterClasses;
         mLegacyEvaluationMode = evaluationModeDescription.mLegacyVariableDescription;
         mTargetProperty = aInstance.getString("pyTargetProperty");
         // Marks the rule as new only when the expression type selector is exactly EXPRESSIONEW.
         isNewRule = "EXPRESSIONEW".equals(aInstance.getString(".pyExpressionTypeSelector"));
         // The activity key map always holds four entries, and getActivityKeys only serves it at
         // index 0.
         mActivityKeys = new HashStringMap();
         mActivityKeys.putString("pxObjClass", aInstance.getClassName());
         mActivityKeys.putString("pyClassName", aInstance.getString("pyClassName"));
         mActivityKeys.putString("pyTargetProperty", mTargetProperty);
         mActivityKeys.putString("pyPageContext", getPageContext());
         // True only when the default expression's type is FIRSTMATCHINPARENTS.
         mUsesFirstMatchInParent = aInstance.getString(".pyDefaultExpression.pyExpressionType").equals("FIRSTMATCHINPARENTS");
         
         return aPurpose;
      }
      
      public boolean usesFirstMatchInParent()
      {
          return mUsesFirstMatchInParent;
      }
      
      /**
       * A definition with no .pyWillChange property is treated as a stub.
       */
      protected boolean isStubDefinition(ClipboardPage aDefinition)
      {
         return !aDefinition.containsKey(".pyWillChange");
      }
      
      public int getScope()
      {
         return 1;
      }
      
      public String getInvocationMode()
      {
         return mInvocationMode;
      }
      
      /**
       * Builds the watched ("When") references from .pyDefaultExpression.pyWhenChange. Only Bound
       * rules emit context-bound references; Contained and Free both emit unbound ones. This reads
       * mContextBehavior directly, so parsing must already have set it.
       */
      protected List extractWatchReferencesForDeclarativeRule(BaseRuleImpl aOwningRule, IPRThread aThread, ClipboardPage aDefinition)
      {
         boolean bContextBound = true;
         
         if (!mContextBehavior.equals("Bound"))
         {
            bContextBound = false;
         }
         
         return ReferenceEmitter.getReferences(aOwningRule, aDefinition, ".pyDefaultExpression.pyWhenChange", "When",  getAppliesTo(), mManager, bContextBound);
      }
      
      /**
       * Builds the target ("Will") references from .pyWillChange with the same bound rule as the
       * watched references.
       */
      protected List extractTargetReferences(BaseRuleImpl aOwningRule, ClipboardPage aDefinition)
      {
         boolean bContextBound = true;
         
         if (!mContextBehavior.equals("Bound"))
         {
            bContextBound = false;
         }
         
         return ReferenceEmitter.getReferences(aOwningRule, aDefinition, ".pyWillChange", "Will", getAppliesTo(), mManager, bContextBound);
      }
      
      public String getContextBehavior()
      {
         validateUse();
         return mContextBehavior;
      }
      
      /**
       * Both flexible-list accessors are private and used only by
       * isCompatibleWithTopLevelPageClass.
       */
      private boolean getFlexibleListIsInclusive()
      {
         validateUse();
         return mFlexibleListIsInclusive;
      }
      
      private List getFlexibleClassList()
      {
         validateUse();
         return mFlexibleClassList;
      }
      
      public int getLegacyFlavorConst()
      {
         return 1;
      }
      
      public char getLegacyInvocationMode()
      {
         validateUse();
         return mLegacyEvaluationMode;
      }
      
      public String getTargetProperty()
      {
         validateUse();
         return mTargetProperty;
      }
      
      public boolean isNewRule() {
          validateUse();
          return isNewRule;
      }
      
      /**
       * The index is checked before validateUse, so any index other than 0 throws
       * IllegalStateException.
       */
      public StringMap getActivityKeys(int aIndex)
      {
         if (aIndex != 0)
         {
            throw new IllegalStateException("Invalid activity key index for RDE");
         }
         validateUse();
         return mActivityKeys;
      }
      
      /**
       * Expression rules carry no when-rule keys, so this always returns null.
       */
      public StringMap getWhenRuleKeys()
      {
         return null;
      }
      
      /**
       * Scans mTargetReferences in order and returns the first entry whose matches accepts the
       * change reference, or null when none does. The cast means aReference must be an
       * AtomicChangeReferenceImpl.
       */
      public final ITrackableReference getTargetReference(AtomicChangeReference aReference)
      {
         validateUse();
         for (int i = 0; i < mTargetReferences.size(); i++)
         {
            ITrackableReferenceAPI itrEntry = mTargetReferences.get(i);
            
            if (itrEntry.matches((AtomicChangeReferenceImpl)aReference))
            {
               return itrEntry;
            }
         }
         
         return null;
      }
      
      /**
       * Bound rules use the inherited check. For other rules, a non-empty page context must be a
       * suffix of the evaluation context reference. Because applyFullImplDefinition rejects a
       * Contained rule with a page context, these page-context checks can only apply to Free
       * rules.
       */
      protected final boolean isApplicableInThisContext(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aEvaluationContextReference)
      {
         if (getContextBehavior().equals("Bound"))
         {
            return super.isApplicableInThisContext(aThread, aTopLevelPage, aEvaluationContextReference);
         }
         
         String sPageContext = this.getPageContext();
         PropertyReference.I prPageContext = null;
         
         if (!sPageContext.equals(""))
         {
            prPageContext  = PropertyReferencePool.get(sPageContext, true);
            
            if (!aEvaluationContextReference.endsWith(prPageContext, false))
            {
               if (oLog.isDebugEnabled())
               {
                  oLog.debug("Not including " + getHandle() + ", as the eval context reference (" + aEvaluationContextReference + ") does not match the rule's page context (" + prPageContext + ")");
               }
               return false;
            }
         }
         
         // This repeats the emptiness test above, so prPageContext is non-null here. The
         // subReference bounds come from the two sizes; for example, a 4-element evaluation
         // reference and a 2-element page context give subReference(1, 3). The class found by
         // walking that reference must have a runtime declarative class that considers this rule's
         // handle.
         if (!sPageContext.equals(""))
         {
            PropertyReference.I prEvalThis      = aEvaluationContextReference.subReference(1, aEvaluationContextReference.size() - prPageContext.size() + 1);
            String sClassCheck   = ReferenceEmitter.getClassByWalking(aThread, aTopLevelPage, prEvalThis, true);
            RuntimeDeclarativeClass rdcCheck = mManager.getRuntimeClass(aThread, sClassCheck);
            if (rdcCheck == null)
            {
               return false;
            }
            if (!rdcCheck.considersInsKey(getHandle()))
            {
               return false;
            }
         }
         
         // Finally the top-level page class must be compatible; for Free rules that check always
         // returns true.
         return isCompatibleWithTopLevelPageClass(aThread, aTopLevelPage.getClassName());
      }
      
      /**
       * Only the INPUTSCHANGE code 'i', which is also the fallback for missing or unknown modes,
       * counts as forward chaining.
       */
      protected boolean isForwardChaining()
      {
         return getLegacyInvocationMode() == 'i';
      }
      
      /**
       * Bound rules have no separate load context and return null. Otherwise the search order is:
       * this rule's target reference for the change, then this rule's watched references, then the
       * walking references of a decision rule that produced the change. The first reference that
       * fits supplies the base context. The FlexibleReference casts assume that references emitted
       * for non-Bound rules are flexible.
       */
      protected PropertyReference.I extractLoadContext(PropertyReference.I aMatchingReference, AtomicChangeReferenceImpl aMatchingChangeRef)
      {
         if (getContextBehavior().equals("Bound"))
         {
            return null;
         }
         
         FlexibleReference frMatch = null;
         
         FlexibleReference frCandidate = (FlexibleReference)getTargetReference(aMatchingChangeRef);
         if (frCandidate != null)
         {
            if (frCandidate.fitsReference(aMatchingReference))
            {
               frMatch = frCandidate;
            }
         }
         
         // Changes that came from a decision rule skip this rule's own watches and go straight to
         // that rule's walking references below.
         if (frMatch == null && !(aMatchingChangeRef.getRule() instanceof DecisionRuleImpl))
         {
            List lstMatchingWatches = this.getTrackingReferences(aMatchingChangeRef);
            
            if (lstMatchingWatches != null)
            {
               // The loop stops at the first fitting watch because frMatch becomes non-null.
               for (int i = 0; i < lstMatchingWatches.size() && frMatch == null; i++)
               {
                  frCandidate = (FlexibleReference)lstMatchingWatches.get(i);
                  
                  if (frCandidate != null)
                  {
                     if (frCandidate.fitsReference(aMatchingReference))
                     {
                        frMatch = frCandidate;
                     }
                  }
               }
            }
         }
         
         if (frMatch == null)
         {
            // For a decision-rule change, a null watch list or no fitting walking reference falls
            // through to the exception after this block.
            BaseRuleImpl brCheck = aMatchingChangeRef.getRule();
            
            if (brCheck instanceof DecisionRuleImpl)
            {
               List lstMatchingWatches = brCheck.getTrackingReferences(aMatchingChangeRef);
               if (lstMatchingWatches == null)
               {
                  throw new IllegalStateException("Unable to locate ITrackalbeReference for a previously located change reference: " + aMatchingReference);
               }
               
               for (int i = 0; i < lstMatchingWatches.size(); i++)
               {
                  WalkingReference wrMatch = (WalkingReference)lstMatchingWatches.get(i);
                  
                  if (wrMatch.fitsReference(aMatchingReference))
                  {
                     return wrMatch.getBaseContext(aMatchingReference);
                  }
               }
            }
            
            // Reached when no target, watch or walking reference fits the reference that was
            // already matched.
            throw new IllegalStateException("Unable to locate ITrackalbeReference for a previously located change reference: " + aMatchingReference);
         }
         
         return frMatch.getBaseContext(aMatchingReference);
      }
      
      /**
       * Calling this for a Bound rule throws, and Free rules accept any class. For Contained
       * rules, the applies-to class and its descendants always match. Otherwise, the first listed
       * class that equals or is an ancestor of the page class returns the inclusive flag, and no
       * match returns its opposite. For example, with Include [A] a subclass of A gives true and
       * an unrelated class false, while with Exclude [A] those cases give false and true.
       */
      protected boolean isCompatibleWithTopLevelPageClass(IPRThread aThread, String aTopLevelPageClass)
      {
         String sBehavior = getContextBehavior();
         
         if (sBehavior.equals("Bound"))
         {
            throw new IllegalStateException("Implementation error: This function not for use with context-bound configurations.");
         }
         else if (sBehavior.equals("Free"))
         {
            return true;
         }
         
         ClassInfo  ciAppliesToDef = aThread.getDictionary().getClassInfo(getAppliesTo());
         
         if (ciAppliesToDef.getClassName().equals(aTopLevelPageClass) || ciAppliesToDef.isAncestorOf(aTopLevelPageClass))
         {
            return true;
         }
         else
         {
            boolean bReturnValueOnMatch = getFlexibleListIsInclusive();
            
            List lstFlexibleClassList = getFlexibleClassList();
            
            // With no list at all, the method returns false for Include and true for Exclude.
            if (lstFlexibleClassList != null)
            {
               for (int i = 0; i < lstFlexibleClassList.size(); i++)
               {
                  String sSpecifiedClass = (String)(lstFlexibleClassList.get(i));
                  // Class information is looked up for each listed class before the exact-name
                  // test, so every entry visited gets a dictionary lookup.
                  ClassInfo  ciSpecifiedClass = aThread.getDictionary().getClassInfo(sSpecifiedClass);
                  
                  if (sSpecifiedClass.equals(aTopLevelPageClass))
                  {
                     return bReturnValueOnMatch;
                  }
                  if (ciSpecifiedClass.isAncestorOf(aTopLevelPageClass))
                  {
                     return bReturnValueOnMatch;
                  }
               }
            }
            
            return !bReturnValueOnMatch;
         }
      }
      
      /**
       * Adds this class's share to the inherited estimate: a fixed charge for eight fields, map
       * overhead plus one entry and two strings per activity key, list overhead plus one entry and
       * one string per filter class, and the three string fields.
       */
      public int estimateDataSize()
      {
         int size = super.estimateDataSize();
         MemoryEstimation estimator = PREngineProvider.getExec().getMemoryEstimator();
         
         // per-field overhead of this class
         size += 8 * estimator.getSizeOfField();
         if (mActivityKeys != null)
         {
            size += estimator.getHashMapOverhead();
            Iterator iter = mActivityKeys.entrySet().iterator();
            while (iter.hasNext())
            {
               Map.Entry entry = (Map.Entry) iter.next();
               size += estimator.getHashMapEntryOverhead();
               size += estimator.estimateString((String) entry.getKey(), true, false);
               size += estimator.estimateString((String) entry.getValue(), true, false);
            }
         }
         if (mFlexibleClassList != null)
         {
            size += estimator.getArrayListOverhead();
            for (String entry : mFlexibleClassList)
            {
               size += estimator.getArrayListEntryOverhead();
               size += estimator.estimateString((String) entry, true, false);
            }
         }
         
         size += estimator.estimateString(mContextBehavior, true, false);
         size += estimator.estimateString(mInvocationMode, true, false);
         size += estimator.estimateString(mTargetProperty, true, false);
         
         return size;
      }

       /**
        * Returns false, so instances of this rule type never report legacy non-upgraded instances.
        */
       @Override
       protected boolean canHaveLegacyNonUpgradedInstances()
       {
           return false;
       } 
   }
   
}
