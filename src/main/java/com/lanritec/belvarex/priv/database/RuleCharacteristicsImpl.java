/*
 * Holds one rule's dates and circumstance data in final fields that are set once by a constructor
 * and read back through plain getters. Date strings are turned into Date objects at construction,
 * through the date-time utilities that the PublicAPI argument provides.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Date;

public class RuleCharacteristicsImpl implements RuleCharacteristics {
   public static final String COPYRIGHT = "Copyright (c) 2003  Acme Software";
   public static final String VERSION = ModuleVersion.register("$Id: RuleCharacteristicsImpl.java 0 2019-10-10 14:59:42Z - $");
   private final Date mStartDate;
   private final Date mEndDate;
   private final String mCircumstanceVal;
   private final Date mCircumstanceDate;
   private final String mCircumstanceProperty;
   private final String mCircumstanceDateProperty;
   private final RuleResolutionStatistics.CircumstanceType mCircumstanceType;

   /**
    * Leaves every field null, so an instance built this way reports no dates, circumstance data or
    * type.
    */
   protected RuleCharacteristicsImpl() {
      this.mStartDate = null;
      this.mEndDate = null;
      this.mCircumstanceVal = null;
      this.mCircumstanceDate = null;
      this.mCircumstanceProperty = null;
      this.mCircumstanceDateProperty = null;
      this.mCircumstanceType = null;
   }

   public RuleCharacteristicsImpl(String aCircumstanceProperty, String aCircumstanceVal, String aCircumstanceDateProperty, RuleResolutionStatistics.CircumstanceType aCircumstanceType, String aCircumstanceDate, String aStartDate, String aEndDate, PublicAPI aTools) {
      this.mCircumstanceVal = aCircumstanceVal;
      // Each date string is parsed only when it is non-null, and a null string gives a null Date
      // without touching aTools. If all three date strings are null, aTools is never read, but any
      // non-null date needs a non-null aTools.
      this.mCircumstanceDate = aCircumstanceDate == null ? null : aTools.getDateTimeUtils().getDate(aCircumstanceDate);
      this.mStartDate = aStartDate == null ? null : aTools.getDateTimeUtils().getDate(aStartDate);
      this.mEndDate = aEndDate == null ? null : aTools.getDateTimeUtils().getDate(aEndDate);
      this.mCircumstanceProperty = aCircumstanceProperty;
      this.mCircumstanceDateProperty = aCircumstanceDateProperty;
      this.mCircumstanceType = aCircumstanceType;
   }

   /**
    * Always returns null; neither constructor takes a handle.
    */
   public String getHandle() {
      return null;
   }

   public Date getStartDate() {
      return this.mStartDate;
   }

   public Date getEndDate() {
      return this.mEndDate;
   }

   public String getCircumstanceProperty() {
      return this.mCircumstanceProperty;
   }

   public String getCircumstanceDateProperty() {
      return this.mCircumstanceDateProperty;
   }

   public RuleResolutionStatistics.CircumstanceType getCircumstanceType() {
      return this.mCircumstanceType;
   }

   public String getCircumstanceVal() {
      return this.mCircumstanceVal;
   }

   public Date getCircumstanceDate() {
      return this.mCircumstanceDate;
   }
}
