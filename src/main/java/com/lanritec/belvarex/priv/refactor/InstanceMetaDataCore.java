package com.lanritec.belvarex.priv.refactor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

import java.io.Serializable;
import java.util.Date;

/**
 * 
 * InstanceMetaDataCore
 * 
 * Holds all instance meta data except conflict-related information. Additional conflict data is added in
 * MergeCandidate.
 * 
 */
public class InstanceMetaDataCore implements Serializable
{
	public static final String VERSION = ModuleVersion.register("$Id: InstanceMetaDataCore.java 0 2019-10-10 14:59:48Z - $");

	/**
	 * Fixed so serialized forms stay readable while fields keep their names and types;
	 * MergeCandidate declares its own value.
	 */
	private static final long serialVersionUID = -3415411185109743719L;



// Instance Meta Data members
	private String mInsKey;
	private String mInsName;
	private String mObjClass;
	private Date mCreateDateTime;
	private Date mUpdateDateTime;
	private String mUpdateOperatorID;
	private String mRuleSet;
	private String mRuleSetVersion;
	private String mRuleName;
	private String mAppliesTo;
	private String mRuleAvailable;
	private Date mRuleStarts;
	private Date mRuleEnds;
	private String mCircumstanceType;
	private Date mCircumstanceDate;
	private String mCircumstanceDateProp;
	private String mCircumstanceProp;
	private String mCircumstanceVal;


	/** The InstanceCollection that holds this instance */
	private InstanceCollection mParent;


// Internal Members

	/** Indicator for whether or not the hashcode should be recalculated */
	private boolean mCalculateHashCode = true;

	/** Cached value for the HashCode */
	private int mHashCode;

	/** Indicator for whether or not the comparison key should be recalculated */
	private boolean mCalculateCompareKey = true;

	/** Cached value for the Comparison Key */
	private String mComparisonKey;


	// CONSTRUCTION

	/** Creates a new, uninitialized InstanceMetaDataCore */
	protected InstanceMetaDataCore(InstanceCollection aContainer)
	{
		// No field is set here, so the comparison key is not computed until a setter, clear() or
		// getComparisonKey() runs.
		mParent = aContainer;
	}// InstanceMetaDataCore(InstanceCollection)


	/**
	 * Clear all data and return to an uninitialized state. This does NOT decouple this instance from its owner.
	 */
	public final void clear()
	{
		mInsKey = null;
		mInsName = null;
		mObjClass = null;
		mCreateDateTime = null;
		mUpdateDateTime = null;
		mUpdateOperatorID = null;
		mRuleSet = null;
		mRuleSetVersion = null;
		mRuleName = null;
		mAppliesTo = null;
		mRuleAvailable = null;
		mRuleStarts = null;
		mRuleEnds = null;
		mCircumstanceType = null;
		mCircumstanceDate = null;
		mCircumstanceDateProp = null;
		mCircumstanceProp = null;
		mCircumstanceVal = null;

		// The parent must still be attached here, because noteStateChange() recomputes the
		// comparison key and reports it to the parent.
		noteStateChange();
	}// clear()


	/**
	 * Clear this instance and disconnect it from its parent
	 */
	public final void dispose()
	{
		// clear first so the parent is still notified of the changed comparison key
		clear();

		// disconnect the link back to the containing collection
		mParent = null;
	}// dispose()


	// COMPARISON and HASHING

	/**
	 * Checks for content equality of the meta data members. The applies-to value is not compared.
	 */
	@Override
	public boolean equals(Object aCompareTo)
	{
		// nothing is equal to null
		if (aCompareTo == null)
		{
			return (false);
		}// if - nothing is equal to null

		// should be same class
		if (!(aCompareTo instanceof InstanceMetaDataCore))
		{
			return (false);
		}// if - should be same class

		// type should have already been asserted with the instanceof operator above
		InstanceMetaDataCore imdCompareTo = (InstanceMetaDataCore) aCompareTo;

		// Compare the individual members
		return (compareMembers(mInsKey, imdCompareTo.mInsKey) &&
				compareMembers(mInsName, imdCompareTo.mInsName) && compareMembers(mObjClass, imdCompareTo.mObjClass) &&
				compareMembers(mCreateDateTime, imdCompareTo.mCreateDateTime) &&
				compareMembers(mUpdateDateTime, imdCompareTo.mUpdateDateTime) &&
				compareMembers(mUpdateOperatorID, imdCompareTo.mUpdateOperatorID) &&
				compareMembers(mRuleSet, imdCompareTo.mRuleSet) &&
				compareMembers(mRuleSetVersion, imdCompareTo.mRuleSetVersion) &&
				compareMembers(mRuleName, imdCompareTo.mRuleName) &&
				compareMembers(mRuleAvailable, imdCompareTo.mRuleAvailable) &&
				compareMembers(mRuleStarts, imdCompareTo.mRuleStarts) &&
				compareMembers(mRuleEnds, imdCompareTo.mRuleEnds) &&
				compareMembers(mCircumstanceType, imdCompareTo.mCircumstanceType) &&
				compareMembers(mCircumstanceDate, imdCompareTo.mCircumstanceDate) &&
				compareMembers(mCircumstanceDateProp, imdCompareTo.mCircumstanceDateProp) &&
				compareMembers(mCircumstanceProp, imdCompareTo.mCircumstanceProp) && 
				compareMembers(mCircumstanceVal, imdCompareTo.mCircumstanceVal));
	}// equals(Object)


	/**
	 * Sums the hash codes of the same members equals() compares, leaving out the applies-to value,
	 * so equal instances hash alike. A null member adds 0. The sum may overflow and wrap, which is
	 * harmless for hashing.
	 */
	@Override
	public int hashCode()
	{

		// The cached value stays valid only while every member change goes through
		// noteStateChange(). A direct field write would leave a stale hash.
		if (mCalculateHashCode)
		{
			// Get the hashcode for all the members
			mHashCode = getHashCodeSafely(mInsKey) +
						getHashCodeSafely(mInsName) + getHashCodeSafely(mObjClass) +
						getHashCodeSafely(mCreateDateTime) + getHashCodeSafely(mUpdateDateTime) +
						getHashCodeSafely(mUpdateOperatorID) + getHashCodeSafely(mRuleSet) +
						getHashCodeSafely(mRuleSetVersion) + getHashCodeSafely(mRuleName) +
						getHashCodeSafely(mRuleAvailable) + getHashCodeSafely(mRuleStarts) +
						getHashCodeSafely(mRuleEnds) + getHashCodeSafely(mCircumstanceType) +
						getHashCodeSafely(mCircumstanceDate) + getHashCodeSafely(mCircumstanceDateProp) +
						getHashCodeSafely(mCircumstanceProp) + 	getHashCodeSafely(mCircumstanceVal);
			// the hash code is cached. reset the flag so the hash code will be recalculated only
			// when the instance is mutated again
			mCalculateHashCode = false;
		}// if - the hashcode needs to be recalculated
			return (mHashCode);
	}// hashCode()


	// HELPER METHODS

	/**
	 * copy the values of this class to a MergeCandidate created by the newly assigned parent.
	 */
	protected void copyWithNewParent(InstanceCollection aParent)
	{
		// hack for MergeCandidate
		InstanceMetaDataCore imdcRef = null;
		// Only a MergeCandidate gets a destination object created here.
		if (this instanceof MergeCandidate)
		{
			imdcRef = aParent.createNewMergeCandidate();
		}

		// Instance Meta Data members
		imdcRef.setInsKey(mInsKey);
		imdcRef.mInsName = mInsName;
		imdcRef.mObjClass = mObjClass;
		imdcRef.mCreateDateTime = mCreateDateTime;
		imdcRef.mUpdateDateTime = mUpdateDateTime;
		imdcRef.mUpdateOperatorID = mUpdateOperatorID;
		imdcRef.mRuleSet = mRuleSet;
		imdcRef.mRuleSetVersion = mRuleSetVersion;
		imdcRef.mRuleName = mRuleName;
		imdcRef.mAppliesTo = mAppliesTo;
		imdcRef.mRuleAvailable = mRuleAvailable;
		imdcRef.mRuleStarts = mRuleStarts;
		imdcRef.mRuleEnds = mRuleEnds;
		imdcRef.mCircumstanceType = mCircumstanceType;
		imdcRef.mCircumstanceDate = mCircumstanceDate;
		imdcRef.mCircumstanceDateProp = mCircumstanceDateProp;
		imdcRef.mCircumstanceProp = mCircumstanceProp;
		imdcRef.mCircumstanceVal = mCircumstanceVal;

		// Update the comparison string
		imdcRef.noteStateChange();
	}// copyWithNewParent(InstanceCollection)


	/**
	 * Get the comparison key, recalculating it and notifying the parent if the state has changed since it was last
	 * calculated.
	 */
	public String getComparisonKey()
	{
		// Only recomputed after noteStateChange(). The parent gets the previous key, null on the
		// first run, so it can move this instance in its index.
		if (mCalculateCompareKey)
		{
			String sOriginalKeyValue = mComparisonKey;

			// Accumulate the values of Metadata variables
			StringBuilder sbContent = StringBuilderFactory.acquire();

			// Built from the name, class, availability dates and circumstance fields only; the
			// instance key, rule set, version and update details take no part. Blank strings and
			// nulls are both appended as "null". For example, name "A" with every other member
			// null or blank gives "A" followed by eight "null"s.
			sbContent.append(getComparisonInputIfSpecified(mInsName)).append(getComparisonInputIfSpecified(mObjClass))
				.append(mRuleStarts).append(mRuleEnds).append(getComparisonInputIfSpecified(mCircumstanceType))
				.append(mCircumstanceDate).append(getComparisonInputIfSpecified(mCircumstanceDateProp))
				.append(getComparisonInputIfSpecified(mCircumstanceProp))
				.append(getComparisonInputIfSpecified(mCircumstanceVal));
			mComparisonKey = StringBuilderFactory.exchangeForString(sbContent);

			// clear the flag so the comparison key will not be recalculated until the next state change
			mCalculateCompareKey = false;

			// Called after the flag is cleared, so a parent that reads getComparisonKey() during
			// this call gets the cached value and does not recurse.
			mParent.updateComparisonKey(this, sOriginalKeyValue);
		}// if - the comparison key has not been calculated yet
		return (mComparisonKey);
	}// getComparisonKey()


	/**
	 * Maps null, "" and whitespace-only input to null, so all three yield the same comparison key.
	 * Input that is not blank is returned untrimmed.
	 */
	private static final String getComparisonInputIfSpecified(String aInput)
	{
		// null, empty and whitespace-only inputs are all treated as unspecified

		if (aInput == null)
		{
			return (null);
		}// if - the input is null

		if (aInput.length() == 0)
		{
			return (null);
		}// if - the input is an empty string

		if (aInput.trim().length() == 0)
		{
			return (null);
		}// if - the input is a whitespace only string

		return (aInput);
	}// getComparisonInputIfSpecified(String)


	/**
	 * Null-tolerant equality: two nulls match, and one null never matches a value.
	 */
	private static final boolean compareMembers(Object aFirst, Object aSecond)
	{
		if ((aFirst == null) && (aSecond == null))
		{
			return (true);
		}// - if they are both null

		if ((aFirst == null) || (aSecond == null))
		{
			return (false);
		}// if one of them is null

		return (aFirst.equals(aSecond));
	}// compareMembers(Object,Object)


	private static final int getHashCodeSafely(Object aMember)
	{
		if (aMember == null)
		{
			return (0);
		}// if - the member is null

		return (aMember.hashCode());
	}// getHashCodeSafely(Object)


	/** Handle state change */
	private void noteStateChange()
	{
		// State related to data values is recorded in the hash code
		mCalculateHashCode = true;
		// Include comparison key recalculation preemptively
		mCalculateCompareKey = true;
		getComparisonKey();
	}// noteStateChange()


	public final String getInsKey()
	{
		return (mInsKey);
	}// getInsKey()


	/**
	 * Set the Instance Key and notify the containing collection of the change.
	 * 
	 * @param aInsKey
	 */
	public final void setInsKey(String aInsKey)
	{
		// The old key is kept so the parent can drop the entry stored under it.
		String sOldKey = mInsKey;
		mInsKey = aInsKey;

		// The parent is told about the new instance key before noteStateChange() reports the new
		// comparison key.
		mParent.updateInstanceKey(this, sOldKey);

		noteStateChange();
	}// setInsKey(String)


	public String getInsName()
	{
		return (mInsName);
	}// getInsName()


	public void setInsName(String aInsName)
	{
		mInsName = aInsName;
		noteStateChange();
	}// setInsName(String)


	public String getObjClass()
	{
		return (mObjClass);
	}// getObjClass()


	public void setObjClass(String aObjClass)
	{
		mObjClass = aObjClass;
		noteStateChange();
	}// setObjClass(String)


	public Date getCreateDateTime()
	{
		return (mCreateDateTime);
	}// getCreateDateTime()


	public void setCreateDateTime(Date aCreateDateTime)
	{
		mCreateDateTime = aCreateDateTime;
		noteStateChange();
	}// setCreateDateTime(Date)


	public Date getUpdateDateTime()
	{
		return (mUpdateDateTime);
	}// getUpdateDateTime()


	public void setUpdateDateTime(Date aUpdateDateTime)
	{
		mUpdateDateTime = aUpdateDateTime;
		noteStateChange();
	}// setUpdateDateTime(Date)


	public String getUpdateOperatorID()
	{
		return (mUpdateOperatorID);
	}// getUpdateOperatorID()


	public void setUpdateOperatorID(String aUpdateOperatorID)
	{
		mUpdateOperatorID = aUpdateOperatorID;
		noteStateChange();
	}// setUpdateOperatorID(String)


	public String getRuleSet()
	{
		return (mRuleSet);
	}// getRuleSet()


	public void setRuleSet(String aRuleSet)
	{
		mRuleSet = aRuleSet;
		noteStateChange();
	}// setRuleSet(String)


	public String getRuleSetVersion()
	{
		return (mRuleSetVersion);
	}// getRuleSetVersion()


	public void setRuleSetVersion(String aRuleSetVersion)
	{
		mRuleSetVersion = aRuleSetVersion;
		noteStateChange();
	}// setRuleSetVersion(String)


	public String getRuleName()
	{
		return (mRuleName);
	}// getRuleName()


	public void setRuleName(String aRuleName)
	{
		mRuleName = aRuleName;
		noteStateChange();
	}// setRuleName(String)


	public String getAppliesTo()
	{
		return (mAppliesTo);
	}// getAppliesTo()


	public void setAppliesTo(String aAppliesTo)
	{
		// The applies-to value is not part of equals(), hashCode() or the comparison key, but it
		// still clears the cached values here.
		mAppliesTo = aAppliesTo;
		noteStateChange();
	}// setAppliesTo(String)


	public String getRuleAvailable()
	{
		return (mRuleAvailable);
	}// getRuleAvailable()


	public void setRuleAvailable(String aRuleAvailable)
	{
		mRuleAvailable = aRuleAvailable;
		noteStateChange();
	}// setRuleAvailable(String)


	public Date getRuleStarts()
	{
		return (mRuleStarts);
	}// getRuleStarts()


	public void setRuleStarts(Date aRuleStarts)
	{
		mRuleStarts = aRuleStarts;
		noteStateChange();
	}// setRuleStarts(Date)


	public Date getRuleEnds()
	{
		return (mRuleEnds);
	}// getRuleEnds()


	public void setRuleEnds(Date aRuleEnds)
	{
		mRuleEnds = aRuleEnds;
		noteStateChange();
	}// setRuleEnds(Date)


	public String getCircumstanceType()
	{
		return (mCircumstanceType);
	}// getCircumstanceType()


	public void setCircumstanceType(String aCircumstanceType)
	{
		mCircumstanceType = aCircumstanceType;
		noteStateChange();
	}// setCircumstanceType(String)


	public Date getCircumstanceDate()
	{
		return (mCircumstanceDate);
	}// getCircumstanceDate()


	public void setCircumstanceDate(Date aCircumstanceDate)
	{
		mCircumstanceDate = aCircumstanceDate;
		noteStateChange();
	}// setCircumstanceDate(Date)


	public String getCircumstanceDateProp()
	{
		return (mCircumstanceDateProp);
	}// getCircumstanceDateProp()


	public void setCircumstanceDateProp(String aCircumstanceDateProp)
	{
		mCircumstanceDateProp = aCircumstanceDateProp;
		noteStateChange();
	}// setCircumstanceDateProp(String)


	public String getCircumstanceProp()
	{
		return (mCircumstanceProp);
	}// getCircumstanceProp()


	public void setCircumstanceProp(String aCircumstanceProp)
	{
		mCircumstanceProp = aCircumstanceProp;
		noteStateChange();
	}// setCircumstanceProp(String)


	public String getCircumstanceVal()
	{
		return (mCircumstanceVal);
	}// getCircumstanceVal()
	

	public void setCircumstanceVal(String aCircumstanceVal)
	{
		mCircumstanceVal = aCircumstanceVal;
		noteStateChange();
	}// setCircumstanceVal(String)


	/**
	 * Get the InstanceCollection that contains this instance
	 */
	public InstanceCollection getContainingCollection()
	{
		// Returns null after dispose().
		return (mParent);
	}// getContainingCollection()
	
	
}// class InstanceMetaDataCore
