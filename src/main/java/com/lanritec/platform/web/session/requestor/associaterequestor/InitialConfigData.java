/*
 * Holds the per-session setup for one main requestor: user name, access group, requestor ids, CSRF
 * tokens, keys, tenant, authentication state and query parameter registrar. Values are collected
 * on the nested Builder through chained setters, and build() checks the three mandatory strings
 * before the private constructor copies the builder's field references into this object. Getters
 * hand back the stored references as they are, apart from the CSRF map, which is replaced when
 * absent. Equality and hashing use a fixed subset of the fields.
 */
package com.lanritec.platform.web.session.requestor.associaterequestor;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.associaterequestor.ConfigData;
import com.lanritec.belvarex.session.external.mgmt.authentication.AuthenticationTimeoutHandler;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationState;
import com.lanritec.belvarex.session.security.urltamp.PartitionedQueryParamRegistrar;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Immutable apart from the references it holds; maps and the key array come from the builder and
 * are not copied, so changes made by the caller show through.
 */
public class InitialConfigData implements ConfigData
{
  /**
   * Registers this class's version string with ModuleVersion when the class is loaded.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String mUserName;
  private final UserSpecializations mSpecialization;
  /**
   * Access group of the session; never blank once built, because validate() rejects a blank value.
   */
  private final String mCurrentAG;
  private final String mMainRequestorId;
  /**
   * May hold null when the builder never received a map; getCSRFToken hides that from callers.
   */
  private final Map<String, String> mCSRFToken;

  private final String mPushServerCSRFToken;
  private final String mObfuscationKey;
  private final byte[] mURLEncryptionRequestorScopeKey;
  private final TenantIdentifier mTenantIdentifier;
  /**
   * Not final like the other fields, but nothing in this class assigns it after construction.
   */
  private IAuthenticationState authState;
  /**
   * Optional value: validate() does not check it, so it may be null.
   */
  private final String mRecoverableRequestorId;
  /**
   * Not final, but assigned only in the constructor.
   */
  private Map<String, String> mAuthSchemeInitParams;
  private PartitionedQueryParamRegistrar mQueryParamRegistrar;

  public static class Builder
  {
    /**
     * Final and set only by the constructors, with no setter, so the user name is fixed when the
     * builder is made and a blank one fails only at build().
     */
    final String mUserName;

    UserSpecializations mSpecialization;

    String mCurrentAG;

    String mMainRequestorId;

    String mRecoverableRequestorId;

    Map<String, String> mCSRFToken;

    String mPushServerCSRFToken;

    String mObfuscationKey;

    byte[] mURLEncryptionRequestorScopeKey;

    TenantIdentifier mTenantIdentifier;

    /**
     * Set by no builder method and never passed to the built object.
     */
    AuthenticationTimeoutHandler mAuthTimeoutHandler;

    IAuthenticationState authState;

    Map<String, String> mAuthSchemeInitParams;

    private PartitionedQueryParamRegistrar mQueryParamRegistrar;

    /**
     * Without an access group, build() always throws; set one with setCurrentAccessGroup first.
     */
    public Builder(String aUserName, String aMainReqId)
    {
      this.mUserName = aUserName;
      this.mMainRequestorId = aMainReqId;
    }

    /**
     * Sets the access group directly, so build() can pass validation without a later
     * setCurrentAccessGroup call.
     */
    public Builder(String aUserName, String aMainReqId, String aAG)
    {
      this.mUserName = aUserName;
      this.mMainRequestorId = aMainReqId;
      this.mCurrentAG = aAG;
    }

    /**
     * Each setter overwrites the earlier value and returns this for chaining; null is accepted
     * here and only the access group is rejected later, at build().
     */
    public Builder setCurrentAccessGroup(String aAG)
    {
      this.mCurrentAG = aAG;
      return this;
    }

    public Builder setSpecializations(UserSpecializations aSpec)
    {
      this.mSpecialization = aSpec;
      return this;
    }

    /**
     * The map is stored as given; null is allowed and later reads as an empty map through
     * getCSRFToken.
     */
    public Builder setCSRFToken(Map<String, String> aCSRFToken)
    {
      this.mCSRFToken = aCSRFToken;
      return this;
    }

    public Builder setPushServerCSRFToken(String aPushServerCSRFToken)
    {
      this.mPushServerCSRFToken = aPushServerCSRFToken;
      return this;
    }
    
    public Builder setURLEncryptionRequestorScopeKey(byte[] aURLEncryptionRequestorScopeKey)
    {
      this.mURLEncryptionRequestorScopeKey = aURLEncryptionRequestorScopeKey;
      return this;
    }

    public Builder setObfuscationKey(String aObfuscationKey)
    {
      this.mObfuscationKey = aObfuscationKey;
      return this;
    }

    public Builder setTenantIdentifier(TenantIdentifier aTenantIdentifier)
    {
      this.mTenantIdentifier = aTenantIdentifier;
      return this;
    }
    
    public Builder setRecoverableRequestorId(String aRecoverableRequestorId)
    {
      this.mRecoverableRequestorId = aRecoverableRequestorId;
      return this;
    }

    /**
     * The parameter shadows the field of the same name, which is why the assignment needs this.
     */
    public Builder setAuthenticationState(IAuthenticationState authState)
    {
      this.authState = authState;
      return this;        
    }
    
    public Builder setAuthSchemeParams(Map<String, String> aAuthSchemeInitParams)
    {
      this.mAuthSchemeInitParams = aAuthSchemeInitParams;
      return this;
    }

    public Builder setQueryParamRegistrar(PartitionedQueryParamRegistrar queryParamRegistrar)
    {
      mQueryParamRegistrar = queryParamRegistrar;
      return this;
    }

    /**
     * Validates first, so a built object always has a non-blank user name, access group and main
     * requestor id.
     */
    public ConfigData build()
    {
      validate();
      return new InitialConfigData(this);
    }

    /**
     * Blank means null, empty or whitespace only; each check throws IllegalArgumentException with
     * the field name.
     */
    private void validate()
    {
      // Checks run in this order and stop at the first failure; for example, a builder with both
      // user name and access group blank reports only "UserName is mandatory".
      if (StringUtils.isBlank(mUserName))
      {
        throw new IllegalArgumentException("UserName is mandatory");
      }

      if (StringUtils.isBlank(mCurrentAG))
      {
        throw new IllegalArgumentException("AccessGroup is mandatory");
      }

      if (StringUtils.isBlank(mMainRequestorId))
      {
        throw new IllegalArgumentException("MainRequestorId is mandatory");
      }
    }
  }

  /**
   * Private, so instances come only from Builder.build() and cannot skip validation.
   */
  private InitialConfigData(Builder aBuilder)
  {
    this.mUserName = aBuilder.mUserName;
    this.mSpecialization = aBuilder.mSpecialization;
    this.mCurrentAG = aBuilder.mCurrentAG;
    this.mMainRequestorId = aBuilder.mMainRequestorId;
    this.mCSRFToken = aBuilder.mCSRFToken;
    this.mPushServerCSRFToken = aBuilder.mPushServerCSRFToken;
    this.mObfuscationKey = aBuilder.mObfuscationKey;
    this.mURLEncryptionRequestorScopeKey = aBuilder.mURLEncryptionRequestorScopeKey;
    this.mTenantIdentifier = aBuilder.mTenantIdentifier;
    // Passed through unchecked; null is kept when setAuthenticationState was never called.
    this.authState = aBuilder.authState;
    this.mRecoverableRequestorId = aBuilder.mRecoverableRequestorId;
    this.mAuthSchemeInitParams = aBuilder.mAuthSchemeInitParams;
    this.mQueryParamRegistrar = aBuilder.mQueryParamRegistrar;
  }

  @Override
  public String getUserName()
  {
    return mUserName;
  }

  @Override
  public UserSpecializations getSpecialization()
  {
    return mSpecialization;
  }

  @Override
  public String getCurrentAccessGroup()
  {
    return mCurrentAG;
  }

  @Override
  public String getMainRequestorId()
  {
    return mMainRequestorId;
  }

  @Override
  public Map<String, String> getCSRFToken()
  {
    // Never returns null; a missing token map is reported as an empty, unmodifiable map.
    return mCSRFToken == null ? Collections.emptyMap() : mCSRFToken;
  }

  @Override
  public String getPushServerCSRFToken()
  {
    return this.mPushServerCSRFToken;
  }

  @Override
  public byte[] getURLEncryptionRequestorScopeKey()
  {
    // Returns the stored array itself, not a copy.
    return mURLEncryptionRequestorScopeKey;
  }
  
  @Override
  public String getObfuscationKey()
  {
    return mObfuscationKey;
  }

  @Override
  public TenantIdentifier getTenantIdentifier()
  {
    return mTenantIdentifier;
  }

  @Override
  public PartitionedQueryParamRegistrar getQueryParamRegistrar()
  {
    // Returns the registrar given to the builder, or null when none was set.
    return mQueryParamRegistrar;
  }

  @Override
  public IAuthenticationState getAuthenticationState()
  {
    return authState;
  }

  @Override
  public int hashCode()
  {
    // Hashes only the user name and main requestor id, which equals() also compares, so equal
    // objects get equal hashes. Validation guarantees both are non-null.
    HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(31, 67);
    // HashCodeBuilder starts at 31 and multiplies by 67 before each append; with hashes 1 and 2
    // the result is (31*67 + 1)*67 + 2 = 139228, and larger values wrap around as int arithmetic.
    hashCodeBuilder.append(this.mUserName.hashCode());
    hashCodeBuilder.append(this.mMainRequestorId.hashCode());

    return hashCodeBuilder.hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    // Requires the exact runtime class, so an instance is never equal to another ConfigData
    // implementation even when their values match.
    if (getClass() != obj.getClass())
    {
      return false;
    }
    // Compares the raw fields rather than the getters: an object with a null CSRF map and one with
    // an empty map are unequal, although getCSRFToken returns an empty map for both.
    InitialConfigData rhs = (InitialConfigData) obj;
    // The key array, auth state, recoverable requestor id and auth scheme parameters are left out,
    // so two objects differing only in these are equal.
    return new EqualsBuilder().append(this.mUserName, rhs.mUserName)
                              .append(this.mSpecialization, rhs.mSpecialization)
                              .append(this.mCurrentAG, rhs.mCurrentAG)
                              .append(this.mMainRequestorId, rhs.mMainRequestorId)
                              .append(this.mCSRFToken, rhs.mCSRFToken)
                              .append(this.mPushServerCSRFToken, rhs.mPushServerCSRFToken)
                              .append(this.mObfuscationKey, rhs.mObfuscationKey)
                              .append(this.mTenantIdentifier, rhs.mTenantIdentifier)
                              .append(this.mQueryParamRegistrar, rhs.mQueryParamRegistrar)
                              .isEquals();
  }

  @Override
  public String getRecoverableRequestorId()
  {
    // May be null, since the builder setter is optional and not validated.
    return mRecoverableRequestorId;
  }

  @Override
  public Map<String, String> getAuthSchemeInitParams()
  {
    // Returned as stored, so unlike getCSRFToken this can be null when no parameters were set.
    return mAuthSchemeInitParams;
  }

}
