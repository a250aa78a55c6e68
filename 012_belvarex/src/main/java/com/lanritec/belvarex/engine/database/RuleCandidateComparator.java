package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.util.RulesetList;

import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;

/**
 * <p>
 * Compares two Rules in terms of their applicability.
 * </p>
 */

final class RuleCandidateComparator implements Comparator
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION   = ModuleVersion.register("$Id: RuleCandidateComparator.java,v 1.7 2006/04/26 21:10:31 devuser Exp $");

  /**
   * Static and shared across instances, but getInstance never reads or fills it; every call builds
   * a new comparator.
   */
  private static final Hashtable gCache = new Hashtable();

  private final RulesetList      mRuleSetList;
  private final ClassDefinition mDefinedOnClass;

  private RuleCandidateComparator(ClassDefinition aDefinedOnClass, RulesetList aRuleSetList)
  {
    mRuleSetList = aRuleSetList;
    mDefinedOnClass = aDefinedOnClass;
  }

  static RuleCandidateComparator getInstance(ClassDefinition aDefinedOnClass, RulesetList aRuleSetList)
  {
    return new RuleCandidateComparator(aDefinedOnClass, aRuleSetList);
  }

  /**
   * Compare two rules to determine which is more applicable.
   * If a Defined On class is given and the rules' object classes differ,
   * the rule whose class is closer to the Defined On class comes first.
   * Otherwise the rule in the most highly-ranked ruleset comes first.
   * Then prefer a circumstance-qualified rule, and among those the rule
   * with the higher circumstance value.
   * Then prefer the rule with later circumstance date property value.
   * Then prefer the rule with earlier end date property value.
   * Then prefer the rule with the later start date property value.
   * Finally compare the handles; identical handles are equal.
   */
  @Override
  public int compare( Object aObject1, Object aObject2 )
  {
    RuleCandidate rule1 = (RuleCandidate) aObject1;
    RuleCandidate rule2 = (RuleCandidate) aObject2;

    // If a Defined On class is given and the object classes of the two
    // rules differ, use the distance to the Defined On class to break
    // the tie.
    ClassMap oClassMap;
    int iRule1Distance, iRule2Distance;
    // Class distance decides alone when it applies; ruleset rank and circumstances are never
    // consulted once the object classes differ.
    if ( mDefinedOnClass != null && !rule1.getObjectClass().equals( rule2.getObjectClass() ) )
    {
      oClassMap = ClassMap.getClassMap();
      iRule1Distance = oClassMap.getRelationshipDistance( rule1.getObjectClass().getName(), mDefinedOnClass.getName() );
      iRule2Distance = oClassMap.getRelationshipDistance( rule2.getObjectClass().getName(), mDefinedOnClass.getName() );
      // Smaller distance sorts first, e.g. distances 1 and 3 give -2, so the rule nearer the
      // Defined On class wins.
      return iRule1Distance - iRule2Distance;
    }

    // if different ruleset
    int rs_eval = mRuleSetList.compare( rule1.getRuleset(), rule2.getRuleset() );
    if ( rs_eval != 0 )
    {
      // Negated so the higher-ranked ruleset sorts first.
      return -rs_eval;
    }

    // if exactly one rule is circumstance-qualified, take that one.
    if ( rule1.getCircumstanceProperty() == null && rule1.getCircumstanceVal() == null )
    {
      if ( !(rule2.getCircumstanceProperty() == null && rule2.getCircumstanceVal() == null) )
      {
        return 1;
      }
    } else if ( rule2.getCircumstanceProperty() == null && rule2.getCircumstanceVal() == null )
    {
      return -1;
    } else
    {
      // If circumstancevals are different then prefer the higher value.
      if ( rule1.getCircumstanceVal() == null || rule2.getCircumstanceVal() == null )
      {
        if ( rule1.getCircumstanceVal() != rule2.getCircumstanceVal() )
          return rule1.getCircumstanceVal() == null ? 1 : -1;
      } else
      {
        int rval = rule2.getCircumstanceVal().compareTo( rule1.getCircumstanceVal() );
        if ( rval != 0 )
          return rval;
      }
    }
    Date date1;
    Date date2;

    // grab relevant circumstance dates
    date1 = rule1.getCircumstanceDateProperty() == null ? null : rule1.getCircumstanceDate();
    date2 = rule2.getCircumstanceDateProperty() == null ? null : rule2.getCircumstanceDate();

    // if only one rule has circumstance date, take that
    if ( date1 == null )
    {
      if ( date2 != null )
      {
        return 1;
      }
    } else if ( date2 == null )
    {
      return -1;
    } else
    {
      // prefer the later of the circumstance dates.
      int rval = date1.compareTo( date2 );
      if ( rval != 0 )
      {
        // Negated so the later circumstance date sorts first.
        return -rval;
      }
    }
    // grab relevant end dates
    date1 = rule1.getEndDate();
    date2 = rule2.getEndDate();

    // if only one rule has end date, take that
    if ( date1 == null )
    {
      if ( date2 != null )
      {
        return 1;
      }
    } else if ( date2 == null )
    {
      return -1;
    } else
    {
      // prefer the early of the end dates.
      int rval = date1.compareTo( date2 );
      if ( rval != 0 )
      {
        // Not negated, so the earlier end date sorts first, unlike the start and circumstance
        // dates.
        return rval;
      }
    }

    // grab relevant start dates
    date1 = rule1.getStartDate();
    date2 = rule2.getStartDate();

    // if only one rule has start date, take that
    if ( date1 == null )
    {
      if ( date2 != null )
      {
        return 1;
      }
    } else if ( date2 == null )
    {
      return -1;
    } else
    {
      // prefer the later of the start dates.
      int rval = date1.compareTo( date2 );
      if ( rval != 0 )
      {
        return -rval;
      }
    }

    // if we get here, try to break the tie by comparing the handles.
    String handle1 = rule1.getHandle();
    String handle2 = rule2.getHandle();
    // Handles are assumed non-null here; a null handle on rule1 would throw.
    if ( handle1.equals( handle2 ) )
    {
      return 0;
    }

    // Reversed order keeps the result total and antisymmetric, so sorting is deterministic when
    // every other criterion ties.
    return -handle1.compareTo( handle2 );
  }
}
