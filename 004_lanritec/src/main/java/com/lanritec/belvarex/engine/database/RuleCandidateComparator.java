package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;
import com.lanritec.belvarex.util.RulesetList;

import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;

/**
 * Class to do rule resolution.  Rule resolution considers class distance,
 * ruleset list, circumstance value, circumstance date and date range.
 */
final class RuleCandidateComparator implements Comparator
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: RuleCandidateComparator.java,v 1.10 2006/09/25 16:58:15 userA Exp $");

  /**
   * Never read or written by the code shown; each getInstance call builds a new comparator.
   */
  private static final Hashtable gCache = new Hashtable();

  private final RulesetList mRuleSetList;
  private final ClassDefinition mDefinedOnClass;

  /**
   * These three values are the only results compareRuleResolutionFields returns, except the raw
   * compareTo result of two circumstance values.
   */
  static final int RULE1_IS_BETTER_THAN_RULE2 = -1;
  static final int RULE1_AND_RULE2_ARE_EQUIVALENT = 0;
  static final int RULE2_IS_BETTER_THAN_RULE1 = 1;

  private RuleCandidateComparator (ClassDefinition aDefinedOnClass, RulesetList aRuleSetList)
  {
    mRuleSetList      = aRuleSetList;
    mDefinedOnClass   = aDefinedOnClass;
  }

  /**
   * Returns an instance of RuleCandidateComparator for this
   * combination of class and rulesets to resolve candidates on.
   */
  static RuleCandidateComparator getInstance (ClassDefinition aDefinedOnClass,
                                              RulesetList aRuleSetList)
  {
    return new RuleCandidateComparator(aDefinedOnClass, aRuleSetList);
  }

  /**
   * Applies the default algorithm to decide which of two
   * possible rules is better, returning an integer that is appropriate for an implementation
   * of the <code>java.util.Comparator</code> interface.
   */
  public int compareRuleResolutionFields (RuleCandidate aRule1, RuleCandidate aRule2)
  {
    // Class distance decides first, and only when a defining class is known, the two classes
    // differ and their distances differ; rulesets are not looked at in that case.
    if (mDefinedOnClass != null && !aRule1.getObjectClass().equals(aRule2.getObjectClass()))
    {
      int rule1distance = ClassMap.getClassMap().getRelationshipDistance(
                                                        aRule1.getObjectClass().getName(),
                                                        mDefinedOnClass.getName());
      int rule2distance = ClassMap.getClassMap().getRelationshipDistance(
                                                        aRule2.getObjectClass().getName(),
                                                        mDefinedOnClass.getName());

      // Equal distances fall through to the ruleset and later comparisons.
      if (rule1distance != rule2distance)
      {
        return (rule1distance > rule2distance) ? RULE2_IS_BETTER_THAN_RULE1 : RULE1_IS_BETTER_THAN_RULE2;
      }
    }

    // A positive result is read as "rule 1's ruleset ranks higher in the list", as the branch
    // below shows.
    int ruleSetComparison = mRuleSetList.compare(aRule1.getRuleset(), aRule2.getRuleset());

    // If the rulesets involved in the comparison are not equivalent, the winner
    // is decided by the ruleset list order.
    if (ruleSetComparison != 0 &&
        // The above is not true, however, if one of the rules is a
        // deleting rule defined on a ruleset that has the same major version as the
        // other rule but a higher minor or revision.
        !(aRule1.isDeletingRule() && isDeletingRuleDefinedOnSameMajorVersionButHigherMinorOrRevision(aRule1, aRule2)) &&
        !(aRule2.isDeletingRule() && isDeletingRuleDefinedOnSameMajorVersionButHigherMinorOrRevision(aRule2, aRule1)))
    {
      // Another special case: one of the rules is "qualified", and the other is
      // neither "qualified" nor a hiding rule.  For this case, the qualified
      // rule wins if the two candidates have rule sets with the same names and major
      // versions.
      if (aRule1.isQualified() &&
          !aRule2.isHidingRule() &&
          !aRule2.isQualified() &&
          compareRuleSetNameAndMajorVersion(aRule1, aRule2))
      {
        // Reached only when both rulesets share name and major version but still compare unequal
        // in the list, for example they differ in minor version.
        return RULE1_IS_BETTER_THAN_RULE2;
      }
      else if (aRule2.isQualified() &&
               !aRule1.isHidingRule() &&
               !aRule1.isQualified() &&
               compareRuleSetNameAndMajorVersion(aRule2, aRule1))
      {
        return RULE2_IS_BETTER_THAN_RULE1;
      }
      else if (ruleSetComparison > 0)
      {
        return RULE1_IS_BETTER_THAN_RULE2;
      }
      else
      {
        return RULE2_IS_BETTER_THAN_RULE1;
      }
    }

    // The rulesets do not decide, so compare circumstance values and dates.
    // First, place rules with circumstance values above rules without
    // circumstance values.
    if (aRule1.getCircumstanceProperty() != null || aRule1.getCircumstanceVal() != null)
    {
      if (aRule2.getCircumstanceProperty() == null && aRule2.getCircumstanceVal() == null)
      {
        return RULE1_IS_BETTER_THAN_RULE2;
      }

      // Both rules are circumstanced, so compare the circumstance values.
      // A rule with a circumstance value is placed above one without.
      int comparison = aRule1.getCircumstanceVal() == null ?
                       (aRule2.getCircumstanceVal() == null ? RULE1_AND_RULE2_ARE_EQUIVALENT : RULE2_IS_BETTER_THAN_RULE1) :
                       (aRule2.getCircumstanceVal() == null ? RULE1_IS_BETTER_THAN_RULE2 :
                        aRule2.getCircumstanceVal().compareTo(aRule1.getCircumstanceVal()));

      if (comparison != 0)
      {
        // Between two rules with circumstance values, the one with the
        // greater (lexicographically) circumstance value wins.
        return comparison;
      }
    }
    else if (aRule2.getCircumstanceProperty() != null || aRule2.getCircumstanceVal() != null)
    {
      return RULE2_IS_BETTER_THAN_RULE1;
    }

    // A circumstance date only counts when the rule has a circumstance date property.
    Date circumstanceDate1 = aRule1.getCircumstanceDateProperty() == null ?
                             null :
                             aRule1.getCircumstanceDate();

    Date circumstanceDate2 = aRule2.getCircumstanceDateProperty() == null ?
                             null :
                             aRule2.getCircumstanceDate();

    // A non-null circumstance date is more important than a null circumstance
    // date.
    if (circumstanceDate1 == null)
    {
      if (circumstanceDate2 != null)
      {
        return RULE2_IS_BETTER_THAN_RULE1;
      }
    }
    else 
    {
      if (circumstanceDate2 == null)
      {
        return RULE1_IS_BETTER_THAN_RULE2;
      }
      else {
        // Both rules have a circumstance date.  The later circumstance
        // date wins.
        int dateCompare = circumstanceDate1.compareTo(circumstanceDate2);
        if (dateCompare < 0)
        {
          return RULE2_IS_BETTER_THAN_RULE1;
        }
        else if (dateCompare > 0)
        {
          return RULE1_IS_BETTER_THAN_RULE2;
        }
      }
    }

    // The two rules have the same circumstance value and circumstance
    // date.
    
    // Now we want to look at precedence by the end date of the date range.
    // Rules with valid end dates are more important than rules without.
    Date endDate1 = aRule1.getEndDate();
    Date endDate2 = aRule2.getEndDate();

    if (endDate1 == null)
    {
      if (endDate2 != null)
      {
        return RULE2_IS_BETTER_THAN_RULE1;
      }
    }
    else
    {
      // endDate1 != null
      if (endDate2 == null)
      {
        return RULE1_IS_BETTER_THAN_RULE2;
      }
      else
      {
        // Both rules have end dates.  The earlier end date wins.
        int datesCompare = endDate1.compareTo(endDate2);
        if (datesCompare < 0)
        {
          return RULE1_IS_BETTER_THAN_RULE2;
        }
        else if (datesCompare > 0)
        {
          return RULE2_IS_BETTER_THAN_RULE1;
        }
      }
    }
    
    // Finally, look at start dates.
    Date startDate1 = aRule1.getStartDate();
    Date startDate2 = aRule2.getStartDate();

    if (startDate1 == null)
    {
      if (startDate2 != null)
      {
        return RULE2_IS_BETTER_THAN_RULE1;
      }
    }
    else
    {
      // startDate1 != null
      if (startDate2 != null)
      {
        // Both rules have start dates.  The later start date wins.
        int datesCompare = startDate1.compareTo(startDate2);
        if (datesCompare < 0)
        {
          return RULE2_IS_BETTER_THAN_RULE1;
        }
        else if (datesCompare > 0)
        {
          return RULE1_IS_BETTER_THAN_RULE2;
        }
      }
      else
      {
        // Only aRule1 has a start date.
        return RULE1_IS_BETTER_THAN_RULE2;
      }
    }

    return RULE1_AND_RULE2_ARE_EQUIVALENT;
  }

  /**
   * The equivalent of <code>compareRuleResolutionFields</code>, for use with the
   * <code>java.util.Comparator</code> interface.
   */
  public int compare (Object aObject1, Object aObject2)
  {
    RuleCandidate rule1 = (RuleCandidate)aObject1;
    RuleCandidate rule2 = (RuleCandidate)aObject2;

    int compareResult = compareRuleResolutionFields(rule1, rule2);

    // The handle tiebreak makes the order total, so distinct candidates that tie on every
    // resolution field still sort in a stable, repeatable order.
    if (compareResult == 0)
    {
      // Rules are equivalent in all of the rule resolution fields.  Next
      // sort by handle in descending order.
      String handle1 = rule1.getHandle();
      String handle2 = rule2.getHandle();

      // A null handle throws a NullPointerException here.
      if (handle1.equals(handle2))
      {
        return RULE1_AND_RULE2_ARE_EQUIVALENT;
      }
      else
      {
        // The sign is negated for descending order. This holds because String.compareTo never
        // returns Integer.MIN_VALUE.
        return -handle1.compareTo(handle2);
      }
    }

    return compareResult;
  }

  /**
   * Compare two ruleSets by name and major version only.
   */
  private boolean compareRuleSetNameAndMajorVersion (RuleCandidate aRule1, RuleCandidate aRule2)
  {
    // The casts assume every ruleset is a RuleSetSpecificationImpl; any other type throws a
    // ClassCastException.
    RuleSetSpecificationImpl qualifiedRuleRuleSet
      = (RuleSetSpecificationImpl)aRule1.getRuleset();
    RuleSetSpecificationImpl hidingRuleRuleSet
      = (RuleSetSpecificationImpl)aRule2.getRuleset();
    return qualifiedRuleRuleSet.compareNameAndMajorVersion(hidingRuleRuleSet);
  }

  /**
   * Returns true if aDeletingRule is defined on a ruleset with the same name and
   * major version as deletableCandidate, but with a higher minor.revision number.
   */
  private boolean isDeletingRuleDefinedOnSameMajorVersionButHigherMinorOrRevision(RuleCandidate aDeletingRule, RuleCandidate deletableCandidate)
  {
    RuleSetSpecificationImpl deletingRuleRuleSet
      = (RuleSetSpecificationImpl)aDeletingRule.getRuleset();
    RuleSetSpecificationImpl deletableCandidateRuleRuleSet
      = (RuleSetSpecificationImpl)deletableCandidate.getRuleset();
    // Same name and major version, and a strictly greater version, so 02-05 against 02-03 is true,
    // while 03-01 against 02-03 is false.
    return deletingRuleRuleSet.compareNameAndMajorVersion(deletableCandidateRuleRuleSet) &&
           deletingRuleRuleSet.compareTo(deletableCandidateRuleRuleSet) > 0;
  }
}
