/*
 * Represents one designated property path of a non-Bound expression rule, either a "Will" target
 * or a "When" watch, built from a change-designation page. It decides whether a concrete change
 * reference falls under that path: the reference must end with the designated path, its leading
 * part is walked from the top-level page to a class, that class's runtime declarative data must
 * consider the owning rule's key, and the rule must accept the top-level page class. Matching
 * methods return a shared one-element list holding the owning rule, or null or false when there is
 * no match.
 */
package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.infengine.DeclarativeCommon;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlexibleReference implements ITrackableReference {
   public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
   public static final String VERSION = ModuleVersion.register("$Id: FlexibleReference.java,v 1.5.2.1 2007/05/22 14:21:26 devuser Exp $");
   
   private static final LogHelper oLog = new LogHelper(FlexibleReference.class);
   
   private final ExpressionRule mRule;
   private final String mAppliesToClass;
   private final String mReference;
   private final String mFullDesignatedPath;
   private final String mUnmodifiedPath;
   private final String mChangeClass;
   private final String mChangeProperty;
   private final String mChangeType;
   /**
    * Pooled reference parsed from the designated path; every suffix test and size calculation uses
    * it.
    */
   private final PropertyReference mMaterializedReference;
   /**
    * Built lazily by toString and reused afterwards.
    */
   private String mStringRep;
   /**
    * Unmodifiable one-element list holding mRule, returned by every matching lookup so no list is
    * allocated per call.
    */
   private final List mMatchingRule;

   public FlexibleReference(ExpressionRule aRule, String aAppliesToClass,
         ClipboardPage aChangeDesignationPage, String aChangeType) {
      mRule = aRule;
      mAppliesToClass = aAppliesToClass;
      mReference = aChangeDesignationPage.getString(".pyDesignatedClassPath");
      mFullDesignatedPath = aChangeDesignationPage.getString(".pyFullDesignatedClassPath");
      mUnmodifiedPath = aChangeDesignationPage.getString(".pyUnmodifiedPath");
      mChangeClass = aChangeDesignationPage.getString(".pyDesignatedClass");
      // Stored normalized so that matches can compare it with the change's property passed through
      // the same normalization.
      mChangeProperty = DeclarativeCommon.normalizeChangeProperty(aChangeDesignationPage.getString(".pyDesignatedProperty"));
      mMaterializedReference = PropertyReferencePool.get(mReference, true);
      mChangeType = aChangeType;
      
      ArrayList alMatchingRule = new ArrayList();
      alMatchingRule.add(mRule);
      mMatchingRule = Collections.unmodifiableList(alMatchingRule);
   }

   public String getChangeType() {
      return mChangeType;
   }
   
   public String getLeafChangeClass() {
      return mChangeClass;
   }
   
   public String getLeafChangeProperty() {
      return mChangeProperty;
   }

   /**
    * Reports only for forward-chaining rules (legacy mode 'i'); isAutoChainMatch covers every
    * other mode, and both apply the same isReferenceValid test.
    */
   public List getMatchingForwardChaininingRules(PRThreadImpl aThread, ClipboardPage aTopLevelPage, PropertyReference aChangeReference) {
      if (mRule.isForwardChaining() == false) {
         return null;
      }
      if (this.isReferenceValid(aThread, aTopLevelPage, aChangeReference)) {
         return mMatchingRule;
      }
      return null;
   }

   public boolean isAutoChainMatch(PRThreadImpl aThread, ClipboardPage aTopLevelPage, PropertyReference aChangeReference) {
      if (mRule.isForwardChaining()) {
         return false;
      }
      if (this.isReferenceValid(aThread, aTopLevelPage, aChangeReference)) {
         return true;
      }
      return false;
   }
   
   /**
    * Only references created with change type "Will" can be target matches; "When" references
    * always return false here.
    */
   public boolean isTargetMatch(PRThreadImpl aThread, ClipboardPage aTopLevelPage, PropertyReference aChangeReference) {
      if (mChangeType.equals("Will") == false) {
         return false;
      }
      if (this.isReferenceValid(aThread, aTopLevelPage, aChangeReference)) {
         return true;
      }
      return false;
   }
   
   /**
    * The final step calls isCompatibleWithTopLevelPageClass, which throws for Bound rules; it
    * relies on the owning rule not being Bound, which is when ExpressionRule creates these
    * objects.
    */
   private boolean isReferenceValid(PRThreadImpl aThread, ClipboardPage aTopLevelPage, PropertyReference aChangeReference) {
      if (aChangeReference.endsWith(mMaterializedReference, false) == false) {
         return false;
      }
      
      // Example: a change reference of 5 elements whose designated path has 2 gives
      // subReference(1, 4), the part in front of the matched suffix.
      PropertyReference prEvalThis = aChangeReference.subReference(1, aChangeReference.size() - mMaterializedReference.size() + 1);
      
      String sClassCheck = ReferenceEmitter.getClassByWalking(aThread, aTopLevelPage, prEvalThis, true);
      RuntimeDeclarativeClass rdcCheck = DeclarativeCacheManager.getRuntimeClass(aThread, sClassCheck);
      if (rdcCheck == null) {
         return false;
      }
      if (rdcCheck.considersInsKey(mRule.getInsKey()) == false) {
         return false;
      }
      if (mRule.isCompatibleWithTopLevelPageClass(aThread, aTopLevelPage.getClassName())) {
         return true;
      }
      
      return false;
   }

   /**
    * Ignores the path entirely: only the leaf class and the normalized leaf property have to be
    * equal.
    */
   public boolean matches(AtomicChangeReference aChangeRef) {
      return mChangeClass.equals(aChangeRef.getChangeClass()) && mChangeProperty.equals(DeclarativeCommon.normalizeChangeProperty(aChangeRef.getChangeProperty()));
   }

   /**
    * The text comes only from final fields, so caching it on first use cannot go stale.
    */
   public final String toString() {
      if (mStringRep == null) {
         mStringRep = "[Context-Free] Applies-To Class: " + mAppliesToClass +
            "\nFull Reference: " + mReference + "\nLeaf Class: " + mChangeClass + "\nLeaf Property: " + mChangeProperty;
      }
      return mStringRep;
   }

   public List getAllApplicableRules(PRThreadImpl aThread, ClipboardPage aTopLevelPage, PropertyReference aChangeReference) {
      // The class walk needs a top-level page, so without one no rules are reported.
      if (aTopLevelPage == null) {
         if (oLog.isDebugEnabled()) {
            oLog.debug("No top-level page available to perform reference walk with: " + aChangeReference);
         }
         return null;
      }
      
      if (this.isReferenceValid(aThread, aTopLevelPage, aChangeReference)) {
         return mMatchingRule;
      }
      
      return null;
   }
   
   /**
    * Returns null when the change reference is exactly the designated path and so has no enclosing
    * part; otherwise a change of 5 elements and a path of 2 give subReference(1, 4).
    */
   protected PropertyReference getBaseContext(PropertyReference aChangeReference) {
      if (mMaterializedReference.size() == aChangeReference.size()) {
         return null;
      }
      return aChangeReference.subReference(1,aChangeReference.size() - mMaterializedReference.size() + 1);
   }

   public String getOriginalReference() {
      return mReference;
   }

   public String getRelativeQualifiedReference() {
      return mFullDesignatedPath;
   }

   public String getUnmodifiedReference() {
      return mUnmodifiedPath;
   }

   /**
    * Only the suffix test, without the class and top-level checks that isReferenceValid adds.
    */
   public boolean fitsReference(PropertyReference aConsiderRef) {
      return aConsiderRef.endsWith(mMaterializedReference, false);
   }
}
