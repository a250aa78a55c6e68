/*
 * Immutable holder for one rule's date range and circumstance settings, filled once by a
 * constructor and exposed through plain getters. Date strings are parsed into Date objects up
 * front through the date-time utilities of the supplied PublicAPI, so the getters never parse.
 * getHandle returns null whichever constructor was used.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Date;

public class RuleCharacteristicsImpl implements RuleCharacteristics
{
  private static final String  VERSION = ModuleVersion.register("$Id: RuleCharacteristicsImpl.java 183948 2016-03-28 08:56:19Z HelenWard $");

  private final Date   mStartDate;
  private final Date   mEndDate;
  private final String mCircumstanceVal;
  private final Date   mCircumstanceDate;
  private final String mCircumstanceProperty;
  private final String mCircumstanceDateProperty;

  private final RuleResolutionStatistics.CircumstanceType mCircumstanceType;

  
  /**
   * Leaves every field null; being protected, only subclasses and same-package code can create
   * such an empty instance.
   */
  protected RuleCharacteristicsImpl()
  {
	    mStartDate                = null;
	    mEndDate                  = null;
	    mCircumstanceVal          = null;
	    mCircumstanceDate         = null;
	    mCircumstanceProperty     = null;
	    mCircumstanceDateProperty = null;
	    mCircumstanceType         = null;  
  }
  
  /**
   * The circumstance, start and end date strings are parsed with aTools, but a null string stays
   * null and skips aTools, so aTools may be null only when all three date strings are null.
   */
  public RuleCharacteristicsImpl(String aCircumstanceProperty,
                                 String aCircumstanceVal,
                                 String aCircumstanceDateProperty,
                                 RuleResolutionStatistics.CircumstanceType aCircumstanceType,
                                 String aCircumstanceDate,
                                 String aStartDate,
                                 String aEndDate,
                                 PublicAPI aTools)
  {
    mCircumstanceVal          = aCircumstanceVal;
    // Because parsing happens here, any failure of getDate on a malformed string appears at
    // construction rather than when the getter is called.
    mCircumstanceDate         = aCircumstanceDate == null ? null : aTools.getDateTimeUtils().getDate(aCircumstanceDate);
    mStartDate                = aStartDate == null ? null : aTools.getDateTimeUtils().getDate(aStartDate);
    mEndDate                  = aEndDate == null ? null : aTools.getDateTimeUtils().getDate(aEndDate);
    mCircumstanceProperty     = aCircumstanceProperty;
    mCircumstanceDateProperty = aCircumstanceDateProperty;
    mCircumstanceType         = aCircumstanceType;
  }
  

  @Override
  public String getHandle()
  {
    return null;
  }

  @Override
  public Date getStartDate()
  {
    return mStartDate;
  }

  @Override
  public Date getEndDate()
  {
    return mEndDate;
  }

  @Override
  public String getCircumstanceProperty()
  {
    return mCircumstanceProperty;
  }

  @Override
  public String getCircumstanceDateProperty()
  {
    return mCircumstanceDateProperty;
  }

  @Override
  public RuleResolutionStatistics.CircumstanceType getCircumstanceType()
  {
    return mCircumstanceType;
  }

  @Override
  public String getCircumstanceVal()
  {
    return mCircumstanceVal;
  }

  @Override
  public Date getCircumstanceDate()
  {
    return mCircumstanceDate;
  }
}
