/*
 * Holds server-push configuration in a single shared instance. Most getters read a named key from
 * the engine's settings on every call and return a built-in default when the key is unset, so no
 * setting is cached here. The only in-memory state is the async servlet name; setAsyncServletName
 * sets it, and it is used to build the push servlet path. The transport setting is a
 * comma-separated list whose first entry is the primary transport and whose second is the
 * fallback, each parsed into TransportType. Thread-pool helpers supply executor sizing and
 * timeouts, and toString lists the current effective values.
 */
package com.lanritec.belvarex.session.internal.serverpush;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.serverpush.PushEngineSettings;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.web.request.internal.URLComponentProcessor;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Class to store push server settings or configurations
 */
public class DefaultPushSettings implements PushEngineSettings
{
  private static final String VERSION = ModuleVersion.register("$Id: DefaultPushSettings.java 205507 2016-07-27 11:31:42Z mjones $");
  private static final LogHelper oLog = new LogHelper(DefaultPushSettings.class);
  private static final String EMPTY = "";
  /**
   * Created eagerly when the class loads; the constructor is private, so getInstance always
   * returns this one object.
   */
  private static DefaultPushSettings instance = new DefaultPushSettings(); 
  
  
  public static DefaultPushSettings getInstance()
  {
    return instance;
  }
  
  //TARGETS OF SETTINGS named as KEYS
  public static final String TRANSPORT = "server-push/transport";
  
  /**
   * These are keys passed to the engine settings; each getter below pairs one of them with its own
   * default value.
   */
  public static final String PUSH_SERVER_INIT_DEBUG = "server-push/init/debug";
  public static final String PUSH_SERVER_INIT_DEBUG_LEVEL = "server-push/init/debug/level";
  public static final String CONNECTION_IDLE_TIME = "server-push/transport/idle-time";
  public static final String CONNECTION_TIMEOUT = "server-push/transport/timeout";
  public static final String WEBSOCKET_IDLE_TIME = "server-push/websocket/idle-time";
  public static final String HEARTBEAT_INTERVAL = "server-push/heartbeat/interval";
  public static final String CLIENT_HEARTBEAT_INTERVAL = "server-push/client-heartbeat/interval";
  public static final String WEBSOCKET_MAXTEXT_SIZE = "server-push/websocket/max-text-size";
  public static final String WEBSOCKET_BUFFER_SIZE = "server-push/websocket/buffer-size";
  public static final String LONG_POLLING_BLOCKING_ENABLED = "server-push/longpolling/blocking/enabled";
  public static final String RESUME_ON_HEARTBEAT = "server-push/transport/resume-on-heartbeat"; 

  public static final String CACHE_ENABLED = "server-push/message-cache/enabled";
  public static final String CACHE_IDLETIME = "server-push/message-cache/idle-time";
  public static final String CACHE_PRUNE_INTERVAL = "server-push/message-cache/prune-interval";
  
  public static final String BROADCASTER_LIFECYCLE_POLICY_IDLETIME = "server-push/broacaster/lifecycle/idle-time";

  /**
   * This is the key that getAsyncFrameworkType reads to pick the framework type.
   */
  public static final String junitMode = "prpc/junitMode/pushTechnology";
  public static final String SUBSCRIPTION_CLEAN_IDLE_TIME_SECONDS = "server-push/subscription/verifyidletime";
  public static final String SUBSCRIPTION_CLEANER_ENABLED = "server-push/subscription/cleaner/enabled";

  // key settings for tuning thread pool execution model
  private static final String CORETHREAD_TIMEOUT_ENABLED = "server-push/threadpool/corethreadtimeout/enabled";
  /**
   * These private keys are read only by the thread-pool helpers at the end of the class.
   */
  private static final String THREAD_TIMEOUT_IN_SECONDS = "server-push/threadpool/threadtimeout/value";
  private static final String CORETHREAD_COUNT = "server-push/threadpool/corethreadscount";
  /**
   * Caps the core thread count derived from the processor count; it does not cap a positive value
   * that is configured explicitly.
   */
  private static final int CORETHREAD_MAXLIMIT = 20;

  
  /**
   * Each constant carries its setting text, and toString returns that text, so getTransport
   * returns "websocket" rather than "WEBSOCKET".
   */
  public static enum TransportType 
  {
    LONGPOLLING("long-polling"), 
    WEBSOCKET("websocket");

    String value;
    TransportType( String value )
    {
      this.value= value;
    }   
    public String toString() {return value;}


    /**
     * Matching ignores case and surrounding whitespace, so " Long-Polling " gives LONGPOLLING,
     * while null or any other text gives null.
     */
    public static TransportType getEnum( String str )
    {
      if( str == null )
      {
        return null;
      }
      if( LONGPOLLING.value.equalsIgnoreCase( str.trim() ) )
      {
        return LONGPOLLING;
      }
      if( WEBSOCKET.value.equalsIgnoreCase( str.trim() ) )
      {
        return WEBSOCKET;
      }
      
      return null;
    }
    
  };
 
  public static enum FrameworkType
  {
    ATMOSPHERE( "atmosphere" ); 

    String value;
    FrameworkType( String value )
    {
      this.value= value;
    }   
    public String toString() {return value;} 
    
    
    /**
     * Only "atmosphere", in any case and with surrounding whitespace trimmed, is recognised;
     * anything else, including null, gives null.
     */
    public static FrameworkType getEnum( String str )
    {
      if( str == null )
      {
        return null;
      }
      if( ATMOSPHERE.value.equalsIgnoreCase( str.trim() ) )
      {
        return ATMOSPHERE;
      }
      
      return null;
    }
    
  };
  
  //private constructor
  private DefaultPushSettings()
  {
  }

  /**
   * The only mutable state in this class. It is null until setAsyncServletName is called, and
   * getAsyncServletName turns null into an empty string.
   */
  private String servletName = null;

  /** Returns the Frame work type to be used, ATMOSPHERE when nothing is configured
   */
  public FrameworkType getAsyncFrameworkType()
  {
    // An unset or empty value gives ATMOSPHERE. A non-empty value that does not match gives null
    // instead of the default; for example, a single space passes isEmpty, trims to nothing and
    // returns null.
    String valueAsString = PREngineProvider.getExec().getSettings().getSetting(junitMode);

    if (StringUtils.isEmpty(valueAsString))
    {
      return FrameworkType.ATMOSPHERE;
    } else
    {
      return FrameworkType.getEnum( valueAsString );
    }
  }
  
  public int getBroadcasterLifeCyclePolicyIdleTime()
  {
    // The default is in milliseconds: 60 × 60 × 1000 = 3600000.
    int value = PREngineProvider.getExec().getSettings().getAsInt(BROADCASTER_LIFECYCLE_POLICY_IDLETIME, 3600000); // 1 hour
    return value;
  }

  /**
   * Returns milliseconds
   */ 
  public int getConnectionIdleTime()
  {
    int value = PREngineProvider.getExec().getSettings().getAsInt(CONNECTION_IDLE_TIME, 180000); // 3 minute
    return value;
  }

  public int getWebsocketIdleTime()
  {
      int value = PREngineProvider.getExec().getSettings().getAsInt(WEBSOCKET_IDLE_TIME, 120000);//2minutes
      return value;
  }
  
  /**
   * Returns seconds
   */
  public int getHeartbeatInterval()
  {
    int value = PREngineProvider.getExec().getSettings().getAsInt(HEARTBEAT_INTERVAL, 60);
    return value;
  }
  
  /**
   * Returns seconds
   */
  @Override
  public int getClientHeartbeatInterval()
  {
    int value = PREngineProvider.getExec().getSettings().getAsInt(CLIENT_HEARTBEAT_INTERVAL, 20);
    return value;
  }
  
  public int getConnectionTimeout()
  {
    // The default is 120, and no unit is stated for this key.
    int value = PREngineProvider.getExec().getSettings().getAsInt(CONNECTION_TIMEOUT, 120);
    return value;
  }


  public boolean isForceLongPollingToBlocking()
  {
    boolean value = PREngineProvider.getExec().getSettings().getAsBoolean(
      LONG_POLLING_BLOCKING_ENABLED, false);
    return value;
  }


  public boolean isCacheEnabled()
  {
    boolean value = PREngineProvider.getExec().getSettings().getAsBoolean(CACHE_ENABLED, true);
    return value;
  }

  


  /**
   * @return the proposed time in seconds for which message cache entries for a given uuid would be considered for resumption, 
   * if they have not been polled after this time, they would be cleaned and never resumed. 
   */
  public int getCacheIdleTime()
  {
    int value = PREngineProvider.getExec().getSettings().getAsInt(CACHE_IDLETIME, 600);
    return value;
  }


  /**
   * @return the proposed time interval in seconds after which the resumption cache manager should check for and remove uuids that have not been active within the minimum window 
   */
  public int getCachePruneInterval()
  {
    int value = PREngineProvider.getExec().getSettings().getAsInt(CACHE_PRUNE_INTERVAL, 60);
    return value;
  }

  public int getWebsocketMaxTextSize()
  {
    // This and the buffer-size setting share the same default of 8192.
    int value = PREngineProvider.getExec().getSettings().getAsInt(WEBSOCKET_MAXTEXT_SIZE, 8192);
    return value;
  }

  public int getWebsocketBufferSize()
  {
    int value = PREngineProvider.getExec().getSettings().getAsInt(WEBSOCKET_BUFFER_SIZE, 8192);
    return value;
  }
  
  
  public boolean isResumeOnHeartbeat()
  {
    boolean value = PREngineProvider.getExec().getSettings().getAsBoolean(
      RESUME_ON_HEARTBEAT, false);
    return value;
  }

  public int getSubscriptionCleanerIdleTime()
  {
    // The default is 3600, and the constant's name marks this value as seconds.
    int value = PREngineProvider.getExec().getSettings().getAsInt(SUBSCRIPTION_CLEAN_IDLE_TIME_SECONDS, 3600);
    return value;
  }

  public boolean isSubscriptionCleanerEnabled() {
      return PREngineProvider.getExec().getSettings().getAsBoolean(SUBSCRIPTION_CLEANER_ENABLED, true);
  }

  /** @see com.lanritec.belvarex.session.external.serverpush.PushEngineSettings#getTransport() */
  @Override
  public String getTransport()
  {
    // With nothing configured, the default list puts websocket first, so that is the primary
    // transport. Only the first token is examined: "long-polling,websocket" gives long-polling,
    // while "foo,websocket" logs an error and returns an empty string rather than trying the
    // second entry.
    String value = PREngineProvider.getExec().getSettings().getSetting(TRANSPORT, "websocket,long-polling");
    TransportType primary = null;
    
    if (StringUtils.isBlank(value))
    {
      primary = null;
    }
    else {
      // StringTokenizer skips empty tokens, so a leading comma as in ",long-polling" still makes
      // long-polling the primary transport.
      StringTokenizer tokens = new StringTokenizer(value, ",");
      String primaryTransport = (tokens.hasMoreTokens()) ? tokens.nextToken() : null;
      primary = TransportType.getEnum(primaryTransport);
    }
    
    if (primary != null)
    {
      return primary.toString();
    }
    else {
      oLog.error("Push framework will not be functional. There is no valid primary transport. " + TRANSPORT + " = [%s].", value);
      return EMPTY;
    }
  }

  @Override
  public String getFallbackTransport() {
    // Reads the same setting and takes the second token after discarding the first. Tokens after
    // the second are ignored.
    String value = PREngineProvider.getExec().getSettings().getSetting(TRANSPORT, "websocket,long-polling");
    TransportType secondary = null;
    
    if (StringUtils.isBlank(value))
    {
      secondary = null;
    }
    else {
      StringTokenizer tokens = new StringTokenizer(value, ",");
      if (tokens.hasMoreTokens()) //first token is primary transport
      {
        tokens.nextToken();
        
        String secondaryTransport = (tokens.hasMoreTokens()) ? tokens.nextToken() : null;
        secondary = TransportType.getEnum(secondaryTransport);
      }
    }
    
    // A single-entry list such as "websocket" has no fallback, so the method logs a warning and
    // returns an empty string.
    if (secondary != null)
    {
      return secondary.toString();
    }
    else {
      oLog.warn("There is no valid fallback transport. " + TRANSPORT + " = [%s]", value);
      return EMPTY;
    }
  }
  
  @Override
  public String getAsyncServletName()
  {
    return servletName != null ? servletName : "";
  }

  @Override
  public String getAsyncServletPath( IPRThread aCurrentThread )
  {
    // Combines the servlet name (empty if unset), the application alias from the requestor page's
    // pxReqAppAliasName and the requestor's push CSRF token. URLComponentProcessor assembles the
    // path itself.
    IPRRequestor requestor = aCurrentThread.getRequestor();
    String pushServerCSRFToken = requestor.getPushServerCSRFToken();

    String applicationAlias = requestor.getRequestorPage()
            .getString( "pxReqAppAliasName" );
    URLComponentProcessor urlComponentProcessor = getURLComponentProcessor();
    return urlComponentProcessor.constructPushServerServletPath( getAsyncServletName(), applicationAlias, pushServerCSRFToken );
  }

  /**
   * Protected so a subclass can supply another processor; by default it is taken from the web
   * module on each call.
   */
  protected URLComponentProcessor getURLComponentProcessor() {
    return PRModulesProvider.get().getWeb().getURLComponentProcessor();
  }


  @Override
  public void setAsyncServletName( String name )
  {
    servletName = name;
    
  }

  /**
   * True by default
   */
  @Override
  public boolean isPushEnabled()
  {
    // Unlike the other getters, this key is written inline rather than held in a constant.
    boolean value = PREngineProvider.getExec().getSettings().getAsBoolean(
      "server-push/enabled", true);
    return value;
  }

  /**
   * @return the hasPushLoggerEnabled
   */
  public boolean hasPushLoggerEnabled()
  {
    boolean value = PREngineProvider.getExec().getSettings().getAsBoolean(
      PUSH_SERVER_INIT_DEBUG, false);
    return value;
  }
  
  public String getPushDebugLoggerLevel()
  {
    String value =
      PREngineProvider.getExec().getSettings().getSetting( PUSH_SERVER_INIT_DEBUG_LEVEL, "DEBUG");
    return value;
  }

  @Override
  public String toString()
  {
    // Each getter is called afresh, so the output reflects the settings at that moment.
    // getTransport and getFallbackTransport may log as a side effect. The entry order follows
    // HashMap iteration and is not fixed.
    HashMap<String, String> map = new HashMap<>();
    map.put("getAsyncFrameworkType()", String.valueOf(getAsyncFrameworkType()));
    map.put("getConnectionIdleTime()", String.valueOf(getConnectionIdleTime()));
    map.put("getWebsocketIdleTime()", String.valueOf(getWebsocketIdleTime()));
    map.put("getHeartbeatInterval()", String.valueOf(getHeartbeatInterval()));
    map.put("getClientHeartbeatInterval()", String.valueOf(getClientHeartbeatInterval()));
    map.put("getConnectionTimeout()", String.valueOf(getConnectionTimeout()));
    map.put("isForceLongPollingToBlocking()", String.valueOf(isForceLongPollingToBlocking()));
    map.put("isCacheEnabled()", String.valueOf(isCacheEnabled()));
    map.put("getCacheIdleTime()", String.valueOf(getCacheIdleTime()));
    map.put("getCachePruneInterval()", String.valueOf(getCachePruneInterval()));
    map.put("getWebsocketMaxTextSize()", String.valueOf(getWebsocketMaxTextSize()));
    map.put("getWebsocketBufferSize()", String.valueOf(getWebsocketBufferSize()));
    
    map.put("getTransport()", String.valueOf(getTransport()));
    map.put("getFallbackTransport()", String.valueOf(getFallbackTransport()));
    map.put("getAsyncServletName()", String.valueOf(getAsyncServletName()));
    map.put("isPushEnabled()", String.valueOf(isPushEnabled()));
    
    map.put("getResumeOnHeartbeat()", String.valueOf(isResumeOnHeartbeat()));
    

    return map.toString();
  }

  public boolean allowCoreThreadTimeout() {
    boolean value = PREngineProvider.getExec().getSettings()
            .getAsBoolean(CORETHREAD_TIMEOUT_ENABLED, false);
    oLog.trace( "allowCoreThreadTimeout: settingValue: %s", value );
    return value;
  }

  /**
   * A positive configured count is used as is. Zero, a negative value or the unset default of -1
   * falls back to the processor count capped at 20; for example, 8 processors give 8 and 32
   * processors give 20.
   */
  public int getSchedulerCoreThreadsCount() {
      int settingValue = PREngineProvider.getExec().getSettings().getAsInt(CORETHREAD_COUNT,
              -1);

      final int processorCount = Runtime.getRuntime().availableProcessors();
      int coreThreadsCount;

      if (settingValue > 0) {
          coreThreadsCount = settingValue;
      } else {
          coreThreadsCount = Math.min( processorCount, CORETHREAD_MAXLIMIT );
      }
      
      oLog.trace( "getSchedulerCoreThreadsCount: settingValue: %s, processorCount: %s, coreThreadsCount: %s", settingValue, processorCount, coreThreadsCount );

      return coreThreadsCount;
  }

  public int getThreadTimeoutInSeconds() {
    // Returns -1 when the key is unset, and passes any configured value through without a range
    // check.
    int value = PREngineProvider.getExec().getSettings().getAsInt(THREAD_TIMEOUT_IN_SECONDS, -1);
    oLog.trace( "getThreadTimeoutInSeconds: settingValue: %s", value );
    return value;
  }
    
}
