package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.RuleCharacteristics;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Chooses among rule candidates by circumstance value, circumstance date or template result, and
 * by start and end date. Lookups against the thread are made once and cached in fields, so an
 * instance serves one resolution and must not be shared between threads.
 */
public class RuleChooserImpl extends RuleDateRangeChooser
{
  private static final String            VERSION      = ModuleVersion.register( "$Id: RuleChooserImpl.java 187271 2016-04-13 09:40:30Z JordanBlake $" );

  private static final LogHelper         oLog         = new LogHelper( RuleChooserImpl.class );

  private final IPRThread                mThread;

  private String                         mCircumstanceProperty        = null;
  private boolean                        mHaveCircumstanceDateProperty  = false;
  private boolean                        mHaveCircumstanceProperty = false;
  private String                         mCircumstancePropertyVal = null;
  private Date                           mCircumstanceDatePropertyVal = null;
  private String                         mAppliesToClass           = null;
  private Map<String,String>             mTemplateResults            = null;

  RuleChooserImpl( String aCircumstanceOverride, Date aCircumstanceDateOverride, String aAppliesTo, PRThread aThread )
  {
    // Uses the thread's rule date override when one is set; otherwise the current time, fixed once
    // for every candidate this chooser sees.
    super( (((IPRThread) aThread).getRuleDateOverride() != null) ? ((IPRThread)aThread).getRuleDateOverride() : new Date() );

    mThread = (IPRThread) aThread;

    // An explicit override stops circumstanceMatches from reading the property from the thread, so
    // a null override and a missing property value both fall back to the thread lookup.
    if ( aCircumstanceOverride != null )
    {
      mCircumstancePropertyVal = aCircumstanceOverride;
      mHaveCircumstanceProperty = true;
    }

    if ( aCircumstanceDateOverride != null )
    {
      mCircumstanceDatePropertyVal = aCircumstanceDateOverride;
      mHaveCircumstanceDateProperty = true;
    }

    mAppliesToClass = aAppliesTo;

    // Caches one template decision per template name for this chooser, including null results, so
    // each decision runs at most once.
    mTemplateResults = new HashMap<String,String>();
  }

  /** Determine if two RuleCharacteristics Objects are equivalent (have same selection criteria).
   */
  public static boolean rulesAreAsGood( RuleCharacteristics aRule1, RuleCharacteristics aRule2 )
  {
    // Throws ClassCastException unless both arguments are RuleCandidate instances.
    RuleCandidate rule1 = (RuleCandidate)aRule1;
    RuleCandidate rule2 = (RuleCandidate)aRule2;

    // All eight selection fields must match; two nulls count as equal, so two unqualified rules in
    // the same class and ruleset are as good.
    if ( equalsHandlingNulls( rule1.getObjectClass(), rule2.getObjectClass() ) &&
         equalsHandlingNulls( rule1.getRuleset(), rule2.getRuleset() ) &&
         equalsHandlingNulls( rule1.getCircumstanceVal(), rule2.getCircumstanceVal() ) &&
         equalsHandlingNulls( rule1.getCircumstanceDate(), rule2.getCircumstanceDate() ) &&
         equalsHandlingNulls( rule1.getEndDate(), rule2.getEndDate() ) &&
         equalsHandlingNulls( rule1.getStartDate(), rule2.getStartDate() ) &&
         equalsHandlingNulls( rule1.getCircumstanceDateProperty(), rule2.getCircumstanceDateProperty() ) &&
         equalsHandlingNulls( rule1.getCircumstanceProperty(), rule2.getCircumstanceProperty() ) )
    {
      return true;
    }

    return false;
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
    // Template circumstances skip the date checks entirely; only the template result decides.
    if (aRuleInfo.getCircumstanceType() == RuleResolutionStatistics.CircumstanceType.TEMPLATE) {
      String templateName = aRuleInfo.getCircumstanceProperty();
      if (templateName == null)
        return true; // no circumstance
      String result = null;
      // containsKey rather than a null check on get, so a cached null result is reused instead of
      // rerunning the decision.
      if (mTemplateResults.containsKey(templateName)) {
        result = mTemplateResults.get(templateName);
      } else {
        result = getTempalteResult(templateName);
        mTemplateResults.put(templateName, result);
      }
      return templateResultMatchesCircumstanceValue(aRuleInfo, result);
    }

    boolean matches = circumstanceMatches( aRuleInfo ) &&
                      circumstanceDateMatches( aRuleInfo ) &&
                      dateRangeMatches( aRuleInfo );

    return matches ;
  }

  private String getTempalteResult( String aTemplateName )
  {
    // Keys of the circumstance template rule for the applies-to class and this template name.
    StringMap templateKeys = new HashStringMap(3);
    templateKeys.putString( "pxObjClass", "Rule-Circumstance-Template" );
    templateKeys.putString( "pyClassName", mAppliesToClass );
    templateKeys.putString( "pyPurpose", aTemplateName );

    PegaAPI pegaAPI = (PegaAPI) mThread.getPublicAPI();
    ClipboardPage primaryPage = (ClipboardPageAPI) pegaAPI.getPrimaryPage();
    // Without a primary page, a temporary page of the applies-to class is made, or of @baseclass
    // when that class is null or empty.
    if (primaryPage == null)
    {
      primaryPage = pegaAPI.createPage( (mAppliesToClass != null && mAppliesToClass.length() != 0) ? mAppliesToClass : "@baseclass", "" );
    }
    ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();
    // Lets the decision run when the page lacks properties the template references.
    paramPage.putString( "AllowMissingProperties", "true" );
    String result = null;
    try
    {
      mThread.getPublicAPI().doAction( templateKeys, primaryPage, paramPage );
      result = paramPage.getString( "DecisionResult" );
    }
    catch (RuleNotFoundException rne)
    {
      // base decision table not found
      // clean up error stack after exception above
      ProcessingStatus ps = mThread.getPublicAPI().getStepStatus();
      // Removes the error the failed lookup recorded on the step status, so a missing template
      // does not fail the caller's step.
      if (ps != null)
      {
        ps.backoutWorst();
      }
      result = null;
    }
    return result;
  }
  
  private boolean templateResultMatchesCircumstanceValue( RuleCharacteristics aRuleInfo, String aTemplateResult )
  {
    String ruleCircumstanceProperty = aRuleInfo.getCircumstanceProperty();
    // no template
    if ( ruleCircumstanceProperty == null )
      return true;
    String thisCandidateCircumstanceValue = aRuleInfo.getCircumstanceVal();

    // result not found or empty
    boolean noResult = (aTemplateResult == null || aTemplateResult.length() == 0);
    // An empty decision result is treated like no result: only a candidate with no circumstance
    // value matches.
    if ( noResult )
    {
      // empty circumstance
      if ( thisCandidateCircumstanceValue == null )
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    else if ( thisCandidateCircumstanceValue == null )
    {
      // wild card 
      return true;
    }
    // A non-empty result matches a candidate with no value (as a wildcard) or with exactly the
    // same value.
    return aTemplateResult.equals(thisCandidateCircumstanceValue);
  }

  /** Compares the rule's circumstance value with the circumstance property value of the thread.
   */
  private boolean circumstanceMatches( RuleCharacteristics aRuleInfo )
  {
    String ruleCircumstanceProperty = aRuleInfo.getCircumstanceProperty();

    // Assume trimmed at this point.

    if ( ruleCircumstanceProperty == null )
      return true;

    // Set before any comparison, so a qualified candidate counts as found even when it does not
    // match.
    mFoundQualifiedVersion = true;

    // Without an override, the property named by the first qualified candidate is read once and
    // reused; later candidates naming another property are still compared with this first value.
    if ( !mHaveCircumstanceProperty )
    {
      mCircumstanceProperty = ruleCircumstanceProperty;

      String circumstancePropertyVal = mThread.getCircumstanceValue( mCircumstanceProperty );
      // An empty thread value becomes null, so it matches only candidates with no circumstance
      // value.
      mCircumstancePropertyVal = ( circumstancePropertyVal.length() == 0 ) ? null : circumstancePropertyVal;
    }

    String circumstance = aRuleInfo.getCircumstanceVal();

    if ( circumstance == null )    // Exact match on null
    {
      if ( mCircumstancePropertyVal == null )
        return true;
      else
        return false;
    }

    if ( mCircumstancePropertyVal == null )
      return false;

    // The rule's value is unquoted before comparison; the thread value is compared as it stands.
    circumstance = StringUtils.unquote( circumstance );

    return mCircumstancePropertyVal.equals( circumstance );
  }

  private boolean circumstanceDateMatches( RuleCharacteristics aRuleInfo )
  {
    String ruleCircumstanceDateProperty = aRuleInfo.getCircumstanceDateProperty();
    Date circumstanceDate = aRuleInfo.getCircumstanceDate();
    // No Circumstance Date Rule, so it matches.
    if ( ruleCircumstanceDateProperty == null || circumstanceDate == null )
      return true;

    // Same as in circumstanceMatches: marks a qualified version even when the date fails to match.
    mFoundQualifiedVersion = true;

    if ( ! mHaveCircumstanceDateProperty )
    {
      mCircumstanceDatePropertyVal = convertCircumstanceDatePropertyValToDate( ruleCircumstanceDateProperty );
      // Cached even when conversion fails, so a null value makes every later date-qualified
      // candidate fail without reconverting.
      mHaveCircumstanceDateProperty = true;
    }

    if ( mCircumstanceDatePropertyVal == null )
      return false;

    // Matches when the rule's circumstance date is on or before the property value, e.g. a rule
    // dated March 1 applies to a property value of March 5.
    return circumstanceDate.compareTo( mCircumstanceDatePropertyVal ) <= 0;
  }

  @Override
  protected boolean dateRangeMatches( RuleCharacteristics aRuleInfo )
  {
    Date startDate = aRuleInfo.getStartDate();    // Assume these are trimmed -- should be done earlier?
    Date endDate = aRuleInfo.getEndDate();

    // If this has a circumstance date, the start/end dates are compared against the current date.
    Date dateToCompare = null;
    // With a circumstance date, the start and end range is checked against mNow, not the property
    // value.
    if (aRuleInfo.getCircumstanceDate() != null)
    {
      return super.dateRangeMatches(aRuleInfo);
    } else if ( mHaveCircumstanceDateProperty )
      dateToCompare = mCircumstanceDatePropertyVal; // Could be null
    else
    {
      String propName = aRuleInfo.getCircumstanceDateProperty();
      if ( propName != null && propName.length() > 0 )
      {
        // Reads the property on every call here, as this path does not cache the result.
        dateToCompare = convertCircumstanceDatePropertyValToDate( propName );

        // In this case, we had a date-property, but could not get value for it -- do not match
        // against this version.
        if ( dateToCompare == null )
          return false;
      }
    }

    if ( dateToCompare == null )
      dateToCompare = mNow;

    if ( startDate != null || endDate != null)
      mFoundQualifiedVersion = true;

    if ( startDate != null && endDate != null && dateToCompare == null )
    {
      throw new RuntimeException( RuleDateRangeChooser.class + ": Cannot do the date range compare, the current date is null." );
    }

    if ( startDate != null && startDate.compareTo( dateToCompare ) > 0 )
      return false;

    // Reads the end date again; the value is the same as above.
    endDate = aRuleInfo.getEndDate();

    if ( endDate != null && endDate.compareTo( dateToCompare ) < 0 )
      return false;

    return true;
  }

  /**
   * Reads the value of the given circumstance date property from the thread and converts it to a Date.
   * DateTime ('M') and Date ('D') properties are parsed directly; for other types a string value of
   * length 23 is parsed as a timestamp and one of length 8 as a date.
   * Returns null and logs a warning if the value could not be converted.
   */
  private Date convertCircumstanceDatePropertyValToDate( String aDaterangePropName )
  {
    // Returns null when the thread has no such property.
    ClipboardProperty circumstanceDateProperty = mThread.getCircumstanceProperty( aDaterangePropName );
    Date mCircumstanceDatePropertyVal = null;

    if ( circumstanceDateProperty != null )
    {
      char mCircumstanceDatePropertyType = circumstanceDateProperty.getType();
      String val = circumstanceDateProperty.getStringValue();
      // 'M' is read as an internal date-time and 'D' as an internal date; any other type is
      // guessed from the string length.
      if ( mCircumstanceDatePropertyType == 'M' )
      {
          mCircumstanceDatePropertyVal = PRDateFormat.parseInternalDateTime( val );
          if ( mCircumstanceDatePropertyVal == null )
            // "Rule Resolution encountered Circumstance Date Property (mCircumstanceDatePropertyVal) with invalid value (val)
        if ( oLog.isWarnEnabled() )
        {
          oLog.warn( "Rule Resolution encountered Circumstance Date Property " + aDaterangePropName + "with invalid value \"" + val + "\"" );
        }
        }
        else if ( mCircumstanceDatePropertyType == 'D' )
        {
        mCircumstanceDatePropertyVal = PRDateFormat.parseInternalDate( val );
          if ( mCircumstanceDatePropertyVal == null )
            // "Rule Resolution encountered Circumstance Date Property (mCircumstanceDatePropertyVal) with invalid value (val)
        if ( oLog.isWarnEnabled() )
        {
          oLog.warn( "Rule Resolution encountered Circumstance Date Property " + aDaterangePropName + "with invalid value \"" + val + "\"" );
      }
    }
    else
      {
        // A 23-character value is parsed as a timestamp, an 8-character one as a date; any other
        // length yields null and a warning.
        if ( val.length() == 23 )
        {
          mCircumstanceDatePropertyType = 'M';
          mCircumstanceDatePropertyVal = oDateParser.parseDateTimeStamp( val );
        }
        else if ( val.length() == 8 )
        {
          mCircumstanceDatePropertyType = 'D';
          mCircumstanceDatePropertyVal = PRDateFormat.parseInternalDate( val );
        }

        if ( mCircumstanceDatePropertyVal == null )
          // "Rule Resolution encountered Circumstance Date Property (mCircumstanceDatePropertyVal) with invalid value (val)
        if ( oLog.isWarnEnabled() )
          {
            oLog.warn( "Rule Resolution encountered Circumstance Date Property " + aDaterangePropName + "with invalid value \"" + val + "\"" );
        }
      }
    }

    // This local hides the field of the same name, so the caller decides whether to cache the
    // result.
    return mCircumstanceDatePropertyVal;
  }

}
