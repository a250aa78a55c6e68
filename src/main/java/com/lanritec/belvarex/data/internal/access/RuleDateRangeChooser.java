package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleCharacteristics;
import com.lanritec.belvarex.priv.database.RuleChooser;
import com.lanritec.belvarex.pub.util.DateTimeUtils;

import java.util.Date;

/**
 * This class is the default base implementation of @RuleChooser
 *
 */
public class RuleDateRangeChooser implements RuleChooser
{
  /**
   * Base chooser that filters on start and end date only, relative to a fixed "now".
   */
  private static final String    VERSION = ModuleVersion.register( "$Id: RuleDateRangeChooser.java 9002 2011-03-01 21:15:55Z CaseyRowe $" );

  protected static final DateTimeUtils      oDateParser = PREngineProvider.getExec().getDateTimeUtils();

  protected final Date                      mNow;
  protected boolean                         mFoundQualifiedVersion = false;

  RuleDateRangeChooser( Date aNow )
  {
    // May be null; dateRangeMatches then throws only when a rule has both dates.
    mNow = aNow;
  }

  /** Compares two objects for equality, treating two nulls as equal.
   */
  protected static boolean equalsHandlingNulls( Object aObject1, Object aObject2 )
  {
    if ( aObject1 == null )
    {
      if ( aObject2 == null )
        return true;
      else
        return false;
    }

    if ( aObject2 == null )
      return false;

    return aObject1.equals( aObject2 );
  }

  /*
   * The ruleApplies() method is called for each rule which is a possible match
   * for the requested key.  The aRuleInfo parameter contains minimal information
   * about the rule to determine if it should be included in the resulting matched
   * rules or not.  Other attributes about the rule may be found by using other
   * methods, but those should be avoided.  The aRuleInfo object is only valid
   * within the ruleApplies() method.  Retaining it between calls will cause
   * unpredictable results.
   */
  @Override
  public boolean ruleApplies( RuleCharacteristics aRuleInfo )
  {
    boolean matches = dateRangeMatches( aRuleInfo );

    return matches;
  }

  protected boolean dateRangeMatches( RuleCharacteristics aRuleInfo )
  {
    Date startDate = aRuleInfo.getStartDate();    // Assume these are trimmed -- should be done earlier?
    Date endDate = aRuleInfo.getEndDate();

    // Any dated rule marks a qualified version found, whether or not it matches.
    if ( startDate != null || endDate != null)
      mFoundQualifiedVersion = true;

    if ( startDate != null && endDate != null && mNow == null )
    {
      throw new RuntimeException( RuleDateRangeChooser.class + ": Cannot do the date range compare, the current date is null." );
    }

    // Both bounds are inclusive: a rule starting or ending exactly at mNow matches.
    if ( startDate != null && startDate.compareTo( mNow ) > 0 )
      return false;

    endDate = aRuleInfo.getEndDate();    // Assume these are trimmed -- should be done earlier?

    if ( endDate != null && endDate.compareTo( mNow ) < 0 )
      return false;

    return true;
  }

  protected boolean foundQualifiedVersion() { return mFoundQualifiedVersion; }
}
