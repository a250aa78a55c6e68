package com.lanritec.belvarex.pub.database;

import java.util.Date;

/**
 * Holds what rule resolution learned while opening instances for all circumstance values:
 * the circumstance property the candidates were qualified by, the date at which the
 * resolved result stops being valid, and whether the opened instances were rules at all.
 * A caller passes an empty instance to
 * {@link Database#openForAllCircumstanceVals(com.lanritec.belvarex.pub.util.StringMap, RuleResolutionInformation)}
 * and the resolver fills it in.
 */
public class RuleResolutionInformation
{
  /** Name of the circumstance property of the resolved candidates, or null if none was used. */
  public String mCircumstanceProperty = null;

  /** Earliest date at which the resolved result expires, or null if it does not expire. */
  public Date mExpirationDate = null;

  /** True if the opened instances were resolved as rules, false for plain data instances. */
  public boolean mIsRule = false;

  /** Creates an empty record, to be filled in by rule resolution. */
  public RuleResolutionInformation()
  {
  }
}
