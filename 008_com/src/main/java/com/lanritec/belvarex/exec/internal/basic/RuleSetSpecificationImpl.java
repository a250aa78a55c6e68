/*
 * Holds one ruleset's name and its major, minor and revision numbers, and answers
 * version-matching, ordering and type questions about it. The package-level constructor fills
 * every field once and derives the branch parts and the locale or mobile flags from the name;
 * nothing later changes them. Every type check reads the meta object passed in, so that object
 * must be set before any of them runs, including inside the constructor. The version methods treat
 * -1 as an unset part: isRulesetIncluded uses it as a wildcard, while compareTo simply sorts it
 * lowest.
 */
package com.lanritec.belvarex.exec.internal.basic;

import com.lanritec.apache.commons.lang.LocaleUtils;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.SortedMap;

public class RuleSetSpecificationImpl implements RuleSetSpecification,RuleSet, Comparable,MapSerializer
{
    private static final String VERSION = ModuleVersion.register("$Id: RuleSetSpecificationImpl.java 107176 2014-10-01 17:10:09Z AlexMorgan $"); //$NON-NLS-1$

    private static final LogHelper oLog =  new LogHelper(RuleSetSpecificationImpl.class);

    /** A string pattern added to the ruleset name in branch rulesets. */
    private static final String Branch_Pattern = "_Branch_";
   
    /** Name of this ruleset. */
    private String mName;
    /** Branch name, derived from ruleset name if the ruleset is branch, null otherwise. */
    private String mBranchName;
    /** Branch origin ruleset name, derived from ruleset name if the ruleset is branch, null otherwise. */
    private String mBranchOriginName;

	/** Major version of this ruleset. */
    private int mMajorVersion = -1;
    /** Minor version of this ruleset. */
    private int mMinorVersion = -1;
    /** Revision (or patch) of this ruleset. */
    private int mRevision = -1;

    /** Actual string representation of this ruleset specification. */
    private String mStringRep = null;
    
    /** String representation of the ruleset version */
    private String mVersionString = null;
    
    /** Whether or not this ruleset is personal. */
    private boolean mPersonal = false;

    /**
     * Source of the ruleset type and validation flags; every type check and toMap dereferences it,
     * so it must be non-null for those calls.
     */
    private RuleSetSpecificationCacheImpl.RuleSetMeta mMeta = null;
    
    private boolean mLocalized = false;
    private boolean mMobilized = false;
    /**
     * Tail of the name, after some underscore, that parsed as a locale; stays null when none did
     * or when the name ends in _mobile.
     */
    private String mLocalePattern = null;
    
    protected RuleSetSpecificationImpl ()
    {
        super();
    }

    RuleSetSpecificationImpl ( String aName, int aMajorVersion, int aMinorVersion, int aRevision, String aVersionString, RuleSetSpecificationCacheImpl.RuleSetMeta meta, String aKey)
    		throws BadRulesetException
    {
        super();
        mName = aName;
        // Any '@' anywhere in the name marks the ruleset as personal.
        mPersonal = (mName.indexOf('@') > -1);        
        mMajorVersion = aMajorVersion;
        mMinorVersion = aMinorVersion;
        mRevision = aRevision;
        mVersionString = aVersionString;
        mStringRep = aKey;
        // Must be assigned before the isTypeBranch calls below, which read the type from it.
        mMeta = meta;
        
       	if (isTypeBranch())
       	{//if it is a branch, we will split the name
       		// Splits at the first occurrence of the pattern: for 'Sales_Branch_Fix' the branch
       		// name is 'Fix' and the origin is 'Sales'.
       		mBranchName = mName.substring(mName.indexOf(Branch_Pattern)+Branch_Pattern.length());	
       		mBranchOriginName = mName.substring(0, mName.indexOf(Branch_Pattern));
       	}

       	//get the originalName. If it is a branch ruleset, check its origin Name to get the localePattern       	
       	String origName = aName;
       	// For a branch, the locale and mobile checks use the origin name, so 'Sales_fr_Branch_X'
       	// is judged by 'Sales_fr'.
       	if (isTypeBranch()) 
       	{
       	    origName = mBranchOriginName;
       	}
       	if (!origName.endsWith("_mobile"))	//"foo_mobile" should not be localized
       	{
	        // Tries each tail after an underscore, leftmost first, as a locale; a rejected tail
	        // becomes the string searched next, so for 'Sales_Rules_de' the tail 'Rules_de' is
	        // rejected and then 'de' is accepted. The loop ends at the first accepted tail or when
	        // no underscore remains.
	        int idx = origName.indexOf('_');
	        while (idx != -1)
	        {
	        	String localePart = origName.substring(idx+1);
	            
	            try
	            {
	            	LocaleUtils.toLocale(localePart);
	            	mLocalized = true;
	            	mLocalePattern = localePart;
	            	break;
            	} 
	            catch (IllegalArgumentException ex) 
	            {
	            	origName = localePart;
	            	idx = origName.indexOf('_');
				}           		
	        }
       	}
       	else 
       	{
       		// A name ending in _mobile is marked mobilized and is never checked for a locale.
       		mMobilized = true;	
       	}
    }
    
	/**
	 * Treats this specification as a pattern and reports whether the given one falls within it:
	 * same name, same major version, and a version at or below this one. For pattern 02-05-10,
	 * both 02-03-99 and 02-05-10 are included, while 02-05-11 and 03-01-01 are not.
	 */
	public boolean isRulesetIncluded( RuleSetSpecification aRuleset )
	{
		// The argument must be this class, since its fields are read directly.
		RuleSetSpecificationImpl theRuleset = ( RuleSetSpecificationImpl )aRuleset;

		if ( !mName.equals( theRuleset.mName ) )
		{
			return false;
		}

		// An unset major version matches every version of the same name.
		if ( mMajorVersion == -1 )
		{
			return true;
		}

		if ( theRuleset.mMajorVersion != mMajorVersion )
		{
			return false;
		}

		// An unset minor, or a higher one, includes any revision of a lower minor.
		if ( mMinorVersion == -1 || mMinorVersion > theRuleset.mMinorVersion )
		{
			return true;
		}

		if ( mMinorVersion == theRuleset.mMinorVersion &&
			 ( mRevision == -1 || mRevision >= theRuleset.mRevision ) )
		{
			return true;
		}

		return false;
	}


	public String getName()
	{
		return mName;
	}

	public String getBranchName() {
		return isTypeBranch() ? mBranchName : null;
	}

	public String getBranchOriginName() {
		return isTypeBranch() ? mBranchOriginName : null;
	}

    public int getMajorVersion()
    {
        return mMajorVersion;
    }


    public int getMinorVersion()
    {
        return mMinorVersion;
    }


    public int getRevision()
    {
        return mRevision;
    }

    public boolean equals(Object aOther)
    {
        boolean result = false;
        if (aOther instanceof RuleSetSpecificationImpl)
        {
            RuleSetSpecificationImpl other = (RuleSetSpecificationImpl)aOther;
            // Compares the name and the three version numbers only, not the key, type or version
            // string; hashCode uses the same four fields, so equal objects hash alike.
            result =    (this.mRevision == other.mRevision &&
                         this.mMinorVersion == other.mMinorVersion &&
                         this.mMajorVersion == other.mMajorVersion &&
                         this.mName.equals(other.mName));
        }
        return result;
    }

    public int compareTo(Object aRuleset) {
        RuleSetSpecificationImpl ruleset = (RuleSetSpecificationImpl) aRuleset;
        if (!mName.equals(ruleset.mName)) {
            // Ordering is only defined within one ruleset name, so sorting specifications with
            // different names together throws.
            throw new IllegalArgumentException("Ruleset names do not match: "+mName+" vs "+ruleset.mName);
        }
        // Compares major, then minor, then revision by subtraction; an unset -1 part sorts below
        // any part that is zero or more.
        int verdict = mMajorVersion - ruleset.mMajorVersion;
        if (verdict == 0) {
            verdict = mMinorVersion - ruleset.mMinorVersion;
            if (verdict == 0) {
                verdict = mRevision - ruleset.mRevision;
            }
        }
        return verdict;
    }

    public boolean compareNameAndMajorVersion(Object aOther) {
        RuleSetSpecificationImpl other = (RuleSetSpecificationImpl)aOther;
        boolean result = mName.equals(other.mName) && mMajorVersion == other.mMajorVersion;
        return result;
    }

    public int hashCode() {
        // Sums the parts, so different versions of one name can share a hash, for example 01-02-03
        // and 03-02-01.
        return mName.hashCode()+mMajorVersion+mMinorVersion+mRevision;
    }

    public String getVersionString() {
      return mVersionString;
    }

	public String toString() 
	{
		// Returns the key passed to the constructor, not a string built from the fields.
		return mStringRep;
	}

	/**
	 * Returns whether this specification has the same name as the given one
	 * and a later version than it.
	 */
	public boolean hasLaterVersion(RuleSetSpecificationImpl aRS)
	{
		if(!this.mName.equals(aRS.getName()))
		{
			return false;
		}

		// An unset major on the argument never loses; an unset major on this side alone counts as
		// later than any set version.
		if(aRS.getMajorVersion()==-1 && this.mMajorVersion==-1)
		{
			return false;
		}
		else if(aRS.getMajorVersion()==-1)
		{
			return false;
		}
		else if(this.mMajorVersion==-1)
		{
			return true;
		}
		else
		{
			if(this.mMajorVersion > aRS.getMajorVersion())
			{
				return true;
			}
			else if(this.mMajorVersion == aRS.getMajorVersion() && this.mMinorVersion > aRS.getMinorVersion() && aRS.getMinorVersion()>0)
			{
				return true;
			}
			else if(this.mMajorVersion == aRS.getMajorVersion() && this.mMinorVersion == aRS.getMinorVersion() && this.mRevision > aRS.getRevision() && aRS.getRevision()>0)
			{
				return true;
			}
		}

		return false;
	}

	public boolean isPersonal()
	{
		return mPersonal;
	}

	public boolean isTypeOverride() {
		return "OVERRIDE".equals(mMeta.getType());
	}
	
	public boolean isTypeBranch() {
		return "BRANCH".equals(mMeta.getType());
	}
	public boolean isTypeStandard() {
		return "STANDARD".equals(mMeta.getType());
	}

	public boolean isRulesetApplicationBasedValidation() {
		return mMeta.isRulesetAppBasedValidation();
	}
	
	public String getRuleSetType() {
		return mMeta.getType();
	}

	public boolean isSystemSpecific() {
		return mMeta.isSystemSpecificRuleset();
	}
	
	public boolean isTypeComponent() {
		return "COMPONENT".equals(mMeta.getType());
	}
	
	public boolean isTypeShared() {
		return "SHARED".equals(mMeta.getType());
	}
	public boolean isTypePega() {
		return "PEGA".equals(mMeta.getType());
	}

	/**
	 * Checks whether the ruleset type is PEGAFW.
	 */
	public boolean isTypePegaFW() {
		return "PEGAFW".equals(mMeta.getType());
	}

    public boolean isTypeProduction()
    {
        return "PRODUCTION".equals(mMeta.getType());
    }

    /**
	 * @return true for Pega rulesets, and for Pega- branch rulesets too.
	 */
	public boolean isTypeBranchPegaOrPega() {
		// The conditional binds after the &&: a branch whose uppercased name starts with the
		// prefix returns true, and anything else falls back to the plain type check.
		return isTypeBranch() && mName.toUpperCase().startsWith("PEGA-") ? true : isTypePega();
	}
	
	/**
	 * Writes the name, the three version numbers, the meta type and the validation flag under
	 * fixed keys; existing entries with those keys are replaced.
	 */
	public void toMap(SortedMap<String, Object> aOutput)
	{
		aOutput.put("name",mName);
		aOutput.put("major",mMajorVersion);
		aOutput.put("minor",mMinorVersion);
		aOutput.put("revision",mRevision);
		aOutput.put("type", mMeta.getType());
		aOutput.put("ABV", mMeta.isRulesetAppBasedValidation());
	}

	
	public boolean isLocalized() 
	{
		return mLocalized;
	}

	public boolean isMobilized() 
	{
		return mMobilized;
	}
	
	public String getLocalePattern() {
		return mLocalePattern;
	}
}
