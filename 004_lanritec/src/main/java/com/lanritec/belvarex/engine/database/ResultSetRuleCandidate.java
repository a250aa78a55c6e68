/*
 * Builds a rule candidate from the current row of a result set, reading columns by fixed positions
 * and trimming the strings. When the instance class does not use inheritance, the object class
 * column is absent and every later column is read one position earlier. All values are read once
 * in the constructor, so the getters never touch the result set again. getPage() loads the full
 * instance for the handle through the shared cache or the database, toString() gives a
 * tab-separated summary, and estimateDataSize() gives a rough size from the string fields.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.infengine.InferenceEngine;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.util.PRDateTimeUtils;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

final class ResultSetRuleCandidate extends RuleCandidate
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Co.";
  public static final String VERSION = ModuleVersion.register("$Id: ResultSetRuleCandidate.java,v 1.34 2007/04/19 16:59:20 dev2 Exp $");

  private static final LogHelper oLog = new LogHelper(ResultSetRuleCandidate.class);

  /**
   * Positions are 1-based JDBC indexes in a fixed order: handle, start date, ruleset name, ruleset
   * version, object class, then the base columns.
   */
  private static final int IDX_HANDLE = 1;
  private static final int IDX_START_DATE = 2;
  private static final int IDX_RULESET = 3;
  private static final int IDX_RULESET_VERSION = 4;
  private static final int IDX_OBJECT_CLASS = 5;
  /**
   * Zero when the instance class uses inheritance and -1 otherwise, because without the object
   * class column at position 5 each base column sits one place earlier.
   */
  private final int mOffset;
  /**
   * Base positions assume the object class column is present; each is read at its index plus
   * mOffset, so availability comes from column 6 or from column 5.
   */
  private static final int IDX_BASE_AVAILABILITY = 6;
  private static final int IDX_BASE_END_DATE = 7;
  private static final int IDX_BASE_CIRCUMSTANCE_PROPERTY = 8;
  private static final int IDX_BASE_CIRCUMSTANCE_VAL = 9;
  private static final int IDX_BASE_CIRCUMSTANCE_DATE_PROPERTY = 10;
  private static final int IDX_BASE_CIRCUMSTANCE_DATE_VAL = 11;
  private static final int IDX_BASE_HIDES_CIRCUMSTANCED_RULES = 12;
  
  private int mLastField = 0;
  private final ClassDefinitionImpl mInstanceClass;

  private String mHandle = null;
  private ClassDefinitionImpl mObjectClass = null;
  private String mAvailability = null;
  private Date mStartDate = null;
  private Date mEndDate = null;
  private RuleSetSpecificationImpl mRuleset = null;
  private String mCircumstanceProperty = null;
  private String mCircumstanceVal = null;
  private String mCircumstanceDateProperty = null;
  private Date mCircumstanceDateVal = null;

  private DatabaseResultSet mResultSet;
  private boolean mHidesCircumstancedRules;

  /**
   * The caller must have positioned the result set on a row, since every field is copied from it
   * here; SQL and database failures are rethrown as the unchecked PRRuntimeException.
   */
  ResultSetRuleCandidate(final DatabaseResultSet aResultSet, final ClassDefinitionImpl aInstanceClass)
  {
    mResultSet = aResultSet;
    mInstanceClass = aInstanceClass;

    try
    {
      mHandle = mResultSet.getString(IDX_HANDLE);

      Timestamp startDateTimestamp = mResultSet.getTimestamp(IDX_START_DATE);
      // A null timestamp stays null; otherwise it is turned into a plain Date with the same
      // millisecond value.
      mStartDate = (startDateTimestamp == null ? null
                                               : new Date(startDateTimestamp.getTime()));

      String rulesetNameString = mResultSet.getString(IDX_RULESET);
      if (rulesetNameString != null)
      {
        rulesetNameString = rulesetNameString.trim();
      }
      String rulesetVersionString = mResultSet.getString(IDX_RULESET_VERSION);
      if (rulesetVersionString != null)
      {
        rulesetVersionString = rulesetVersionString.trim();
      }
      // A ruleset is built only when both name and version are present; if either is null,
      // mRuleset stays null.
      if ((rulesetNameString != null) && (rulesetVersionString != null))
      {
        mRuleset = RuleSetSpecificationImpl.getInstance(rulesetNameString, rulesetVersionString);
      }

      if (mInstanceClass.usesInheritance())
      {
        try
        { // typically, we should find the class, but if for some reason the
          // database has a classname that can't be converted to a valid class,
          // set mObjectClass = null
          mObjectClass = ClassMap.getClassMap().getDef(mResultSet.getString(IDX_OBJECT_CLASS));
        }
        catch (BadClassDefinitionException ex)
        {
          // A class name that cannot be resolved leaves the object class null instead of failing
          // the whole candidate.
          mObjectClass = null;
        }
        mOffset = 0;
      }
      else
      {
        mOffset = -1;
      }

      String availability = mResultSet.getString(IDX_BASE_AVAILABILITY + mOffset);
      if (availability != null) {
    	  mAvailability = availability.trim();
      } else {
    	  // A null availability is treated as "No", which keeps mAvailability non-null for
    	  // isDeletingRule().
    	  mAvailability = RuleCandidate.sAvailabilityNo;
      }

      Timestamp endDateTimestamp = mResultSet.getTimestamp(IDX_BASE_END_DATE + mOffset);
      mEndDate = (endDateTimestamp == null ? null
                                           : new Date(endDateTimestamp.getTime()));

      mCircumstanceProperty = mResultSet.getString(IDX_BASE_CIRCUMSTANCE_PROPERTY + mOffset);
      if (mCircumstanceProperty != null) mCircumstanceProperty = mCircumstanceProperty.trim();
      mCircumstanceVal = mResultSet.getString(IDX_BASE_CIRCUMSTANCE_VAL + mOffset);
      if (mCircumstanceVal != null) mCircumstanceVal = mCircumstanceVal.trim();
      mCircumstanceDateProperty = mResultSet.getString(IDX_BASE_CIRCUMSTANCE_DATE_PROPERTY + mOffset);
      if (mCircumstanceDateProperty != null) mCircumstanceDateProperty = mCircumstanceDateProperty.trim();
      Timestamp circumstanceDateVal = mResultSet.getTimestamp(IDX_BASE_CIRCUMSTANCE_DATE_VAL + mOffset);
      mCircumstanceDateVal = (circumstanceDateVal == null ? null
                                                          : new Date(circumstanceDateVal.getTime()));

      String hides = mResultSet.getString(IDX_BASE_HIDES_CIRCUMSTANCED_RULES + mOffset);
      // A missing value defaults to hiding; otherwise only the exact lowercase string "true"
      // counts, so "TRUE" or "Y" give false.
      mHidesCircumstancedRules = (hides == null ? true : hides.equals("true"));

      
      mLastField = IDX_BASE_HIDES_CIRCUMSTANCED_RULES;
    }
    catch (java.sql.SQLException ex)
    {
      throw new PRRuntimeException(new DatabaseException(ex, "problem getting handle from rule candidate"));
    }
    catch (DatabaseException ex)
    {
      throw new PRRuntimeException(ex);
    }
  }

  public String getHandle()
  {
    return mHandle;
  }

  public boolean isHidingRule() 
  {
    return (boolean) mHidesCircumstancedRules;
  }

  public boolean isDeletingRule() 
  {
    // Compares against the "Withdrawn" constant ignoring case, so "withdrawn" also marks a
    // deleting rule.
    return mAvailability.equalsIgnoreCase(RuleCandidate.sAvailabilityDeleted);
  }

  public Date getStartDate()
  {
    return mStartDate;
  }

  public RuleSet getRuleset()
  {
    return mRuleset;
  }
  
  public ClassDefinition getObjectClass()
  {
    return mObjectClass;
  }

  public String getAvailability()
  {
    return mAvailability;
  }

  public Date getEndDate()
  {
    return mEndDate;
  }

  public String getCircumstanceProperty()
  {
    return mCircumstanceProperty;
  }

  public String getCircumstanceVal()
  {
    return mCircumstanceVal;
  }

  public String getCircumstanceDateProperty()
  {
    return mCircumstanceDateProperty;
  }

  public Date getCircumstanceDate()
  {
    return mCircumstanceDateVal;
  }

  /**
   * When the cache is enabled for the thread, a hit returns the cached page and a cached not-found
   * returns null. Otherwise the page is opened from the database and written to the cache. With a
   * null thread, the database handle given to the opener is null.
   */
  public ClipboardPage getPage(final PRThread aThread)
  {
    try
    {
      DatabaseImpl dbHandle = null;
      if (aThread != null)
      {
        dbHandle = (DatabaseImpl) aThread.getDatabase();
      }

      ClipboardPage resultPage = null;
      CacheContainer theCache = CacheContainer.getInstance();
      if (theCache.enabled(aThread))
      {
        CachedItem item = theCache.get(mInstanceClass,
                                       mHandle,
                                       (aThread == null ? null
                                                        : (DatabaseImpl) aThread.getDatabase()));
        if (item != null) {
        if (item.isCacheHit()) {
          return resultPage = item.getPage();
        }

        if (item.isCachedNotFound()) {
          return null;
          }
        }
      }

      resultPage = Opener.openData(mInstanceClass,
                                   null,
                                   mHandle,
                                   null,
                                   null,
                                   false,
                                   false,
                                   false,
                                   dbHandle);

      if (theCache.enabled(aThread))
      {
        // Inference is switched off for the thread while the cache entry is written and switched
        // back on afterwards.
        InferenceEngine.enable(aThread, false);
        if (resultPage == null)
        {
          // When no page was opened, only the class and the handle are given to the cache.
          theCache.put(mInstanceClass,
                       mHandle);
        }
        else
        {
          theCache.put(mInstanceClass,
                       resultPage);
        }
        InferenceEngine.enable(aThread, true);

      }
      return resultPage;
    }
    catch (DatabaseException ex)
    {
      throw new PRRuntimeException(ex);
    }
  }

  public ClassDefinition getInstanceClass()
  {
    return mInstanceClass;
  }

  /**
   * Two candidates are equal when their handles are equal; no other field is compared.
   */
  public boolean equals(final Object aOther)
  {
    final RuleCandidate otherCandidate = (RuleCandidate) aOther;
    return getHandle().equals(otherCandidate.getHandle());
  }

  /**
   * Builds one tab-separated line: handle, ruleset, circumstance, circumstance date, date range
   * and availability, with placeholder text where a pair is entirely null.
   */
  public String toString()
  {
    String delimiter = "\t";
    StringBuffer result = StringBufferFactory.acquire(4096);
        result.append(getHandle());
        result.append(delimiter).
    append(getRuleset());

    String circumstanceString;
    if ((getCircumstanceProperty() == null) &&
        (getCircumstanceVal() == null))
    {
      circumstanceString = "<no Circumstance>";
    }
    else
    {
      // When only one of the pair is set, the other prints as "null", so a value alone gives
      // "null=Gold".
      circumstanceString = new StringBuffer().append(getCircumstanceProperty()).append("=").
          append(getCircumstanceVal()).toString();
    }
    result.append(delimiter).
    append(circumstanceString);

    String circumstanceDateString;
    if ((getCircumstanceDateProperty() == null) &&
        (getCircumstanceDate() == null))
    {
      circumstanceDateString = "<no Circumstance Date>";
    }
    else
    {
      circumstanceDateString = new StringBuffer().append(getCircumstanceDateProperty()).append("=").
          append(PRDateTimeUtils.getInstance().formatDateTimeStamp(getCircumstanceDate())).toString();
    }
    result.append(delimiter).
    append(circumstanceDateString);

    String dateRangeString;
    if ((getStartDate() == null) &&
        (getEndDate() == null))
    {
      dateRangeString = "<no date range>";
    }
    else
    {
      String startDate = ((getStartDate() == null) ? "" : PRDateTimeUtils.getInstance().formatDateTimeStamp(getStartDate()));
      String endDate = ((getEndDate() == null) ? "" : PRDateTimeUtils.getInstance().formatDateTimeStamp(getEndDate()));
      // A missing end gives an open range such as "<start> -> ", and a missing start gives " ->
      // <end>".
      dateRangeString = new StringBuffer().append(startDate).append(" -> ").append(endDate).toString();
    }
    result.append(delimiter).
    append(dateRangeString);

    result.append(delimiter).
    append(getAvailability());

    
    // The text is copied out before the buffer goes back to the factory for reuse.
    String value = result.substring(0, result.length());
    StringBufferFactory.release(result);
    return value;

  }

  /**
   * For example, a 3-character handle, availability "Yes" and three null circumstance strings give
   * 16 + 6 + 6 + 3 * 4 = 40; the dates, ruleset and classes add nothing.
   */
  public int estimateDataSize()
  {
    // fixed overhead plus two bytes per character of each string field (4 for a null reference)
    int total = 4*4;
    if (mHandle != null) total += mHandle.length() * 2; else total += 4;
    if (mAvailability != null) total += mAvailability.length() * 2; else total += 4;
    if (mCircumstanceProperty != null) total += mCircumstanceProperty.length() * 2; else total += 4;
    if (mCircumstanceVal != null) total += mCircumstanceVal.length() * 2; else total += 4;
    if (mCircumstanceDateProperty != null) total += mCircumstanceDateProperty.length() * 2; else total += 4;
    return total;
  }
}
