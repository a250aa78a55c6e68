/*
 * Identifies one formula applied at one page context by wrapping a `ChainingRuleDesignation`. It
 * copies the rule key, page context and formula index at construction, and reads input and output
 * paths live from the designation. Equality and hashing use the source rule, formula index and
 * page context, so fragments can serve as keys in hash-based collections. `toString` builds a
 * readable listing once and caches it.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.exec.internal.declare.infengine.ChainingRuleDesignation;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

public class ContextualExecutionFragment
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: ContextualExecutionFragment.java 0 2019-10-10 14:59:00Z - $");

  private final String mRuleKey;
  private final String mPageContext;
  private final int mFormulaIndex;
  /**
   * Kept so input and output paths and the source rule can be read on demand.
   */
  private final ChainingRuleDesignation mLegacyDefinition;

  /**
   * Null until `toString` first runs.
   */
  private String mStringForm;

  protected ContextualExecutionFragment(ChainingRuleDesignation aLegacyDefinition)
  {
    mLegacyDefinition = aLegacyDefinition;
    mRuleKey = aLegacyDefinition.getRuleKey();
    mPageContext = aLegacyDefinition.getPageContext();
    mFormulaIndex = aLegacyDefinition.getFormulaIndex();
  }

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
    if(aConsider == null)
      return(false);
    else if(aConsider instanceof ContextualExecutionFragment)
    {
      ContextualExecutionFragment cefConsider = (ContextualExecutionFragment)aConsider;
      // The source rule is compared by reference with `==`, not by `equals`. The rule key is not
      // part of equality.
      return mLegacyDefinition.getSourceRule() == cefConsider.mLegacyDefinition.getSourceRule() &&
                  mFormulaIndex == cefConsider.mFormulaIndex && mPageContext.equals(cefConsider.mPageContext);
    }

    return(false);
  }

  @Override
  public final int hashCode()
  {
    // Sums the same three components that `equals` compares, so equal fragments hash alike.
    return(mFormulaIndex + mLegacyDefinition.getSourceRule().hashCode() + mPageContext.hashCode());
  }

  @Override
  public final String toString()
  {
    // Built once. Later changes to the designation's variable lists are not reflected in the
    // cached text.
    if(mStringForm == null)
    {
      StringBuilder sbStringForm = StringBuilderFactory.acquire();
      // Layout example: "`K\n\tInputs:\n\t\tA\n\tOutputs:\n\t\tB\n`" for rule key `K`, input `A`
      // and output `B`.
      sbStringForm.append(mRuleKey).append('\n');

      sbStringForm.append("\tInputs:\n");
      ListOfObject looInputs = mLegacyDefinition.getInputVariables();
      for(int nPos = 0 ; nPos < looInputs.size(); nPos++)
        sbStringForm.append("\t\t").append(looInputs.get(nPos)).append('\n');

      sbStringForm.append("\tOutputs:\n");
      ListOfObject looOutputs = mLegacyDefinition.getOutputVariables();
      for(int nPos = 0 ; nPos < looOutputs.size(); nPos++)
        sbStringForm.append("\t\t").append(looOutputs.get(nPos)).append('\n');

      mStringForm = StringBuilderFactory.exchangeForString(sbStringForm);
    }

    return(mStringForm);
  }


  public int estimateSize()
  {
    int iSz = 0;
    // Five fields counted: four finals plus the cached string.
    iSz += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 5;
    iSz += PREngineProvider.getExec().getMemoryEstimator().estimateString(mPageContext, true, false);
    iSz += PREngineProvider.getExec().getMemoryEstimator().estimateString(mRuleKey, false, false);
    // The result differs depending on whether `toString` has already filled the cache.
    iSz += PREngineProvider.getExec().getMemoryEstimator().estimateString(mStringForm, false, false);
    if (mLegacyDefinition != null)
    {
      iSz += mLegacyDefinition.estimateSize();
    }

    return iSz;
  }
}
