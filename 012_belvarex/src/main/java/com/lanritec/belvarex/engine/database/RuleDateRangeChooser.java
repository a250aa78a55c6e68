package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleCharacteristics;
import com.lanritec.belvarex.priv.database.RuleChooser;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.util.Date;

/**
 * <p>
 * Determines whether specific rules apply to a specific
 * situation.
 * </p>
 */
public class RuleDateRangeChooser implements RuleChooser
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION   = ModuleVersion.register( "$Id: RuleDateRangeChooser.java,v 1.2 2006/04/26 21:10:28 devuser Exp $" );

  protected static final DateTimeUtils oDateParser = PRDateTimeUtils.getInstance();

  protected final Date                 mNow;

  /**
   * Latched to true by any rule carrying a circumstance or date restriction and never reset, so it
   * reports across all rules checked by this chooser.
   */
  protected boolean                    mFoundQualifiedVersion = false;

  RuleDateRangeChooser( Date aNow )
  {
    mNow = aNow;
  }

  protected static boolean equalsHandlingNulls( Object anObject1, Object anObject2 )
  {
    if ( anObject1 == null )
    {
      return ( anObject2 == null );
    }
    if ( anObject2 == null )
    {
      return false;
    }
    return ( anObject1.equals( anObject2 ) );
  }

  /**
   * Determines whether aRuleInfo is compatible with all configured parameters.
   * @param aRuleInfo
   * @return whether aRuleInfo is compatible with all configured parameters.
   */
  public boolean ruleApplies( RuleCharacteristics aRuleInfo )
  {
    // The base chooser ignores circumstances and checks only the date window against mNow.
    return dateRangeMatches( aRuleInfo, mNow );
  }

  protected boolean dateRangeMatches( RuleCharacteristics aRuleInfo, Date aNow )
  {

    // if the StartDate is not null, then this rule matches
    // iff the StartDate is less than or equal to the NOW time.
    Date startDate = aRuleInfo.getStartDate();
    Date endDate = aRuleInfo.getEndDate();

    if ( ( startDate != null ) || ( endDate != null ) )
    {
      mFoundQualifiedVersion = true;
    }
    // Start is inclusive: a start date equal to aNow still applies.
    if ( ( startDate != null ) && ( startDate.compareTo( aNow ) > 0 ) )
    {
      return false;
    }

    // if the EndDate is not null, then this rule matches
    // iff the EndDate is greater than or equal to the NOW time.
    endDate = aRuleInfo.getEndDate();
    // End is inclusive; a null end date means open-ended.
    return ( ( endDate == null ) || ( endDate.compareTo( aNow ) >= 0 ) );
  }

  protected boolean foundQualifiedVersion()
  {
    return mFoundQualifiedVersion;
  }

}
