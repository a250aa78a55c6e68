/*
 * Orders rule candidates for rule resolution: the superclass's compareRuleResolutionFields decides
 * first, and only for candidates it rates equivalent does the handle string break the tie, so
 * distinct handles never compare as zero.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;

import java.util.Hashtable;

class RuleCandidateComparator extends RuleResolutionFieldComparator
{
  private static final String VERSION = ModuleVersion.register("$Id: RuleCandidateComparator.java 66951 2013-08-27 15:48:27Z asmith $");

  private static final Hashtable gCache = new Hashtable();

  private RuleCandidateComparator(ClassDefinition aDefinedOnClass, RulesetList aRuleSetList, DateCircumstanceOrdering aDateCircumstanceOrder, BaseRuleOrdering aBaseRuleOrder)
  {
    super(aDefinedOnClass, aRuleSetList, aDateCircumstanceOrder, aBaseRuleOrder);
  }
  
  protected RuleCandidateComparator()
  {
    super();
  }

 
  /**
   * Returns a new comparator on every call, built from the given class, ruleset list and
   * orderings.
   */
  static RuleCandidateComparator getInstance(ClassDefinition aDefinedOnClass, RulesetList aRuleSetList, DateCircumstanceOrdering aDateCircumstanceOrder, BaseRuleOrdering aBaseRuleOrder)
  {
    return new RuleCandidateComparator(aDefinedOnClass, aRuleSetList, aDateCircumstanceOrder, aBaseRuleOrder);
  }

  @Override
  public int compare(RuleCandidate rule1, RuleCandidate rule2)
  {
    // Example: equivalent candidates with handles "A" and "B" give compareTo = -1, so compare
    // returns 1 and "B" sorts before "A".
    RuleCompareResult compareResult = compareRuleResolutionFields(rule1,rule2);

    if ( compareResult == RuleCompareResult.RULE1_AND_RULE2_ARE_EQUIVALENT )
    {
        String handle1 = rule1.getHandle();
        String handle2 = rule2.getHandle();
      if ( handle1.equals(handle2) )  
      {
        return RuleCompareResult.RULE1_AND_RULE2_ARE_EQUIVALENT.intValue();
      }
        else
        {
          // Equivalent rules are ordered by handle, descending
          return - (handle1.compareTo(handle2));
        }      
      }
      else
      {
        // For non-equivalent candidates the superclass's result is returned as its int value.
        return compareResult.intValue();
      }
    }
    
}
