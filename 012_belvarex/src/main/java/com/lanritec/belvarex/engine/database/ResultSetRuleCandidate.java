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

/**
 * A rule candidate read lazily from the current row of a result set. Columns are read strictly in
 * index order, and mLastField records the highest one read, so each getter first calls the getter
 * for the column before it. The result set has to stay on the same row until readAll.
 */
final class ResultSetRuleCandidate extends RuleCandidate
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: ResultSetRuleCandidate.java,v 1.29 2006/04/26 21:10:30 rroe Exp $");

  private static final LogHelper oLog = new LogHelper(ResultSetRuleCandidate.class);

  private static final int IDX_HANDLE = 1;
  private static final int IDX_START_DATE = 2;
  private static final int IDX_RULESET = 3;
  private static final int IDX_RULESET_VERSION = 4;
  private static final int IDX_OBJECT_CLASS = 5;
  /**
   * 0 when the instance class uses inheritance, -1 otherwise; added to every column from
   * availability on. Availability is column 6 with inheritance and column 5 without.
   */
  private final int mOffset;
  private static final int IDX_BASE_AVAILABILITY = 6;
  private static final int IDX_BASE_END_DATE = 7;
  private static final int IDX_BASE_CIRCUMSTANCE_PROPERTY = 8;
  private static final int IDX_BASE_CIRCUMSTANCE_VAL = 9;
  private static final int IDX_BASE_CIRCUMSTANCE_DATE_PROPERTY = 10;
  private static final int IDX_BASE_CIRCUMSTANCE_DATE_VAL = 11;

  /**
   * Highest column index already read; 0 means none. Each getter reads its column only when this
   * is below that column's index.
   */
  private int mLastField = 0;
  private final ClassDefinitionImpl  mInstanceClass;
  private String mHandle = null;
  private ClassDefinitionImpl mObjectClass = null;
  private String mAvailability = null;
  private Date mStartDate= null;
  private Date mEndDate = null;
  private RuleSetSpecificationImpl mRuleset = null;
  private String mCircumstanceProperty = null;
  private String mCircumstanceVal = null;
  private String mCircumstanceDateProperty = null;
  private Date mCircumstanceDateVal = null;
  // each rule will know how to read its own handle (after the ResultSet has already being set multiple times presumably)
  // the result set will need to be positioned on the right row
  // note that we don't do the "beginning of each column" thing ... we assume that we are reading them all and we're independent of the underlying DB
  private DatabaseResultSet	mResultSet;


  ResultSetRuleCandidate(DatabaseResultSet aResultSet, ClassDefinitionImpl aInstanceClass)
  {
    mResultSet = aResultSet;
    mInstanceClass = aInstanceClass;
    // with inheritance the result set has an object class column; without it the later columns shift down by one
    if (aInstanceClass.usesInheritance())
      {
	mOffset = 0;
      }
    else
      {
	mOffset = -1;
      }
  }

  public String getHandle()
  {
    try
      {
	// lazy initialization
	if (mLastField < IDX_HANDLE)
	  {
	    mHandle = mResultSet.getString(IDX_HANDLE);
	    mLastField = IDX_HANDLE;
	  }
	return mHandle;
      }
    catch (SQLException ex)
      {
	throw new PRRuntimeException(new DatabaseException(ex, "problem getting handle from rule candidate"));
      }
  }

  public Date getStartDate()
  {
    try
      {
	if (mLastField < IDX_START_DATE)
	  {
	    getHandle();
	    Timestamp startDateTimestamp = mResultSet.getTimestamp(IDX_START_DATE);
	    // explicitly set it (even though this data can't be modified
	    // just in case somebody implements writing the data method later
	    // we get the freshest data, ie when getTimestamp returns null, we set null
	    mStartDate = startDateTimestamp == null ? null : new Date(startDateTimestamp.getTime()); ;

	    mLastField = IDX_START_DATE;
	  }
	return mStartDate;
      }
    catch (SQLException ex)
      {
	throw new PRRuntimeException(new DatabaseException(ex, "problem getting start date from rule candidate"));
      }
  }



  public RuleSet getRuleset()
  {
    try
      {
	// Checks the version index because both ruleset columns are read together. If either is null
	// the method returns before setting mLastField, so the next call reads them again and still
	// returns null.
	if (mLastField < IDX_RULESET_VERSION)
	  {
	    getStartDate();
	    String rulesetNameString = mResultSet.getString(IDX_RULESET);

	    if (rulesetNameString == null) return null;

	    rulesetNameString = rulesetNameString.trim();
	    String rulesetVersionString = mResultSet.getString(IDX_RULESET_VERSION);

	    if (rulesetVersionString == null) return null;

	    rulesetVersionString = rulesetVersionString.trim();

	    mRuleset = RuleSetSpecificationImpl.getInstance(rulesetNameString, rulesetVersionString);
	    mLastField = IDX_RULESET_VERSION;
	  }
	return  mRuleset;
      }
    catch (SQLException ex)
      {
	throw new PRRuntimeException(new DatabaseException(ex, "problem getting RuleSet from rule candidate"));
      }
    catch (DatabaseException ex)
      {
	throw new PRRuntimeException(ex);
      }
  }

  public ClassDefinition getObjectClass()
  {
    try
      {
	if (mLastField < IDX_OBJECT_CLASS)
	  {
            // Reads the earlier columns first so columns are consumed in ascending order.
            getRuleset(); // to prime the pump
	    // use column index here because we may not be using an inheritance-enabled result set
	    if (mInstanceClass.usesInheritance())
	      {
		// Column 5 exists only in an inheritance result set; without inheritance the object class
		// stays null.
		mObjectClass = ClassMap.getClassMap().getDef(mResultSet.getString(IDX_OBJECT_CLASS));
	      }
	    // without inheritance there is no object class column, so the object class stays null

	    mLastField = IDX_OBJECT_CLASS;
	  }
	return mObjectClass;
      }
    catch (SQLException ex)
      {
	throw new PRRuntimeException(new DatabaseException(ex, "problem getting object class from rule candidate"));
      }
    catch (BadClassDefinitionException ex)
      {
	// return null so we can fail gracefully somewhere else ... not our responsibility
	return null;
      }
  }

  public String getAvailability()
  {
    try
      {
	if (mLastField < IDX_BASE_AVAILABILITY)
	  {
	    getObjectClass();
	    String availability = mResultSet.getString(IDX_BASE_AVAILABILITY + mOffset);
	    if (availability != null)
		mAvailability = availability.trim();
	    else
	      mAvailability = "No";
	    mLastField = IDX_BASE_AVAILABILITY;
	  }
	return  mAvailability;
      }
    catch (SQLException ex)
      {
	throw new PRRuntimeException(new DatabaseException(ex, "problem getting availability from rule candidate"));
      }
  }

  public Date getEndDate()
  {
    try
      {
	if (mLastField < IDX_BASE_END_DATE)
	  {
	    getAvailability();
	    Timestamp endDateTimestamp = mResultSet.getTimestamp(IDX_BASE_END_DATE + mOffset);
	    // explicitly set it (even though this data can't be modified
	    // just in case somebody implements writing the data method later
	    // we get the freshest data, ie when getTimestamp returns null, we set null
	    mEndDate = endDateTimestamp == null ? null : new Date(endDateTimestamp.getTime()); ;
	    mLastField = IDX_BASE_END_DATE;
	  }
	return  mEndDate;
      }
    catch (SQLException ex)
      {
	throw new PRRuntimeException(new DatabaseException(ex, "problem getting end date from rule candidate"));
      }
  }

  public String getCircumstanceProperty()
  {
    try
      {
	if (mLastField < IDX_BASE_CIRCUMSTANCE_PROPERTY)
	  {
	    getEndDate();
	    mCircumstanceProperty = mResultSet.getString(IDX_BASE_CIRCUMSTANCE_PROPERTY + mOffset);
            if (mCircumstanceProperty != null)
                mCircumstanceProperty = mCircumstanceProperty.trim();
	    mLastField = IDX_BASE_CIRCUMSTANCE_PROPERTY;
	  }
	return  mCircumstanceProperty;
      }
    catch (SQLException ex)
      {
	throw new PRRuntimeException(new DatabaseException(ex, "problem getting circumstance property from rule candidate"));
      }
  }

  public String getCircumstanceVal()
  {
    try
      {
	if (mLastField < IDX_BASE_CIRCUMSTANCE_VAL)
	  {
	    getCircumstanceProperty();
	    mCircumstanceVal = mResultSet.getString(IDX_BASE_CIRCUMSTANCE_VAL + mOffset);
            if (mCircumstanceVal != null)
                mCircumstanceVal = mCircumstanceVal.trim();
	    mLastField = IDX_BASE_CIRCUMSTANCE_VAL;
	  }
	return  mCircumstanceVal;
      }
    catch (SQLException ex)
      {
	throw new PRRuntimeException(new DatabaseException(ex, "problem getting circumstance value from rule candidate"));
      }
  }

public String getCircumstanceDateProperty()
  {
    try
      {
	if (mLastField < IDX_BASE_CIRCUMSTANCE_DATE_PROPERTY)
	  {
	    getCircumstanceVal();
	    mCircumstanceDateProperty = mResultSet.getString(IDX_BASE_CIRCUMSTANCE_DATE_PROPERTY + mOffset);
            if (mCircumstanceDateProperty != null)
                mCircumstanceDateProperty = mCircumstanceDateProperty.trim();
	    mLastField = IDX_BASE_CIRCUMSTANCE_DATE_PROPERTY;
	  }
	return  mCircumstanceDateProperty;
      }
    catch (SQLException ex)
      {
	throw new PRRuntimeException(new DatabaseException(ex, "problem getting circumstance date property from rule candidate"));
      }
  }



  public Date getCircumstanceDate()
  {
    try
      {
	if (mLastField < IDX_BASE_CIRCUMSTANCE_DATE_VAL)
	  {
	    getCircumstanceDateProperty();
	    Timestamp circumstanceDateVal = mResultSet.getTimestamp(IDX_BASE_CIRCUMSTANCE_DATE_VAL + mOffset);
	    // explicitly set it (even though this data can't be modified
	    // just in case somebody implements writing the data method later
	    // we get the freshest data, ie when getTimestamp returns null, we set null
	    mCircumstanceDateVal = circumstanceDateVal  == null ? null : new Date (circumstanceDateVal.getTime());
	    mLastField = IDX_BASE_CIRCUMSTANCE_DATE_VAL;
	  }
	return  mCircumstanceDateVal;
      }
    catch (SQLException ex)
      {
	throw new PRRuntimeException(new DatabaseException(ex, "problem getting circumstance date value from rule candidate"));
      }
  }

  /**
   * Reads every column, then drops the result set so the candidate no longer depends on the cursor
   * position. After this, a getter for an unread column would fail; readAll leaves none unread.
   */
  public void readAll()
  {
    getCircumstanceDate();
    // every field has been read, so the result set is no longer needed
    mResultSet = null;
  }

  /* Retrieve the page from cache if possible, otherwise open it from the database.
   */
  public ClipboardPage getPage(PRThread aThread)
  {
    try
      {
	DatabaseImpl dbHandle = null;

        if (aThread != null)
            dbHandle = (DatabaseImpl)aThread.getDatabase();

	ClipboardPage resultPage = null;
	CacheContainer theCache = CacheContainer.getInstance();

	// if the cache is enabled, check it first
	if (theCache.enabled(aThread))
	  {
	    CachedItem item = theCache.get(mInstanceClass, mHandle, aThread == null? null:(DatabaseImpl)aThread.getDatabase());


	    if (item != null)
	      {
		if (item.isCacheHit())
		  {
		    resultPage = item.getPage();
		    return resultPage;
		  }
		// if there was something in cache saying the key didn't exist, then return a null
		else if (item.isCachedNotFound()) return null;
	      }
	  }

       resultPage = Opener.openDataByKeys(mInstanceClass, null, mHandle, null, false, false, false, dbHandle);

       // disable the inference engine while we do this stuff
	// now put whether we were 'page found' or 'page not found' in the cache
       if (theCache.enabled(aThread))
	 {
	   // The inference engine is off while the page and the not-found marker are cached, and it is
	   // switched back on afterwards. An exception from put would leave it off.
	   InferenceEngine.enable(aThread, false);
           if (resultPage == null){
             theCache.put(mInstanceClass, mHandle);
           }
           else{
             theCache.put(mInstanceClass, resultPage);
             }
	   InferenceEngine.enable(aThread, true);
         }


	return  resultPage;
      }
    catch (DatabaseException ex)
      {
	throw new PRRuntimeException (ex);
      }
  }

  public ClassDefinition getInstanceClass()
  {
    return  mInstanceClass;
  }

  public boolean equals(Object aOther)
  {
    // Compares by handle only, and assumes the other object is a RuleCandidate; anything else
    // throws ClassCastException. hashCode is not overridden to match.
    RuleCandidate otherCandidate = (RuleCandidate)aOther;
    return getHandle().equals(otherCandidate.getHandle());
  }

  public String toString()
  {
    String delimiter = "\t";
    // The buffer comes from a shared factory and is released once the string has been copied out.
    StringBuffer result = StringBufferFactory.acquire(4096);
    result.append(getHandle());
    result.append(delimiter).append(getRuleset());
    String circumstanceString = "<no Circumstance>";
    if (getCircumstanceProperty() != null || getCircumstanceVal() != null)
	{
	  circumstanceString = getCircumstanceProperty() + "=" + getCircumstanceVal();
	}
    result.append(delimiter).append(circumstanceString);
    String circumstanceDateString = "<no Circumstance Date>";
    if (getCircumstanceDateProperty() != null || getCircumstanceDate() != null)
	{
	  circumstanceDateString = getCircumstanceDateProperty() + "=" + PRDateTimeUtils.getInstance().formatDateTimeStamp(getCircumstanceDate());
	}
    result.append(delimiter).append(circumstanceDateString);

    String dateRangeString = "<no date range>";
    if (getStartDate() != null || getEndDate() != null)
	{
      String startDate = getStartDate() == null ? "" : PRDateTimeUtils.getInstance().formatDateTimeStamp(getStartDate());
      String endDate = getEndDate() == null ? "" : PRDateTimeUtils.getInstance().formatDateTimeStamp(getEndDate());
      dateRangeString = startDate + " -> " + endDate;
      }
    result.append(delimiter).append(dateRangeString);
    result.append(delimiter).append(getAvailability());
    String value = result.substring(0, result.length());
    StringBufferFactory.release(result);
    return value;
  }

  /**
   * Rough byte estimate: 16 base bytes, plus 2 per character or 4 for each null string. A
   * 10-character handle with the other four strings null gives 16 + 20 + 16 = 52. Only fields
   * already read are counted, and the dates and ruleset are not included.
   */
  public int estimateDataSize()
  {
    int total = 16;

    if (mHandle != null)
      total += mHandle.length()*2;
    else
      total += 4;

    if (mAvailability != null)
      total += mAvailability.length()*2;
    else
      total += 4;

    if (mCircumstanceProperty != null)
      total += mCircumstanceProperty.length()*2;
    else
      total += 4;

    if (mCircumstanceVal != null)
      total += mCircumstanceVal.length()*2;
    else
      total += 4;

    if (mCircumstanceDateProperty != null)
      total += mCircumstanceDateProperty.length()*2;
    else
      total += 4;

    return total;
  }
}
