/*
 * Holds the parsed settings of a Rule-Declare-Expressions definition and answers the declarative
 * engine's questions about where and when the rule applies. applyFullImplDefinition reads the
 * definition page once, replacing missing or unknown mode and context values with logged defaults,
 * then assigns every field inside one synchronized block that the getters also lock. The context
 * behavior decides whether target and watch references are built as BoundReference or
 * FlexibleReference objects. For any behavior other than Bound, isApplicableInThisContext,
 * extractLoadContext and isCompatibleWithTopLevelPageClass do their own context checks instead of
 * deferring to the superclass, and FlexibleReference calls back into isForwardChaining and
 * isCompatibleWithTopLevelPageClass to decide its matches.
 */
package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExpressionRule extends DeclarativeRule {
   public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
   public static final String VERSION = ModuleVersion.register("$Id: ExpressionRule.java,v 1.4 2007/05/01 23:55:15 devuser Exp $");
   
   private static final LogHelper oLog = new LogHelper(ExpressionRule.class);
   
   /**
    * After applyFullImplDefinition this is one of INPUTSCHANGE, MISSINGOREMPTY, MISSING, ALWAYS or
    * RULECOLLECTION.
    */
   private String            mInvocationMode;
   /**
    * Unmodifiable list built from .pyWillChange, holding BoundReference objects when the context
    * behavior is Bound and FlexibleReference objects otherwise.
    */
   private List              mTargetReferences;
   /**
    * Single-letter code set alongside mInvocationMode: 'i', 'e', 'm', 'a' or 'c' for the five
    * modes in that order.
    */
   private char              mLegacyEvaluationMode;
   private String            mTargetProperty;
   private StringMap         mActivityKeys;
   /**
    * Only "Bound", "Contained" or "Free" is ever stored; any other definition value is replaced by
    * "Bound".
    */
   private String            mContextBehavior;
   /**
    * True only for Contained rules whose filtering is Include, including the case where an unknown
    * filter value falls back to Include.
    */
   private boolean           mFlexibleListIsInclusive;
   /**
    * Class names from the include or exclude list; null unless the rule is Contained and the
    * chosen list property is present.
    */
   private List              mFlexibleClassList;
   
   public ExpressionRule(PRThreadImpl aThread, StringMap aDefinition) throws DatabaseException {
      super(aThread, aDefinition);
   }
   
   public final String getObjClass() {
      return "Rule-Declare-Expressions";
   }

   /**
    * Each missing or unrecognized setting is logged and defaulted rather than rejected; the only
    * failure is a non-empty page context on a Contained or Free rule. Everything is first computed
    * into locals, so a thrown exception leaves the previously published fields unchanged.
    */
   protected void applyFullImplDefinition(ClipboardPage aInstance) {
      String sMode = null;
      char cLegacyVal = 0;
      
      // A missing .pyMode, a null value and an unknown value all end up as INPUTSCHANGE with
      // legacy code 'i'.
      ClipboardProperty propTrackMode = aInstance.getIfPresent(".pyMode");
      if (propTrackMode == null) {
         oLog.warn("Malformed Rule-Declare-Expressions definition (" + this.getInsKey() + "): Missing .pyMode; assuming When Inputs Change");
         sMode = "INPUTSCHANGE";
         cLegacyVal = 'i';
      } else {
         String sValue = propTrackMode.getStringValue();
         if (sValue == null) {
            oLog.warn("Malformed Rule-Declare-Expressions definition (" + this.getInsKey() + "): Value of .pyMode is null; assuming When Inputs Change");
            sMode = "INPUTSCHANGE";
            cLegacyVal = 'i';
         } else if (sValue.equals("INPUTSCHANGE")) {
            sMode = sValue;
            cLegacyVal = 'i';
         } else if (sValue.equals("MISSINGOREMPTY")) {
            sMode = sValue;
            cLegacyVal = 'e';
         } else if (sValue.equals("MISSING")) {
            sMode = sValue;
            cLegacyVal = 'm';
         } else if (sValue.equals("ALWAYS")) {
            sMode = sValue;
            cLegacyVal = 'a';
         } else if (sValue.equals("RULECOLLECTION")) {
            sMode = sValue;
            cLegacyVal = 'c';
         } else {
            oLog.warn("Malformed Rule-Declare-Expressions definition (" + this.getInsKey() + "): Value of .pyMode is unknown value \""
                  + sValue + "\"; assuming When Inputs Change");
            sMode = "INPUTSCHANGE";
            cLegacyVal = 'i';
         }
      }

      String sContextBehavior = aInstance.getStringIfPresent(".pyContextBehavior");
      boolean bFlexibleInclusive = false;
      List lstFilterClasses = null;
      // A missing value marks an older definition and is treated exactly like an explicit "Bound",
      // as is any unrecognized value below.
      if (sContextBehavior == null) {
         oLog.info("Detected older rule, lacking pyContextBehavior. Assuming bound definition.");
         sContextBehavior = "Bound";
      } else if (sContextBehavior.equals("Bound")) {
         sContextBehavior = "Bound";
      } else if (sContextBehavior.equals("Contained")) {
         // Contained and Free rules refuse a page context: this throws IllegalStateException
         // before any field is assigned.
         if (this.getPageContext().equals("") == false) {
            throw new IllegalStateException("A context-flexible expression may not have a page context.");
         }
         sContextBehavior = "Contained";
         String sFilterBehavior = aInstance.getStringIfPresent(".pyContextClassFiltering");
         // Calling equals on the literal tolerates a null value, which like any unknown value is
         // logged and treated as Include.
         if ("Include".equals(sFilterBehavior)) {
            sFilterBehavior = "Include";
         } else if ("Exclude".equals(sFilterBehavior)) {
            sFilterBehavior = "Exclude";
         } else {
            oLog.warn("Unknown filter behavior \"" + sFilterBehavior + "\"; assuming Inclusive");
            sFilterBehavior = "Include"; 
         }
         
         ClipboardProperty propList = null;
         // Only the list belonging to the chosen filter is read; the other list property is
         // ignored.
         if (sFilterBehavior.equals("Include")) {
            propList = aInstance.getIfPresent(".pyContextClassesInclude");
            bFlexibleInclusive = true;
         } else {
            propList = aInstance.getIfPresent(".pyContextClassesExclude");
         }
         
         // If the chosen list is absent the list stays null, so for a class outside applies-to
         // isCompatibleWithTopLevelPageClass returns false under Include and true under Exclude.
         if (propList != null) {
            lstFilterClasses = new ArrayList();
            for(int i = 0; i < propList.size(); i++) {
               // List values on a ClipboardProperty are read by 1-based index, so i+1 visits
               // positions 1 through size.
               lstFilterClasses.add(propList.getStringValue(i+1));
            }
         }
      } else if (sContextBehavior.equals("Free")) {
         if (this.getPageContext().equals("") == false) {
            throw new IllegalStateException("A context-free expression may not have a page context.");
         }
         sContextBehavior = "Free";
      } else {
         oLog.warn("Unknown context behavior value \"" + sContextBehavior + "\"; assuming bound.");
         sContextBehavior = "Bound";
      }
      
      
      // Every field is written together under the same monitor the getters lock, so a synchronized
      // getter sees either all old or all new values, never a mode from one definition mixed with
      // references from another.
      synchronized(this) {
         //-- context behavior must be set before the target references are extracted.
         mInvocationMode = sMode;
         mContextBehavior = sContextBehavior;
         mFlexibleListIsInclusive = bFlexibleInclusive;
         mFlexibleClassList = lstFilterClasses;
         mTargetReferences = Collections.unmodifiableList(extractTargetReferences(aInstance));
         mLegacyEvaluationMode = cLegacyVal;
         
         mTargetProperty = aInstance.getString("pyTargetProperty");
         // A new map is built on each apply and getActivityKeys hands out this same instance
         // rather than a copy.
         mActivityKeys = new HashStringMap();
         mActivityKeys.putString("pxObjClass", aInstance.getClassName());
         mActivityKeys.putString("pyClassName", aInstance.getString("pyClassName"));
         mActivityKeys.putString("pyTargetProperty", mTargetProperty);
         mActivityKeys.putString("pyPageContext", this.getPageContext()); 
      }
   }
   
   /**
    * A definition without .pyWillChange counts as a stub; full definitions need it because
    * extractTargetReferences reads it with getProperty.
    */
   protected boolean isStubDefinition(ClipboardPage aDefinition) {
      return (aDefinition.getIfPresent(".pyWillChange") == null);
   }

   public int getScope() {
      return 1;
   }

   public String getInvocationMode()  {
      synchronized(this) { return mInvocationMode; }
   }
   
   public List getTargetReferences() {
      synchronized(this) { return mTargetReferences; }
   }
   
   /**
    * Builds one "When" reference per entry of .pyDefaultExpression.pyWhenChange, using the same
    * Bound or Flexible choice as extractTargetReferences. It reads mContextBehavior directly, so
    * that field must already be set; a null value throws NullPointerException at equals.
    */
   protected ArrayList extractWatchReferencesForDeclarativeRule(PRThreadImpl aThread, ClipboardPage aDefinition) {
      ArrayList alResults = new ArrayList();
      ClipboardProperty propCollection = aDefinition.getProperty(".pyDefaultExpression.pyWhenChange");
      boolean bContextBound = true;
      if (this.mContextBehavior.equals("Bound") == false) {
         bContextBound = false;
      }

      for(int j = 0; j < propCollection.size(); j++) {
         if (bContextBound) {
            alResults.add(new BoundReference(this, getAppliesTo(), propCollection.getPageValue(j+1), "When"));
         } else {
            alResults.add(new FlexibleReference(this, getAppliesTo(), propCollection.getPageValue(j+1), "When"));
         }
      }      
      return alResults;
   }

   /**
    * Builds one "Will" reference per .pyWillChange entry, choosing the class by context behavior;
    * it is called inside the synchronized block just after mContextBehavior is assigned, which is
    * why that order matters.
    */
   protected ArrayList extractTargetReferences(ClipboardPage aDefinition) {
      ArrayList alResults = new ArrayList();
      ClipboardProperty propCollection = aDefinition.getProperty(".pyWillChange");
      boolean bContextBound = true;
      if (this.mContextBehavior.equals("Bound") == false) {
         bContextBound = false;
      }
      
      for(int j = 0; j < propCollection.size(); j++) {
         if (bContextBound) {
            alResults.add(new BoundReference(this, getAppliesTo(), propCollection.getPageValue(j+1), "Will"));
         } else {
            alResults.add(new FlexibleReference(this, getAppliesTo(), propCollection.getPageValue(j+1), "Will"));
         }
      }
      return alResults;
   }

   public String getContextBehavior() {
      validateUse();
      synchronized(this) { return mContextBehavior; }
   }
   
   private boolean getFlexibleListIsInclusive() {
      validateUse();
      synchronized(this) { return mFlexibleListIsInclusive; } 
   }
   
   private List getFlexibleClassList() {
      validateUse();
      synchronized(this) { return mFlexibleClassList; }
   }
   
   public int getLegacyFlavorConst() {
      return 1;
   }

   public char getLegacyInvocationMode() {
      validateUse();
      synchronized(this) { return mLegacyEvaluationMode; }
   }

   public String getTargetProperty() {
      validateUse();
      synchronized(this) { return mTargetProperty; }
   }

   /**
    * Only index 0 exists for this rule type; any other index throws IllegalStateException.
    */
   public StringMap getActivityKeys(int aIndex) {
      if (aIndex != 0)
         throw new IllegalStateException("Invalid activity key index for RDE");
      validateUse();
      synchronized(this) { return mActivityKeys; }
   }
   
   public StringMap getWhenRuleKeys() {
      return null;
   }

   /**
    * Linear scan returning the first target reference whose matches accepts the change, or null
    * when none does; for FlexibleReference that test compares only leaf class and normalized leaf
    * property.
    */
   public final ITrackableReference getTargetReference(AtomicChangeReference aReference) {
      validateUse();
      synchronized(this) {
         for(int i = 0; i < this.mTargetReferences.size(); i++) {
            ITrackableReference itrEntry = (ITrackableReference)mTargetReferences.get(i);
            if (itrEntry.matches(aReference)) {
               return itrEntry;
            }
         }
      }
      return null;
   }
   
   /**
    * Bound rules defer entirely to the superclass. Other rules must pass, in order, the
    * page-context suffix check, the runtime-class check on the walked class, and the top-level
    * page class check; failing any returns false.
    */
   protected final boolean isApplicableInThisContext(PRThreadImpl aThread, ClipboardPage aTopLevelPage, PropertyReference aEvaluationContextReference) {
      if (this.getContextBehavior().equals("Bound")) {
         return super.isApplicableInThisContext(aThread, aTopLevelPage, aEvaluationContextReference);
      }
      
      String sPageContext = this.getPageContext();      
      PropertyReference prPageContext = null;
      if (sPageContext.equals("") == false) {
         prPageContext = PropertyReferencePool.get(sPageContext, true);
         if (aEvaluationContextReference.endsWith(prPageContext, false) == false) {
            if (oLog.isDebugEnabled()) {
               oLog.debug("Not including " + getInsKey() + ", as the eval context reference (" + aEvaluationContextReference + ") does not match the rule's page context (" + prPageContext + ")");
            }
            return false;
         }
      }
      
      if (sPageContext.equals("") == false) {
         // With an evaluation reference of 4 elements and a page context of 2, this calls
         // subReference(1, 3), the leading part ahead of the matched suffix, which is then walked
         // from the top-level page to a class name.
         PropertyReference prEvalThis = aEvaluationContextReference.subReference(1, aEvaluationContextReference.size() - prPageContext.size() + 1);
         String sClassCheck = ReferenceEmitter.getClassByWalking(aThread, aTopLevelPage, prEvalThis, true);
         RuntimeDeclarativeClass rdcCheck = DeclarativeCacheManager.getRuntimeClass(aThread, sClassCheck);
         // No runtime declarative data for the walked class, or data that does not consider this
         // rule's key, means the rule does not apply here.
         if (rdcCheck == null) {
            return false;
         }
         if (rdcCheck.considersInsKey(this.getInsKey()) == false) {
            return false;
         }
      }
      
      return this.isCompatibleWithTopLevelPageClass(aThread, aTopLevelPage.getClassName());
   }

   /**
    * A forward-chaining rule is returned by FlexibleReference.getMatchingForwardChaininingRules
    * and rejected by isAutoChainMatch; any other mode gets the opposite treatment.
    */
   protected boolean isForwardChaining() {
      //-- 'i' is the legacy code for When Inputs Change
      return (this.getLegacyInvocationMode() == 'i');
   }

   /**
    * Finds the flexible reference that matched the change and returns its base context; Bound
    * rules always return null. Sources are tried in order: this rule's target reference for the
    * change, then its tracking references, then a DecisionRule's walking references; if all fail,
    * IllegalStateException is thrown.
    */
   protected PropertyReference extractLoadContext(PropertyReference aMatchingReference, AtomicChangeReference aMatchingChangeRef) {
      if (this.getContextBehavior().equals("Bound")) {
         return null;
      }
      
      FlexibleReference frMatch = null;
      // The cast relies on the rule not being Bound, in which case the extract methods build only
      // FlexibleReference objects.
      FlexibleReference frCandidate = (FlexibleReference)getTargetReference(aMatchingChangeRef);
      if (frCandidate != null && frCandidate.fitsReference(aMatchingReference)) {
         frMatch = frCandidate;
      }

      if (frMatch == null) {
         // Takes the first tracking reference whose designated path is a suffix of the changed
         // reference; the loop condition stops as soon as one fits.
         List lstMatchingWatches = getTrackingReferences(aMatchingChangeRef);
         if (lstMatchingWatches != null) {
            for(int i = 0; i < lstMatchingWatches.size() && frMatch == null; i++) {
               frCandidate = (FlexibleReference)lstMatchingWatches.get(i);
               if (frCandidate != null && frCandidate.fitsReference(aMatchingReference)) {
                  frMatch = frCandidate;
               }
            }
         }
      }
      
      if (frMatch == null) {
         // The change can also belong to a DecisionRule; its first walking reference that fits
         // supplies the base context, and any other rule type or no fit throws.
         BaseRule brCheck = aMatchingChangeRef.getRule();
         if (brCheck instanceof DecisionRule) {
            List lstMatchingWatches = brCheck.getTrackingReferences(aMatchingChangeRef);
            if (lstMatchingWatches == null) {
               throw new IllegalStateException("Unable to locate ITrackalbeReference for a previously located change reference: " + aMatchingReference);
            }
            for(int i = 0; i < lstMatchingWatches.size(); i++) {
               WalkingReference wrMatch = (WalkingReference)lstMatchingWatches.get(i);
               if (wrMatch.fitsReference(aMatchingReference)) {
                  return wrMatch.getBaseContext(aMatchingReference);
               }
            }
         }
         throw new IllegalStateException("Unable to locate ITrackalbeReference for a previously located change reference: " + aMatchingReference);
      } else if (frMatch == null) {
         return null;
      } else {
         return frMatch.getBaseContext(aMatchingReference);
      }
   }
   
   /**
    * Must not be called for Bound rules. Free accepts every class; Contained accepts the
    * applies-to class and its descendants, then consults the filter list.
    */
   protected boolean isCompatibleWithTopLevelPageClass(PRThreadImpl aThread, String aTopLevelPageClass) {
      String sBehavior = this.getContextBehavior();
      if (sBehavior.equals("Bound")) {
         throw new IllegalStateException("Implementation error: This function not for use with context-bound configurations.");
      }
      if (sBehavior.equals("Free")) {
         return true;
      }
      
      ClassInfo ciAppliesToDef = aThread.getDictionary().getClassInfo(this.getAppliesTo());
      if (ciAppliesToDef.getClassName().equals(aTopLevelPageClass) || ciAppliesToDef.isAncestorOf(aTopLevelPageClass)) {
         return true;
      }
      
      
      // Example with filter list [A]: under Include, a top-level class A or a descendant gives
      // true and class B gives false; under Exclude, A gives false and B gives true. With no list
      // at all, Include yields false and Exclude yields true.
      boolean bReturnValueOnMatch = this.getFlexibleListIsInclusive(); 
      List lstFlexibleClassList = this.getFlexibleClassList();
      if (lstFlexibleClassList != null) {
         for(int i = 0; i < lstFlexibleClassList.size(); i++) {
            String sSpecifiedClass = (String)lstFlexibleClassList.get(i);
            ClassInfo ciSpecifiedClass = aThread.getDictionary().getClassInfo(sSpecifiedClass);
            if (sSpecifiedClass.equals(aTopLevelPageClass) || ciSpecifiedClass.isAncestorOf(aTopLevelPageClass)) {
               return bReturnValueOnMatch;
            }
         }
      }
      
      return (! bReturnValueOnMatch);
   }
}
