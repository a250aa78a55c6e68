/*
 * Receives JMX collection usage threshold notifications and matches each one by name against the
 * long-lived object and class storage pools copied from a JVMNotificationManagerBase. Repeat
 * alerts are throttled per pool. When post-collection usage exceeds the threshold the manager
 * computed, it builds a semicolon-delimited message, raises an alert through the manager and runs
 * the manager's configured alert actions. The manager calls initialize before registering this
 * listener and passes itself as the handback, which handleNotification casts back to reach logging
 * and actions.
 */
package com.lanritec.belvarex.management.events;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

/** Notification listener for collection usage threshold events; JVM implementations
 *  that support collection usage thresholds will fire this event as configured
 *  using MemoryPoolMXBeans.
 *
 *  @see MemoryMXBean
 *  @see MemoryPoolMXBean
 */
public class MemoryEventListener implements NotificationListener
{
    static final private String VERSION = ModuleVersion.register("$Id: MemoryEventListener.java 72888 2013-11-01 14:41:52Z SampleAuthor $");

    /* Constants */
    private static final String MP_LLO_DESC = "long-lived object";
    private static final String MP_CS_DESC = "class storage";

    /* member vars */
    private boolean mInitialized = false;
    /**
     * Null when the manager found no matching pool; the matching helpers then return false, so
     * that pool never matches.
     */
    private String mLongLivedObjMemPoolName;
    private long mLongLivedObjMemPoolThreshold;
   private String mClassStorageMemPoolName;
    private long mClassStorageMemPoolThreshold;
    /**
     * One-shot flag, so the warning about thresholds changed elsewhere is logged at most once for
     * the life of this listener.
     */
    private boolean mThresholdChangeWarningIssued = false;
    private DateFormat mDateFormat;
    /**
     * Timestamps in milliseconds of the last alert per pool; -1 means none yet, which lets the
     * first notification through whatever the interval.
     */
    private long mLastLLOAlert = -1;
    private long mLastCSAlert = -1;
    /**
     * Held in milliseconds; the setter converts from seconds and 0 disables throttling.
     */
    private long mMinimumTimeBetweenAlerts = 0;

    /** Copies the memory pool names and thresholds from the notification manager;
     *  only the first call has any effect.
     */
    public void initialize(JVMNotificationManagerBase aNotificationManager)
    {
        // Later calls are ignored, so names and thresholds stay as read the first time even if the
        // manager recomputes them.
        if ( mInitialized )
        {
            return;
        }
        mInitialized = true;

        mLongLivedObjMemPoolName = aNotificationManager.getLongLivedObjectMemoryPoolName();
        mLongLivedObjMemPoolThreshold = aNotificationManager.getLongLivedObjectMemoryPoolThreshold();
      mClassStorageMemPoolName = aNotificationManager.getClassMemoryPoolName();
      mClassStorageMemPoolThreshold = aNotificationManager.getClassMemoryPoolThreshold();
    }

   private boolean isLongLivedObjectMemPool(String aMemPoolName)
    {
        if ( ( aMemPoolName == null ) || ( mLongLivedObjMemPoolName == null ) )
        {
            return false;
        }
        return aMemPoolName.equals(mLongLivedObjMemPoolName);
    }

    private boolean isClassStorageMemPool(String aMemPoolName)
    {
        if ( ( aMemPoolName == null ) || ( mClassStorageMemPoolName == null ) )
        {
            return false;
        }
        return aMemPoolName.equals(mClassStorageMemPoolName);
    }

   /**
    * Reads the live threshold by exact pool name on each call, returning 0 for a null name or when
    * no pool has that name.
    */
   private static long getCurrentCollectionUsageThreshold(String aMemPool)
   {
      if ( aMemPool == null )
      {
         return 0;
      }
      List memPoolBeans = ManagementFactory.getMemoryPoolMXBeans();
      for ( int i=0; i<memPoolBeans.size(); i++ )
      {
         MemoryPoolMXBean memPool = (MemoryPoolMXBean)memPoolBeans.get(i);
         String mpName = memPool.getName();
         if ( aMemPool.equals(mpName) )
         {
            return memPool.getCollectionUsageThreshold();
         }
      }
      return 0;
   }


    private String formatDateInMS(long aTimeInMS)
    {
        if ( mDateFormat == null )
        {
            // Created lazily on first use and fixed to GMT, so timestamps in alerts do not depend
            // on the host time zone.
            mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS z");
       mDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(aTimeInMS);
        return mDateFormat.format(c.getTime());
    }

    /** This is the actual notification handler; will be called when a configured
     *  mem pool exceeds a configured collection usage threshold.
     */
    @Override
    public void handleNotification(Notification aNotification, Object aHandback)
    {
        long timestamp = aNotification.getTimeStamp();
        long seqNum = aNotification.getSequenceNumber();
        String type = aNotification.getType();

        // Any other notification type is ignored, although the registration filter already admits
        // only this one.
        if ( type.equals(MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED) )
        {
            MemoryNotificationInfo mni = MemoryNotificationInfo.from((CompositeData)aNotification.getUserData());
            long count = mni.getCount();
            String poolName = mni.getPoolName();
            MemoryUsage mu = mni.getUsage();
            long used = mu.getUsed();
            long init = mu.getInit();
            long max = mu.getMax();
            long committed = mu.getCommitted();

            // Relies on the registration passing the manager as handback; any other handback
            // object makes this cast throw.
            JVMNotificationManagerBase nm = (JVMNotificationManagerBase)aHandback;
            // Defaults for a pool matching neither name: the purpose shows as "???", the threshold
            // is 0 and no throttling applies, so any nonzero usage alerts.
            String memPoolPurpose = "???";
            long pegaThreshold = 0;
            boolean bGenerateAlert = true;

            if ( isLongLivedObjectMemPool(poolName) )
            {
                memPoolPurpose = MP_LLO_DESC;
                pegaThreshold = this.mLongLivedObjMemPoolThreshold;
                // With a 60 s interval (60000 ms) and a last alert at 1000000, a notification
                // stamped 1050000 is dropped and one at 1060001 passes. The timestamp is stored
                // before the usage check, so a notification that does not exceed the threshold
                // still starts a new interval.
                bGenerateAlert = ( (this.mLastLLOAlert > 0) && (timestamp > this.mLastLLOAlert + this.mMinimumTimeBetweenAlerts ) || (this.mLastLLOAlert == -1) );
                if ( ! bGenerateAlert )
                {
                    return;
                }
                this.mLastLLOAlert = timestamp;
            }
            else if ( isClassStorageMemPool(poolName) )
            {
                memPoolPurpose = MP_CS_DESC;
                pegaThreshold = this.mClassStorageMemPoolThreshold;
                bGenerateAlert = ( (this.mLastCSAlert > 0) && (timestamp > this.mLastCSAlert + this.mMinimumTimeBetweenAlerts ) || (this.mLastCSAlert == -1) );
                if ( ! bGenerateAlert )
                {
                    return;
                }
                this.mLastCSAlert = timestamp;
            }

         // The live JVM threshold differs from the computed one when a preset value was kept or
         // the threshold was changed after setup.
         long threshold = getCurrentCollectionUsageThreshold(poolName);
         if ( threshold != pegaThreshold )
         {
            if ( ! this.mThresholdChangeWarningIssued )
            {
               this.mThresholdChangeWarningIssued = true;
               nm.warn("Collection usage thresholds have been set outside of BelvaRex -- notification behavior may be affected.", null);
            }
         }

         boolean bPegaThresholdExceeded = false;
         // Strict comparison against the manager's computed threshold: usage equal to it raises no
         // alert.
         if ( used > pegaThreshold )
         {
            bPegaThresholdExceeded = true;
         }

            if ( bPegaThresholdExceeded )
            {
                StringBuffer sb = nm.getStringBuffer(1024);
                // The prefix reflects configuration only; the actual cache clear happens later in
                // performActionOnAlert.
                if ( nm.isPerformClearCacheOnMemoryAlertEnabled() )
                {
                    sb.append("---Cache has been pre-emptively cleared--- ");
                }
                sb.append("Collection usage threshold exceeded for ");
                sb.append(memPoolPurpose);
                sb.append( " memory pool (");
                sb.append(poolName);
                sb.append(") ");
                // After this marker the details follow as key=value pairs, each one ended by a
                // semicolon.
                sb.append("INFO:");
                sb.append("MemoryPool=");
                sb.append(poolName);
                sb.append(";");
                sb.append("PoolType=");
                sb.append(memPoolPurpose);
                sb.append(";");
                sb.append("Event=");
                sb.append(type);
                sb.append(";");
                sb.append("TimeStamp=");
                // Date with milliseconds, in GMT
                sb.append(formatDateInMS(timestamp));
                sb.append(";");
                sb.append("Count=");
                sb.append(count);
                sb.append(";");
                sb.append("NotificationSequenceNo=");
                sb.append(seqNum);
                sb.append(";");
                sb.append("Threshold=");
                // Reports the live JVM threshold, which may differ from the computed threshold
                // used for the decision above.
                sb.append(threshold);
                sb.append(";");
                sb.append("Used=");
                sb.append(used);
                sb.append(";");
                sb.append("Max=");
                sb.append(max);
                sb.append(";");
                sb.append("Committed=");
                sb.append(committed);
                sb.append(";");
                sb.append("Init=");
                sb.append(init);
                sb.append(";");

                String msg = nm.exchangeForString(sb);
                // The threshold is read from the JVM again here rather than reusing the value read
                // earlier in this call.
                nm.alert("PEGA0028", msg, used, getCurrentCollectionUsageThreshold(poolName), null, null);
                if ( nm.isDebugEnabled() )
                {
                    nm.debug("alert generated for: " + msg, null);
                }
                // Called after the alert, so the alert is logged before any thread dump, heap dump
                // or cache clear runs.
                nm.performActionOnAlert();
            }
        }
    }

   /**
    * @return minimum time between alerts for the same memory pool, in seconds
    */
   public long getMinimumTimeBetweenAlerts()
   {
      // Integer division drops leftover milliseconds, though the setter only stores multiples of
      // 1000.
      return this.mMinimumTimeBetweenAlerts / 1000;
   }

   /**
    * @param aMinimumTimeBetweenAlerts  minimum time between alerts for the same memory pool, in seconds
    */
   public void setMinimumTimeBetweenAlerts(long aMinimumTimeBetweenAlerts)
   {
      this.mMinimumTimeBetweenAlerts = aMinimumTimeBetweenAlerts * 1000;
   }
}
