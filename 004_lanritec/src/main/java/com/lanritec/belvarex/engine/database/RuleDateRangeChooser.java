/*
 * Filters rules by their start and end dates against a moment fixed at construction, and is the
 * base for choosers that add further tests. It also records whether any rule it examined had a
 * date bound, in a flag that subclasses share.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleCharacteristics;
import com.lanritec.belvarex.priv.database.RuleChooser;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.util.Date;

public class RuleDateRangeChooser implements RuleChooser
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: RuleDateRangeChooser.java,v 1.3 2006/08/25 18:43:51 userB Exp $");
  protected static final DateTimeUtils oDateParser = PRDateTimeUtils.getInstance();

  protected final Date mNow;
  protected boolean mFoundQualifiedVersion = false;

  RuleDateRangeChooser(Date aNow)
  {
    mNow = aNow;
  }

  /**
   * Two nulls are equal, and a null never equals a non-null; otherwise equals decides.
   */
  protected static boolean equalsHandlingNulls (Object aObject1, Object aObject2)
  {
    if (aObject1 == null)
    {
      if (aObject2 == null)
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
      if (aObject2 == null)
      {
        return false;
      }
      else
      {
        return aObject1.equals(aObject2);
      }
    }
  }

  public boolean ruleApplies(RuleCharacteristics aRuleInfo)
  {
    return dateRangeMatches(aRuleInfo);
  }

  protected boolean dateRangeMatches(RuleCharacteristics aRuleInfo)
  {
    Date startDate = aRuleInfo.getStartDate();
    Date endDate = aRuleInfo.getEndDate();
    // Any bound marks a qualified version, even when the rule then fails the range test, and
    // nothing here resets the flag.
    if (startDate != null || endDate != null)
    {
      mFoundQualifiedVersion = true;
    }
    // Both bounds are inclusive and a missing bound is open. With mNow at June 10, a rule from
    // June 1 to June 10 applies, while one starting June 11 does not.
    if (startDate == null || startDate.compareTo(mNow) <= 0)
    {
      endDate = aRuleInfo.getEndDate();
      if (endDate == null || endDate.compareTo(mNow) >= 0)
      {
        return true;
      }
    }
    return false;
  }

  protected boolean foundQualifiedVersion()
  {
    return mFoundQualifiedVersion;
  }
}
