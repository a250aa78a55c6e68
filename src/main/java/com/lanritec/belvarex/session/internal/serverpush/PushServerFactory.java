/*
 * Builds, once per class load, the push engine objects that the rest of the push code reaches
 * through INSTANCE. The enum constructor runs initialize, which reads the push settings. Only when
 * push is enabled with the Atmosphere framework type does it wire one AtmospherePushEngine as
 * handler and lifecycle, plus a DefaultPushService sharing one notification module with its
 * subscription manager. The getters then gate access on that lifecycle.
 */
package com.lanritec.belvarex.session.internal.serverpush;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.session.external.serverpush.PushException;
import com.lanritec.belvarex.session.external.serverpush.PushLifecycle;
import com.lanritec.belvarex.session.external.serverpush.PushService;
import com.lanritec.belvarex.session.external.serverpush.monitor.PushServerMonitorStatistics;
import com.lanritec.belvarex.session.internal.serverpush.atmosphere.AtmospherePushEngine;
import com.lanritec.platform.message.broadcast.PRNotificationAPI;
import com.lanritec.platform.message.internal.broadcast.PRNotificationModule;

/**
 * Factory knows what kind of Server Push mechanism has been chosen (e.g. Atmosphere) and will return the appropriate
 * instance of the implementation.
 *
 */
public enum PushServerFactory
{
   /**
    * The single constant means initialize runs once, when the enum class is first initialized; an
    * exception thrown from it reaches the first code that touches the class as an
    * ExceptionInInitializerError.
    */
   INSTANCE;

   private static final String VERSION = ModuleVersion.register("$Id: PushServerFactory.java 207693 2016-08-11 23:17:59Z JaneDoe $");

   private static final LogHelper oLog = new LogHelper(PushServerFactory.class);
   private static final String EMPTY = "";

   /**
    * These stay null when push is disabled, so every getter that throws PushException tests
    * mLifecycle before handing anything out.
    */
   private transient PushHandler mHandler;
   private transient PushLifecycle mLifecycle;
   private transient PushService mService;

   PushServerFactory()
   {
      initialize();
   }

   /**
    * When push is enabled, initializes the framework and sets the state (members) with proper instances.
    */
   private void initialize()
   {
      DefaultPushSettings settings = DefaultPushSettings.getInstance();
      DefaultPushSettings.FrameworkType framework = settings.getAsyncFrameworkType();
      PushHandler handler;
      PushLifecycle lifecycle;
      PushService pushService;

      if (settings.isPushEnabled())
      {
         debug("Initializing the framework of type :" + framework);
         // Once push is enabled, any other framework type, including a null one, is rejected
         // outright instead of leaving the fields unset.
         if (framework != DefaultPushSettings.FrameworkType.ATMOSPHERE)
         {
            debug("Invalid server push technology specfied");
            throw new PRRuntimeException("Invalid server push technology specfied");
         }
         PRNotificationAPI notificationManager = PRNotificationModule.getInstance();
         SubscriptionManager subscriptionManager = new DefaultSubscriptionManager(notificationManager);
         JSONResponseGenerator jsonResponseGenerator = new JSONResponseGenerator();
         // The one engine object implements both PushHandler and PushLifecycle, so isStarted on
         // the lifecycle describes the same object that handler calls go to.
         AtmospherePushEngine engine = new AtmospherePushEngine(jsonResponseGenerator);
         handler = engine;
         lifecycle = engine;
         pushService = new DefaultPushService(subscriptionManager, notificationManager);
         debug("Initialization successfully completed.");
         mHandler = handler;
         mLifecycle = lifecycle;
         mService = pushService;
      }
   }

   public String getServerType()
   {
      DefaultPushSettings.FrameworkType framework = DefaultPushSettings.getInstance().getAsyncFrameworkType();
      // Reads the settings afresh rather than the initialized state, so it answers even when push
      // is disabled; a null type yields the empty string.
      return framework != null ? framework.toString() : EMPTY;
   }

   public PushHandler getHandler() throws PushException
   {
      if (mLifecycle == null || !mLifecycle.isStarted())
      {
         alertTheCaller("Push Engine is not yet started or starting has failed.");
      }

      return mHandler;
   }

   /**
    * Unlike the other getters, this requires only initialization, not a started engine, so it is
    * the way to reach the engine before it is running.
    */
   public PushLifecycle getLifecycle() throws PushException
   {
      if (mLifecycle == null)
      {
         alertTheCaller("Push Engine is not initialized. Verify if push feature is enabled.");
      }

      return mLifecycle;

   }

   public boolean isStarted()
   {
      return mLifecycle != null && mLifecycle.isStarted();
   }

   public PushServerMonitorStatistics getMonitorStatistics() throws PushException
   {
      if (mLifecycle == null || !mLifecycle.isStarted())
      {
         alertTheCaller("Push Engine is not yet started or starting has failed.");
      }

      return mHandler.getPushServerMonitorStatistics();
   }

   public PushService getService() throws PushException
   {
      if (mLifecycle == null || !mLifecycle.isStarted())
      {
         alertTheCaller("Push Engine is not yet started or starting has failed.");
      }
      return mService;
   }

   /**
    * Logs the message and always throws, so a getter whose check fails never reaches its own
    * return statement.
    */
   private void alertTheCaller(String message) throws PushException
   {
      debug(message);
      throw new PushException(message);
   }

   private void debug(String s)
   {
      LogHelper logger = oLog;
      if (logger == null)
      {
         logger = new LogHelper(PushServerFactory.class);
      }
      // The message is written through infoForced only when the push logger setting is on;
      // otherwise it is dropped.
      if (DefaultPushSettings.getInstance().hasPushLoggerEnabled())
      {
         logger.infoForced(s);
      }
   }
}
