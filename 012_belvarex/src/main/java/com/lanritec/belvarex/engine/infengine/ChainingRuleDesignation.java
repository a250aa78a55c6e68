/*
 * Describes one chaining rule: its key, page context, target property and chaining direction come
 * from a parameter page, while input and output variable lists and an optional map from input
 * references to property-copy names are filled in after construction. Input variables are
 * deduplicated by equals, but outputs are not. Designations compare by rule key alone.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.collections.ListOfObject;

import java.util.HashMap;

public class ChainingRuleDesignation extends RuleDesignation
{
  public static final String COPYRIGHT =
      "Copyright (c) 2003  Pegasystems Inc.";
  public static final String VERSION =
      ModuleVersion.register("$Id: ChainingRuleDesignation.java,v 1.19 2006/06/05 20:50:22 asmith Exp $");

  private static final LogHelper oLog = new LogHelper(ChainingRuleDesignation.class);
  private ListOfObject inputVariableDesignations = new ListOfObject();
  private ListOfObject outputVariableDesignations = new ListOfObject();
  private String mPageContext;
  private String mChainingRuleKey;
  private boolean mForwardChain;
  private String mTargetProperty;
  private HashMap mPropertyCopyMap;


  /**
   * Compares chaining rule keys only; throws NullPointerException if aCrd or this designation's
   * key is null.
   */
  public  boolean equals(ChainingRuleDesignation aCrd)
  {
    return mChainingRuleKey.equals(aCrd.mChainingRuleKey);
  }

  public String getTargetProperty()
  {
    return mTargetProperty;
  }

  ChainingRuleDesignation(ParameterPage aSettings)
  {
    super(aSettings);
    mTargetProperty = aSettings.getString("targetProperty");
    mPageContext = aSettings.getString("pageContext");
    mChainingRuleKey = aSettings.getString("chainingRuleKey");
    // A missing forwardChain setting defaults to forward chaining; otherwise
    // StringUtils.interpretBoolean decides.
    String forwardChainString = aSettings.getString("forwardChain");
    if (forwardChainString== null)
    {
      mForwardChain = true;
    }
    else
    {
      mForwardChain = StringUtils.interpretBoolean(forwardChainString);
    }
    if (!mForwardChain)
    // what we call auto chaining in assembly is called backward chaining in the inference engine
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("rule " + mChainingRuleKey + " uses autochaining");
      }
    }
  }
  /**
   * The map is created lazily on first use; adding an equal reference again replaces the earlier
   * copy name.
   */
  void addPropertyCopy(PropertyReference aInputVarRef, String aPropertyCopyRef)
  {
    if (mPropertyCopyMap == null)
    {
      mPropertyCopyMap = new HashMap();
    }
    mPropertyCopyMap.put(aInputVarRef,aPropertyCopyRef);
  }
  /**
   * Falls back to an empty string when no copy was added or the map was never created, so callers
   * never receive null.
   */
  String getPropertyCopy(PropertyReference aInputVarRef)
  {
    String result = null;
    if (mPropertyCopyMap != null)
    {
      result = (String) mPropertyCopyMap.get(aInputVarRef);
    }
    return (result == null)? "" : result;
  }
  String getPageContext()
  {
    return mPageContext;
  }
  /**
   * These return the live lists, so changes made by callers affect this designation.
   */
  ListOfObject getInputVariables()
  {
    return inputVariableDesignations;
  }
  ListOfObject getOutputVariables()
  {
    return outputVariableDesignations;
  }
  /**
   * Scans the list's backing array up to elementSize, skipping null slots, and appends var only if
   * no existing entry equals it; adding the same variable twice keeps one entry. Cost grows with
   * the list length.
   */
  void addInputVariable(VariableDesignation var)
  {
    boolean add = true;
    for (int i = 0; i < this.inputVariableDesignations.elementSize; i++)
    {
      VariableDesignation existingVd = (VariableDesignation)this.inputVariableDesignations.valueTable[i];
      if (existingVd != null)
      {
        if (existingVd.equals(var))
        {
          add = false;
          break;
        }
      }
    }
    if (add)
    {
      inputVariableDesignations.add(var);
    }
  }
  /**
   * Unlike inputs, outputs are appended with no duplicate check.
   */
  void addOutputVariable(VariableDesignation var)
  {
    outputVariableDesignations.add(var);
  }
  String getKey()
  {
    return mChainingRuleKey;
  }
  boolean forwardChain()
  {
    return mForwardChain;
  }

}
