package com.lanritec.belvarex.priv.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * <p>
 * Information about a dependent rule.
 * </p>
 */
public class DependentRuleInfo implements Serializable
{
	public static final String COPYRIGHT = "Copyright (c) 2006  Example Holdings";

	/** <b>Versioning and history</b> */
	public static final String VERSION = ModuleVersion.register("$Id: DependentRuleInfo.java 0 2019-10-10 14:59:45Z - $");

	/** Serialization constant */
	private static final long serialVersionUID = 3L;
	private final String ruleName;
	private final String ruleType;
	private final String appliesToClass;
	private final String rulesetName;
	private final String rulesetVersion;
	private final String insKey;
	private final String insId;
	/**
	 * This boolean is part of equality and the hash. Two records that differ only in this flag are
	 * distinct.
	 */
	private final boolean explictMetadataIsReliable;
	private final String explicitInlineAssemblyTimeClass;
	private final boolean excludeFromAA;
	private final String pageReliability;
	/**
	 * Checksum of the rule; 0 when not provided.
	 */
	private final int checksum;

	/**
	 * modelIndex is the only field set after construction. It takes no part in equals or hashCode,
	 * so changing it leaves set and map membership intact.
	 */
	private String modelIndex;
	public static final String DEFAULT_ATC = "+NA";	// applies-to class used when none is given
	private boolean explicitInlineClassFlag;
	/**
	 * This field caches the hash computed in the constructor. It reads only final fields, so the
	 * cached value cannot go stale.
	 */
	private int hashCode;
	
	public boolean isExplictMetadataIsReliable() {
		return explictMetadataIsReliable;
	}

	public String getModelIndex() {
		return modelIndex;
	}
	
	public void setModelIndex(String aModelIndex) {
	 modelIndex = aModelIndex;
  }
	
	
	public String getInsId() {
     return insId;
  }

	public String getRulesetName() {
     return rulesetName;
  }

/**
	 * @return the rulesetVersion
	 */
	public String getRulesetVersion()
	{
		return rulesetVersion;
	}

/**
	 * @return the insKey
	 */
	public String getInsKey() 
	{
		return insKey;
	}

/**
	 * @return the ruleName
	 */
	public String getRuleName() 
	{
		return ruleName;
	}

/**
	 * @return the appliesToClass
	 */
	public String getAppliesToClass() 
	{
		return appliesToClass;
	}

	/**
	 * @return the explicitInlineClassFlag
	 */
	public boolean isExplicitInlineClassFlag()
	{
		return explicitInlineClassFlag;
	}

	/**
	 * @return the ruleType
	 */
	public String getRuleType()
	{
		return ruleType;
	}

	/**
	 * @return the explicitInlineAssemblyTimeClass
	 */
	public String getExplicitInlineAssemblyTimeClass()
	{
		return this.explicitInlineAssemblyTimeClass;
	}

/**
	 * <p>This flag indicates that the inline rule should not be
	 * dependency analyzed or included.</p>
	 * @return the excludeFromAA
	 */
	public boolean isExcludeFromAA()
	{
		return excludeFromAA;
	}
	
	/**
	 * Creates a DependentRuleInfo with only name, type, class and id
	 * @param aRuleName
	 * @param aRuleType
	 * @param aAppliesToClass
	 * @param aExplicitInlineClassFlag
	 * @param aInsId
	 */
	public DependentRuleInfo(
			String aRuleName, 
			String aRuleType, 
			String aAppliesToClass, 
			boolean aExplicitInlineClassFlag, 
			String aInsId)
	{
		// This constructor leaves the ruleset, key and assembly-time class null, sets both flags
		// false, and stores a checksum of 0.
		this(
				aRuleName, 
				aRuleType, 
				aAppliesToClass, 
				aExplicitInlineClassFlag, 
				null, // no ATC
				null, // ruleset name
				null, // version
				null, // key
				aInsId,
				false,
				false, // excludeFromAA
				null, // Page Reliable 
			  0);
	}	
	
	/**
	 * Constructor without a checksum
	 * @param aRuleName
	 * @param aRuleType
	 * @param aAppliesToClass
	 * @param aExplicitInlineClassFlag
	 * @param aExplicitInlineAssemblyTimeClass
	 * @param aRulesetName
	 * @param aRulesetVersion
	 * @param aInsKey
	 * @param aInsId
	 * @param aExplictMetadataIsReliable
	 * @param aExcludeFromAA
	 * @param aPageReliable
	 */
	public DependentRuleInfo(
			String aRuleName, 
			String aRuleType, 
			String aAppliesToClass, 
			boolean aExplicitInlineClassFlag, 
			String aExplicitInlineAssemblyTimeClass, 
			String aRulesetName, 
			String aRulesetVersion, 
			String aInsKey, 
			String aInsId, 
			boolean aExplictMetadataIsReliable,
			boolean aExcludeFromAA,
			String aPageReliable
	)
	{
	  this(
  		aRuleName, 
  		aRuleType, 
  		aAppliesToClass, 
  		aExplicitInlineClassFlag, 
  		aExplicitInlineAssemblyTimeClass, 
  		aRulesetName, 
  		aRulesetVersion, 
  		aInsKey, 
  		aInsId, 
  		aExplictMetadataIsReliable,
  		aExcludeFromAA,
  		aPageReliable,
  		0
		);
	}

	/**
	 * <p>This leaf constructor is where the logic for handling defaulting and 
	 * normalization occurs.</p>
	 * @param aRuleName
	 * @param aRuleType
	 * @param aAppliesToClass
	 * @param aExplicitInlineClassFlag
	 * @param aExplicitInlineAssemblyTimeClass
	 * @param aRulesetName
	 * @param aRulesetVersion
	 * @param aInsKey
	 * @param aInsId
	 * @param aExplictMetadataIsReliable
	 * @param aExcludeFromAA
	 * @param aPageReliable
	 * @param aChecksum
	 */
	public DependentRuleInfo(
			String aRuleName, 
			String aRuleType, 
			String aAppliesToClass, 
			boolean aExplicitInlineClassFlag, 
			String aExplicitInlineAssemblyTimeClass, 
			String aRulesetName, 
			String aRulesetVersion, 
			String aInsKey, 
			String aInsId, 
			boolean aExplictMetadataIsReliable, 
			boolean aExcludeFromAA,
			String aPageReliable,
			int aChecksum)
	{
		// handles inline assembly time class
		explicitInlineAssemblyTimeClass     = aExplicitInlineAssemblyTimeClass;
		explictMetadataIsReliable           = aExplictMetadataIsReliable;
		
		ruleName                            = aRuleName;
		ruleType                            = aRuleType;
		
		// Null and empty strings are both replaced by DEFAULT_ATC, so appliesToClass is never null
		// or empty afterward. For example, "" becomes "+NA".
		if (aAppliesToClass != null && aAppliesToClass.length() != 0)
		{
			appliesToClass  = aAppliesToClass;
		}
		else
		{
			appliesToClass = DEFAULT_ATC;	// no class given: use the default marker
		}
		
		explicitInlineClassFlag       = aExplicitInlineClassFlag;
		rulesetName      = aRulesetName;
		rulesetVersion   = aRulesetVersion;
		insKey           = aInsKey;
		insId            = aInsId;
		excludeFromAA    = aExcludeFromAA;
		pageReliability      = aPageReliable;
		checksum             = aChecksum;
		// This line must stay last, after every field the hash reads has been assigned. If it ran
		// earlier, it would hash null values.
		hashCode             = generateHashCode();
	}
	
	/**
	 * String form of this record.
	 */
	public String toString()
	{
		// A null ruleName prints as "none", while other null fields print as empty strings.
		return "[DependentRuleInfo ruleName: " + (ruleName == null?"none":ruleName) +
		       " ruleType:" + (ruleType == null?"":ruleType) +
           " appliesToClass:" + (appliesToClass == null?"":appliesToClass) +
           " rulesetName:" + (rulesetName == null?"":rulesetName) +
           " rulesetVersion:" + (rulesetVersion == null?"":rulesetVersion) +
           " insKey:" + (insKey == null?"":insKey) +
           " insId:" + (insId == null?"":insId) +
           " explicitInlineClassFlag:" + explicitInlineClassFlag +
           "]";
	}
	
	/*
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		return 	hashCode;	
	}
	
	/**
	 * This hash folds each field as 31*result + fieldHash, with a null field counting as 0.
	 * Starting from result 1 with appliesToClass hashing to h, the first step gives 31 + h.
	 */
	private int generateHashCode()
	{	
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + ((appliesToClass == null) ? 0 : appliesToClass.hashCode());
	    result = prime * result + ((ruleName == null) ? 0 : ruleName.hashCode());
	    result = prime * result + ((ruleType == null) ? 0 : ruleType.hashCode());
	    result = prime * result + ((rulesetName == null) ? 0 : rulesetName.hashCode());
	    result = prime * result + ((rulesetVersion == null) ? 0 : rulesetVersion.hashCode());
	    result = prime * result + ((insKey == null) ? 0 : insKey.hashCode());
	    result = prime * result + ((insId == null) ? 0 : insId.hashCode());
	    // The mapping is inverted here: true contributes 0 and false contributes 1. The hash stays
	    // consistent with equals either way.
	    result = prime * result + (explictMetadataIsReliable ? 0 : 1);
	    result = prime * result + ((explicitInlineAssemblyTimeClass == null) ? 0 : explicitInlineAssemblyTimeClass.hashCode());
	    return result;
	}
	
	/*
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
	    if (this == obj) return true;
	    if (obj == null) return false;
	    // An exact class match is required, so subclass instances never equal base instances. This
	    // keeps equals symmetric.
	    if (getClass() != obj.getClass()) return false;
	    DependentRuleInfo other = (DependentRuleInfo) obj;
	    if (appliesToClass == null)
	    {
	      if (other.appliesToClass != null) return false;
	    }
	    else if (!appliesToClass.equals(other.appliesToClass))
	    {
	      return false;
	    }
	    if (ruleName == null)
	    {
	      if (other.ruleName != null) return false;
	    }
	    else if (!ruleName.equals(other.ruleName))
	    {
	      return false;
	    }
	    if (ruleType == null)
	    {
	      if (other.ruleType != null) return false;
	    }
	    else if (!ruleType.equals(other.ruleType))
	    {
	      return false;
	    }
	    if (rulesetName == null)
	    {
	      if (other.rulesetName != null) return false;
	    }
	    else if (!rulesetName.equals(other.rulesetName))
	    {
	      return false;
	    }
	    if (rulesetVersion == null)
	    {
	      if (other.rulesetVersion != null) return false;
	    }
	    else if (!rulesetVersion.equals(other.rulesetVersion))
	    {
	      return false;
	    }
	    if (insKey == null)
	    {
	      if (other.insKey != null) return false;
	    }
	    else if (!insKey.equals(other.insKey))
	    {
	      return false;
	    }
	    if (insId == null)
	    {
	      if (other.insId != null) return false;
	    }
	    else if (!insId.equals(other.insId))
	    {
	      return false;
	    }
	    
	    // checksum, excludeFromAA, pageReliability and modelIndex are deliberately left out.
	    // Records that differ only in those fields compare equal.
	    if (explictMetadataIsReliable != other.explictMetadataIsReliable)
	    {
	      return false;
	    }
	    
	    if (explicitInlineClassFlag != other.explicitInlineClassFlag)
	    {
	      return false;
	    }
	    
	    if (explicitInlineAssemblyTimeClass == null)
	    {
	      if (other.explicitInlineAssemblyTimeClass != null) return false;
	    }
	    else if (!explicitInlineAssemblyTimeClass.equals(other.explicitInlineAssemblyTimeClass))
	    {
	      return false;
	    }
	    
	    return true;
	}
	
	/**
	 * Helper method that determines whether the referencing object is classless
	 * @param appliesToClass
	 * @return true if the class is null, empty or the default marker
	 */
	public static boolean isClassless(String appliesToClass)
	{
		// This is true for null, for the empty string, and for "+NA". Any appliesToClass stored by
		// the constructor, which is never null or empty, is classless only when it equals
		// DEFAULT_ATC.
		return appliesToClass == null || appliesToClass.length() == 0 || DependentRuleInfo.DEFAULT_ATC.equals(appliesToClass);
	}

	public String getPageReliability() {
	  return pageReliability;
  }

	public int getChecksum() {
	  return checksum;
  }
	
	
}
