/*
 * Holds the last heartbeat touch time plus the operator and tenant IDs for one requestor.
 * PresenceSessionStateTracker keeps one instance per requestor ID and updates it in place on each
 * heartbeat. The idle-check daemon reads the touch time to find idle sessions, and reads the two
 * IDs to report them.
 */
package com.lanritec.platform.presence.daemon;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.joda.time.DateTime;

  public class OperatorInfo
  {
    private static final String VERSION = ModuleVersion.register( "$Id: OperatorInfo.java $" );
    
    DateTime mTouchTime;
    String mOperatorId;
    String mTenantId;
    
    
    public DateTime getTouchTime()
    {
      return mTouchTime;
    }

    public void setTouchTime( DateTime aTouchTime )
    {
      this.mTouchTime = aTouchTime;
    }

    public String getOperatorId()
    {
      return mOperatorId;
    }

    public OperatorInfo( DateTime aTouchTime, String aOperatorId, String aTenantId )
    {
      super();
      this.mTouchTime = aTouchTime;
      this.mOperatorId = aOperatorId;
      this.mTenantId = aTenantId;
    }

    public void setOperatorId( String aOperatorId )
    {
      this.mOperatorId = aOperatorId;
    }

    public String getTenantId()
    {
      return mTenantId;
    }

    public void setTenantId( String aTenantId )
    {
      this.mTenantId = aTenantId;
    }
    
  }
