package com.lanritec.platform.presence.daemon;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.serverpush.PushEngineSettings;
import com.lanritec.platform.presence.PresenceSettings;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

  public class PresenceSessionStateTracker
  {
    private static final String VERSION = ModuleVersion.register( "$Id$" );
    private static final LogHelper oLog = new LogHelper(PresenceSessionStateTracker.class);
    private Map<String, OperatorInfo> mSessionStateTracker;
    private int mMaxHeartbeatIdleTime;

    @Inject
    public PresenceSessionStateTracker(PushEngineSettings pushSettings, PresenceSettings presenceSettings)
    {
      this.mSessionStateTracker = new ConcurrentHashMap<String, OperatorInfo>();
      // Idle limit in milliseconds, e.g. a 30 second heartbeat with 3 missable beats gives 30 * 3
      // * 1000 = 90000. The product is int arithmetic, so very large settings would overflow.
      this.mMaxHeartbeatIdleTime = ( pushSettings.getClientHeartbeatInterval() * presenceSettings.getMaxClientHeartbeatsMissable() * 1000 );
    }

    /**
     * Inserts a new SessionEntry if it doesn't exist, or updates an existing entry stored in presence session state tracker data structure
     * @param aRequestorID
     * @param aTouchTime
     * @param aOperatorID 
     * @param aTenantID 
     */
    public void initOrUpdateSessionEntry(String aRequestorID, DateTime aTouchTime, String aOperatorID, String aTenantID)
    {
      validateRequestorId( aRequestorID );
      
      // Get then put is not atomic, so two concurrent calls for a new requestor each create an
      // entry and the later put wins.
      OperatorInfo operatorInfo = mSessionStateTracker.get( aRequestorID );
      if(null == operatorInfo)
      {
        operatorInfo= new OperatorInfo( aTouchTime, aOperatorID, aTenantID);
      }
      else
      {
        operatorInfo.setOperatorId( aOperatorID );
        operatorInfo.setTenantId( aTenantID );
        operatorInfo.setTouchTime( aTouchTime );
      }

      // Reinserting the same instance is harmless for updates and is what stores a newly created
      // entry.
      mSessionStateTracker.put(aRequestorID, operatorInfo);
      oLog.info( "Touch time for requestorID %s is =  %s ", aRequestorID, aTouchTime);
    }

    /**
     * The method to check whether there exists a session entry for the requestorID
     * @param aRequestorID
     * @return
     */
    public boolean doesSessionEntryExists(String aRequestorID)
    {
      validateRequestorId( aRequestorID );
      // An entry whose touch time is null counts as absent here.
      boolean doesSessionEntryExists = (null != getTouchTimeOfRequestor( aRequestorID ));
      oLog.info( "Session entry for requestorID %s exists ? %s ",aRequestorID,doesSessionEntryExists);
      return doesSessionEntryExists;
    }

    /**
     * The method to remove the session entry in the tracker for the given requestorID
     * @param aRequestorID
     */
    public void removeSessionEntry(String aRequestorID)
    {
      validateRequestorId( aRequestorID );
      oLog.debug( "Removing session entry for requestorID %s: ", aRequestorID );
      mSessionStateTracker.remove( aRequestorID );
    }

    /**
     * The method to return a read-only view of the map containing the requestor and its operator info
     * @return
     */
    public Map<String, OperatorInfo> getSessionStateTracker()
    {
      // The view is live, so the daemon sees entries added or removed while it iterates;
      // ConcurrentHashMap iteration does not throw on that.
      return Collections.unmodifiableMap( mSessionStateTracker );
    }

    /**
     * Method to validate the request ID
     * @param aRequestorID
     */
    private void validateRequestorId( String aRequestorID )
    {
      // Null, empty and whitespace-only IDs are all rejected with IllegalArgumentException; the
      // stack trace is only built when debug logging is on.
      if( StringUtils.isBlank( aRequestorID ) )
      {
        if ( oLog.isDebugEnabled() )
        {
          oLog.debug( "RequestorID is empty or null, hence skipping update of Presence Session State Tracker", new Throwable() );
        }
        throw new IllegalArgumentException( "aRequestorID is empty or null" );
      }
    }

    /**
     * The method which checks for the session whether idle, which has crossed heart beat interval
     * @param aRequestorId
     * @return
     */
    public boolean isSessionIdle(String aRequestorId)
    {
      DateTime lastHeartbeatTime = getTouchTimeOfRequestor(aRequestorId);
      DateTime currentTime = DateTime.now();
      // If the requestor has no entry, lastHeartbeatTime is null and Joda treats a null instant as
      // now, giving a period near zero, so the session is not idle. A gap over Integer.MAX_VALUE
      // milliseconds (about 24.8 days) cannot be held by a millis period.
      Period period = new Period(lastHeartbeatTime, currentTime, PeriodType.millis());
      oLog.info( "LastHeartBeatTime = %s , CurrentTime = %s , Time difference In Millis = %s", lastHeartbeatTime, currentTime,
              Integer.valueOf(period.getMillis()));
      // The limit is inclusive: a gap of exactly the maximum idle time already counts as idle.
      return period.getMillis() >= getMaxHeartbeatIdleTimeInMillis();
    }

    /**
     * The method to verify if the requestor exists in Presence
     * @param aRequestorId
     * @return
     */
    protected boolean doesExistsInPresence(String aRequestorId)
    {
      if (doesSessionEntryExists(aRequestorId))
      {
        return true;
      }

      return false;
    }

    /**
     * The method to retieve the last touch time for a requestor passed
     * @param aRequestorId
     * @return
     */
    public DateTime getTouchTimeOfRequestor(String aRequestorId)
    {
      // Returns null for an unknown requestor; the requestor ID is not validated here.
      OperatorInfo operatorInfo = mSessionStateTracker.get( aRequestorId );
      return ( null != operatorInfo ) ? operatorInfo.getTouchTime() : null;
    }

    /**
     * @return the mMaxHeartbeatIdleTime
     */
    protected int getMaxHeartbeatIdleTimeInMillis()
    {
      return mMaxHeartbeatIdleTime;
    }

    /**
     * Clears the tracker
     */
    public void reset()
    {
      mSessionStateTracker.clear();
    }
    
    public OperatorInfo getOperatorInfo( String aRequestorId)
    {
      return mSessionStateTracker.get(aRequestorId);
    }


}
