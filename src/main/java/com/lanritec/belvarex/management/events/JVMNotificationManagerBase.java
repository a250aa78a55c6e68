package com.lanritec.belvarex.management.events;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanServer;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilterSupport;
import javax.management.ObjectName;

/** This class interfaces w/ the MXBeans for the purpose of receiving memory
 *  notifications relating to configured memory thresholds of the long-lived
 *  object and class storage memory pools.
 *  <p>
 *  This base class contains all the logic that is used by subclass implementations
 *  that provide a logging interface.
 *
 *  Do not instantiate this class directly -- use the appropriate subclass.
 */
public abstract class JVMNotificationManagerBase
{
   static final private String VERSION = ModuleVersion.register("$Id: JVMNotificationManagerBase.java 132939 2015-04-20 18:55:42Z SampleAuthor $");

   /* Constants */
   //VM Types; computed by setupMisc(...)
   final static private int VM_TYPE_OTHER = 0;
   final static private int VM_TYPE_SUN  = 1;
   final static private int VM_TYPE_IBM  = 2;
   final static private int VM_TYPE_BEA  = 3;

   /* Configured params */
   protected boolean mCollectionUsageThresholdNotificationEnabled = false;
   protected boolean mPerformThreadDumpOnMemoryAlert = false;
   protected boolean mPerformHeapDumpOnMemoryAlert = false;
   protected String mHeapDumpDirectory = null;
   protected boolean mPerformClearCacheOnMemoryAlert = false;
   protected int mPostGCThresholdPct_LLOArea = 0;
   protected boolean mPostGCThresholdEnabled_LLOArea = true;
   protected int mPostGCThresholdPct_ClassArea = 0;
   protected boolean mPostGCThresholdEnabled_ClassArea = true;
   protected boolean mForceOverrideOfCollectionUsageThreshold = false;

   /* member vars */
   private MemoryEventListener mMemoryEventListener;
   private String mLongLivedObjectMemoryPoolName = null;
   private long mLongLivedObjectMemoryPoolMaxSize = 0;
   private long mLongLivedObjectMemoryPoolThreshold = 0;
   private String mClassMemoryPoolName = null;
   private long mClassMemoryPoolMaxSize = 0;
   private long mClassMemoryPoolThreshold = 0;
   private int mVmVendor;
   private String mVmVendorName = null;
   private String mJavaVersion = null;
   private String mFileSeparator = null;
   private Date mLastHeapDump = null;

   protected boolean mIsInitialized = false;
   protected int mMinimumAlertInterval = 0;

    /* Logging hooks supplied by subclasses */
    public abstract void debug(Object aMessage, Throwable aThrowable);

    public abstract void info(Object aMessage, Throwable aThrowable);

    public abstract void infoForced(Object aMessage, Throwable aThrowable);

    public abstract void warn(Object aMessage, Throwable aThrowable);

    public abstract void alert(String aCode, String aMessage, long aUsedVal, long aThresholdVal, String[] aParams, Throwable aThrowable);

    public abstract void error(Object aMessage, Throwable aThrowable);

    public abstract boolean isDebugEnabled();

    public abstract boolean isInfoEnabled();

    public abstract boolean isWarnEnabled();

    public abstract boolean isAlertEnabled();

    public abstract StringBuffer getStringBuffer(int aCapacity);

    public abstract String exchangeForString(StringBuffer aSB);

    /**
     * Provide a way for subclasses to indicate that they choose not to support
     * thresholds.
     */
    public boolean isThresholdNotificationSupported()
    {
        return true;
    }

    /**
     * Determine by its name if a given memory pool correlates to the long-lived
     * object memory area.
     */
    private static boolean isLongLivedObjectMemPool(String aPoolName)
    {
        // The names are matched without case, as substrings.
        String name = aPoolName.toLowerCase();
        if (name.indexOf("old") <= -1 && name.indexOf("tenure") <= -1 && name.indexOf("java heap") <= -1 )
        {
            return false;
        }
        return true;
    }

    /**
     * Determine by its name if a given memory pool correlates to the class
     * storage memory area.
     */
    private static boolean isClassMethodMemPool(String aPoolName)
    {
        String name = aPoolName.toLowerCase();
        if (name.indexOf("perm") <= -1 && name.indexOf("class") <= -1 )
        {
            return false;
        }
        return true;
    }

    public boolean isInitialized()
    {
        return this.mIsInitialized;
    }

    private void setupMisc()
    {
        mVmVendorName = System.getProperty("java.vm.vendor");
        // substring(0,3) throws if the vendor property is shorter than three characters, and a
        // missing property throws NullPointerException.
        String vendor = mVmVendorName.substring(0,3);;

        // Both "sun" and "ora" vendor prefixes go down the HotSpot path.
        if ( vendor.equalsIgnoreCase("sun") || vendor.equalsIgnoreCase("ora") )
        {
            mVmVendor = VM_TYPE_SUN;
        }
        else if ( vendor.equalsIgnoreCase("ibm") )
        {
            mVmVendor = VM_TYPE_IBM;
        }
        else if ( vendor.equalsIgnoreCase("bea") )
        {
            mVmVendor = VM_TYPE_BEA;
        }
        else
        {
            mVmVendor = VM_TYPE_OTHER;
        }

        // Set up Java version
        mJavaVersion = System.getProperty("java.version");

        //Set up file separator
        mFileSeparator = File.separator;

        if ( this.isDebugEnabled() )
        {
            debug("JVM Vendor: " + mVmVendorName, null);
            debug("Java Version: " + mJavaVersion, null);
            debug("File Seperator: " + mFileSeparator, null);
        }
    }

    private void setupMemoryNotifications()
    {
        // Pools are scanned before the listener exists. The listener copies the pool names and
        // thresholds when it is initialized, so this order must stay.
        List memoryPoolList = ManagementFactory.getMemoryPoolMXBeans();
        for ( int i=0; i<memoryPoolList.size(); i++)
        {
            MemoryPoolMXBean mpBean = (MemoryPoolMXBean)memoryPoolList.get(i);
            String name = mpBean.getName();
            MemoryType type = mpBean.getType();
            MemoryUsage mu = mpBean.getUsage();
            long maxSize = mu.getMax();

            if ( this.isDebugEnabled() )
            {
                StringBuffer sb = this.getStringBuffer(64);
                sb.append(name);
                sb.append(" (");
                sb.append(type);
                sb.append("): ");
                sb.append(maxSize);
                this.debug(this.exchangeForString(sb), null);
            }

            if (mpBean.isCollectionUsageThresholdSupported())
            {
                /* A threshold that was already set (greater than zero) is kept instead of
                 * the computed default, unless the override is forced.
                 */
                long collectionUsageThreshold = mpBean.getCollectionUsageThreshold();
                boolean bPreviouslySet = false;
                if ( collectionUsageThreshold > 0 )
                {
                    bPreviouslySet = true;
                    if ( this.isDebugEnabled() )
                    {
                        StringBuffer sb = this.getStringBuffer(128);
                        sb.append("The collection usage threshold for memory pool '");
                        sb.append(name);
                        sb.append("' was previously set to ");
                        sb.append(collectionUsageThreshold);
                        sb.append(" -- will use this setting instead.");
                        this.debug(this.exchangeForString(sb), null);
                    }
                }

                // The old-generation test runs first, so a pool whose name matches both tests is
                // treated as the long-lived object pool. If several pools match, the last one in
                // the list replaces the earlier name, size and threshold.
                if ( isLongLivedObjectMemPool(name) )
                {
                    mLongLivedObjectMemoryPoolMaxSize = maxSize;
                    mLongLivedObjectMemoryPoolName = name;
                    // The threshold is a percentage of the pool's maximum, truncated toward zero;
                    // with a 1,000,000,000-byte max and 85 percent it is 850,000,000. An undefined
                    // max of -1 gives a threshold of 0 or below, so nothing is set for this pool.
                    mLongLivedObjectMemoryPoolThreshold = (maxSize * mPostGCThresholdPct_LLOArea)/100;
                    // A positive threshold already set on the pool wins over the computed one
                    // unless the override is forced. The computed value is still kept in the
                    // field, because the listener compares against it.
                    collectionUsageThreshold = (collectionUsageThreshold > 0 && !mForceOverrideOfCollectionUsageThreshold ? collectionUsageThreshold : mLongLivedObjectMemoryPoolThreshold);
                }
                else if ( isClassMethodMemPool(name) )
                {
                    mClassMemoryPoolMaxSize = maxSize;
                    mClassMemoryPoolName = name;
                    mClassMemoryPoolThreshold = (maxSize * mPostGCThresholdPct_ClassArea)/100;
                    collectionUsageThreshold = (collectionUsageThreshold > 0 && !mForceOverrideOfCollectionUsageThreshold ? collectionUsageThreshold : mClassMemoryPoolThreshold);
                }

                // The bean is written only when the value is positive and either nothing was set
                // before or the override is forced, so a threshold set elsewhere is left in place
                // by default.
                if ( collectionUsageThreshold > 0  && (!bPreviouslySet || mForceOverrideOfCollectionUsageThreshold) )
                {
                    if ( this.isDebugEnabled() )
                    {
                        StringBuffer sb = this.getStringBuffer(128);
                        sb.append("Setting collection usage threshold for mem pool '");
                        sb.append(name);
                        sb.append("' to ");
                        sb.append(collectionUsageThreshold);
                        this.debug(this.exchangeForString(sb),null);
                    }
                    mpBean.setCollectionUsageThreshold(collectionUsageThreshold);
                }
            }
        }

        if ( this.isDebugEnabled() )
        {
            this.debug("Registering event listener for collection usage threshold notifications.", null);
        }

        // The filter lets only collection-threshold-exceeded notifications through. The manager
        // itself is passed as the handback, and the listener casts it back to reach logging and
        // the alert actions.
        NotificationEmitter neMemoryBean = (NotificationEmitter)ManagementFactory.getMemoryMXBean();
        NotificationFilterSupport nf = new NotificationFilterSupport();
        nf.disableAllTypes();
        nf.enableType(MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED);
        mMemoryEventListener = new MemoryEventListener();
        mMemoryEventListener.initialize(this);
        // A zero or negative interval leaves the listener's default of no minimum spacing between
        // alerts.
        if ( mMinimumAlertInterval > 0 )
        {
            mMemoryEventListener.setMinimumTimeBetweenAlerts(mMinimumAlertInterval);
        }
        neMemoryBean.addNotificationListener(mMemoryEventListener,nf,this);

        // A trailing separator is appended so the dump file name can be joined to the directory
        // directly. An empty directory is left empty, which puts dumps in the working directory.
        if ( mHeapDumpDirectory != null && mHeapDumpDirectory.length() > 0 )
        {
            int len = mHeapDumpDirectory.length();
            String lastChar = mHeapDumpDirectory.substring(len-1);
            if ( ! lastChar.equals(mFileSeparator) )
            {
                mHeapDumpDirectory += mFileSeparator;
            }
        }
    }

    /** Performs initialization and, when collection usage threshold notification
     *  is enabled, sets up the MXBean listeners.
     */
    public void initialize() throws Exception
    {
        // The instance is marked initialized even when notifications are disabled and no listener
        // is registered.
        this.mIsInitialized = true;
        if ( ! this.mCollectionUsageThresholdNotificationEnabled )
        {
            return;
        }
        this.setupMisc();
        this.setupMemoryNotifications();
    }

    /** Removes the memory event listener and marks this instance as not
     *  initialized.
     */
    public void cleanup()
    {
        // Without a registered listener, only the flag is reset. Removing it a second time raises
        // ListenerNotFoundException, which is logged.
        NotificationEmitter ne = (NotificationEmitter)ManagementFactory.getMemoryMXBean();
        if ( mMemoryEventListener != null )
        {
            if ( this.isDebugEnabled() )
            {
                this.debug("Attempting to remove MemoryEventListener", null);
            }
            try
            {
                ne.removeNotificationListener(mMemoryEventListener);
            }
            catch (ListenerNotFoundException lnfe)
            {
                this.error("MemoryEventListener has been previously removed.", null);
            }
        }
        this.mIsInitialized = false;
    }

    /** Sub-classes should supply specific logic required to perform a clear of all
     *  caches in order to free up memory.
     */
    protected abstract void performCacheClear();

    /**
     * The method is looked up by reflection so that vendor-specific classes are needed only at run
     * time. Any failure, including a missing class, is logged and does not propagate.
     */
    private void invokeStaticVoidMethod(String aClassName, String aMethodName, Class[] aParamTypes, Object[] aParams)
    {
        try
        {
            Class c = Class.forName(aClassName);
            Method m = c.getMethod(aMethodName, aParamTypes);
            // For a static method the target argument is ignored, so passing the Class object here
            // is harmless.
            m.invoke(c, aParams);
        }
        catch (Exception e)
        {
            this.error("Unable to invoke method diagnostic method.", e);
        }
    }

    private void performHeapDump()
    {
        // Only the first alert produces a heap dump. Later calls do nothing until
        // clearHeapDumpSuppressionFlag resets the timestamp; the timestamp is set even if the dump
        // fails.
        if ( mLastHeapDump == null )
        {
            mLastHeapDump = new Date();
            if ( mVmVendor == VM_TYPE_IBM )
            {
                invokeStaticVoidMethod("com.ibm.jvm.Dump", "HeapDump", new Class[] {}, new Object[] {});
            }
            else if ( mVmVendor == VM_TYPE_SUN && mJavaVersion.compareTo("1.6.0") >= 0 )
            {
                try
                {
                    StringBuffer sb = this.getStringBuffer(128);
                    sb.append(mHeapDumpDirectory == null ? "" : mHeapDumpDirectory);
                    // The millisecond timestamp in the file name keeps successive dumps apart
                    // after the suppression flag has been cleared.
                    sb.append("heapdump_");
                    sb.append(System.currentTimeMillis());
                    sb.append(".hprof");
                    String dumppath = this.exchangeForString(sb);

                    if ( this.isDebugEnabled() )
                    {
                        StringBuffer msg = this.getStringBuffer(256);
                        msg.append("Requesting heapdump on ");
                        msg.append(mVmVendorName);
                        msg.append(" (");
                        msg.append(mJavaVersion);
                        msg.append(") to ");
                        msg.append(dumppath);
                        this.debug(this.exchangeForString(msg), null);
                    }

                    ObjectName on = new ObjectName("com.sun.management:type=HotSpotDiagnostic");
                    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
                    // params for method, values for types
                    Object[] params = new Object[2];
                    params[0] = dumppath;
                    params[1] = new Boolean(true);  // true is for live, i.e. only gc-reachable objects will be written out

                    String[] sig = new String[2];
                    sig[0] = "java.lang.String";
                    sig[1] = "boolean";

                    // The signature strings must match the dumpHeap operation of the HotSpot
                    // diagnostic MBean exactly, or the invoke fails and the error is logged below.
                    mbs.invoke(on, "dumpHeap", params, sig);
                }
                catch (UnsupportedOperationException uoe)
                {
                    StringBuffer sb = this.getStringBuffer(128);
                    sb.append("Heap dump operation is not supported this JVM implementation (");
                    sb.append(mVmVendorName);
                    sb.append("/");
                    sb.append(mJavaVersion);
                    this.error(this.exchangeForString(sb), null);
                }
                catch (Exception e)
                {
                    this.error("Unable to request heapdump.", e);
                }
            }
            else
            {
                StringBuffer sb = this.getStringBuffer(128);
                sb.append("Heapdump facility not available for ");
                sb.append(mVmVendorName);
                sb.append(" ");
                sb.append(mJavaVersion);
                sb.append(" implementation.");
                this.warn(this.exchangeForString(sb), null);
            }
            if ( this.isDebugEnabled() )
            {
                this.debug("Further heap dumps will suppressed.", null);
            }
        }
    }

    private void performThreadDump()
    {

        if ( mVmVendor == this.VM_TYPE_IBM )
        {
            invokeStaticVoidMethod("com.ibm.jvm.Dump", "JavaDump", new Class[] {}, new Object[] {});
        }
        else
        {
            invokeStaticVoidMethod("com.lanritec.belvarex.exec.external.timers.EnvironmentDiagnostics", "requestThreadDump", new Class[] {}, new Object[] {});
        }
    }

    /**
     * The thread dump runs before the heap dump, and the cache clear runs last, so both dumps
     * capture memory before it is freed.
     */
    protected void performActionOnAlert()
    {
        if ( this.mPerformThreadDumpOnMemoryAlert )
        {
            performThreadDump();
        }

        if ( this.mPerformHeapDumpOnMemoryAlert )
        {
            performHeapDump();
        }

        if ( this.mPerformClearCacheOnMemoryAlert )
        {
            this.performCacheClear();
        }
    }

    /** The Long Lived Object Java area does not necessarily have the same name
     *  across all JVM vendors.  Returns the name of the pool identified as this
     *  area, or null if none was found.
     */
    public String getLongLivedObjectMemoryPoolName()
    {
        return mLongLivedObjectMemoryPoolName;
    }

    /** The Class storage Java area does not necessarily have the same name across
     *  all JVM vendors.  Returns the name of the pool identified as this area, or
     *  null if none was found.
     */
    public String getClassMemoryPoolName()
    {
        return mClassMemoryPoolName;
    }

    /** Maximum initial available, startup size; there is no guarantee that
     *  memory usage stays at or below this number.  Returns a value of -1 if
     *  this information is unavailable.
     */
    public long getLongLivedObjectMemoryPoolMaxSize()
    {
        return mLongLivedObjectMemoryPoolMaxSize;
    }

    /** Maximum initial available, startup size; there is no guarantee that
     *  memory usage stays at or below this number.  Returns a value of -1 if
     *  this information is unavailable.
     */
    public long getClassMemoryPoolMaxSize()
    {
        return mClassMemoryPoolMaxSize;
    }

    /** If a heap dump was previously produced, it was suppressed for subsequent
     *  events to prevent thrashing.  This method allows a runtime overwrite of the
     *  suppression flag.
     */
    public void clearHeapDumpSuppressionFlag()
    {
        mLastHeapDump = null;
        if ( this.isDebugEnabled() )
        {
            this.debug("Heap dump feature has been re-enabled.", null);
        }
    }

    /** If a heap dump was previously produced, the time it was fired is returned;
     *  if no heap dump was performed, a null value is returned.
     */
    public Date getTimeOfLastHeapDump()
    {
        return mLastHeapDump;
    }

    /**
     * This method returns the threshold value in bytes computed for the Long
     * Lived Object Memory Pool; it is 0 if no such pool supporting thresholds
     * was found.  When the memory usage for the LLO pool after a collection
     * exceeds this value, an alert will be generated.
     */
   public long getLongLivedObjectMemoryPoolThreshold()
   {
      return mLongLivedObjectMemoryPoolThreshold;
   }

   /**
     * This method returns the threshold value in bytes computed for the Class
     * Memory Pool; it is 0 if no such pool supporting thresholds was found.
     * When the memory usage for the Class pool after a collection exceeds this
     * value, an alert will be generated.
     */
   public long getClassMemoryPoolThreshold()
   {
      return mClassMemoryPoolThreshold;
   }

   /** Return true if the PerformClearCacheOnMemoryAlert flag is true.
    */
   public boolean isPerformClearCacheOnMemoryAlertEnabled()
   {
      return this.mPerformClearCacheOnMemoryAlert;
   }
}
