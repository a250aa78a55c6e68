/*
 * Holds a declarative trigger rule whose definition page is parsed once into an immutable part and
 * read through thin delegating getters. The outer rule builds or reinitializes a TriggerRuleImmut
 * in constructImmutable, and its trigger-specific getters cast getImmutable() and forward to it.
 * The immutable part reads the definition in applyFullImplDefinition: it normalizes the first
 * pyTriggers row into a trigger action and builds the activity and when-rule key maps. Only for
 * the NONE action does it also map watched property references to copy-to property names. The same
 * action decides whether watched properties are extracted and whether the rule counts as forward
 * chaining, while a legacy ActionRuleDesignation is built lazily on request and dropped whenever
 * the immutable part is rebuilt.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.TriggerRule;
import com.lanritec.belvarex.exec.external.util.MemoryEstimation;
import com.lanritec.belvarex.exec.internal.declare.infengine.ActionRuleDesignation;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeCommonImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.declare.ITrackableReference;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * TriggerRuleImpl
 * 
 * Implementation class for declare trigger rules
 */
public class TriggerRuleImpl extends DeclarativeRuleImpl implements TriggerRule
{
   @SuppressWarnings("unused")
   private static final String VERSION = ModuleVersion.register("$Id: TriggerRuleImpl.java 172964 2016-01-28 09:22:26Z devuser $");

   private static final LogHelper oLog = new LogHelper(TriggerRuleImpl.class);

   /**
    * Lazily created legacy form of this rule; cleared whenever the immutable part is rebuilt.
    */
   private AtomicReference<ActionRuleDesignation> mLegacyForm;

   /**
    * mLegacyForm has no initializer, so it is assigned only after the superclass constructor
    * returns; anything run during superclass construction sees it as null.
    */
   public TriggerRuleImpl(IPRThread aThread, StringMap aDefinition, DeclarativeCacheManagerImpl aManager)
         throws DatabaseException
   {
      super(aThread, aDefinition, aManager);
      mLegacyForm = new AtomicReference<ActionRuleDesignation>();
   }

   /**
    * Creates a TriggerRuleImmut on first use and otherwise reinitializes the existing one in
    * place. Clearing mLegacyForm afterwards forces getLegacyForm to build a fresh designation
    * against the new definition; the null check covers a call made before the constructor has
    * assigned the field.
    */
   @Override
   protected void constructImmutable(BaseRuleImpl aOwningRule, IPRThread aThread, StringMap aDefinition, boolean aTempDecisionRule,
         DeclarativeCacheManagerImpl aManager) throws DatabaseException
   {
      BaseRuleImpl.BaseRuleImmut immutable = getImmutable();
      if (immutable == null)
      {
         immutable = new TriggerRuleImmut(this, aThread, aDefinition, aManager);
         setImmutable(immutable);
      }
      else
      {
         immutable.initialize(this, aThread, aDefinition, aTempDecisionRule);
      }

      // If we cached a trigger rule component reusing this abstraction, we need to lose that cached reference.
      if(mLegacyForm != null)
         mLegacyForm.set(null);
   }

   /**
    * Carries the parsed definition; every trigger-specific getter calls validateUse before
    * returning a field, and the outer rule reaches these values only through getImmutable().
    */
   static public class TriggerRuleImmut extends DeclarativeRuleImpl.DeclarativeRuleImmut implements TriggerRule
   {
      @SuppressWarnings("unused")
      private static final String VERSION = ModuleVersion.register("$Id: TriggerRuleImpl.java 172964 2016-01-28 09:22:26Z devuser $");

      private static final LogHelper oLog = new LogHelper(TriggerRuleImpl.class);

      /**
       * The first pyTriggers row's action exactly as read, or null when pyTriggers has no rows.
       */
      private String mTriggerActionRaw;
      
      /**
       * Normalized trigger action (SAVED, COMMITTED-SAVE, DELETED, COMMITTED-DELETE or NONE)
       */
      private String mTriggerAction;

      /**
       * Evaluation method: 'n' to run directly, 'q' to add to queue, 'a' to queue for agent.
       */
      private char mEvaluationMethod;
      
      /**
       * Keys of the activity to run and of the when rule to check.
       */
      private StringMap mActivityKeys, mWhenKeys;
      /**
       * Parameters passed to the activity, built from pyActivityCallParams without the
       * pyTempPlaceHolder entry.
       */
      private StringMap mActivityParameters;
      
      /**
       * Assigned only when the normalized action is NONE; keys are pooled property references and
       * values are copy-to property names.
       */
      private Map<PropertyReference.I, String> mPropertyMapping;
      
      private ActionRuleDesignation mLegacyForm;
      
      public TriggerRuleImmut(BaseRuleImpl aOwningRule, IPRThread aThread, StringMap aDefinition, DeclarativeCacheManagerImpl aManager)
            throws DatabaseException
      {
         super(aOwningRule, aThread, aDefinition, aManager);
      }

      @Override
      public final String getObjClass()
      {
         return "Rule-Declare-Trigger";
      }

      /**
       * Reads the evaluation method, activity, when rule, trigger action and copy-to mapping from the definition.
       */
      @Override
      protected String applyFullImplDefinition(BaseRuleImpl aOwningRule, ClipboardPage aDefinition, String aPurpose)
      {
         // Defaults to 'n', so any boundary other than ADDTOQUEUE or QUEUEFORAGENT, including an
         // empty one, runs directly; for example ADDTOQUEUE gives 'q'.
         char cEvaluationMethod = 'n';
         String sEvalMethod = aDefinition.getString(".pyEvaluationBoundary");
         if (sEvalMethod.equals("ADDTOQUEUE"))
         {
            cEvaluationMethod = 'q';
         }
         else if (sEvalMethod.equals("QUEUEFORAGENT"))
         {
            cEvaluationMethod = 'a';
         }
         mEvaluationMethod = cEvaluationMethod;

         // Keys of the activity to perform
         mActivityKeys = new HashStringMap();
         // The fixed object class plus class and activity name form the lookup keys for the
         // activity this rule runs.
         mActivityKeys.putString("pxObjClass", "Rule-Obj-Activity");
         mActivityKeys.putString("pyClassName", aDefinition.getString("pyClassName"));
         mActivityKeys.putString("pyActivityName", aDefinition.getString("pyActivityName"));

         mActivityParameters = new ParameterPage();
         ClipboardProperty params = aDefinition.getProperty(".pyActivityCallParams");
         Iterator fieldIter = params.iterator();
         while (fieldIter.hasNext())
         {
            ClipboardProperty field = (ClipboardProperty) fieldIter.next();
            // Every other field is copied by its toString() value, so each stored parameter value
            // is a string.
            if (!field.getName().equals("pyTempPlaceHolder"))
            {
               String paramValue = field.toString();
               mActivityParameters.put(field.getName(), paramValue);
            }
         }

         // When rule
         String sWhen = aDefinition.getString(".pyTriggerWhen");
         // A when-rule key set is built only when a when rule is named. Otherwise this call sets
         // mWhenKeys to null.
         mWhenKeys = null;
         // An empty pyTriggerWhen leaves mWhenKeys null, which getWhenRuleKeys then returns as is.
         if (sWhen.length() > 0)
         {
            mWhenKeys = new HashStringMap();
            mWhenKeys.putString("pxObjClass", aDefinition.getClassName());
            mWhenKeys.putString("pyClassName", aDefinition.getString("pyClassName"));
            mWhenKeys.putString("pyPurpose", aDefinition.getString("pyPurpose"));
         }

         String sTriggerAction = null;
         String sTriggerActionRaw = null;
         
         ClipboardProperty propTriggerCollection = aDefinition.getIfPresent(".pyTriggers");
         int nPageSize = propTriggerCollection.size();
         // Only the first row is read here; shouldProcessTriggerProps warns when there is more
         // than one.
         if (nPageSize >= 1)
         {
            // Use first row
            sTriggerAction = aDefinition.getString(".pyTriggers(1).pyTriggerAction");
         }
         // Captured before normalization so getTriggerActionUnmodified can report the authored
         // value, e.g. raw UPDATED while mTriggerAction becomes SAVED.
         sTriggerActionRaw = sTriggerAction;

         // Normalization examples: no rows gives NONE with a null raw value, CREATED gives SAVED,
         // and an unrecognized value gives NONE, which later makes the rule forward chaining.
         if (sTriggerAction == null)
         {
            sTriggerAction = "NONE";
         }
         else if (sTriggerAction.equals("SAVED")
               || sTriggerAction.equals("COMMITTED-SAVE")
               || sTriggerAction.equals("DELETED")
               || sTriggerAction.equals("COMMITTED-DELETE")
               || sTriggerAction.equals("NONE"))
         {
            // fine.
         }
         else if (sTriggerAction.equals("CREATED") || sTriggerAction.equals("UPDATED"))
         {
            // Treat as SAVED
            sTriggerAction = "SAVED";
         }
         else
         {
            // Unknown action, treat as NONE
            sTriggerAction = "NONE";
         }

         mTriggerAction = sTriggerAction;
         mTriggerActionRaw = sTriggerActionRaw;

         // Without a trigger action, map each watched property to the property its value is copied to.
         if (mTriggerAction.equals("NONE"))
         {
            // Built only for the NONE action, since a save or delete trigger watches no
            // properties.
            HashMap hmCopyTo = new HashMap();

            String sPageContext = aDefinition.getString("pyPageContext");

            ClipboardProperty propTriggerOnProps = aDefinition.getIfPresent(".pyTriggerProperties");
            for (int i = 0; i < propTriggerOnProps.size(); i++)
            {
               ClipboardPage cpTriggerWatch = propTriggerOnProps.getPageValue(i + 1);
               String sCopyTo = cpTriggerWatch.getString(".pySaveValueProperty");
               if (sCopyTo.length() > 0)
               {
                  // The page context is prefixed by plain concatenation, so context .Order and
                  // property .Total give the reference .Order.Total; rows with an empty
                  // pySaveValueProperty are skipped.
                  String sWatchedReference = sPageContext + cpTriggerWatch.getString(".pyTriggerOnProperty");
                  PropertyReference.I prWatchProp = PropertyReferencePool.get(sWatchedReference, true);

                  hmCopyTo.put(prWatchProp, sCopyTo);
               }
            }
            // Wrapped as unmodifiable so the map shared through getCopyToMap cannot be changed by
            // callers.
            mPropertyMapping = Collections.unmodifiableMap(hmCopyTo);
         }

         // The purpose passed in is returned unchanged.
         return aPurpose;
      }

      @Override
      protected boolean isStubDefinition(ClipboardPage aDefinition)
      {
         // A definition without a pyTriggers property at all is treated as a stub.
         return !aDefinition.containsKey(".pyTriggers");
      }

      @Override
      public int getScope()
      {
         return 4;
      }

      /**
       * Returns the references that a particular instance of the trigger rule watches
       * @throws DatabaseException
       */
      @Override
      protected List<ITrackableReference> extractWatchReferencesForDeclarativeRule(BaseRuleImpl aOwningRule,
            IPRThread aThread, ClipboardPage aInstance) throws DatabaseException
      {
         // Trigger rules with a save or delete action watch no properties.
         if (shouldProcessTriggerProps(aInstance))
         {
            // Chooses the source of watch references: the pyTriggerProperties rows when metadata
            // is not pre-populated, otherwise the pyDefaultExpression.pyWhenChange list.
            if (metaDataNotPrePopulated(aInstance))
            {
               return DeclarativeCommonImpl.populateWhenChanges(aOwningRule, aThread, aInstance, ".pyTriggerProperties",
                     ".pyTriggerOnProperty", false, mManager, this);
            }
            else
            {
               return ReferenceEmitter.getReferences(aOwningRule, aInstance, ".pyDefaultExpression.pyWhenChange", "When", getAppliesTo(), mManager,
                     true);
            }
         }
         else
         {
            // Save and delete triggers contribute an empty, mutable list.
            return new ArrayList();
         }
      }

      /**
       * Returns whether the trigger properties should be processed, which is the case when the rule has no save or
       * delete action. Warns on malformed definitions.
       */
      private boolean shouldProcessTriggerProps(ClipboardPage aInstance)
      {
         // Starts true, so a missing, NONE or unrecognized action still processes the watched
         // properties; only the six save/delete spellings turn it off.
         boolean bProcessTriggerProps = true;
         String sTriggerAction = null;

         ClipboardProperty propTriggerCollection = aInstance.getIfPresent(".pyTriggers");
         int nPageSize = propTriggerCollection.size();
         if (nPageSize >= 1)
         {
            if (nPageSize > 1)
            {
               // Just warn and continue; only the first row is used
               oLog.warn("Malformed Rule-Declare-Trigger definition (contains more than one pyTriggers page): " + getHandle());
            }

            // Reads the instance page passed in, not the stored fields, so the decision follows
            // the page given to this call.
            sTriggerAction = aInstance.getString(".pyTriggers(1).pyTriggerAction");
         }

         if (sTriggerAction == null)
         {
            // pyTriggers is empty; just warn.
            oLog.warn("Malformed Rule-Declare-Trigger definition (pyTriggerAction is unspecified): " + getHandle());
         }
         else if (sTriggerAction.equals("SAVED") || sTriggerAction.equals("COMMITTED-SAVE") || sTriggerAction.equals("DELETED")
               || sTriggerAction.equals("COMMITTED-DELETE") || sTriggerAction.equals("CREATED") || sTriggerAction.equals("UPDATED"))
         {
            // CREATED and UPDATED are accepted here and also mapped to SAVED in
            // applyFullImplDefinition, so both paths agree.
            if (oLog.isWarnEnabled() && (sTriggerAction.equals("CREATED") || sTriggerAction.equals("UPDATED")))
            {
               // We will treat as SAVED, warn to that effect
               oLog.warn("Treating pyTriggerAction value \"" + sTriggerAction + "\" as if it were \"SAVED\", in rule: " + getHandle());
            }
            bProcessTriggerProps = false;
         }
         else if (sTriggerAction.equals("NONE"))
         {
            // no warning
         }
         else
         {
            // This warning identifies the rule by the instance key rather than by getHandle().
            oLog.warn("Malformed Rule-Declare-Trigger definition (pyTriggerAction is undefined value \"" + sTriggerAction + "\"): "
                  + aInstance.getString("pzInsKey"));
         }

         return bProcessTriggerProps;
      }

      @Override
      public int getLegacyFlavorConst()
      {
         return 5;
      }

      @Override
      public char getLegacyInvocationMode()
      {
         return 'i';
      }

      public String getTriggerAction()
      {
         // validateUse runs before each field read, so callers get its check before any value.
         validateUse();
         return mTriggerAction;
      }

      @Override
      public String getTriggerActionUnmodified()
      {
         validateUse();
         return mTriggerActionRaw;
      }

      public char getLegacyEvaluationMethod()
      {
         validateUse();
         return mEvaluationMethod;
      }

      /**
       * Trigger rules have no target references.
       */
      @Override
      protected List extractTargetReferences(BaseRuleImpl aOwningRule, ClipboardPage aDefinition) throws DatabaseException
      {
         // Returns the shared immutable empty list.
         return Collections.emptyList();
      }

      @Override
      protected boolean canHaveLegacyNonUpgradedInstances()
      {
         return false;
      }

      /**
       * Only index 0 is valid.
       */
      @Override
      public StringMap getActivityKeys(int aIndex)
      {
    	  // The index is checked before validateUse; any value but 0 throws IllegalStateException,
    	  // because a trigger rule holds exactly one activity.
    	  if(aIndex != 0) {
       		throw new IllegalStateException("illegal index for trigger rule");
       	 }
         validateUse();
         return mActivityKeys;
      }

      public StringMap getActivityParams(int aIndex)
      {
    	 if(aIndex != 0) {
    		throw new IllegalStateException("must always be 0");
    	 }
         validateUse();
         return mActivityParameters;
      }

      @Override
      public StringMap getWhenRuleKeys()
      {
         validateUse();
         // Returns null when the definition named no when rule.
         return mWhenKeys;
      }

      /**
       * Returns a map in which the keys are PropertyReference.I values of the watched properties and the values
       * are the properties their values are copied to.
       */
      public Map getCopyToMap()
      {
         validateUse();
         // Holds the copy-to mapping only for rules whose normalized action is NONE.
         return mPropertyMapping;
      }

      /**
       * Trigger rules without a trigger action only copy values and are treated as forward chaining.
       */
      @Override
      protected boolean isForwardChaining()
      {
         validateUse();
         // Uses the normalized action, so an unknown or missing authored action also counts as
         // forward chaining.
         return mTriggerAction.equals("NONE");
      }

      @Override
      public int estimateDataSize()
      {
         // Adds to the inherited estimate a fixed overhead for seven fields, then the strings and
         // maps this class holds.
         int size = super.estimateDataSize();
         MemoryEstimation estimator = PREngineProvider.getExec().getMemoryEstimator();
         size += estimator.getSizeOfField() * 7;
         size += estimator.estimateString(mTriggerAction, true, false);
         size += estimator.estimateString(mTriggerActionRaw, true, false);
         size += estimator.estimateHashStringMap((HashStringMap) mActivityKeys);
         if (mActivityParameters != null)
         {
            // Non-string parameter values are estimated separately and counted as empty strings in the map
            Set entrySet = mActivityParameters.entrySet();
            // Copies parameters into a string-only map so estimateHashMapContainingOnlyStrings can
            // size it; a non-string value is entered as an empty string and its object size is
            // added separately.
            HashMap<String, String> tempMap = new HashMap<String, String>();
            for (Object entry : entrySet)
            {
               Object value = ((Map.Entry) entry).getValue();
               if (value instanceof String)
               {
                  tempMap.put((String) ((Map.Entry) entry).getKey(), (String) value);
                  continue;
               }
               tempMap.put((String) ((Map.Entry) entry).getKey(), "");
               size += estimator.estimateJavaObjectSize(value);
            }
            size += estimator.estimateHashMapContainingOnlyStrings(tempMap);
         }
         size += estimator.estimateHashStringMap((HashStringMap) mWhenKeys);
         // The copy-to map is sized by hand as map overhead plus, for each entry, entry overhead,
         // the property reference and the target name string.
         if (mPropertyMapping != null)
         {
            size += estimator.getHashMapOverhead();
            for (Map.Entry<PropertyReference.I, String> entry : mPropertyMapping.entrySet())
            {
               size += estimator.getHashMapEntryOverhead();
               size += estimator.estimatePropertyReference(entry.getKey());
               size += estimator.estimateString(entry.getValue(), true, false);
            }
         }
         return size;
      }
   }

   public String getTriggerAction()
   {
      // The cast relies on constructImmutable having installed a TriggerRuleImmut; the delegating
      // getters below follow the same pattern.
      return ((TriggerRuleImmut) getImmutable()).getTriggerAction();
   }
   
   /**
    * The trigger action as authored, before normalization.
    */
   @Override
   public String getTriggerActionUnmodified()
   {
      return ((TriggerRuleImmut) getImmutable()).getTriggerActionUnmodified();
   }

   public char getLegacyEvaluationMethod()
   {
      return ((TriggerRuleImmut) getImmutable()).getLegacyEvaluationMethod();
   }

   @Override
   public StringMap getActivityKeys(int aIndex)
   {
      return ((TriggerRuleImmut) getImmutable()).getActivityKeys(aIndex);
   }

   public StringMap getActivityParams(int aIndex)
   {
      return ((TriggerRuleImmut) getImmutable()).getActivityParams(aIndex);
   }

   @Override
   public StringMap getWhenRuleKeys()
   {
      return ((TriggerRuleImmut) getImmutable()).getWhenRuleKeys();
   }

   public Map getCopyToMap()
   {
      return ((TriggerRuleImmut) getImmutable()).getCopyToMap();
   }

   public ActionRuleDesignation getLegacyForm()
   {
      // Created lazily; the first value stored wins.
      validateUse();

      // Built lazily on first request from this rule and the cache manager.
      ActionRuleDesignation aReference = this.mLegacyForm.get();
      if (aReference == null)
      {
         aReference = new ActionRuleDesignation(this, this.mManager);
         // If another thread stored a designation first, compareAndSet leaves it in place and the
         // following get returns that one, so all callers share a single instance until
         // constructImmutable clears it.
         mLegacyForm.compareAndSet(null, aReference);
         return this.mLegacyForm.get();
      }
      return aReference;
   }

   @Override
   public int estimateDataSize()
   {
      // Returns the inherited estimate unchanged; the lazily built legacy designation is not
      // added.
      int size = super.estimateDataSize();
      return size;
   }
}
