/*
 * Configures the JVM memory-alert manager from engine settings and supplies the logging,
 * string-buffer and cache-clearing callbacks its base class calls. A single eagerly created
 * instance is reached through getInstance. initialize must run once: it reads enabled flags, dump
 * options, per-pool percent thresholds and the minimum alert interval into inherited fields, then
 * hands over to the base initialization. A threshold outside 1 to 99 turns off notifications for
 * its pool. Log calls go to oLog, and buffers come from StringBufferFactory.
 */
package com.lanritec.belvarex.management.internal.events;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.events.JVMNotificationManagerBase;
import com.lanritec.belvarex.management.external.events.IJVMNotificationManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.util.StringUtils;

public class JVMNotificationManager extends JVMNotificationManagerBase implements IJVMNotificationManager {

  private static final String VERSION = ModuleVersion.register("$Id: JVMNotificationManager.java 132939 2015-04-20 18:55:42Z MarkJones $");
  private static final LogHelper oLog = new LogHelper(JVMNotificationManager.class);

  /**
   * Setting keys read in initialize, each with an explicit default passed to the settings getter.
   */
  private static final String SETTING_NOTIFICATION_ENABLED = "alerts/memory/enabled";
  private static final String SETTING_OVERRIDE_EXISTING_THRESHOLDS = "alerts/memory/overrideexistingthreshold";
  /**
   * Percent-used threshold for the long-lived object pool; initialize accepts 1 to 99 and defaults
   * to 90.
   */
  private static final String SETTING_LONG_LIVED_OBJECT_AREA_PCT_THRESHOLD = "alerts/memory/longlivedobjectpool/percentused";
  /**
   * Percent-used threshold for the class storage pool; same range and default as the long-lived
   * one.
   */
  private static final String SETTING_CLASS_AREA_PCT_THRESHOLD = "alerts/memory/classstoragepool/percentused";
  private static final String SETTING_PERFORM_HEAPDUMP = "alerts/memory/onalert/performheapdump";
  private static final String SETTING_PERFORM_THREADDUMP = "alerts/memory/onalert/performthreaddump";
  private static final String SETTING_HEAPDUMP_DIRECTORY = "alerts/memory/onalert/heapdumpfiledirecory";
  private static final String SETTING_CLEAR_CACHE_ON_ALERT = "alerts/memory/onalert/clearcache";
  /**
   * Read as an int with a default of 300; the debug output labels the value in seconds.
   */
  private static final String SETTING_MINIMUM_INTERVAL_BETWEEN_ALERTS = "alerts/memory/minimuminterval";

  /**
   * This is private to this class.
   */
  private static JVMNotificationManager gInstance = new JVMNotificationManager();

  /**
   * There should be only one instance.
   */
  private JVMNotificationManager() {
    super();
  }

  /**
   * Retrieve the singleton instance.
   *
   * @return the singleton instance
   */
  public static IJVMNotificationManager getInstance() {
    // Created when the class loads, so every caller gets the same object, typed as the interface.
    return gInstance;
  }

  /**
   * Reads the memory alert settings and initializes the base manager.
   *
   * @throws Exception
   *           if the base initialization fails.
   */
  @Override
  public void initialize() throws Exception {
    // A second call logs an error and returns without rereading settings. The flag is set before
    // any setting is read, so an exception thrown partway through still blocks a later retry.
    if (mIsInitialized) {
      oLog.error("JVMNotificationManager has already been initialized!");
      return;
    } else if (oLog.isDebugEnabled()) {
      oLog.debug("JVMNotificationManager initializing...");
    }
    mIsInitialized = true;

    // SETUP BEGIN
    // get the settings we need to configure ourselves.


    mCollectionUsageThresholdNotificationEnabled = PREngineProvider.getExec().getSettings()
        .getAsBoolean(SETTING_NOTIFICATION_ENABLED, true);
    // Notifications default to on. Override, thread dump, heap dump and cache clearing all default
    // to off, and the heap dump directory defaults to an empty string.
    mForceOverrideOfCollectionUsageThreshold = PREngineProvider.getExec().getSettings()
        .getAsBoolean(SETTING_OVERRIDE_EXISTING_THRESHOLDS, false);
    mPerformThreadDumpOnMemoryAlert = PREngineProvider.getExec().getSettings()
        .getAsBoolean(SETTING_PERFORM_THREADDUMP, false);
    mPerformHeapDumpOnMemoryAlert = PREngineProvider.getExec().getSettings().getAsBoolean(SETTING_PERFORM_HEAPDUMP, false);
    mPerformClearCacheOnMemoryAlert = PREngineProvider.getExec().getSettings()
        .getAsBoolean(SETTING_CLEAR_CACHE_ON_ALERT, false);
    mHeapDumpDirectory = PREngineProvider.getExec().getSettings().getSetting(SETTING_HEAPDUMP_DIRECTORY, "");


    mPostGCThresholdPct_LLOArea = PREngineProvider.getExec().getSettings()
        .getAsInt(SETTING_LONG_LIVED_OBJECT_AREA_PCT_THRESHOLD, 90);
    // Out of range: for example, 100 or -5 disables the long-lived area, resets the percent to 0
    // and logs an error. A value of 95 passes through unchanged and leaves the enabled flag as it
    // was.
    if (mPostGCThresholdPct_LLOArea > 99 || mPostGCThresholdPct_LLOArea < 0) {
      String msg = StringUtils.concat(0, "Collection usage threshold notifications for the long-lived object area have been disabled " +
          "because '", SETTING_LONG_LIVED_OBJECT_AREA_PCT_THRESHOLD, "' was set to ", Integer.toString(mPostGCThresholdPct_LLOArea), ".");
      mPostGCThresholdEnabled_LLOArea = false;
      mPostGCThresholdPct_LLOArea = 0;
      oLog.error(msg);
    } else if (mPostGCThresholdPct_LLOArea == 0) {
      // Zero counts as a deliberate opt-out, so this branch only warns and keeps the value 0.
      mPostGCThresholdEnabled_LLOArea = false;
      String msg = StringUtils.concat(0, "Collection usage threshold notifications for the long-lived object area have been disabled " +
          "because '", SETTING_LONG_LIVED_OBJECT_AREA_PCT_THRESHOLD, "' was set to 0.");
      oLog.warn(msg);
    }


    mPostGCThresholdPct_ClassArea = PREngineProvider.getExec().getSettings()
        .getAsInt(SETTING_CLASS_AREA_PCT_THRESHOLD, 90);
    // Same validation as the long-lived area, applied to the class storage pool: values above 99
    // or below 0 log an error, and 0 logs a warning.
    if (mPostGCThresholdPct_ClassArea > 99 || mPostGCThresholdPct_ClassArea < 0) {
      String msg = StringUtils.concat(0, "Collection usage threshold notifications for the class area have been disabled " +
          "because '", SETTING_CLASS_AREA_PCT_THRESHOLD, "' was set to ", Integer.toString(mPostGCThresholdPct_ClassArea), ".");
      mPostGCThresholdEnabled_ClassArea = false;
      mPostGCThresholdPct_ClassArea = 0;
      oLog.error(msg);
    } else if (mPostGCThresholdPct_ClassArea == 0) {
      mPostGCThresholdEnabled_ClassArea = false;
      String msg = StringUtils.concat(0, "Collection usage threshold notifications for the class area have been disabled " +
          "because '", SETTING_CLASS_AREA_PCT_THRESHOLD, "' was set to 0.");
      oLog.warn(msg);
    }



    // After this read, every setting field has been assigned, and only then does
    // super.initialize() run.
    mMinimumAlertInterval = PREngineProvider.getExec().getSettings().getAsInt(SETTING_MINIMUM_INTERVAL_BETWEEN_ALERTS, 300);

    // SETUP END

    super.initialize();	//perform basic initialization

    // Dumps the effective configuration, including pool names taken from the base class getters,
    // only when debug logging is on.
    if (oLog.isDebugEnabled()) {
      debug("Memory Notifications Enabled: " + mCollectionUsageThresholdNotificationEnabled, null);

      debug("Long-lived object area: ", null);
      debug("   memory pool name: " + getLongLivedObjectMemoryPoolName(), null);
      debug("   threshold (percent): " + mPostGCThresholdPct_LLOArea, null);

      debug("Class storage area: " + mPostGCThresholdEnabled_ClassArea, null);
      debug("   memory pool name: " + getClassMemoryPoolName(), null);
      debug("   threshold (percent): " + mPostGCThresholdPct_ClassArea, null);

      debug("Override existing thresholds: " + mForceOverrideOfCollectionUsageThreshold, null);

      debug("Perform thread dump on alert: " + mPerformThreadDumpOnMemoryAlert, null);
      debug("Perform heap dump on alert: " + mPerformHeapDumpOnMemoryAlert, null);
      debug("Heap dump directory: " + mHeapDumpDirectory, null);

      debug("Min Alert Interval (s): " + mMinimumAlertInterval, null);
    }
  }

  /**
   * The callbacks from here down route the base class's log output to this class's oLog.
   */
  @Override
  public void debug(Object o, Throwable t) {
    oLog.debug(o, t);
  }

  @Override
  public void info(Object o, Throwable t) {
    oLog.info(o, t);
  }

  @Override
  public void infoForced(Object o, Throwable t) {
    oLog.infoForced(o, t);
  }

  @Override
  public void warn(Object o, Throwable t) {
    oLog.warn(o, t);
  }

  /**
   * Forwards the message ID, message, observed value, threshold and throwable to oLog; aPALArray
   * is not passed on.
   */
  @Override
  public void alert(String aMsgID, String aMessage, long aObserved, long aThreshold, String[] aPALArray, Throwable aThrowable) {
    oLog.alert(aMsgID, aMessage, aObserved, aThreshold, aThrowable);
  }

  @Override
  public void error(Object o, Throwable t) {
    oLog.error(o, t);
  }

  @Override
  public boolean isDebugEnabled() {
    return oLog.isDebugEnabled();
  }

  @Override
  public boolean isInfoEnabled() {
    return oLog.isInfoEnabled();
  }

  @Override
  public boolean isWarnEnabled() {
    return oLog.isWarnEnabled();
  }

  @Override
  public boolean isAlertEnabled() {
    return oLog.isAlertEnabled();
  }

  /**
   * Both buffer callbacks delegate to StringBufferFactory: acquire takes the requested size, and
   * exchangeForString turns a buffer into its String.
   */
  @Override
  public StringBuffer getStringBuffer(int aSize) {
    return StringBufferFactory.acquire(aSize);
  }

  @Override
  public String exchangeForString(StringBuffer aBuffer) {
    return StringBufferFactory.exchangeForString(aBuffer);
  }

  /**
   * Hook the base class can call; here it empties the cache container obtained from
   * PREngineProvider.getData().
   */
  @Override
  protected void performCacheClear() {
    PREngineProvider.getData().getCacheContainer().clear();
  }

}
