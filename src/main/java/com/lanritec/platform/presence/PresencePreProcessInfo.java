/*
 * Carries the inputs for one presence change. The operator, requestor and tenant ids are fixed at
 * construction; the remaining fields are optional and filled by setters or by the constructor
 * chosen. The three constructors shape the object for a session change, an attribute update, or a
 * cleanup of requestor ids, and the last two leave the requestor id null. Any field that is never
 * set stays null or false.
 */
package com.lanritec.platform.presence;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.presence.PresenceRecord;

import java.util.List;
import java.util.Map;

/**
 * This class is used to wrap aggregated information to change presence data.
 * It consists of operator id , requestor id, present state etc.
 */
public class PresencePreProcessInfo
{
  /**
   * Registers this class's revision string with ModuleVersion when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The three ids are final; everything below them can be changed after construction.
   */
  private final String mOperatorId;
  private final String mRequestorId;
  private final String mTenantId;

  private String mFullName;
  private String mUserAgent;
  private PresenceRecord.State mState;
  private String mNodeCrashId;
  private boolean mIsPassivated;
  /**
   * Stays false unless the attribute-update constructor sets it.
   */
  private boolean mOverwriteAttributes;

  /**
   * Set only by the cleanup constructor and stored as passed, so later changes to the caller's
   * list are visible through the getter.
   */
  private List<String> mCleanedRequestorIds;
  /**
   * Both maps are set only by the attribute-update constructor and keep the caller's references;
   * they are null for the other constructors.
   */
  private Map<String, String> mCustomAttributeNameAndValues;
  private Map<String, String> mStandardAttributeNameAndValues;

  public PresencePreProcessInfo(String aOperatorId,String aRequestorId,String aTenantId)
  {
    this.mOperatorId = aOperatorId;
    this.mRequestorId = aRequestorId;
    mTenantId = aTenantId;
  }

  public PresencePreProcessInfo(String aOperatorId,String aTenantId, Map<String,String> aCustomAttributeNameAndValues,
                                Map<String,String> aStandardAttributeNameAndValues, boolean aOverwriteAttributes )
  {
    // Attribute updates have no requestor, so getRequestorId returns null for objects built this
    // way.
    this(aOperatorId,null,aTenantId);
    this.mCustomAttributeNameAndValues = aCustomAttributeNameAndValues;
    this.mStandardAttributeNameAndValues = aStandardAttributeNameAndValues;
    this.mOverwriteAttributes = aOverwriteAttributes;
  }

  public PresencePreProcessInfo(String aOperatorId,String aTenantId, List<String> aCleanedRequestorIds)
  {
    this(aOperatorId,null,aTenantId);
    this.mCleanedRequestorIds = aCleanedRequestorIds;
  }

  public String getOperatorId() {
    return mOperatorId;
  }

  public String getRequestorId() {
    return mRequestorId;
  }
  public String getTenantId() {
    return mTenantId;
  }

  public void setFullName(String aFullName) {
    this.mFullName = aFullName;
  }
  public void setUserAgent(String aUserAgent) {
    this.mUserAgent = aUserAgent;
  }

  /**
   * Pairs with getStateTobeUpdated; a null state means no state change was requested.
   */
  public void setStateToBeUpdated(PresenceRecord.State aState) {
    this.mState = aState;
  }
  public void setIsPassivated(boolean aIsPassivated) {
    this.mIsPassivated = aIsPassivated;
  }
  public void setNodeCrashId(String aNodeCrashId)
  {
    this.mNodeCrashId = aNodeCrashId;
  }

  public String getFullName()
  {
    return this.mFullName;
  }
  public String getUserAgent()
  {
    return this.mUserAgent;
  }
  public PresenceRecord.State getStateTobeUpdated()
  {
    return this.mState;
  }

  public boolean getIsPassivated()
  {
    return this.mIsPassivated;
  }
  public String getNodeCrashId() {
    return mNodeCrashId;
  }

  public Map<String, String> getCustomAttributeNameAndValues() {
    return mCustomAttributeNameAndValues;
  }

  public Map<String, String> getStandardAttributeNameAndValues() {
    return mStandardAttributeNameAndValues;
  }

  public boolean isOverwriteAttributes() {
    return mOverwriteAttributes;
  }

  public List<String> getCleanedRequestorIds() {
    return mCleanedRequestorIds;
  }

}
