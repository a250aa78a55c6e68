/*
 * Describes one rule dependency as a value object that can be serialized and used as a hash key.
 * The three constructors all chain into the longest one, which fills defaults: the shorter ones
 * pass null strings, false flags and a checksum of 0. That constructor also swaps a null or empty
 * applies-to class for DEFAULT_ATC and computes the hash once. equals compares the identifying
 * strings and two of the flags, while modelIndex, excludeFromAA, pageReliability and checksum are
 * carried along without affecting equality.
 */
package com.lanritec.belvarex.priv.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Describes a dependency on a rule: its name, type, applies-to class,
 * ruleset and version, instance key and id, along with indicators such as
 * whether the explicitly provided metadata is reliable.
 */

public class DependentRuleInfo implements Serializable
{
   private final static String VERSION = ModuleVersion.register("$Id: DependentRuleInfo.java 96446 2014-07-03 16:08:38Z RileyStone $");
   
   private static final long serialVersionUID = 3L;

   private final String ruleName;
   private final String ruleType;
   private final String appliesToClass;
   private final String rulesetName;
   private final String rulesetVersion;
   private final String insKey;
   private final String insId;
   private final boolean explictMetadataIsReliable;
   private final String explicitInlineAssemblyTimeClass;
   private final boolean excludeFromAA;
   private final String pageReliability;
   private final int checksum;
   /**
    * The only field with a setter; it can change after construction because equals and the cached
    * hash never read it.
    */
   private String modelIndex;
   
   /**
    * Stored in place of a null or empty applies-to class, so appliesToClass is never null after
    * construction; isClassless treats it the same as empty.
    */
   public static final String DEFAULT_ATC = "+NA";
   
   private boolean explicitInlineClassFlag;
   /**
    * Safe to cache because every field generateHashCode reads is final and set before the
    * computation runs.
    */
   private int hashCode = 0; //Cache hashcode, computed once in the constructor
   
   public boolean isExplictMetadataIsReliable()
   {
      return explictMetadataIsReliable;
   }
   
   public String getModelIndex()
   {
      return modelIndex;
   }

   public void setModelIndex(String aModelIndex)
   {
      modelIndex = aModelIndex;
   }

   public String getInsId()
   {
      return insId;
   }
   
   public String getRulesetName()
   {
      return rulesetName;
   }

   public String getRulesetVersion()
   {
      return rulesetVersion;
   }

   public String getInsKey()
   {
      return insKey;
   }

   public String getRuleName()
   {
      return ruleName;
   }

   public String getAppliesToClass()
   {
      return appliesToClass;
   }

   public boolean isExplicitInlineClassFlag()
   {
      return explicitInlineClassFlag;
   }

   public String getRuleType()
   {
      return ruleType;
   }

   public String getExplicitInlineAssemblyTimeClass()
   {
      return explicitInlineAssemblyTimeClass;
   }
   
   public boolean isExcludeFromAA()
   {
      return excludeFromAA;
   }

   public DependentRuleInfo(String aRuleName, String aRuleType, String aAppliesToClass, boolean aExplicitInlineClassFlag,String aInsId)
   {
      // Every field not passed in becomes null, both extra flags become false, and the checksum
      // becomes 0.
      this(aRuleName,aRuleType,aAppliesToClass, aExplicitInlineClassFlag,null, null,null,null,aInsId,false, false, null, 0);
   }
   
   public DependentRuleInfo(String aRuleName, String aRuleType, String aAppliesToClass, 
                            boolean aExplicitInlineClassFlag, String aExplicitInlineAssemblyTimeClass,
                            String aRulesetName, String aRulesetVersion, String aInsKey, String aInsId,
                            boolean aExplictMetadataIsReliable, boolean aExcludeFromAA, String aPageReliability)
   {
      // Same as the longest constructor with a checksum of 0.
      this(aRuleName, aRuleType, aAppliesToClass, aExplicitInlineClassFlag, aExplicitInlineAssemblyTimeClass,
           aRulesetName, aRulesetVersion, aInsKey, aInsId, aExplictMetadataIsReliable, aExcludeFromAA, aPageReliability, 0);
   }
   
   public DependentRuleInfo(String aRuleName, String aRuleType, String aAppliesToClass, 
                           boolean aExplicitInlineClassFlag, String aExplicitInlineAssemblyTimeClass,
                           String aRulesetName, String aRulesetVersion, String aInsKey, String aInsId,
                           boolean aExplictMetadataIsReliable, boolean aExcludeFromAA, String aPageReliability,
                           int aChecksum)
   {
      super();

      explicitInlineAssemblyTimeClass = aExplicitInlineAssemblyTimeClass;
      explictMetadataIsReliable = aExplictMetadataIsReliable;
      ruleName = aRuleName;
      ruleType = aRuleType;

      // For example, a null and an empty applies-to class both become "+NA", so two otherwise
      // identical infos built with them are equal.
      if (aAppliesToClass == null || aAppliesToClass.length() == 0)
      {
         appliesToClass = DEFAULT_ATC;
      }
      else
      {
         appliesToClass = aAppliesToClass;
      }
      explicitInlineClassFlag = aExplicitInlineClassFlag;
      
      rulesetName = aRulesetName;
      rulesetVersion = aRulesetVersion;
      insKey = aInsKey;
      insId = aInsId;
      excludeFromAA = aExcludeFromAA;
      pageReliability = aPageReliability;
      checksum = aChecksum;
      
      // Has to run last, after every field it reads has been assigned.
      hashCode = generateHashCode();
   }

   
   
   @Override
  public String toString()
  {
    // Null strings print as empty, except ruleName, which prints as "none".
    return "[DependentRuleInfo ruleName: " + ( ruleName == null ? "none" : ruleName ) +
      " ruleType:" + ( ruleType == null ? "" : ruleType ) +
      " appliesToClass:" + ( appliesToClass == null ? "" : appliesToClass ) +
      " rulesetName:" + ( rulesetName == null ? "" : rulesetName ) +
      " rulesetVersion:" + ( rulesetVersion == null ? "" : rulesetVersion ) +
      " insKey:" + ( insKey == null ? "" : insKey ) +
      " insId:" + ( insId == null ? "" : insId ) +
      " explicitInlineClassFlag:" + explicitInlineClassFlag + "]";
  }

   
  @Override
  public int hashCode() {
    return hashCode;
  }
  
  /**
   * Combines the fields with the usual multiply-by-31 step; the reliability flag adds 0 when true
   * and 1 when false. explicitInlineClassFlag takes part in equals but not here, which is allowed
   * because equal objects still get equal hashes.
   */
  private int generateHashCode() {
      int prime = 31;
      int result = 1;
      result = prime * result + (appliesToClass == null ? 0 : appliesToClass.hashCode());
      result = prime * result + (ruleName == null ? 0 :ruleName.hashCode());
      result = prime * result + (ruleType == null ? 0 : ruleType.hashCode());
      result = prime * result + (rulesetName == null ? 0 : rulesetName.hashCode());
      result = prime * result + (rulesetVersion == null ? 0 : rulesetVersion.hashCode());
      result = prime * result + (insKey == null ? 0 : insKey.hashCode());
      result = prime * result + (insId == null ? 0 : insId.hashCode());
      result = prime * result + (explictMetadataIsReliable?0:1);
      result = prime * result + (explicitInlineAssemblyTimeClass == null ? 0 :explicitInlineAssemblyTimeClass.hashCode() );
      return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Requires the exact same runtime class, so an instance of a subclass never equals a plain
    // DependentRuleInfo.
    if (getClass() != obj.getClass())
      return false;
    DependentRuleInfo other = (DependentRuleInfo) obj;
    if (appliesToClass == null)
    {
      if (other.appliesToClass != null)
        return false;
    }
    else if (!appliesToClass.equals(other.appliesToClass))
      return false;
    if (ruleName == null)
    {
      if (other.ruleName != null)
        return false;
    }
    else if (!ruleName.equals(other.ruleName))
      return false;
    if (ruleType == null)
    {
      if (other.ruleType != null)
        return false;
    }
    else if (!ruleType.equals(other.ruleType))
      return false;
    if (rulesetName == null)
    {
      if (other.rulesetName != null)
        return false;
    }
    else if (!rulesetName.equals(other.rulesetName))
      return false;
    if (rulesetVersion == null)
    {
      if (other.rulesetVersion != null)
        return false;
    }
    else if (!rulesetVersion.equals(other.rulesetVersion))
      return false;
    if (insKey == null)
    {
      if (other.insKey != null)
        return false;
    }
    else if (!insKey.equals(other.insKey))
      return false;
    if (insId == null)
    {
      if (other.insId != null)
        return false;
    }
    else if (!insId.equals(other.insId))
      return false;
    
    if(explictMetadataIsReliable != other.explictMetadataIsReliable)
       return false;
    
    if ( explicitInlineClassFlag != other.explicitInlineClassFlag )
      return false;
    
    if ( explicitInlineAssemblyTimeClass == null )
    {
        if ( other.explicitInlineAssemblyTimeClass != null )
            return false;
    }
    else if ( !explicitInlineAssemblyTimeClass.equals( other.explicitInlineAssemblyTimeClass ) )
        return false;
    
    return true;
  }
  
  //  Returns whether the applies-to class is empty or the default (class-less)
  
  public static boolean isClassless(String appliesToClass)
    {
      // True for null, "" and "+NA"; any other value, including a blank string of spaces, is
      // false.
      return (appliesToClass == null) || (appliesToClass.length() == 0) || DEFAULT_ATC.equals(appliesToClass);
    }
  
  //  Getters for page reliability indicator & checksum value
  
  public String getPageReliability()
    { return pageReliability; }
  
  public int getChecksum()
    { return checksum; }
}
