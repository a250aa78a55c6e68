package com.lanritec.belvarex.session.internal.serverpush;

import org.bushe.swing.event.EventBus;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.internal.etier.AsyncResource;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.serverpush.PushComponent;
import com.lanritec.belvarex.session.external.serverpush.PushException;
import com.lanritec.belvarex.session.external.serverpush.Subscriber;
import com.lanritec.belvarex.session.external.serverpush.SubscriptionData;
import com.lanritec.belvarex.session.internal.serverpush.model.Advice;
import com.lanritec.belvarex.session.internal.serverpush.monitoring.PushServerMonitorEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Daemon that periodically sends a VerifySubscriptions advice to the portals of all requestors with subscriptions,
 * listing the subscription ids which were not updated within the configured idle time, so that each portal can verify
 * whether those subscriptions still exist.
 * <p>
 * The time interval between runs is half the browser timeout ("timeout/browser").
 */
public class PushSubscriptionCleanerDaemon implements Runnable
{

  private static final String PUSH_CLEANER_CLIENT_ID = "BelvaRex-PushServerSubscriptionCleanerDaemon";

  private static final String VERSION = ModuleVersion.register("$Id: PushSubscriptionCleanerDaemon.java 202275 2016-07-07 09:53:08Z devuser $");

  private static final LogHelper oLog = new LogHelper(PushSubscriptionCleanerDaemon.class);

  /**
   * Eagerly created singleton; the constructor is protected so callers go through getInstance().
   */
  private static final PushSubscriptionCleanerDaemon mCleaner = new PushSubscriptionCleanerDaemon();

  /**
   * Volatile because initialize and shutdown may run on a different thread from run; the flag is
   * cleared again by shutdown, allowing a later initialize.
   */
  protected volatile boolean mInitialized = false;

  /** Signaling stopping Daemon */
  private volatile boolean mShutdown = false;

  /** Sleep time in seconds */
  private long mSleepTime = 30;

  /** Parameter to pass to RAClient */
  private final HashMap mParams = new HashMap();

  /**
   * Thread used in Web-Tier. (without associated thread in e-tier)
   */
  private Thread mThread = null;

  protected PushSubscriptionCleanerDaemon()
  {
  }

  /**
   * Returns Singleton instance of this class
   */
  public final static PushSubscriptionCleanerDaemon getInstance() {return mCleaner;}

  /**
   * Initializes and starts the daemon, unless it is disabled or already initialized.
   */
  public void initialize()
  {

    // Checked before mInitialized, so a disabled cleaner never sets the flag and stays
    // uninitialized.
    if (!isEnabled())
    {
      oLog.info("Push Server subscription cleaner daemon is disabled, hence will not start the daemon.");
      return;
    }

    if (mInitialized)
    {
      debug("PushSubscriptionCleaner already initialized..skipping re-initialization");
      return;
    }

    // All basic initialization was done, so set flag.
    mInitialized = true;
    // Cleared here so a daemon that was shut down can be started again by a later initialize.
    mShutdown = false;

    // Sleep time must be set before the thread starts, since the first e-tier enqueue and the
    // web-tier sleep both read it.
    initializeSleepTime();
    initializeThread();

  }

  /**
   * makes a check on whether the {@link PushSubscriptionCleanerDaemon} is enabled
   *
   * @return true if the subscription cleaner is enabled in the push settings
   */
  protected boolean isEnabled()
  {
    return DefaultPushSettings.getInstance().isSubscriptionCleanerEnabled();
  }

  /**
   * Initializes the thread.
   * <p/>
   * In web-tier a dedicated daemon thread is started. In e-tier the run is enqueued through the RA client, and each
   * run re-enqueues the next one with the sleep time as execution delay.
   */
  private void initializeThread()
  {
    if (PRSessionProvider.bWebTier)
    {
      startThreadInWebTier();
    }
    else
    {
      startThreadInETier();
    }
  }

  private void startThreadInETier()
  {
    // Calling directly into RAClient and enqueing it to event queue via
    // AsyncResource since it will use execution thread.
    mParams.clear();
    mParams.put("ClientID", PUSH_CLEANER_CLIENT_ID);
    // Delay is in seconds, as read from the browser timeout; with the default of 3600 the first
    // run is queued 1800 seconds out.
    mParams.put("ExecutionDelay", mSleepTime);
    try
    {
      PREngineProvider.getSession().static_BatchUtils().callRAClient(
              AsyncResource.PUSHSUBSCRIPTIONCLEANER_DAEMON, "Execute", mParams);
    }
    catch (PRException ex)
    {
      // Wrapped unchecked, so a failed enqueue escapes initialize with mInitialized already true.
      throw new PRRuntimeException(ex);
    }
    finally
    {
      // Runs on success and failure alike, so the container from callRAClient is always released.
      cleanupRAClientContainer();
    }

    oLog.infoForced("Push Subscription Cleaner Daemon initialized in e-tier.");
  }

  private void startThreadInWebTier()
  {
    // In Web-tier, start an actual thread that will run on return from the start() method.
    mThread = new Thread(this);
    // Daemon status keeps this thread from holding the JVM open at exit.
    mThread.setDaemon(true);
    mThread.setPriority(3);
    mThread.setName(PUSH_CLEANER_CLIENT_ID);
    mThread.start();

    oLog.infoForced("Push Subscription Cleaner Daemon initialized in web-tier.");
  }

  /**
   * Initializes {@link PushSubscriptionCleanerDaemon} sleep time
   */
  private void initializeSleepTime()
  {
    // Sleep time of PushCleaner is defined as half the browser timeout.
    mSleepTime = PREngineProvider.getExec().getSettings().getAsInt("timeout/browser", 3600) / 2;

    debug("Sleep time for PushSubscriptionCleanerDaemon is: " + mSleepTime + " seconds");

  }

  /**
   * Daemon's main loop, only used in Web-Tier; used in e-tier only to run one sending-Advices cycle, initiated by call
   * from RA.
   */
  public void run()
  {

    if (!mInitialized)
    {
      oLog.error("subscription cleaner is not initialized but it is requested to run");
      return;
    }

    // Resolved once per run; in web-tier the same component is reused for every cycle of the loop.
    PushComponent pushComponent = PREngineProvider.getSession().getPushComponent();

    // If already marked as shutdown, then log and return.
    if (mShutdown)
    {
      oLog.error("Skipping running of subscription cleaner "
              + "because it is not initialized or already marked as shutdown");
      return;
    }

    // While daemon is not shutdown....
    boolean exitDueToEtier = false;
    // In e-tier the loop body runs exactly once; the next cycle comes from the re-enqueued RA
    // call, not from this loop.
    while (!mShutdown && !exitDueToEtier)
    {
      // Send cleanup advices to requestors
      sendAdvicesToRequestors(pushComponent);

      // Sleep time before the next execution
      debug("PushSubscriptionCleaner is sleeping for :" + mSleepTime + " seconds.");
      if(PRSessionProvider.bWebTier)
      {
        // Only an interrupt ends the web-tier loop early; otherwise mShutdown is checked again
        // after the full sleep.
        sleepWithGracefulInterrupt();
      }
      else
      {
        requeueETierInvocation();
        exitDueToEtier = true;
      }
    }

  }

  private void sleepWithGracefulInterrupt() {
    try
    {
      // Seconds to millis; a zero sleep time makes this return at once.
      Thread.sleep(mSleepTime * 1000);
    }
    catch (InterruptedException iEx)
    {
      // Interrupted, mark as shutdown so that the loop ends.
      System.out.println(PUSH_CLEANER_CLIENT_ID
              + " interrupted, waking up early: " + iEx.getMessage());
      // Any interrupt, not only one from shutdown, stops the web-tier loop for good.
      mShutdown = true;
    }
  }

  /*
   * This is going to get executed only in e-tier. It re-enqueues the next invocation through the RA client, with the
   * sleep time as execution delay, if it isn't shutdown.
   */
  private void requeueETierInvocation()
  {
    // Once shutdown is set no further run is queued, which ends the e-tier chain.
    if (!mShutdown)
    {
      // Enqueue the next run through AsyncResource so that it
      // uses an execution thread.
      mParams.clear();
      mParams.put("ClientID", PUSH_CLEANER_CLIENT_ID);
      mParams.put("ExecutionDelay", mSleepTime);
      try
      {
        PREngineProvider.getSession().static_BatchUtils().callRAClient(
                AsyncResource.PUSHSUBSCRIPTIONCLEANER_DAEMON, "Execute", mParams);
      }
      catch (PRException ex)
      {
        // Unchecked exception propagates out of run, so the chain of e-tier runs stops here.
        throw new PRRuntimeException(ex);
      }
      finally
      {
        cleanupRAClientContainer();
      }
    }
  }

  /**
   * Fetches the subscriptions of all requestors and sends VerifySubscriptions advices for those subscriptions
   * which were not updated within the configured idle time.
   *
   * @param aPushComponent push component used to access the push service
   */
  protected void sendAdvicesToRequestors(PushComponent aPushComponent)
  {

    // Fetch the subscriptions of all requestors, grouped by portal.
    Map<String, Map<String, List<SubscriptionData>>> allRequestorsSubscriptionData = null;
    try
    {
      // On PushException the map stays null and the cycle ends below without notifying the
      // monitor.
      allRequestorsSubscriptionData = aPushComponent.getPushService()
              .getAllRequestorsSubscriptions();

    }
    catch (PushException e)
    {
      oLog.error("exception occured in getting PushService", e);
    }
    // If null or empty then skip further processing
    if (null == allRequestorsSubscriptionData || allRequestorsSubscriptionData.isEmpty())
    {
      // Returning here skips notifyMonitorService, so no event is published for a cycle with
      // nothing to check.
      return;
    }
    debug("all requestors subscriptions: " + allRequestorsSubscriptionData);

    int totalSubscriptionIdsSent = 0;

    //Iterate through each requestor
    for (Map.Entry<String, Map<String, List<SubscriptionData>>> entry : allRequestorsSubscriptionData.entrySet())
    {
      // get the current requestorId and portal data
      String requestorId = entry.getKey();
      Map<String, List<SubscriptionData>> portalSubscriptionData = entry.getValue();

      // Subscriptions of an associate requestor are addressed to its main requestor id; only the
      // first subscription of the first portal decides this for the whole entry.
      Optional<String> mainRequestorIdOptional = checkIfAssociateRequestorSubscriptionAndGetMainRequestorId(
              portalSubscriptionData);
      if (mainRequestorIdOptional.isPresent())
      {
        requestorId = mainRequestorIdOptional.get();
      }

      // Filter the list of subscription ids which need to be checked for their existence in the portal. Key: Portal
      // name, Value: List of subscriptions belonging to the Portal.
      // It will grab only those SubscriptionData details which are idle for at least the configured idle time.
      Map<String, List<String>> filterPortalSubscriptions = filterPortalSubscription(portalSubscriptionData);

      debug("Filtered portal subscriptions for requestor: " + requestorId + " are:" + filterPortalSubscriptions);

      // They are partitioned by portal; hence send advice to each portal separately
      for (Map.Entry<String, List<String>> innerEntry : filterPortalSubscriptions.entrySet())
      {

        // Portal name
        String portalName = innerEntry.getKey();

        // Subscription ids of the portal
        List<String> subscriptionIds = innerEntry.getValue();

        // Defensive: filterPortalSubscription only adds lists holding at least one id.
        if (subscriptionIds.isEmpty())
        {
          debug("no subscriptions are present for requestor:" + requestorId
                  + ", portal: " + portalName);
          continue;
        }

        // Send advice to the particular portal
        Advice advice = constructAdvice(requestorId, portalName, subscriptionIds);
        sendAdvice(requestorId, portalName, advice);
        // Counted even if sendAdvice found no handler and sent nothing.
        totalSubscriptionIdsSent += subscriptionIds.size();
      }
    }
    // Published once per cycle, including a count of 0 when nothing was idle long enough.
    notifyMonitorService(totalSubscriptionIdsSent);
  }

  private Optional<String> checkIfAssociateRequestorSubscriptionAndGetMainRequestorId(
          Map<String, List<SubscriptionData>> portalSubscriptionData)
  {
    // sizeIsEmpty treats a null map as empty as well.
    if (CollectionUtils.sizeIsEmpty(portalSubscriptionData))
    {
      return Optional.empty();
    }

    Map.Entry<String, List<SubscriptionData>> firstSubscriptionEntry = portalSubscriptionData.entrySet().iterator().next();
    List<SubscriptionData> listOfsubscriptionData = firstSubscriptionEntry.getValue();
    if (CollectionUtils.isEmpty(listOfsubscriptionData))
    {
      return Optional.empty();
    }

    SubscriptionData firstSubscriptionData = listOfsubscriptionData.get(0);
    Subscriber subscriber = firstSubscriptionData.getSubscriber();
    // A null subscriber here throws NullPointerException and aborts the whole cycle.
    if (subscriber.isAssociateRequestorSubscription())
    {
      return Optional.of(subscriber.getMainRequestorId());
    }

    return Optional.empty();
  }

  private void notifyMonitorService(int aTotalSubscriptionIdsSent)
  {
    PushServerMonitorEvent monitorEvent = new PushServerMonitorEvent(PushServerMonitorEvent.Type.CLEANUP_SUBSCRIPTIONS_SENT);
    monitorEvent.setCleanUpSubscriptionsSent(aTotalSubscriptionIdsSent);
    EventBus.publish(monitorEvent);
  }

  /**
   * Constructs a verifyAdvice for the requestor, for the particular portal and its subscriptions
   *
   * @param aRequestorId       requestorId
   * @param aPortalName        portal name for the requestor
   * @param aSubscriptionIds   list of subscriptionIds corresponding to the portal
   * @return {@link Advice}
   */
  private Advice constructAdvice(String aRequestorId, String aPortalName, List<String> aSubscriptionIds)
  {
    // Instantiate Advice
    Advice verifyAdvice = new Advice(Advice.AdviceName.VerifySubscriptions, aSubscriptionIds);
    debug("verifyAdvice created for requestor:" + aRequestorId + ", portal: " + aPortalName
            + ", advice: " + verifyAdvice);
    return verifyAdvice;
  }

  /**
   * Sends the advice to the given portal of the requestor through the push handler
   *
   * @param aRequestorId requestorId
   * @param aPortalName  portal name for the requestor
   * @param verifyAdvice advice to send
   */
  protected void sendAdvice(String aRequestorId, String aPortalName, Advice verifyAdvice)
  {
    // Handler used to send the advice
    PushHandler pushHandler = null;
    try
    {
      // A handler lookup failure is logged and the advice dropped; the rest of the cycle goes on.
      pushHandler = PushServerFactory.INSTANCE.getHandler();
    }
    catch (PushException e)
    {
      oLog.error("exception occured in getting PushHandler", e);
    }
    if (pushHandler != null)
    {
      pushHandler.sendAdviceMessage(new PushClientIdentifier(aRequestorId, aPortalName), verifyAdvice);
    }
  }

  /**
   * prints debug messages with in the {@link PushSubscriptionCleanerDaemon}
   *
   * @param aDebug debug message to log
   */
  private void debug(String aDebug)
  {
    oLog.debug(aDebug);
  }

  /**
   * Filters out the subscriptionIds based on the last update time
   *
   * @param aPortalSubscriptionData {@link Map}<String, {@link List}<SubscriptionData>>
   * @return {@link Map}<String, {@link List}<String>> after filtering the subscriptionIds for the given portals
   */
  private Map<String, List<String>> filterPortalSubscription(
          Map<String, List<SubscriptionData>> aPortalSubscriptionData)
  {
    // get the current time in millis for comparing the subscription's last time stamp with the current time
    long currentTimeInMills = System.currentTimeMillis();
    //hold those subscriptions which needs cleaning
    Map<String, List<String>> toCleanPortalSubscriptions = new LinkedHashMap<String, List<String>>();

    // iterate through each portal subscription
    for (Map.Entry<String, List<SubscriptionData>> entry : aPortalSubscriptionData.entrySet())
    {
      // portalName
      String portalName = entry.getKey();
      // list of subscriptionDatas for the given portal
      List<SubscriptionData> portalSubscriptions = entry.getValue();

      // Iterate through the subscriptions of the portal
      for (SubscriptionData subscriptionData : portalSubscriptions)
      {
        // get the particular subscription's last update time
        long lastTouchTimeInMills = subscriptionData.getLastUpdateTimeInMillis();

        // Despite the method name this value is in seconds; e.g. now 10000 ms after the last touch
        // gives 10.
        int timeDifferenceInSeconds = getTimeDifferenceInMinutes(currentTimeInMills, lastTouchTimeInMills);
        // Strict less-than: a subscription idle for exactly the idle time is included for
        // checking.
        if (timeDifferenceInSeconds < getIdleTimeInSeconds())
        {
          // since the subscription is recently touched (created / updated), so ignore the subscription.
          continue;
        }

        // need to be cleaned, so add the subscriptionData subscriptionId to the subscriptionIds array
        if (toCleanPortalSubscriptions.containsKey(portalName))
        {
          toCleanPortalSubscriptions.get(portalName).add(subscriptionData.getSubscriptionId());
        }
        else
        {
          // A portal gets a list only when at least one of its subscriptions is idle long enough,
          // so no empty lists are returned.
          List<String> subscriptionIds = new ArrayList<String>();
          subscriptionIds.add(subscriptionData.getSubscriptionId());
          toCleanPortalSubscriptions.put(portalName, subscriptionIds);
        }
      }

    }

    return toCleanPortalSubscriptions;
  }

  protected int getIdleTimeInSeconds()
  {
    return DefaultPushSettings.getInstance().getSubscriptionCleanerIdleTime();
  }

  /**
   * Determines the time difference between the current time and the last touch time, in seconds.
   *
   * @param aCurrentMillis    current time in millis
   * @param aLastTouchTimeInMills last touch time in millis
   * @return the time difference in seconds
   */
  protected int getTimeDifferenceInMinutes(long aCurrentMillis, long aLastTouchTimeInMills)
  {

    long differenceMillis = (aCurrentMillis - aLastTouchTimeInMills);
    // Truncates toward zero, so 1999 ms gives 1 second; a last touch in the future gives a
    // negative value, which is never idle.
    int seconds = (int) (differenceMillis / 1000);
    return seconds;
  }

  public void shutdown()
  {
    // Without prior initialize nothing was started, so only a warning is logged.
    if (!mInitialized)
    {
      oLog.warnForced("Request was made to shutdown without initialization");
      return;
    }

    debug("Received request to shutdown....");

    // Cleared so initialize can run again later, which starts a new thread or e-tier chain.
    mInitialized = false;
    mShutdown = true;

    // In Web-Tier, also interrupt the thread so it wakes up early.
    if (null != mThread)
    {
      // Wakes the web-tier sleep, whose catch sets mShutdown again and ends the loop at once;
      // mThread is still null in e-tier.
      mThread.interrupt();
    }

    oLog.infoForced("shutting down Push Subscription Cleaner Daemon....");
  }

  /**
   * Cleans up the RA client container used for the e-tier invocation.
   */
  private void cleanupRAClientContainer()
  {
    try
    {
      // Any failure is only logged, so it never masks the outcome of the RA call in the finally
      // block.
      RAClientContainer.cleanup();
    }
    catch (Exception ex)
    {
      oLog.error("Error cleaning up RAClient in PushSubscriptionCleanerDaemon", ex);
    }
  }

}
