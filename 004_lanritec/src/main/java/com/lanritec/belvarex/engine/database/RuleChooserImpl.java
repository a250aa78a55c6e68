/*
 * Decides whether a candidate rule applies to the current request by checking, in order, its
 * circumstance value, its circumstance date and its inherited date range. Circumstance values come
 * from constructor overrides when given and otherwise from the thread. The last values read are
 * kept in fields that later calls reuse. Each check that meets a rule with a circumstance or date
 * property sets the shared qualified-version flag. rulesAreAsGood separately tests whether two
 * candidates tie on the resolution fields.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleCharacteristics;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.util.Date;

public class RuleChooserImpl extends RuleDateRangeChooser
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: RuleChooserImpl.java,v 1.13 2006/08/25 18:43:51 userB Exp $");
  /**
   * The logger's class is resolved lazily through the cached sRuleChooserImplClass field and
   * classForName, which turns a missing class into NoClassDefFoundError.
   */
  private static final LogHelper oLog = new LogHelper(RuleChooserImpl.sRuleChooserImplClass == null ? (sRuleChooserImplClass = classForName("com.lanritec.belvarex.engine.database.RuleChooserImpl")) : RuleChooserImpl.sRuleChooserImplClass);

  private final PRThreadImpl mThread;
  /**
   * Holds the name of the circumstance property last read from the thread; it stays null when an
   * override is supplied.
   */
  private String mCircumstanceProperty = null;
  private String mCircumstanceDateProperty = null;
  /**
   * mHaveCircumstanceProperty is set only by an override, while mHaveCircumstanceDateProperty is
   * set by an override or by the first date read.
   */
  private boolean mHaveCircumstanceDateProperty = false;
  private boolean mHaveCircumstanceProperty = false;
  private char mCircumstanceDatePropertyType;
  private String mCircumstancePropertyVal = null;
  private Date mCircumstanceDatePropertyVal = null;

  /**
   * A non-null override fixes that value for every rule this chooser tests, so the thread is never
   * asked for it.
   */
  RuleChooserImpl(String aCircumstanceOverride, Date aCircumstanceDateOverride, Date aDateTime, PRThread aThread)
  {
    super (aDateTime);
    mThread = (PRThreadImpl) aThread;
    if (aCircumstanceOverride != null)
    {
      mCircumstancePropertyVal = aCircumstanceOverride;
      mHaveCircumstanceProperty = true;
    }
    if (aCircumstanceDateOverride != null)
    {
      mCircumstanceDatePropertyVal = aCircumstanceDateOverride;
      mHaveCircumstanceDateProperty = true;
    }
  }

  /**
   * Nulls count as equal to each other, and circumstance property names and handles are not
   * compared. Both arguments must be RuleCandidate instances or the casts throw
   * ClassCastException.
   */
  public static boolean rulesAreAsGood(RuleCharacteristics aRule1, RuleCharacteristics aRule2)
  {
    RuleCandidate rule1 = (RuleCandidate)aRule1;
    RuleCandidate rule2 = (RuleCandidate)aRule2;
    if (equalsHandlingNulls(rule1.getObjectClass(), rule2.getObjectClass()) &&
        equalsHandlingNulls(rule1.getRuleset(), rule2.getRuleset()) &&
        equalsHandlingNulls(rule1.getCircumstanceVal(), rule2.getCircumstanceVal()) &&
        equalsHandlingNulls(rule1.getCircumstanceDate(), rule2.getCircumstanceDate()) &&
        equalsHandlingNulls(rule1.getEndDate(), rule2.getEndDate()) &&
        equalsHandlingNulls(rule1.getStartDate(), rule2.getStartDate()))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * The checks short-circuit, so a rule that fails the circumstance test is never date-checked,
   * and only the tests that ran can set the qualified-version flag.
   */
  public boolean ruleApplies(RuleCharacteristics aRuleInfo)
  {
    return circumstanceMatches(aRuleInfo) &&
           circumstanceDateMatches(aRuleInfo) &&
           dateRangeMatches(aRuleInfo);
  }

  private boolean circumstanceMatches(RuleCharacteristics aRuleInfo)
  {
    String ruleCircumstanceProperty = aRuleInfo.getCircumstanceProperty();
    // A rule with no circumstance property matches any circumstance.
    if (ruleCircumstanceProperty == null)
    {
      return true;
    }
    // The flag is set before matching, so a circumstanced rule that then fails still counts as a
    // qualified version.
    mFoundQualifiedVersion = true;
    // Without an override, the thread value is read again for each circumstanced rule. An empty
    // string is stored as null, meaning the request has no value.
    if (!mHaveCircumstanceProperty)
    {
      mCircumstanceProperty = ruleCircumstanceProperty;
      String circumstancePropertyVal = mThread.getCircumstanceValue(mCircumstanceProperty);
      mCircumstancePropertyVal = (circumstancePropertyVal.length() == 0) ? null : circumstancePropertyVal;
    }
    String circumstance = aRuleInfo.getCircumstanceVal();
    // A rule without a value matches only a request without one, and a rule value must equal the
    // request value exactly. For example, rule "B" applies to request "B" but not to a request
    // with no value.
    if (circumstance == null)
    {
      if (mCircumstancePropertyVal == null)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    else
    {
      if (mCircumstancePropertyVal == null)
      {
        return false;
      }
      else
      {
        return mCircumstancePropertyVal.equals(circumstance);
      }
    }
  }

  private boolean circumstanceDateMatches(RuleCharacteristics aRuleInfo)
  {
    String ruleCircumstanceDateProperty = aRuleInfo.getCircumstanceDateProperty();
    if (ruleCircumstanceDateProperty == null)
    {
      return true;
    }
    mFoundQualifiedVersion = true;
    // A date read from the thread is reused by later rules that name the same property; a rule
    // naming another property reads its own date. After that the flag stays true.
    if (!mHaveCircumstanceDateProperty || (mCircumstanceDateProperty != null && !mCircumstanceDateProperty.equals(ruleCircumstanceDateProperty)))
    {
      // The field is cleared first, so a missing property or an unparseable value keeps no date
      // from an earlier rule.
      mCircumstanceDatePropertyVal = null;
      ClipboardProperty circumstanceDateProperty = mThread.getCircumstanceProperty(ruleCircumstanceDateProperty);
      if (circumstanceDateProperty != null)
      {
        mCircumstanceDatePropertyType = circumstanceDateProperty.getType();
        String val = circumstanceDateProperty.getStringValue();
        // 'M' values are parsed as date-time stamps and 'D' values as internal dates. A failed
        // parse leaves the date null and logs a warning when warnings are enabled.
        if (mCircumstanceDatePropertyType == 'M')
        {
          mCircumstanceDatePropertyVal = oDateParser.parseDateTimeStamp(val);
          if (mCircumstanceDatePropertyVal == null && oLog.isWarnEnabled())
          {
            oLog.warn("Rule Resolution encountered Circumstance Date Property " + ruleCircumstanceDateProperty + "with invalid value \"" + val + "\"");
          }
        }
        else if (mCircumstanceDatePropertyType == 'D')
        {
          mCircumstanceDatePropertyVal = PRDateFormat.parseInternalDate(val);
          if (mCircumstanceDatePropertyVal == null && oLog.isWarnEnabled())
          {
            oLog.warn("Rule Resolution encountered Circumstance Date Property " + ruleCircumstanceDateProperty + "with invalid value \"" + val + "\"");
          }
        }
        else
        {
          // Unknown type: guess from the length of the value
          if (val.length() == 23)
          {
            // A value of any other length is not parsed, so the date stays null and the warning
            // below is logged.
            mCircumstanceDatePropertyType = 'M';
            mCircumstanceDatePropertyVal = oDateParser.parseDateTimeStamp(val);
          }
          else if (val.length() == 8)
          {
            mCircumstanceDatePropertyType = 'D';
            mCircumstanceDatePropertyVal = PRDateFormat.parseInternalDate(val);
          }
          if (mCircumstanceDatePropertyVal == null && oLog.isWarnEnabled())
          {
            oLog.warn("Rule Resolution encountered Circumstance Date Property " + ruleCircumstanceDateProperty + "with invalid value \"" + val + "\"");
          }
        }
      }
      // The property name is remembered so that later rules naming it reuse this date without
      // another read.
      mCircumstanceDateProperty = ruleCircumstanceDateProperty;
      mHaveCircumstanceDateProperty = true;
    }
    Date circumstanceDate = aRuleInfo.getCircumstanceDate();
    if (circumstanceDate == null)
    {
      return true;
    }
    else
    {
      // A dated rule applies only when its date is on or before the request's date: a rule dated
      // March 1 applies for March 15 and fails for February 20. When the request has no readable
      // date, dated rules never apply.
      if (mCircumstanceDatePropertyVal == null)
      {
        return false;
      }
      else
      {
        return (circumstanceDate.compareTo(mCircumstanceDatePropertyVal) <= 0);
      }
    }
  }

  /** Get a Class instance for a class named by a string */
  static Class classForName (String aClassName)
  {
    try
    {
      return Class.forName(aClassName);
    }
    catch (ClassNotFoundException anException)
    {
      throw new NoClassDefFoundError(anException.getMessage());
    }
  }

  // Cache class instance for classForName
  static Class sRuleChooserImplClass;
}
