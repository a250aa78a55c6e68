/*
 * Wraps a ChainingRuleDesignation as a hashable unit of rule execution: it copies the rule key,
 * page context and formula index at construction and delegates input and output paths to the
 * designation. Equality and hashing use only the source rule, the formula index and the page
 * context, so fragments built from separate designations for the same rule entry and context count
 * as one. The text form is built once and cached.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.exec.internal.declare.infengine.ChainingRuleDesignation;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

public class ContextualExecutionFragment
{
   private static final String VERSION =
      ModuleVersion.register("$Id: ContextualExecutionFragment.java 40574 2012-11-30 18:39:25Z DevUserB $");

   //~ Instance fields --------------------------------------------------------------------------------------------------

   private final String /* by ref */ mRuleKey;
   private final String /* by ref */ mPageContext;
   private final int mFormulaIndex;

   /**
    * Kept for its source rule, its input and output variables, and its size estimate.
    */
   private final ChainingRuleDesignation mLegacyDefinition;
   
   private String mStringForm;

   //~ Constructors -----------------------------------------------------------------------------------------------------

   protected ContextualExecutionFragment(ChainingRuleDesignation aLegacyDefinition)
   {
      // These values are read once here, so equality uses what the designation reported at
      // construction.
      mLegacyDefinition = aLegacyDefinition;
      mRuleKey = aLegacyDefinition.getRuleKey();
      mPageContext = aLegacyDefinition.getPageContext();
      mFormulaIndex = aLegacyDefinition.getFormulaIndex();
   }

   //~ Methods ----------------------------------------------------------------------------------------------------------

   protected ChainingRuleDesignation getLegacyForm()
   {
      return mLegacyDefinition;
   }


   protected ListOfObject getInputPaths()
   {
      return mLegacyDefinition.getInputVariables();
   }


   protected ListOfObject getOutputPaths()
   {
      return mLegacyDefinition.getOutputVariables();
   }


   protected String getRuleKey()
   {
      return mRuleKey;
   }


   protected String getPageContext()
   {
      return mPageContext;
   }


   @Override
   public final boolean equals(Object aConsider)
   {
      // Equal when the source rule, the formula index and the page context all match.
      if (aConsider == null)
      {
         return false;
      }
      else if (aConsider instanceof ContextualExecutionFragment)
      {
         ContextualExecutionFragment cefConsider = (ContextualExecutionFragment) aConsider;

         // The source rule is compared by identity while the page context uses equals; the rule
         // key plays no part.
         return (
            (mLegacyDefinition.getSourceRule() == cefConsider.mLegacyDefinition.getSourceRule())
               && (mFormulaIndex == cefConsider.mFormulaIndex) && mPageContext.equals(cefConsider.mPageContext));
      }

      return false;
   }


   @Override
   public final int hashCode()
   {
      // Sums the hashes of the same three parts that equals compares, so equal fragments hash
      // alike.
      return mFormulaIndex + mLegacyDefinition.getSourceRule().hashCode() + mPageContext.hashCode();
   }


   @Override
   public final String toString()
   {
      // Lists the rule key, then each input and each output on its own tab-indented line; it is
      // built with a pooled builder and cached, so later calls return the same string.
      if (mStringForm == null)
      {
         StringBuilder sbStringForm = StringBuilderFactory.acquire();
         sbStringForm.append(mRuleKey).append('\n');

         sbStringForm.append("\tInputs:\n");
         ListOfObject looInputs = mLegacyDefinition.getInputVariables();
         for (int i = 0; i < looInputs.size(); i++)
         {
            sbStringForm.append("\t\t").append(looInputs.get(i)).append('\n');
         }

         sbStringForm.append("\tOutputs:\n");
         ListOfObject looOutputs = mLegacyDefinition.getOutputVariables();
         for (int i = 0; i < looOutputs.size(); i++)
         {
            sbStringForm.append("\t\t").append(looOutputs.get(i)).append('\n');
         }

         mStringForm = StringBuilderFactory.exchangeForString(sbStringForm);
      }

      return mStringForm;
   }

	public int estimateSize() {
		int size = 0;
		// Five field slots, one for each instance field declared above; the wrapped designation's
		// own estimate is added when present.
		size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 5;
		size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mPageContext, true, false);
		size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mRuleKey, false, false);
		size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mStringForm, false, false);
		if (mLegacyDefinition != null) {
			size += mLegacyDefinition.estimateSize();
		}
		return size;
	}
}
