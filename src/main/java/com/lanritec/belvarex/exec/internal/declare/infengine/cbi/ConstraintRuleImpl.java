/*
 * Defines constraint rules: the outer class is the rule shell, and the nested ConstraintRuleImmut
 * holds the parsed definition, which the shell reaches through getImmutable. Parsing walks
 * .pyConstraintList twice: applyFullImplDefinition builds one activity-key map per non-empty
 * constraint and reads pyCallBaseRule, and extractWatchReferencesForDeclarativeRule collects the
 * When-change references of those same constraints. Entries with an empty expression keep their
 * position but yield no keys and no references. Constraint rules report themselves as forward
 * chaining and have no target references.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ConstraintRule;
import com.lanritec.belvarex.exec.external.util.MemoryEstimation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConstraintRuleImpl extends DeclarativeRuleImpl implements ConstraintRule
{
   private static final String VERSION =
      ModuleVersion.register("$Id: ConstraintRuleImpl.java 172964 2016-01-28 09:22:26Z DevUserA $");
   private static final LogHelper oLog = new LogHelper(ConstraintRuleImpl.class);

   //~ Constructors -----------------------------------------------------------------------------------------------------

   public ConstraintRuleImpl(IPRThread aThread, StringMap aDefinition, DeclarativeCacheManagerImpl aManager)
      throws DatabaseException
   {
      super(aThread, aDefinition, aManager);
   }

   //~ Methods ----------------------------------------------------------------------------------------------------------

   @Override
   public boolean callsBaseRule()
   {
      // Both accessors cast the immutable part, which constructImmutable sets to a
      // ConstraintRuleImmut when none exists yet.
      return ((ConstraintRuleImmut) getImmutable()).callsBaseRule();
   }


   public int getEntryCount()
   {
      // Counts every constraint slot, empty ones included; BoundReference uses this count to add
      // one chaining designation per entry beyond the first.
      return ((ConstraintRuleImmut) getImmutable()).getEntryCount();
   }


   @Override
   protected void constructImmutable(
      BaseRuleImpl aOwningRule,
      IPRThread aThread,
      StringMap aDefinition,
      boolean aTempDecisionRule,
      DeclarativeCacheManagerImpl aManager)
      throws DatabaseException
   {
      // The first call creates and stores a ConstraintRuleImmut; later calls reinitialize the
      // existing one in place and pass aTempDecisionRule, which the creating path does not take.
      BaseRuleImpl.BaseRuleImmut immutable = getImmutable();
      if (immutable == null)
      {
         immutable = new ConstraintRuleImmut(this, aThread, aDefinition, aManager);
         setImmutable(immutable);
      }
      else
      {
         immutable.initialize(this, aThread, aDefinition, aTempDecisionRule);
      }
   }

   //~ Inner Classes ----------------------------------------------------------------------------------------------------

   public static class ConstraintRuleImmut extends DeclarativeRuleImpl.DeclarativeRuleImmut implements ConstraintRule
   {
      private static final String VERSION =
         ModuleVersion.register("$Id: ConstraintRuleImpl.java 172964 2016-01-28 09:22:26Z DevUserA $");
      private static final LogHelper oLog = new LogHelper(ConstraintRuleImmut.class);

      //~ Instance fields ------------------------------------------------------------------------------------------------

      private StringMap[] mActivityKeys; // Null when no constraints; entries are null for empty constraints
      /**
       * Read from pyCallBaseRule only when the constraint list is non-empty; otherwise it is left
       * unchanged.
       */
      private boolean mCallBaseRule;

      //~ Constructors ---------------------------------------------------------------------------------------------------

      public ConstraintRuleImmut(BaseRuleImpl aOwningRule, IPRThread aThread, StringMap aDefinition, DeclarativeCacheManagerImpl aManager)
         throws DatabaseException
      {
         super(aOwningRule, aThread, aDefinition, aManager);
      }

      //~ Methods --------------------------------------------------------------------------------------------------------

      @Override
      public final String getObjClass()
      {
         return "Rule-Declare-Constraints";
      }


      @Override
      protected boolean isStubDefinition(ClipboardPage aDefinition)
      {
         // A definition with no .pyConstraintList counts as a stub; a list that is present but
         // empty is not a stub and ends up in the warning branches below.
         return !aDefinition.containsKey(".pyConstraintList");
      }


      @Override
      public int getScope()
      {
         // A fixed value that is not read from the definition, as with the legacy flavor and
         // invocation mode below.
         return 1;
      }


      @Override
      protected String applyFullImplDefinition(BaseRuleImpl aOwningRule, ClipboardPage aDefinition, String aPurpose)
      {
         ClipboardProperty propConstraintsDefs = aDefinition.getIfPresent(".pyConstraintList");
         if ((propConstraintsDefs != null) && (propConstraintsDefs.size() != 0))
         {
            // One slot per list entry, and the clipboard list is read 1-based, so slot i matches
            // entry i + 1. For example, a three-entry list whose second expression is empty gives
            // keys at slots 0 and 2 and null at slot 1.
            mActivityKeys = new StringMap[propConstraintsDefs.size()];
            for (int i = 0; i < propConstraintsDefs.size(); i++)
            {
               ClipboardPage cpDefinition = propConstraintsDefs.getPageValue(i + 1);
               if (cpDefinition.getString(".pyExpression").length() == 0)
               {
                  if (oLog.isDebugEnabled())
                  {
                     oLog.debug("Constraint #" + (i + 1) + " is empty in rule definition " + getHandle());
                  }
               }
               else
               {
                  // Each non-empty constraint gets the same three keys, taken from the definition
                  // page rather than the constraint entry: its class name, pyClassName and
                  // pyPurpose.
                  HashStringMap hsmKeys = new HashStringMap();
                  hsmKeys.putString("pxObjClass", aDefinition.getClassName());
                  hsmKeys.putString("pyClassName", aDefinition.getString("pyClassName"));
                  hsmKeys.putString("pyPurpose", aDefinition.getString("pyPurpose"));

                  mActivityKeys[i] = hsmKeys;
               }
            }

            mCallBaseRule = aDefinition.getBoolean("pyCallBaseRule");
         }
         else
         {
            // An absent or empty list leaves mActivityKeys and mCallBaseRule as they were, which
            // is null and false on a new object.
            oLog.warn("Malformed Rule-Declare-Contraints definition (no values for pyConstraintList): " + getHandle());
         }

         // The purpose is returned unchanged.
         return aPurpose;
      }


      @Override
      protected ArrayList extractWatchReferencesForDeclarativeRule(BaseRuleImpl aOwningRule, IPRThread aThread, ClipboardPage aInstance)
      {
         // Repeats the walk of applyFullImplDefinition over the instance page, so both passes skip
         // the same empty constraints.
         ArrayList alResults = new ArrayList();

         ClipboardProperty propConstraintsDefs = aInstance.getIfPresent(".pyConstraintList");
         if ((propConstraintsDefs != null) && (propConstraintsDefs.size() != 0))
         {
            for (int i = 0; i < propConstraintsDefs.size(); i++)
            {
               ClipboardPage cpDefinition = propConstraintsDefs.getPageValue(i + 1);
               if (cpDefinition.getString(".pyExpression").length() == 0)
               {
                  if (oLog.isDebugEnabled())
                  {
                     oLog.debug("Constraint #" + (i + 1) + " is empty in rule definition " + getHandle());
                  }
               }
               else
               {
                  // References come from each constraint's .pyWhenChange with change type "When",
                  // resolved against the rule's applies-to class; in the three-entry example
                  // above, only entries 1 and 3 contribute.
                  alResults.addAll(
                     ReferenceEmitter.getReferences(
                        aOwningRule,
                        cpDefinition,
                        ".pyWhenChange",
                        "When",
                        getAppliesTo(),
                        mManager,
                        true));
               }
            }
         }
         else
         {
            // A malformed definition produces an empty list, not null.
            oLog.warn("Malformed Rule-Declare-Contraints definition (no values for pyConstraintList): " + getHandle());
         }

         return alResults;
      }


      @Override
      public boolean callsBaseRule()
      {
         return mCallBaseRule;
      }


      @Override
      public int getLegacyFlavorConst()
      {
         return 2;
      }


      @Override
      public char getLegacyInvocationMode()
      {
         return 'i';
      }


      @Override
      public StringMap getActivityKeys(int aIndex)
      {
         // Zero-based index into the array built above; returns null for the slot of an empty
         // constraint.
         return mActivityKeys[aIndex];
      }


      public int getEntryCount()
      {
         return mActivityKeys.length;
      }


      @Override
      public StringMap getWhenRuleKeys()
      {
         return null;
      }


      @Override
      protected boolean isForwardChaining()
      {
         // Fixed at true, so BoundReference routes these rules through
         // getMatchingForwardChaininingRules and never through isAutoChainMatch.
         return true;
      }


      @Override
      public int estimateDataSize() {

		MemoryEstimation estimator = PREngineProvider.getExec().getMemoryEstimator();
		int size = 0;

		// inherited fields
		size = super.estimateDataSize();

		// own instance fields
		size += estimator.getSizeOfField() * 2;	// array, boolean

	  	// Null slots are skipped; each map adds one map overhead plus, for every entry, an entry
	  	// overhead and its key and value strings. A single non-empty constraint with its three
	  	// keys therefore adds 1 map overhead, 3 entry overheads and 6 string estimates.
	  	if (mActivityKeys != null) {
			for (StringMap map : mActivityKeys) {
				// Empty constraints leave no keys
				if (map == null) {
					continue;
				}
				// Size of map
				size += estimator.getHashMapOverhead();

				Iterator iter = map.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					// Size of entry
					size += estimator.getHashMapEntryOverhead();

					size += estimator.estimateString((String) entry.getKey(), true, false);
					size += estimator.estimateString((String) entry.getValue(), true, false);
				}
			}
		}

		return size;
		
	}


      @Override
      protected List extractTargetReferences(BaseRuleImpl aOwningRule, ClipboardPage aDefinition)
         throws DatabaseException
      {
         // Constraint rules have no target references.
         return Collections.emptyList();
      }


      @Override
      protected boolean canHaveLegacyNonUpgradedInstances()
      {
         return false;
      }
   }
}
