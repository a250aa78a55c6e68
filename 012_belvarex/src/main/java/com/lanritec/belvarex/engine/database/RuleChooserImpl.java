package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleCharacteristics;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.util.Date;

/**
 * <p>
 * Expansion of RuleChooser to take contextual circumstance conditions into
 * consideration.
 * </p>
 */
public class RuleChooserImpl extends RuleDateRangeChooser
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION   = ModuleVersion.register( "$Id: RuleChooserImpl.java,v 1.12 2006/04/26 21:10:31 devuser Exp $" );

  private static final LogHelper oLog  = new LogHelper( RuleChooserImpl.class );

  private final PRThreadImpl mThread;
  private String             mCircumstanceProperty           = null;
  private String             mCircumstanceDateProperty       = null;
  private boolean            mHaveCircumstanceDateProperty   = false;
  private char               mCircumstanceDatePropertyType;
  private String             mCircumstancePropertyVal        = null;
  private Date               mCircumstanceDatePropertyVal    = null;

  RuleChooserImpl( Date aNow, PRThread aThread )
  {
    super( aNow );
    mThread = (PRThreadImpl) aThread;
  }

  /**
   * Same fields the comparator ranks on, excluding the handle; circumstance and date properties
   * themselves are not compared, only their values.
   */
  public static boolean rulesAreAsGood( RuleCharacteristics aRule1, RuleCharacteristics aRule2 )
  {
    RuleCandidate rule1, rule2;
    rule1 = (RuleCandidate) aRule1;
    rule2 = (RuleCandidate) aRule2;

    if ( equalsHandlingNulls( rule1.getObjectClass(), rule2.getObjectClass() )
        && equalsHandlingNulls( rule1.getRuleset(), rule2.getRuleset() )
        && equalsHandlingNulls( rule1.getCircumstanceVal(), rule2.getCircumstanceVal() )
        && equalsHandlingNulls( rule1.getCircumstanceDate(), rule2.getCircumstanceDate() )
        && equalsHandlingNulls( rule1.getEndDate(), rule2.getEndDate() )
        && equalsHandlingNulls( rule1.getStartDate(), rule2.getStartDate() ) )
    {
      return true;
    }
    return false;
  }

  /**
   * Determines whether aRuleInfo is compatible with all configured parameters.
   * @param aRuleInfo
   * @return whether the rule is compatible
   */
  @Override
  public boolean ruleApplies(RuleCharacteristics aRuleInfo )
  {
    // Short-circuit order matters: a rule failing the circumstance check never reaches the date
    // checks, so it does not set the qualified flag there.
    return ( circumstanceMatches( aRuleInfo ) && circumstanceDateMatches( aRuleInfo ) && dateRangeMatches( aRuleInfo, mNow ) );
  }

  private boolean circumstanceMatches( RuleCharacteristics aRuleInfo )
  {
    // If the circumstanceProperty is null, then this rule matches.
    String ruleCircumstanceProperty;

    ruleCircumstanceProperty = aRuleInfo.getCircumstanceProperty();
    if ( ruleCircumstanceProperty == null )
    {
      return true;
    }
    // Set before the value test, so a qualified rule that fails to match still records that
    // qualified versions exist.
    mFoundQualifiedVersion = true;

    // otherwise get the circumstance property's value.
    if ( mCircumstanceProperty == null )
    {
      mCircumstanceProperty = ruleCircumstanceProperty;
      String circumstancePropertyVal;
      circumstancePropertyVal = mThread.getCircumstanceValue( mCircumstanceProperty );
      // An empty thread value is stored as null, so it matches only unqualified-value rules; the
      // value is assumed non-null here.
      mCircumstancePropertyVal = ( ( circumstancePropertyVal.length() == 0 ) ? null : circumstancePropertyVal );
    }

    // fetch the circumstance value
    String circumstance = aRuleInfo.getCircumstanceVal();
    // if the circumstance value is null, then this rule matches if and only if
    // the property is also null.
    if ( circumstance == null )
    {
      if ( mCircumstancePropertyVal == null )
      {
        return true;
      }
    } else
    // if the circumstance value is not null, then this rule matches if and only if
    // the property's value is not null and is also equal to the circumstance
    // value.
    if ( mCircumstancePropertyVal == null )
    {
      return false;
    } else
    {
      return mCircumstancePropertyVal.equals( circumstance );
    }

    // Reached only when the rule has no value but the thread does.
    return false;
  }

  private boolean circumstanceDateMatches( RuleCharacteristics aRuleInfo )
  {
    // if the rule has no CircumstanceDateProperty, then this rule matches.
    String ruleCircumstanceDateProperty;

    ruleCircumstanceDateProperty = aRuleInfo.getCircumstanceDateProperty();
    if ( ruleCircumstanceDateProperty == null )
    {
      return true;
    }
    mFoundQualifiedVersion = true;

    // otherwise get the CircumstancePropertyVal
    if ( !mHaveCircumstanceDateProperty )
    {
      // fetch the date value
      ClipboardProperty cp = mThread.getCircumstanceProperty( ruleCircumstanceDateProperty );
      if ( cp != null ) // ignore the property if not found.
      {
        mCircumstanceDatePropertyType = cp.getType(); // usually 'D' or 'M'
        String val = cp.getStringValue();
        if ( mCircumstanceDatePropertyType == 'M' )
        {
          mCircumstanceDatePropertyVal = oDateParser.parseDateTimeStamp( val );
          if ( mCircumstanceDatePropertyVal == null )
          {
            if ( oLog.isWarnEnabled() )
              oLog.warn( "Rule Resolution encountered Circumstance Date Property " + ruleCircumstanceDateProperty
                  + "with invalid value \"" + val + "\"" );
          }
        } else if ( mCircumstanceDatePropertyType == 'D' )
        {
          mCircumstanceDatePropertyVal = PRDateFormat.parseInternalDate( val );
          if ( mCircumstanceDatePropertyVal == null )
          {
            if ( oLog.isWarnEnabled() )
              oLog.warn( "Rule Resolution encountered Circumstance Date Property " + ruleCircumstanceDateProperty
                  + "with invalid value \"" + val + "\"" );
          }
        } else // assume internal string format, determine if date or
          // timestamp but we can't be certain.
        {
          // Length distinguishes formats: 23 characters parsed as a timestamp, 8 as a date; any
          // other length leaves the value null.
          if ( val.length() == 23 )
          {
            mCircumstanceDatePropertyType = 'M';
            mCircumstanceDatePropertyVal = oDateParser.parseDateTimeStamp( val );
          } else if ( val.length() == 8 )
          {
            mCircumstanceDatePropertyType = 'D';
            mCircumstanceDatePropertyVal = PRDateFormat.parseInternalDate( val );
          }
          if ( mCircumstanceDatePropertyVal == null ) // if still unknown
          {
            if ( oLog.isWarnEnabled() )
              oLog.warn( "Rule Resolution encountered Circumstance Date Property " + ruleCircumstanceDateProperty
                  + "with invalid value \"" + val + "\"" );
          }
        }
        // Recorded only when the property exists on the thread.
        mCircumstanceDateProperty = ruleCircumstanceDateProperty;
      }
      mHaveCircumstanceDateProperty = true;
    }

    // if the CircumstanceDate is null, then this rule matches.
    Date circumstanceDate = aRuleInfo.getCircumstanceDate();
    if ( circumstanceDate == null )
    {
      return true;
    }

    // if the CircumstanceDate is not null, then this rule matches
    // iff the property's value is not null and is also greater than or
    // equal to the CircumstanceDate.
    if ( mCircumstanceDatePropertyVal == null )
    {
      return false;
    }

    // Matches when the rule's date is on or before the property value, e.g. rule date 1 Jan with
    // property 5 Jan applies.
    return circumstanceDate.compareTo( mCircumstanceDatePropertyVal ) <= 0;
  }
}
