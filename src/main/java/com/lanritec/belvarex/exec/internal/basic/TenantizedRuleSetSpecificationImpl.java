package com.lanritec.belvarex.exec.internal.basic;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

/**
 * A ruleset specification bound to the tenant that was current when it was
 * created.
 */
public class TenantizedRuleSetSpecificationImpl extends
    RuleSetSpecificationImpl {
  public static final String COPYRIGHT       = "Copyright (c) 2014  Example Vendor";
  public static final String VERSION = ModuleVersion.register("$Id: TenantizedRuleSetSpecificationImpl.java 0 2019-10-10 14:58:58Z - $");

  private static final LogHelper oLog        = new LogHelper(TenantizedRuleSetSpecificationImpl.class);

  /**
   * This is read once when the class loads; a later change to the multi-tenant flag is not seen.
   */
  private static boolean isMultiTenantEnvironment = PREngineProvider.getData().isMultiTenantEnvironment();

  private final String mTenantId;
  // true if the tenant for this Ruleset is shared (could be any system if non MT)
  private final boolean mIsShared;
  private int mLazyHashCode                  = 0;

  /**
   * Constructor giving all initials values.
   */
  TenantizedRuleSetSpecificationImpl(String aName, int aMajorVersion,
      int aMinorVersion, int aRevision, String aVersionString,
      RuleSetSpecificationCacheImpl.RuleSetMeta meta, String aKey) throws BadRulesetException {
    super(aName, aMajorVersion, aMinorVersion, aRevision, aVersionString, meta,
        aKey);

    if (isMultiTenantEnvironment) {
      PRThread prtRef = ThreadContainer.get();
      // With no current thread context, the spec falls back to the default shared tenant.
      mTenantId = prtRef != null ? ((IPRRequestor) prtRef.getRequestor())
          .getTenantIDHash() : TenantIdentifier.oDefaultShared.getTenantHash();
      mIsShared = TenantIdentifier.oDefaultShared.getTenantHash().equals(
          mTenantId);
    } else {
      // if not MT then mIsShared is set to true and the tenant is shared (as it is non MT)
      mIsShared = true;
      mTenantId = TenantIdentifier.oDefaultShared.getTenantHash();
      oLog
          .error("Instantiating a TenantizedRuleSetSpecificationImpl  object in a non MT system.");
    }
  }

  @Override
  public int hashCode() {
    // A computed hash of 0 is never cached and is recomputed on each call. The cache relies on the
    // superclass hash not changing.
    if (mLazyHashCode != 0) {
      return mLazyHashCode;
    }
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((mTenantId == null) ? 0 : mTenantId.hashCode());
    mLazyHashCode = result;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    // The superclass check runs first, so this type check only sees objects that already passed
    // it; mixed subclasses compare unequal here.
    if (getClass() != obj.getClass())
      return false;
    TenantizedRuleSetSpecificationImpl other = (TenantizedRuleSetSpecificationImpl) obj;
    if (mTenantId == null) {
      if (other.mTenantId != null)
        return false;
    } else if (!mTenantId.equals(other.mTenantId))
      return false;
    return true;
  }

  @Override
  public boolean isRulesetIncluded(RuleSetSpecification aRuleset) {
    if (aRuleset instanceof TenantizedRuleSetSpecificationImpl) {
      TenantizedRuleSetSpecificationImpl other = (TenantizedRuleSetSpecificationImpl) aRuleset;
      /*
       * If the ruleset is not for the same tenant, return false.
       */
      if(!mTenantId.equals(other.mTenantId)){
        return false;
      }
      return super.isRulesetIncluded(aRuleset);
    } else {
      return false;
    }
  }

  /**
   * compare this Object with another tenantized ruleset specification
   * 
   * @param aRuleset the ruleset spec to be compared to
   * @return the result of the version comparison
   * @throws IllegalArgumentException if aRuleset is not tenantized, or both
   *         specifications belong to different non-shared tenants
   */
  @Override
  public int compareTo(Object aRuleset) {
   if( aRuleset instanceof TenantizedRuleSetSpecificationImpl)
   {
     TenantizedRuleSetSpecificationImpl other = (TenantizedRuleSetSpecificationImpl)aRuleset;
     // Shared specs are comparable with any tenant; only two distinct non-shared tenants are
     // rejected.
     if( !mIsShared && !other.mIsShared )
     {
       if( !mTenantId.equals(other.mTenantId) )
       {
          throw new IllegalArgumentException("Attempting to compare 2 RulesetSpecifications that are for different Tenants");
       }
     }
     return super.compareTo(aRuleset);
   }
   throw new IllegalArgumentException("Attempting to compare a TenantizedRuleSetSpecificationImpl to one that is " +
   		                               "not associated with any tenant");
  }

  /*
  * Returns true if this specification has a higher version than aRS
  */
  @Override
  public boolean hasLaterVersion( RuleSetSpecificationImpl aRS )
  {
     if( aRS instanceof TenantizedRuleSetSpecificationImpl )
     {
       TenantizedRuleSetSpecificationImpl other = (TenantizedRuleSetSpecificationImpl)aRS;
       // Here a tenant mismatch returns false instead of throwing, unlike compareTo.
       if( !mIsShared && !other.mIsShared )
       {
         if( !mTenantId.equals(other.mTenantId) )
         {
            return false;
         }
       }
       return super.hasLaterVersion(aRS);
     }
     return false;
  }

  /**
   * compare this Object with another in respect to name and major version
   * 
   * @param aRuleset
   *          the ruleset spec to be compared to
   * @return true if the prefix and major version are same, false otherwise
   */
  @Override
  public boolean compareNameAndMajorVersion(Object aRuleset) {
    if( aRuleset instanceof TenantizedRuleSetSpecificationImpl )
    {
      TenantizedRuleSetSpecificationImpl other = (TenantizedRuleSetSpecificationImpl)aRuleset;
      if( !mIsShared && !other.mIsShared )
      {
        if( !mTenantId.equals(other.mTenantId) )
        {
           return false;
        }
      }
      return super.compareNameAndMajorVersion(aRuleset);
    }
    return false;
  }

}
