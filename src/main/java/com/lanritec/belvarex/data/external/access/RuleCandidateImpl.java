/*
 * Holds the data one rule-resolution candidate carries (instance and object class, ruleset,
 * handle, availability, circumstance type and circumstance/date-range qualifiers) and answers
 * qualification questions from it. The row-based constructor trims the ruleset name and version,
 * looks up class definitions in the supplied ClassMap, fetches the ruleset from the engine's
 * ruleset specification cache, normalizes availability through getAvailabilityConstant and parses
 * date strings with PRDateFormat. The six qualifiers share one lazily allocated array addressed by
 * index constants, so an unqualified candidate holds only a null reference. Every qualifier
 * getter, isQualified and the size estimate read through getQualifier. Equality and hashing depend
 * on the handle alone.
 */
package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics.CircumstanceType;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadCircumstanceDateFormat;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.RuleSet;

import java.util.Date;

/**
 * Base implementation of the data common to rule candidates, which handles
 * circumstance qualification.
 */
public abstract class RuleCandidateImpl implements RuleCandidate
{
    private static final String VERSION = ModuleVersion.register("$Id: RuleCandidateImpl.java 128711 2015-03-19 11:10:40Z JaneRoe $");
    /** LogHelper for this class. */
    private static final LogHelper oLog = new LogHelper(RuleCandidateImpl.class);

    /** Instance class. */
    private final EngineClassDefinition.I mInstanceClass;

    /** ins_id of the rule / or ID in the case of properties. */
    private String mInsId;

    /** Rule handle. */
    private String mHandle = null;

    /**
     * Definition of the class the rule applies to; stays null when the row supplies no object
     * class name.
     */
    private ClassDefinition mObjectClass = null;

    /**
     * One of the availability constants, or the raw text when setAvailability falls back after a
     * DatabaseException.
     */
    private String mAvailability = null;

    /**
     * Stays null unless both ruleset name and version are supplied, or a subclass calls
     * setRuleSet.
     */
    private RuleSet mRuleset = null;

    /**
     * Null until a setter runs; the row constructor turns a null or empty type name into NONE.
     */
    private RuleResolutionStatistics.CircumstanceType mCircumstanceType;

    /**
     * Reported by isHidingRule and printed as "baserule" in the debug string.
     */
    private boolean mHidesCircumstancedRules;
    /**
     * Only set by subclasses through the protected setter; reported by
     * sortDateCircumstanceWithinMajorVersion.
     */
    private boolean mSortDateCircumstancesWithinRulesetMajorVersion;
    
    /** Circumstance and date range qualifiers, allocated only when one is set. */
    private Object[] mQualifiers = null;
    
    /**
     * Slot indexes into mQualifiers; QUALIFIER_CT is the array length, so a new qualifier needs a
     * new index and a larger count.
     */
    private static final int CIRCUM_PROP_IDX = 0, CIRCUM_PROP_VAL_IDX = 1, CIRCUM_DATE_PROP_IDX = 2, CIRCUM_DATE_PROP_VAL_IDX = 3, START_DATE_IDX = 4, END_DATE_IDX = 5, QUALIFIER_CT = 6;

    /**
     * A null value never allocates the array, so clearing a qualifier on a candidate without one
     * is a no-op; once allocated, null overwrites the slot. Example: setStartDate(null) on a fresh
     * candidate leaves mQualifiers null, while setStartDate(d) allocates six slots and stores d at
     * index 4.
     */
    private void setQualifier(int idx, Object value)
    {
        if(value != null && mQualifiers == null) mQualifiers = new Object[QUALIFIER_CT];
        if(mQualifiers != null) mQualifiers[idx] = value;
    }
    
    /**
     * Every index reads as null while the array is unallocated, which is how unset qualifiers stay
     * null.
     */
    private Object getQualifier(int idx)
    {
        return mQualifiers  == null ? null : mQualifiers[idx];
    }

    /**
     * Returns one of the known availability constants; unrecognized values
     * are treated as "Yes".
     */
    public final String getAvailabilityConstant(String avail) throws DatabaseException
    {
        // Null becomes the empty string, matches no constant and falls to the last branch, so a
        // missing availability yields "Yes" with a warning. Trimming lets " Final " match "Final",
        // but the match is case-sensitive, so "final" also yields "Yes".
        String sTrimVal = (avail == null) ? "" : avail.trim();

        if (sTrimVal.equals("Blocked"))
        {
            return "Blocked";
        }
        else if (sTrimVal.equals("Withdrawn"))
        {
            return "Withdrawn";
        }
        else if (sTrimVal.equals("Final"))
        {
            return "Final";
        }
        else if (sTrimVal.equals("No"))
        {
            return "No";
        }
        else if (sTrimVal.equals("Yes"))
        {
            return "Yes";
        }
        else
        {
            // Built only to give the warning a stack trace; it is never thrown.
            RuntimeException dbe = new RuntimeException();

            // Logs the untrimmed input so surrounding whitespace is visible.
            oLog.warn("Unrecognized availability string '" + avail
                    + "' - treating it as 'Yes'", dbe);
            return "Yes";
        }
    }

    /**
     * If a DatabaseException reaches the catch block, the error is logged and the previous
     * availability is kept, unlike setAvailability, which stores the raw value.
     */
    public void setRuleAvailability(String aAvail)
    {
        try
        {
            mAvailability = getAvailabilityConstant(aAvail);
        }
        catch (DatabaseException e1)
        {
            oLog.error(e1);
        }
    }

    /**
     * Constructor for the RuleCandidateImpl object, passing in info on the
     * general type of rule rows to get candidates for.
     * @param aInstanceClass
     *            instance class defintion
     */
    protected RuleCandidateImpl(EngineClassDefinition.I aInstanceClass)
    {
        mInstanceClass = aInstanceClass;
    }

    /**
     * Leaves every field at its default; subclasses fill them through the protected setters.
     */
    protected RuleCandidateImpl()
    {
        mInstanceClass = null;
    }

    /**
     * Constructor for the RuleCandidateImpl object, from retrieved rule info.
     */
    protected RuleCandidateImpl(
        String insId,
        String aRulesetName,
        String aRulesetVersion,
        String aInstanceClass,
        String aObjectClass,
        String aHandle,
        String aAvailability,
        String aStartDate,
        String aEndDate,
        String aCircumstanceType,
        String aCircumstanceProperty,
        String aCircumstanceVal,
        String aCircumstanceDateProperty,
        String aCircumstanceDateVal,
        ClassMap aClassMap)
        throws BadRulesetException, BadClassDefinitionException
    {
    	mInsId = insId;

        // A null class name leaves the definition null instead of being passed to the ClassMap.
        if (aInstanceClass == null)
        {
            mInstanceClass = null;
        }
        else
        {
            mInstanceClass = aClassMap.getDef(aInstanceClass);
        }
        if (aObjectClass == null)
        {
            mObjectClass = null;
        }
        else
        {
            mObjectClass = aClassMap.getDef(aObjectClass);
        }
        mHandle = aHandle;
        // Trimming happens before the cache lookup, so padded column values resolve to the same
        // ruleset as unpadded ones.
        if (aRulesetName != null)
        {
            aRulesetName = aRulesetName.trim();
        }
        if (aRulesetVersion != null)
        {
            aRulesetVersion = aRulesetVersion.trim();
        }
        // A missing name or version leaves mRuleset null rather than failing.
        if (aRulesetName != null && aRulesetVersion != null)
        {
            mRuleset =
                (RuleSet) PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aRulesetName, aRulesetVersion);
        }
        setAvailability(aAvailability);
        setStartDate(parseDate(aStartDate));
        setEndDate(parseDate(aEndDate));

        // A non-empty type name goes through CircumstanceType.valueOf, so text that is not an
        // exact constant name throws IllegalArgumentException and aborts construction.
        setCircumstanceType(aCircumstanceType);

        // Empty strings are stored as null so they neither allocate the qualifier array nor make
        // isQualified return true.
        setCircumstanceProperty(makeEmptyNull(aCircumstanceProperty));
        setCircumstanceVal(makeEmptyNull(aCircumstanceVal));
        setCircumstanceDateProperty(makeEmptyNull(aCircumstanceDateProperty));
        setCircumstanceDateVal(parseDate(aCircumstanceDateVal));
    }

    /**
     * Null passes through without calling the parser; any other string, including an empty one,
     * goes to PRDateFormat.
     */
    private Date parseDate(String date)
    {
        if (date == null)
        {
            return null;
        }
        return PRDateFormat.parseInternalDateTime(date);
    }

    /**
     * Makes the empty string, null strings... Null represents no value.
     * Therefore "" is {no value}.
     * @return the value, or null if it's null or an empty string.
     */
    private String makeEmptyNull(String aValue)
    {
        // Example: "" and null both return null, while " " (length 1) is returned unchanged.
        if (aValue == null || aValue.length() <= 0)
        {
            return null;
        }
        return aValue;
    }

    /**
     * @return the handle of the rule this object represents
     */
    public String getHandle()
    {
        return mHandle;
    }

    /**
     * Returns true if its a qualified rule
     */
    public boolean isQualified()
    {
        // True when any of the six qualifier slots is set; availability and circumstance type do
        // not count, so a candidate with only an end date is qualified.
        return getCircumstanceProperty() != null || getCircumstanceVal() != null
            || getCircumstanceDateProperty() != null || getCircumstanceDate() != null || getStartDate() != null
            || getEndDate() != null;
    }

    public boolean isHidingRule()
    {
        return mHidesCircumstancedRules;
    }

    public boolean isDeletingRule()
    {
        // The case-insensitive test also matches a raw "withdrawn" kept by setAvailability's
        // fallback.
        return mAvailability == null ? false : mAvailability.equalsIgnoreCase("Withdrawn");
    }
    
    public boolean sortDateCircumstanceWithinMajorVersion()
    {
        return mSortDateCircumstancesWithinRulesetMajorVersion;
    }
    
    

    public RuleSet getRuleset()
    {
        return mRuleset;
    }

    public ClassDefinition getObjectClass()
    {
        return mObjectClass;
    }

    /**
     * @return the availability string (Yes, No, Blocked, Final or Withdrawn)
     */
    public String getAvailability()
    {
        return mAvailability;
    }

    /**
     * @return the name of the template against which this rule's instance class
     * must inherit. This only applies if the rule candidate represents a
     * template candidate.
     */
    public String getTemplateName()
    {
        // Depending on the circumstancetype, the circumstance property gives
        // us naming info about the rule - i.e. template name
        if (getCircumstanceType() == CircumstanceType.TEMPLATE)
        {
            return getCircumstanceProperty();
        }

        return null;
    }

    public boolean hasPropertyCircumstance()
    {
        // Checks only the property name, so a candidate with a circumstance value but no property
        // returns false.
        return (getCircumstanceProperty() != null);
    }

    public boolean hasDateCircumstance()
    {
        // Checks only the date property name, not the parsed date value.
        return (getCircumstanceDateProperty() != null);
    }

    /**
     * @return the clipboard page containing the complete rule instance
     */
    public ClipboardPage getPage(EngineDatabase aDB)
    {
        // Same as getPage(aDB, true), reading through the rule cache.
        return getPage(aDB, true);
    }

    /**
     * @return the clipboard page containing the complete rule instance
     */
    public ClipboardPage getPage(EngineDatabase aDB, boolean aUseCache)
    {
        // The page is looked up by instance class and handle; the cast cannot fail because
        // mInstanceClass is declared as EngineClassDefinition.I.
        return PREngineProvider.getData().getPageFromRuleCacheForRuleResolution(
            aDB,
            aUseCache,
            (EngineClassDefinition.I) getInstanceClass(),
            this.getHandle());
    }

    /**
     * @return returns the instance class definition
     */
    public ClassDefinition getInstanceClass()
    {
        return mInstanceClass;
    }

    protected void setCircumstanceDateProperty(String aCircumstanceDateProperty)
    {
        setQualifier(CIRCUM_DATE_PROP_IDX, aCircumstanceDateProperty);
    }

    protected void setCircumstanceProperty(String aCircumstanceProperty)
    {
        setQualifier(CIRCUM_PROP_IDX, aCircumstanceProperty);
    }

    protected void setCircumstanceDateVal(Date aCircumstanceDateVal)
    {
        setQualifier(CIRCUM_DATE_PROP_VAL_IDX, aCircumstanceDateVal);
    }

    protected void setCircumstanceVal(String aCircumstanceVal)
    {
        setQualifier(CIRCUM_PROP_VAL_IDX, aCircumstanceVal);
    }

    protected void setStartDate(Date aStartDate)
    {
        setQualifier(START_DATE_IDX, aStartDate);
    }

    protected void setEndDate(Date aEndDate)
    {
        setQualifier(END_DATE_IDX, aEndDate);
    }

    public Date getStartDate()
    {
        return (Date) getQualifier(START_DATE_IDX);
    }

    public Date getEndDate()
    {
        return (Date) getQualifier(END_DATE_IDX);
    }

    public String getCircumstanceProperty()
    {
        // note that null has the same special meaning as "none".
        return (String) getQualifier(CIRCUM_PROP_IDX);
    }

    /**
     * String overload used by the row constructor; the enum overload below stores its argument as
     * given, including null.
     */
    protected void setCircumstanceType(String aCircumTypeName)
    {
        // null or empty means NONE
        mCircumstanceType =
        	(aCircumTypeName == null || aCircumTypeName.length() == 0
            ? CircumstanceType.NONE
            : CircumstanceType.valueOf(aCircumTypeName));
    }

    protected void setObjectClass(ClassDefinition aObjectClass)
    {
        mObjectClass = aObjectClass;

    }

    /**
     * Stores the normalized constant; only if a DatabaseException reaches the catch block is the
     * unnormalized text kept, logged at debug level.
     */
    protected void setAvailability(String aAvailability)
    {
        try
        {
            this.mAvailability = getAvailabilityConstant(aAvailability);
        }
        catch (DatabaseException e)
        {
            this.mAvailability = aAvailability;
            if (oLog.isDebugEnabled())
            {
                oLog.debug(
                    "Unable to find avilability constant for " + aAvailability + "; using raw value",
                    e);
            }
        }

    }

    protected void setRuleSet(RuleSet aRuleSet)
    {
        mRuleset = aRuleSet;

    }

    protected void setCircumstanceType(CircumstanceType aCircumstanceType)
    {
        mCircumstanceType = aCircumstanceType;

    }

    protected void setHandle(String aHandle)
    {
        this.mHandle = aHandle;

    }

    protected void setHidesCircumstancedRules(boolean aHidesCircumstancedRules)
    {
        this.mHidesCircumstancedRules = aHidesCircumstancedRules;
    }
    
    protected void setSortDateCircumstancesWithinRulesetMajorVersion(boolean aSortDateCircumstancesWithinRulesetMajorVersion)
    {
        this.mSortDateCircumstancesWithinRulesetMajorVersion = aSortDateCircumstancesWithinRulesetMajorVersion;
    }

    public CircumstanceType getCircumstanceType()
    {
        return mCircumstanceType;
    }

    public String getCircumstanceVal()
    {
        return (String) getQualifier(CIRCUM_PROP_VAL_IDX);
    }

    public String getCircumstanceDateProperty()
    {
        return (String) getQualifier(CIRCUM_DATE_PROP_IDX);
    }

    public Date getCircumstanceDate()
    {
        return (Date) getQualifier(CIRCUM_DATE_PROP_VAL_IDX);
    }

    /**
     * Two candidates are equal when their handles are equal.
     */
    public boolean equals(Object aOther)
    {
        // Compares handles only, so candidates with equal handles but different rulesets or
        // qualifiers are equal. The argument must be a RuleCandidate and this candidate's handle
        // must be non-null.
        RuleCandidate otherCandidate = (RuleCandidate) aOther;

        return getHandle().equals(otherCandidate.getHandle());

    }

    /**
     * Returns the hashcode of the rule. Same as the hashcode of the handle.
     */
    public int hashCode()
    {
        // Matches equals by hashing only the handle, which must be non-null.
        return getHandle().hashCode();
    }

    @Override
    public int estimateDataSize()
    {
        // Rough byte count: a fixed 56-byte base, 4 bytes per qualifier slot and 2 bytes per
        // character of the string fields. Example: allocated qualifiers (6 × 4 = 24), a
        // 20-character handle (40) and "Yes" (6) give 56 + 24 + 40 + 6 = 126, plus the string
        // qualifiers; date qualifiers add nothing beyond their slot.
        final int referenceSize = 4;
        final int nreferences = 7;
        int total = 56;
        if (mQualifiers != null)
        {
            total += mQualifiers.length * referenceSize;
        }
        if (mHandle != null)
        {
            total += mHandle.length() * 2;
        }
        if (mAvailability != null)
        {
            total += mAvailability.length() * 2;
        }
        // the exact size of qualifiers is hard to find 
        // so just add the values that are String
        String str;
        str = getCircumstanceProperty();
        if(str != null)
        {
            total += str.length() * 2;
        }
        str = getCircumstanceVal();
        if(str != null)
        {
            total += str.length() * 2;
        }
        str = getCircumstanceDateProperty();
        if(str != null)
        {
            total += str.length() * 2;
        }
        return total;
    }

    public String toString()
    {
        return toDebugString();
    }

    /**
     * Builds one tab-separated line: handle, ruleset, property circumstance, date circumstance,
     * date range, availability and hiding flag, each with a placeholder when absent.
     */
    public String toDebugString()
    {
        String delimiter = "\t";
        // The builder comes from a shared factory; its contents are copied into a String before
        // release, because the builder must not be used after it is returned.
        StringBuilder result = StringBuilderFactory.acquire(1024);
        result.append(getHandle());
        result.append(delimiter).append(getRuleset());
        String circumstanceString = "<no Circumstance>";
        try
        {
            // A property or a value alone is enough to print "property=value", with the missing
            // side shown as null.
            if (null != getCircumstanceProperty() || null != getCircumstanceVal())
            {
                circumstanceString = getCircumstanceProperty() + "=" + getCircumstanceVal();
            }
        }
        catch (BadCircumstanceDateFormat ex)
        {
            circumstanceString = "<unrecognized date>";
        }
        result.append(delimiter).append(circumstanceString);
        String circumstanceDateString = "<no Circumstance Date>";
        if (null != getCircumstanceDateProperty() || null != getCircumstanceDate())
        {
            circumstanceDateString =
                getCircumstanceDateProperty()
                    + "="
                    + PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(getCircumstanceDate());
        }
        result.append(delimiter).append(circumstanceDateString);
        String dateRangeString = "<no date range>";
        // A missing end of the range prints as empty, so a range with only an end date prints as "
        // -> " followed by that date.
        if (null != getStartDate() || null != getEndDate())
        {
            String startDate =
                (null != getStartDate())
                    ? PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(getStartDate())
                    : "";
            String endDate =
                (null != getEndDate())
                    ? PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(getEndDate())
                    : "";

            dateRangeString = startDate + " -> " + endDate;
        }
        result.append(delimiter).append(dateRangeString);
        result.append(delimiter).append("available=").append(getAvailability());
        // The "baserule" label reports the hides-circumstanced-rules flag.
        result.append(delimiter).append("baserule=").append(isHidingRule());
        String value = result.substring(0, result.length());
        StringBuilderFactory.release(result);
        return value;
    }

    public String getInsId()
    {
        return mInsId;
    }
}
