package com.lanritec.belvarex.priv;

import com.lanritec.belvarex.priv.alert.Alert;
import com.lanritec.belvarex.priv.alert.AlertBuildContext;
import com.lanritec.belvarex.priv.alert.AlertBuilder;
import com.lanritec.belvarex.priv.alert.AlertSerializer;
import com.lanritec.belvarex.priv.alert.AlertStringOperationsHelper;
import com.lanritec.belvarex.priv.alert.BaseAlertBuildContext;
import com.lanritec.belvarex.priv.alert.DefaultAlertSerializer;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.logging.ContextMatchFilter;
import com.lanritec.belvarex.priv.logging.DenyAllFilter;
import com.lanritec.belvarex.priv.logging.RequestorAndThreadMatchFilter;
import com.lanritec.belvarex.priv.logging.StringMatchFilter;
import com.lanritec.belvarex.priv.logging.ThreadMatchFilter;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.priv.util.logging.SOAPAppenderPega;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.security.AccessController;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AsyncAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.SocketAppender;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.plugins.util.PluginManager;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.apache.logging.log4j.core.filter.CompositeFilter;
import org.apache.logging.log4j.core.filter.Filterable;
import org.apache.logging.log4j.core.filter.ThreadContextMapFilter;
import org.apache.logging.log4j.core.filter.ThresholdFilter;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.core.net.Protocol;
import org.apache.logging.log4j.core.util.KeyValuePair;
import org.apache.logging.log4j.message.ObjectMessage;
import org.apache.logging.log4j.message.SimpleMessage;
import org.apache.logging.log4j.status.StatusLogger;

public class LogHelper extends BaseAlertBuildContext implements ILogHelper, AlertBuildContext {
	private static final String VERSION = ModuleVersion.register("$Id: LogHelper.java 207693 2016-08-11 23:17:59Z devuser $");
	
	private ILogHelper actualLogHelper=null;
	private enum ThrottleStatus
	{
		THROTTLED,
		NOTIFICATION,
		NONE
	}
	private static final String INFO_NOT_AVAILABLE = "NA";
	
    //
    // static variable
    //
    private static boolean initialized = false;
    private static boolean hasShutDown = false;
    
    private final static String gFQCN = LogHelper.class.getName();
    private final static String NAME_ASYNC_APPENDER = "RASYNC";

    private static boolean mAlertsEnabled = false;
    private static boolean mExceptionAlertsEnabled = false;

    private static int mAlertNumber = 0;
    private static int mMaxAlertCountInTimePeriod = -1;
    private static int mMaxAlertCountTimePeriodMinutes = -1;
    private static boolean developerAlertsEnabled = false;
    private static final int DEFAULT_ALERT_VERSION = 8;
    private static LoggerContext loggerContext = null;
    private Logger theLogger = null;
    private static boolean mPega0031Enabled = true;

	static final String SECURITY = "security";
	static final String PERFORMANCE = "performance";
	static final String EXCEPTION = "exception";
	
	private static final String ALERT = "Alert";
	private static final String HEALTH = "Health";

    private static ConcurrentMap<String, String> mAlertLabels = null;
    private static ConcurrentMap<String, ThrottleData> mThrottleData =null;
    
    // Appenders added at runtime rather than from the configuration file
    private static ConcurrentMap<String, Appender> dynamicAppenders = new ConcurrentHashMap<String, Appender>(4);
    // Parameters of the last initializeAESAppenders call, reused when it is called again (e.g. from reset)
    private static String mAltSOAPURL = null;
    private static String mCookie = null;
    private static Integer  mConnectionTimeout;
    private static Integer mSocketTimeout;
        
    // Count of alerts per message ID
    private static volatile ConcurrentHashMap<String, AtomicInteger> alertsMap = new ConcurrentHashMap<String, AtomicInteger>();
    public static boolean mBlocking = false;
    public static int mBufferSize = 512;
    
    final Level ALERTLEVEL = Level.forName("ALERT",50);
    
    private static final AlertSerializer ALERT_SERIALIZER = new DefaultAlertSerializer();
    public LogHelper(Class component) {
        this(component.getName());
    }
    
    /**
     * The constructor runs logging initialization once per JVM before it asks for the logger. If
     * LogManager fails with NullPointerException, theLogger stays null and later log calls on this
     * instance will fail.
     */
    public LogHelper(String component) {

    	// actualLogHelper is never assigned in this class, so this check never returns early.
    	if(actualLogHelper!=null)
    		return;
       if (!initialized) {
           init();
       }
    
		try {
			theLogger = (Logger) LogManager.getLogger(component);
		} catch (NullPointerException npe) { // If unable to initialize logging, just continue.
		}

	}

    
    public static LogHelper forMobile()
    {
    		return new LogHelper("com.lanritec.MobileLogger");
    }
    
    public static LogHelper forMobileBuild()
    {
    		return new LogHelper("com.lanritec.MobileBuildLogger");
    }
    
    /**
     * Add a socket appender for remote logging on the given host and port.
     * @param remoteHost Host name of remote listening station.
     * @param remotePort Port number on which the remote listening station is receiving events.
     * @param filter String to match in 'stack' context item. Specify null or "*" to allow all messages to pass through.
     * @return True if successful, false otherwise.
     */
	public static synchronized boolean addSocketAppender(String remoteHost, String remotePort, String filter) {
		SocketAppender sa = addSocketAppender(remoteHost, remotePort);
		if (sa==null) {
			return false;
		}

		// Set any filter if necessary
		if ((filter!=null) && (filter.length() > 0) && (!filter.equals("*"))) {
			ContextMatchFilter contextFilter = new ContextMatchFilter();;
			contextFilter.setTagToMatch("stack");
			contextFilter.setStringToMatch(filter);
			sa.addFilter(contextFilter);
			
			StringMatchFilter smFilter = new StringMatchFilter();
			smFilter.setStringToMatch(filter);
			sa.addFilter(smFilter);
			
			sa.addFilter( new DenyAllFilter() );   // Add dead-end filter.
		}

		System.out.println("Added remote logger for " + remoteHost + "(" + remotePort + ") with filter '" + filter + "'.");
		return true;
	}

    /**
     * Add a socket appender for remote logging on the given host and port using the specified Thread.
     * @param remoteHost Host name of remote listening station.
     * @param remotePort Port number on which the remote listening station is receiving events.
     * @param thread Thread to use.
     * @return True if successful, false otherwise.
     */
	public static synchronized boolean addSocketAppender(String remoteHost, String remotePort, Thread thread) {
		SocketAppender sa = addSocketAppender(remoteHost, remotePort);
		if (sa==null) {
			return false;
		}
		
		String threadName = thread.getName();

		// Set any filter necessary
		if (true) {
			ThreadMatchFilter threadFilter = new ThreadMatchFilter();
			threadFilter.setNameToMatch(threadName);
			sa.addFilter(threadFilter);
			sa.addFilter( new DenyAllFilter() );   // Add dead-end filter.
		}

		System.out.println("Added remote logger for " + remoteHost + "(" + remotePort + ") on thread '" + threadName + "'.");
		return true;
	}

	// Does the work of adding a Socket Appender
    private static SocketAppender addSocketAppender(String remoteHost, String remotePort) {
    	Logger rootLogger = (Logger)LogManager.getRootLogger();

		if ((remoteHost==null) || (remotePort==null)) {
			rootLogger.error("Unable to add new socket appender for remote logging. Remote host and remote port parameters cannot be null.");
			return null;
		}

		// Port number as an int
		int port = 0;
		try {
			port = Integer.parseInt(remotePort);
		}
		catch (NumberFormatException nfe) {
			rootLogger.error("Unable to add new socket appender for remote logging. Could not interpret port number [" + remotePort + "].", nfe);
			return null;
		}
		  LoggerContext ctx = LoggerContext.getContext(false);
	       Configuration config = ctx.getConfiguration();
		try {

			// Appenders are keyed "SA:host:port", and listSocketAppenders relies on that prefix.
			// Adding the same host and port again replaces the appender that is already there.
			String appenderName = "SA:" + remoteHost + ":" + remotePort;

			
		
		  Map<String, Appender> mapAppenders = config.getAppenders();
	       
		// Check for asynchronous appender
		AsyncAppender aa = (AsyncAppender)mapAppenders.get(NAME_ASYNC_APPENDER);
		
		if (aa!=null) {
			String[] refAppenders = aa.getAppenderRefStrings();

			for (String name : refAppenders) {
				// Before we add, remove any existing appender with the same name
				if (name.equalsIgnoreCase(appenderName)) {
					Appender appender = mapAppenders.remove(name);
					if (appender!=null)
					 appender.stop();
				}
			}
		}
		 // Connect and reconnect delays are 5000 ms. The socket appender is always reached through
		 // the RASYNC async wrapper.
		 SocketAppender sa = SocketAppender.createAppender (remoteHost, port, Protocol.TCP, null, 5000, 5000, true, appenderName, true, true, null, null, false, config);
			
			if (sa==null){
				rootLogger.error("Unable to create new SocketAppender.");
				return null;
			}
			
			sa.start();
			config.addAppender(sa);

			// Add to asynchronous appender
			
			// If there is not yet an asynchronous appender, need to create one
			if (aa==null) {
		         AppenderRef ref = AppenderRef.createAppenderRef(sa.getName(), null, null);
		         AppenderRef[] refs = new AppenderRef[] {ref};
		         aa = AsyncAppender.createAppender(refs, null, false, 0, 10, NAME_ASYNC_APPENDER, true, null, config, true); 
				aa.start();
				config.addAppender(aa);
				rootLogger.addAppender(aa);
			}
			else {
				ArrayList<AppenderRef> listRefs = new ArrayList<AppenderRef>();
				
				// Add reference to socket appender
				 AppenderRef ref = AppenderRef.createAppenderRef(sa.getName(), null, null);	
				listRefs.add(ref);

				// Add references to other appenders
				String[] refAppenders = aa.getAppenderRefStrings();
				for (String name : refAppenders) {
					ref = AppenderRef.createAppenderRef(name, null, null);	
					listRefs.add(ref);
				}
				// Stop asynch appender before changing it
				aa.stop();
				// Explicitly remove it from the appenders map as we'll be replacing it
				mapAppenders.remove(NAME_ASYNC_APPENDER);
				AppenderRef[] refs = new AppenderRef[listRefs.size()];
				aa = AsyncAppender.createAppender(listRefs.toArray(refs), null, false, 0, 
						10, NAME_ASYNC_APPENDER, true, null, config, true);
				aa.start();
				config.addAppender(aa);
					rootLogger.addAppender(aa);
			}

	        return sa;
    }
    catch ( Throwable th ) {
	    	th.printStackTrace();
        rootLogger.error("Unable to add new SocketAppender.", th);
    }

    return null;
    }
    
    /**
     * Remove a previously added socket appender.
     * @param remoteHost Name of host on which remote listener resides.
     * @param remotePort Port number on which remove listener resides.
     * @return True if successful, false otherwise.
     */
    public static synchronized boolean removeSocketAppender(String remoteHost, String remotePort) {
    	Logger rootLogger = (Logger)LogManager.getRootLogger();

		if ((remoteHost==null) || (remotePort==null)) {
			rootLogger.error("Unable to add new socket appender for remote logging. Remote host and remote port parameters cannot be null.");
			return false;
		}

		// Validate the port number
		try {
			Integer.parseInt(remotePort);
		}
		catch (NumberFormatException nfe) {
			rootLogger.error("Unable to add new socket appender for remote logging. Could not interpret port number [" + remotePort + "].", nfe);
			return false;
		}


    	try {
    		  LoggerContext ctx = LoggerContext.getContext(false);
    	       Configuration config = ctx.getConfiguration();
    		Appender appender = null;

			String appenderName = "SA:" + remoteHost + ":" + remotePort;

			  Map<String, Appender> mapAppenders = config.getAppenders();
			AsyncAppender aa = (AsyncAppender)mapAppenders.get(NAME_ASYNC_APPENDER);

			if (aa==null) {
				return false;
			}

			String[] refAppenders = aa.getAppenderRefStrings();

			for (String name : refAppenders) {
				// Find the matching socket appender
				if (name.equalsIgnoreCase(appenderName)) 
				{
					appender = mapAppenders.remove(name);
					// Close the socket stream before it is removed
					if(appender!=null)
					{  
					appender.stop();
					System.out.println("Removed remote logger for " + remoteHost + "(" + remotePort + ").");
					return true;
					}
			}
			}

			return false;
    	}
    	catch (RuntimeException re) {
    		rootLogger.warn("Unable to access ASYNC appender to remove child appender.", re);
    		return false;
    	}
    }

    /**
     * Remove all previously added socket appenders.
     * @return True if successful, false otherwise.
     */
    public static synchronized boolean removeAllSocketAppenders() {
    	Logger rootLogger = (Logger)LogManager.getRootLogger();
    	
    	try {
    		
    		  LoggerContext ctx = LoggerContext.getContext(false);
  	       Configuration config = ctx.getConfiguration();
  		

			  Map<String, Appender> mapAppenders = config.getAppenders();
    		// Check for asynchronous appender
    		AsyncAppender aa = (AsyncAppender)mapAppenders.get(NAME_ASYNC_APPENDER);

    		if (aa==null) {
    			return false;
    		}

    			String[] refAppenders = aa.getAppenderRefStrings();
    			Appender appender;

    			// Each child appender is stopped before RASYNC is removed, so no open sockets are
    			// left behind. True is returned even when the access fails.
    			for (String name : refAppenders) {
    				// Close the socket stream before it is removed
    			appender = mapAppenders.remove(name);
    			if(appender!=null)
    				appender.stop();
    			}

    	    	aa.stop();

    			 mapAppenders.remove(NAME_ASYNC_APPENDER);
    	}
    	catch (RuntimeException re) {
    		rootLogger.warn("Unable to access ASYNC appender to remove child appender.", re);
    	}

    	System.out.println("Removed *all* remote loggers.");
		return true;
    }

    /**
     * Return a list of socket appenders (remote loggers) connected to this server.
     * @return List of socket appenders used for remote logging.
     */
    public static synchronized List listSocketAppenders() {
    	Logger rootLogger = (Logger)LogManager.getRootLogger();
    	List list = new ArrayList();
    	try {
    		
    		  LoggerContext ctx = LoggerContext.getContext(false);
    	    Configuration config = ctx.getConfiguration();
    		

			 Map<String, Appender> mapAppenders = config.getAppenders();
    		// Check for asynchronous appender
    		AsyncAppender aa = (AsyncAppender)mapAppenders.get(NAME_ASYNC_APPENDER);

    		if (aa==null)
    			return list;

    		String[] refAppenders = aa.getAppenderRefStrings();
    		
    		for (String name : refAppenders) {
    			// Only socket appenders are listed. The 3-character "SA:" prefix is stripped. For
    			// example, "SA:host:4560" is shown as "host:4560".
    			if (name.startsWith("SA:")) {
    				// Look up the socket appender, falling back to the configuration
    				  SocketAppender sa = (SocketAppender)mapAppenders.get(name);
		    		  if ( sa == null )
		    		  {
		    			  sa = (SocketAppender)config.getAppender(name);
		    			  if ( sa == null )
		    				  continue;
		    		  }
    				if (!sa.isStopped()) {
    					// Get any filters for this appender
    					String filterStr = null;
    					Filter filter = sa.getFilter();
    					if (filter instanceof CompositeFilter) {
    						List<Filter> filters =  ((CompositeFilter) filter).getFilters();
    						for (Filter filterTmp : filters ) {
    							if (filterTmp instanceof ThreadMatchFilter) {
    								filterStr = ((ThreadMatchFilter)filterTmp).getNameToMatch();
    								break;
    							}
    							else if (filterTmp instanceof StringMatchFilter) {
    								filterStr = ((StringMatchFilter)filterTmp).getStringToMatch();
    								break;
    							}
    						}
    					}
    					else if (filter instanceof ThreadMatchFilter) {
    						filterStr = ((ThreadMatchFilter)filter).getNameToMatch();
    					}
    					else if (filter instanceof StringMatchFilter) {
    						filterStr = ((StringMatchFilter)filter).getStringToMatch();
    					}

    					// Add to list
    					if (filterStr!=null)
    						list.add(name.substring(3) + " [" + filterStr + "]");
    					else
    						list.add(name.substring(3));
    				}
    			}
    		}
    	}
    	catch (RuntimeException re) {
    		re.printStackTrace();
    		rootLogger.error("Unable to compile list of appenders.", re);
    	}

    	return list;
    }

    // Initializes logging once, unless logging has been shut down
    private synchronized static void init() {
        // init runs at most once. After shutdown, hasShutDown blocks re-initialization for good.
        if (initialized) {
            // Already initialized
            return;
        }
        
        if ( hasShutDown == true )
        	return;
        
       initialized = true;

   
       String silentDesired = System.getProperty("belvarex.initialization");
       boolean silent = "silent".equalsIgnoreCase(silentDesired);
       if ( !silent )
    	   System.out.println("Current \"user.dir\" (default directory) is: " + System.getProperty("user.dir"));

    	   // Default pega.logdir to pega.tmpdir, or else to user.dir
    	   if(System.getProperty("pega.logdir") == null){
    		   if(System.getProperty("pega.tmpdir") != null){
    			   System.setProperty("pega.logdir", System.getProperty("pega.tmpdir"));
    			   System.out.println("Setting pega.logdir to pega.tmpdir");
    		   }else{
    			   System.setProperty("pega.logdir", System.getProperty("user.dir"));
    			   System.out.println("Setting pega.logdir to user.dir");
    		   }
    	   }

    	   System.out.println("Current pega.logdir is: " + System.getProperty("pega.logdir"));
    	   
       
       ConfigFinder.ReturnValues theResult = null;
       theResult = ConfigFinder.searchStreamAndInfo( "belvarex.logging.configuration",
                                                  "prlog4j2",
                                                  "xml",
                                                  "BelvaRex logging configuration" );
       URL urlConfig = ( theResult == null ? null : theResult.getURL() );
       InputStream stream = ( theResult == null ? null : theResult.getStream() );
       try {
           
           // Under a security manager, the configuration is loaded inside doPrivileged so log4j
           // can read the files and create appenders.
           if ( System.getSecurityManager() == null )
               _initLogging_privact(urlConfig,stream);
           else
               AccessController.doPrivileged(new LogHelperClosure(urlConfig, stream));

            ConfigFinder.ReturnValues oldLogConfig = null;
          
            oldLogConfig = ConfigFinder.searchStreamAndInfo( "belvarex.logging.configuration",
                    												"prlogging",
                                                                    "xml",
                                                                    "BelvaRex old logging configuration" );
            
            // oldLogConfig is dereferenced without a null check. The surrounding catch turns any
            // failure here into a console message only.
            if(oldLogConfig.mFile != null || oldLogConfig.mURL != null)
            	   System.out.println("WARNING:- prlogging.xml is no longer supported in this version of prpc");
           
       } catch (Exception e) {
    	   System.err.println("Unable to initialize logging subsystem, " + e.getMessage());
       }
       
     
    }
    
    // Initializes log4j2 from the located prlog4j2.xml configuration.
    protected static void _initLogging_privact(URL aConfig, InputStream stream) 
    {
    	// With no configuration URL, loggerContext stays null. Code that later uses it, such as
    	// initializeAESAppenders or getAppenders, will then fail.
    	if (aConfig == null)
    	{
    		System.err.println("Unable to locate prlog4j2.xml");
    		System.err.println("This is indicative of a problem in your BelvaRex setup, possibly the deployment layout, the descriptors, J2SE security policy or the classloaders");
    		System.err.println("Attempting to apply default settings");
    		return;
    	}       

		// Setup plugin packages so log4j2 can find custom appenders/filters/layouts configured in prlog4j2.xml
		ArrayList<String> packages = new ArrayList<String>();
		packages.add("com.lanritec.belvarex.priv.util.");
		packages.add("org.apache.logging.log4j.core.layout");
		
		PluginManager.addPackages(packages);
		ConfigurationSource configSource = new ConfigurationSource(stream, aConfig);
       XmlConfiguration xmlConfig = new XmlConfiguration(null, configSource);
       loggerContext =Configurator.initialize (xmlConfig );
      
	}

    /**
     * Initialize the AES Appenders
     * @param aAltSOAPUrl
     */
    public static boolean initializeAESAppenders(String aAltSOAPUrl)
    {
		// This reuses the cookie and timeouts saved by the last full call, so reset can rebuild
		// the AES appenders with the same settings.
		return initializeAESAppenders(aAltSOAPUrl, mCookie, mConnectionTimeout, mSocketTimeout);
    }

    /**
     * Initialize the AES Appenders
     * @param aAltSOAPUrl
     * @param cookie
	 * @param connectionTimeout
	 * @param socketTimeout
     */
    public static boolean initializeAESAppenders(String aAltSOAPUrl, String cookie, 
		    Integer connectionTimeout, Integer socketTimeout)
    {
    		ClipboardPage pdcConfiguration = null;
    		PRThread thr = ThreadContainer.get();
    		// A thread that has been destroyed is not used for the database lookup.
    		thr = (thr == null) ? null : (((PegaThread)thr).isDestroyed() ? null : thr);
    		if (thr != null) 
    		{
    			StringMap keys = new HashStringMap();
    			keys.putString("pxObjClass", "Data-Admin-System-PDCConfiguration");
    			keys.putString("Clustername", "pega");
    			try {
    				Database db = thr.getDatabase();
    				// The PDC configuration is optional. A database error just leaves it null, and
    				// then credentials stay empty.
    				pdcConfiguration = db.open(keys, false);
    			} catch (DatabaseException e) {}
    		}
        
       
        mAltSOAPURL = aAltSOAPUrl;
        mCookie = cookie;
		mConnectionTimeout = connectionTimeout;
		mSocketTimeout = socketTimeout;
        // An empty URL falls back to the stored PDC URL. With neither available, nothing is
        // configured.
        if (StringUtils.isBlank(mAltSOAPURL))
        {
        	if (pdcConfiguration == null)
        		return false;
        	mAltSOAPURL = pdcConfiguration.getString(".pyPDCSOAPURL");
        	
        }
        
        String userName = "";
        String password = "";
       		
        if (pdcConfiguration != null)
        {
        	userName = pdcConfiguration.getString(".pySOAPUsername");
        	password = pdcConfiguration.getString(".pySOAPPassword");
        }

        try
        {
    		Logger rootLogger = (Logger)LogManager.getRootLogger();

	       Configuration config = loggerContext.getConfiguration();

		  Map<String, Appender> mapAppenders = config.getAppenders();
    		AsyncAppender asyncAES = null;
    		AsyncAppender asyncAlert = null;
    		AsyncAppender asyncHealth = null;
    		SOAPAppenderPega alert = null;
    		SOAPAppenderPega health = null;
    		asyncAES = (AsyncAppender)mapAppenders.get("AES-ASYNC");
    		asyncAlert = (AsyncAppender)mapAppenders.get("ALERT-ASYNCAES");
    		asyncHealth = (AsyncAppender)mapAppenders.get("HEALTH-ASYNCAES");
	         alert = (SOAPAppenderPega)mapAppenders.get("AES-ALERT-MSG");
	         health = (SOAPAppenderPega)mapAppenders.get("AES-HEALTH-MSG");
        	 if (!StringUtils.isBlank(mAltSOAPURL))
             {
        	 			// The AES-ASYNC appender from the configuration is detached from the root
        	 			// logger and set to null here, so a fresh one is built below.
        	 			if (asyncAES != null)
        	 			{
        	 				rootLogger.removeAppender(asyncAES);
        	 				asyncAES = null;
        	 			}
        	 			
        	 			if (alert == null)
        	 			{
        	 				Map<String,String> appParams = getAppendParams(ALERT);
        	 				appParams.put("altURL", mAltSOAPURL);
        	 				appParams.put("userName",userName);
        	 				appParams.put("password", password);
        	 				appParams.put("cookie", mCookie);
        	 				if (connectionTimeout != null)
							appParams.put("connectionTimeout", connectionTimeout.toString());
        	 				if (socketTimeout != null)
							appParams.put("socketTimeout", socketTimeout.toString());
        	 				alert = createAESAppenders(appParams);
        	 			}
        	 			else
        	 			{
			    			alert.setUserName(userName);
			    			alert.setPassword(password);
			    			alert.setCookie(mCookie);
			    			alert.setConnectionTimeout(connectionTimeout);
			    			alert.setSocketTimeout(socketTimeout);
        	 				alert.initialize(mAltSOAPURL, true);
        	 			}
        	 			
        	 			if (health == null)
        	 			{
        	 				Map<String,String> appParams = getAppendParams(HEALTH);
        	 				appParams.put("altURL", mAltSOAPURL);
        	 				appParams.put("userName",userName);
        	 				appParams.put("password", password);
        	 				appParams.put("cookie", mCookie);
        	 				if (connectionTimeout != null)
							appParams.put("connectionTimeout", connectionTimeout.toString());
        	 				if (socketTimeout != null)
							appParams.put("socketTimeout", socketTimeout.toString());
        	 				health = createAESAppenders(appParams);
        	 			}
        	 			else
        	 			{
			    			health.setUserName(userName);
			    			health.setPassword(password);
			    			health.setCookie(mCookie);
			    			health.setConnectionTimeout(connectionTimeout);
			    			health.setSocketTimeout(socketTimeout);
        	 				health.initialize(mAltSOAPURL,true);
        	 			}
        	 			// The alert and health async appenders that createAESAppenders makes are
        	 			// held in dynamicAppenders, not in the configuration's map.
        	 			if ((asyncAlert == null) && (dynamicAppenders != null))
            				asyncAlert = (AsyncAppender)dynamicAppenders.get("ALERT-ASYNCAES");
        	 			if ((asyncHealth == null) && (dynamicAppenders != null))
            				asyncHealth = (AsyncAppender)dynamicAppenders.get("HEALTH-ASYNCAES");
        	 			
        	 			if ( (asyncAlert == null) || (asyncHealth == null) 
        	 					 || (alert == null) || (health == null) ) 
        	 			{
        	 				StatusLogger.getLogger().error("Error while initializing AES appenders");
        	 				return false;
        	 			}
        	 		        
        	 			if (asyncAES == null) 
        	 			{
    		         ArrayList<AppenderRef> listRefs = new ArrayList<AppenderRef>();
    		 		
    		 		
    		         AppenderRef ref1 = AppenderRef.createAppenderRef("ALERT-ASYNCAES",
                                  null, null); 
    		         AppenderRef ref2 = AppenderRef.createAppenderRef("HEALTH-ASYNCAES",
                                  null, null); 
    		         listRefs.add(ref1);
    		         listRefs.add(ref2);
    		         AppenderRef[] refs = new AppenderRef[listRefs.size()];
    		          AsyncAppender asyncApp = AsyncAppender.createAppender(listRefs.toArray(refs),  null, mBlocking, 0, mBufferSize, "AES-ASYNC", true,null,config,true );	        
    		        
                    // DenyAllFilter on AES-ASYNC keeps ordinary root-logger events out. AES
                    // traffic is instead written straight to the named async appenders through
                    // logToSpecifiedAppender.
                    asyncApp.addFilter( new DenyAllFilter() ); 
    		  
    		         asyncApp.start();
    		         
    		         config.addAppender( asyncApp );
    				
    		          LoggerConfig rootLoggerCfg = config.getLoggerConfig("");
    		          rootLoggerCfg.addAppender(asyncApp,null, null);
    		          
    			     // The SOAP appenders are reinitialized with the URL only after AES-ASYNC is
    			     // in place.
    			     alert.initialize( mAltSOAPURL,true );
    			     health.initialize( mAltSOAPURL,true );
        	 			}
        	 			
        	 			return true;
             }
             else
             {
            	 // A blank URL tears down the AES routing and clears dynamicAppenders, so
            	 // validateDynamicAppender then reports false and alerts stop going to AES.
            	 if (alert != null)
            		 rootLogger.removeAppender(alert);
            	 if (health != null)
            		 rootLogger.removeAppender(health);
            	 if (asyncAlert != null)
            		 rootLogger.removeAppender(asyncAlert);
        	   	if (asyncHealth != null)
 				   rootLogger.removeAppender(asyncHealth);
        	   	if (asyncHealth != null)
 				   rootLogger.removeAppender(asyncHealth);
        	   	if (dynamicAppenders != null)
        	   		dynamicAppenders.clear();
        	   	return false;
             }
        }
        catch (Exception e)
        {
        		StatusLogger.getLogger().error("Exception while initializing AES appenders", e);
        		return false;
        }
       
    }

    /**
     * Get a dynamic or configuration based appender
     * @param aAppenderName
     * @return
     */
    private Appender getAppenderByName(String aAppenderName)
    {
    		Appender retAppender = dynamicAppenders.get(aAppenderName);
    		if (retAppender == null)
    		{
    			Configuration config = loggerContext.getConfiguration();
    			Map<String, Appender> mapAppenders = config.getAppenders();
    			
    			retAppender = mapAppenders.get(aAppenderName);
    		}
    		return retAppender;
    }
    
  
    // Does the work of creating new  Appenders such as AES Appenders
    private static SOAPAppenderPega createAESAppenders(Map<String,String> appParams) 
    {

     try {
    	
    	  LoggerContext ctx = LoggerContext.getContext(false);
	         Configuration config = ctx.getConfiguration();
	         // A fixed value of 15000 is passed to the appender's factory.
	         SOAPAppenderPega sa = SOAPAppenderPega.createAppender(appParams.get("appenderName"), PatternLayout.newBuilder().withPattern(appParams.get("Layout")).build() , null, appParams.get("altURL"), appParams.get("userName"),appParams.get("password"), appParams.get("Mode"), true, true, true, 15000);
	         sa.setCookie(appParams.get("cookie"));
     	if (appParams.get("connectionTimeout") != null)
     	sa.setConnectionTimeout(IntegerPool.get((String)appParams.get("connectionTimeout")));
     	if (appParams.get("socketTimeout") != null)
     	sa.setSocketTimeout(IntegerPool.get((String)appParams.get("socketTimeout")));
	        
	        sa.start();
	        
	        config.addAppender( sa );
	     
	        ArrayList<AppenderRef> listRefs = new ArrayList<AppenderRef>();
		// Now create the asynch appender that references this one.
	       AppenderRef ref = AppenderRef.createAppenderRef(sa.getName(), null, null); 
	        listRefs.add(ref);
		
     List<KeyValuePair> filterValues = new ArrayList<>();
     filterValues.add(new KeyValuePair("alertType", "security"));
     KeyValuePair[] tmp = filterValues.toArray(new KeyValuePair[filterValues.size()]);
        // The async wrapper accepts events at or above ALERT. The ThreadContextMapFilter added
        // after it then denies any event whose alertType is security.
        ThresholdFilter levelMF = ThresholdFilter.createFilter(Level.getLevel("ALERT"), Filter.Result.ACCEPT, 
        		Filter.Result.NEUTRAL);
		// Keep security alerts away from this appender
		ThreadContextMapFilter tcMF = ThreadContextMapFilter.createFilter(tmp,"or",Filter.Result.DENY,Filter.Result.NEUTRAL);
		 
    	AsyncAppender asyncApp = AsyncAppender.createAppender(listRefs.toArray(new AppenderRef[0]),  null, mBlocking, 0, mBufferSize,  appParams.get("asyncApp"), true,null,config,true);
    	asyncApp.addFilter(levelMF);
    	asyncApp.addFilter(tcMF);
		asyncApp.start();
       
        
        config.addAppender( asyncApp );
        
        
       //Start Capturing these Appenders now
        	if(dynamicAppenders != null)
        	{
        		dynamicAppenders.put(asyncApp.getName(), asyncApp);
        		dynamicAppenders.put(sa.getName(), sa);
        	}
        	
		return sa;
     } catch (Exception e) {
    	  StatusLogger.getLogger().error("Failed adding dynamic AES appenders");
    	  e.printStackTrace();
     }
	return null;   
    }

    // Get parameters for AES appender type
    private static Map<String,String> getAppendParams(String type)
    {
    	Map<String,String> appParams = new HashMap<String,String>();
    	if (ALERT.equals(type))
    	{
    		appParams.put("type",ALERT);
    		appParams.put("asyncApp","ALERT-ASYNCAES") ;
    		appParams.put("appenderName","AES-ALERT-MSG") ;
    		appParams.put("Mode", "ALERT") ;
    		appParams.put("Layout", "%m%n");
    		return appParams;
    	} else if (HEALTH.equals(type))
    	{
    		appParams.put("type",HEALTH);
    		appParams.put("asyncApp","HEALTH-ASYNCAES") ;
    		appParams.put("appenderName","AES-HEALTH-MSG") ;
    		appParams.put("Mode", "Mode") ;
    		appParams.put("Layout", "%m%n");
    		return appParams;
    	}
    	// Any type other than Alert or Health returns null. The callers pass only those two
    	// constants.
    	return null;
    }
    /**
     * Reset the logging subsystem.
     */
    public static synchronized void reset() 
    {
        ConfigFinder.ReturnValues theResult = null;
        theResult = ConfigFinder.searchStreamAndInfo( "belvarex.logging.configuration",
                                                   "prlog4j2",
                                                   "xml",
                                                   "BelvaRex logging configuration" );
        
        URL urlConfig = ( theResult == null ? null : theResult.getURL() );
        InputStream stream = ( theResult == null ? null : theResult.getStream() );
   
        try 
        {
            
            if (urlConfig != null) 
            {
            	// Save a copy of Log4j2 ThreadContext values and then clear them
            	Map<String, String> mapContext = ThreadContext.getImmutableContext();
            	ThreadContext.clearAll();
            	
            	ConfigurationSource configSource = new ConfigurationSource(stream, urlConfig);
                // Reload logging from the located configuration
                XmlConfiguration xmlConfig = new XmlConfiguration(loggerContext, configSource);
                Configurator.initialize(xmlConfig );
               ( (LoggerContext) LogManager.getContext(false)).start(xmlConfig);
                ( (LoggerContext) LogManager.getContext(false)).updateLoggers();
                
                // Restore the saved ThreadContext values
                restoreContextToPreviousState(mapContext);
            }

        } catch (Exception ex) 
        {
        	System.out.println("Exception while Log Reset" + ex.toString());
            // urlConfig is non-null here only if the failure happened after the null check. An
            // earlier failure with a null URL would throw again inside this handler.
            System.out.println("Unable to reload configuration file: " + urlConfig.toString());
        }
        
        // After a reload, the AES appenders are rebuilt from the last URL, because
        // configuration-based appenders were replaced.
        if (mAltSOAPURL != null)
        {
        		initializeAESAppenders(mAltSOAPURL);
        }
       
       
    }
    
    private static void restoreContextToPreviousState(Map<String, String> mapContext)
    {
    	if (mapContext.keySet() != null)
    	{
    		for (Map.Entry<String, String> entry : mapContext.entrySet()) 
    		{
    			String key = entry.getKey();
    			String value = entry.getValue();
    			ThreadContext.getContext().put(key, value);
    		}
    	}
    }

    /**
     * Is debug logging enabled for this context?
     */
    public boolean isDebugEnabled() { return theLogger.isDebugEnabled(); }

    /**
     * Is info logging enabled for this context?
     */
    public boolean isInfoEnabled() { return theLogger.isInfoEnabled(); }

    /**
     * Is trace logging enabled for this context?
     */
    public boolean isTraceEnabled() { return theLogger.isTraceEnabled(); }

    /**
     * Is warn logging enabled for this context?
     */
    public boolean isWarnEnabled() { return theLogger.isWarnEnabled(); }

    /**
     * Is alert logging enabled for this context?
     */
    public boolean isAlertEnabled() {
        return theLogger.isEnabled(Level.getLevel("ALERT"));
    }

    /**
     * Log a trace-level message using String.format()
     * @param format The format.
     * @param args   Arguments to the format.
     */
    public void trace(String format, Object... args) {
        if (isTraceEnabled())
            theLogger.trace(String.format(format, args));
    }

    /**
     * Log a trace-level exception using String.format() for the message.
     * 
     * @param throwable Exception to log.
     * @param format    The format for the displayed message.
     * @param args      Arguments to the format.
     */
    public void trace(Throwable throwable, String format, Object... args) {
        if (isTraceEnabled()) {
            String message = String.format(format, args);
            theLogger.trace(message, throwable);
            if (mExceptionAlertsEnabled) {
                doAlertException(throwable, message);
            }
        }
    }
    /**
     * Log a trace-level message only if trace-level logging is enabled.
     */
    public void trace(Object o) { if (isTraceEnabled()) theLogger.trace(o);  }

    /**
     * Log a trace-level error only if trace-level logging is enabled.
     */
    public void trace(Object o, Throwable t) {
        if (isTraceEnabled()) {
            theLogger.trace(o, t);
            if (mExceptionAlertsEnabled) {
                String message = getMessage(o);
                doAlertException(t, message);
            }
        }
    }

    /**
     * Log a debug-level message using String.format()
     * @param format The format.
     * @param args   Arguments to the format.
     */
    public void debug(String format, Object... args) {
        if (isDebugEnabled())
            theLogger.debug(String.format(format, args));
    }

    /**
     * Log a debug-level exception using String.format() for the message.
     * 
     * @param throwable Exception to log.
     * @param format    The format for the displayed message.
     * @param args      Arguments to the format.
     */
    public void debug(Throwable throwable, String format, Object... args) {
        // Debug logging never raises an exception alert, even when exception alerts are enabled.
        if (isDebugEnabled())
            theLogger.debug(String.format(format, args), throwable);
        // Do not generate an alert under debug-level logging
    }

    /**
     * Log a debug-level message only if debug-level logging is enabled.
     */
    public void debug(Object o) { if (isDebugEnabled()) theLogger.debug(o); }

    /**
     * Log a debug-level error only if debug-level logging is enabled.
     */
    public void debug(Object o, Throwable t) {
        if (isDebugEnabled())
            theLogger.debug(o, t);
        // Do not generate an alert under debug-level logging
    }

    /**
     * Log an "info" message using String.format().
     * @param format The format.
     * @param args   Arguments for the format.
     */
    public void info(String format, Object... args) {
        if (isInfoEnabled()) 
            theLogger.info(String.format(format, args));
    }

    /**
     * Log an "info" exception using String.format().
     * @param throwable Exception to log.
     * @param format    The format for the display message.
     * @param args      Arguments for the format.
     */
    public void info(Throwable throwable, String format, Object... args) {
        if (isInfoEnabled())
            theLogger.info(String.format(format, args), throwable);
    }

    /**
     * Log an "info" level message only when logging at 'info' level is enabled.
     */
    public void info(Object o) {
        if (isInfoEnabled())
            theLogger.info(o);
    }

    /**
     * Log an "info" level message only when logging at 'info' level is enabled.
     */
    public void info(Object o, Throwable t) {
        if (isInfoEnabled())
            theLogger.info(o, t);
    }
    
    /**
     * Force logging of an "info" message. This is used to log at 'info' level but
     * Log even if info is not enabled.
     * @param format The format.
     * @param args   Arguments for the format.
     */
    public void infoForced(String format, Object... args) {
    	
    	// The forced methods call logMessage directly, which skips the isXEnabled check. gFQCN
    	// makes the caller location point past this class.
    	SimpleMessage message = new SimpleMessage(String.format(format, args));
    	theLogger.logMessage(gFQCN, Level.INFO, null, message,null);
    }

    /**
     * Force logging of an "info" exception.
     * @param throwable Exception to log.
     * @param format    The format for the display message.
     * @param args      Arguments for the format.
     */
    public void infoForced(Throwable throwable, String format, Object... args) {
    	
    	SimpleMessage message = new SimpleMessage(String.format(format, args));
    	theLogger.logMessage(gFQCN, Level.INFO, null, message, throwable);
    }

    /**
     * Force logging of an "info" level message. This is used to log at 'info' level but
     * Log even if info is not enabled.
     */
    public void infoForced(Object o) {
    			ObjectMessage message = new ObjectMessage(o);
    			theLogger.logMessage(gFQCN, Level.INFO, null, message,null);
    }

    /**
     * Force logging of an "info" level message. This is used to log at 'info' level but
     * Log even if info is not enabled.
     */
    public void infoForced(Object o, Throwable t) {
    	
    			ObjectMessage message = new ObjectMessage(o);
    			theLogger.logMessage(gFQCN, Level.INFO, null, message,t);
    }

    /**
     * Log a "warn" message using String.format().
     * @param format The format.
     * @param args   Arguments for the format.
     */
    public void warn(String format, Object... args) {
        if (isWarnEnabled())
            theLogger.warn(String.format(format, args));
    }

    /**
     * Log a "warn" exception using String.format().
     * @param throwable Exception to log.
     * @param format    The format for the display message.
     * @param args      Arguments for the format.
     */
    public void warn(Throwable throwable, String format, Object... args) {
        if (isWarnEnabled()) {
            String message = String.format(format, args);
            theLogger.warn(message, throwable);
            if (mExceptionAlertsEnabled) {
                doAlertException(throwable, message);
            }
        }
    }

    /**
     * Log a "warn" level error only when logging at 'warn' level is enabled.
     */
    public void warn(Object o) {
        if (isWarnEnabled())
            theLogger.warn(o);
    }

    /**
     * Log a "warn" level error only when logging at 'warn' level is enabled.
     */
    public void warn(Object o, Throwable t) {
        if (isWarnEnabled()) {
            theLogger.warn(o, t);
            if (mExceptionAlertsEnabled) {
                String message = getMessage(o);
                doAlertException(t, message);
            }
        }
    }

    /**
     * Force logging of a "warn" message. This is used to log at 'warn' level but
     * Log even if warn is not enabled.
     * @param format The format.
     * @param args   Arguments for the format.
     */
    public void warnForced(String format, Object... args) {
    	
    	SimpleMessage message = new SimpleMessage(String.format(format, args));
    	theLogger.logMessage(gFQCN, Level.WARN, null, message,null);
    }

    /**
     * Force logging of a "warn" exception.
     * @param throwable Exception to log.
     * @param format    The format for the display message.
     * @param args      Arguments for the format.
     */
    public void warnForced(Throwable throwable, String format, Object... args) {
    	
    	String msg = String.format(format, args);
    	SimpleMessage message = new SimpleMessage(msg);
    	theLogger.logMessage(gFQCN, Level.WARN, null, message,throwable);
    	
        if (mExceptionAlertsEnabled) {
        	doAlertException(throwable, msg);
        }}

    /**
     * Force logging of a "warn" level message. This is used to log at 'warn' level but
     * Log even if warn is not enabled.
     */
    public void warnForced(Object o) {
    	
    	ObjectMessage message = new ObjectMessage(o);
    	theLogger.logMessage(gFQCN, Level.WARN, null, message,null);
    }

    /**
     * Force logging of a "warn" level message. This is used to log at 'warn' level but
     * Log even if warn is not enabled.
     */
    public void warnForced(Object o, Throwable t) {
    	
    	ObjectMessage message = new ObjectMessage(o);
    	theLogger.logMessage(gFQCN, Level.WARN, null, message,t);
    	
    	
        if (mExceptionAlertsEnabled) {
            String msg = getMessage(o);
            doAlertException(t, msg);
        }
    }

    /**
     * Log an error message using String.format().
     * @param format The format.
     * @param args   Arguments for the format.
     */
    public void error(String format, Object... args) {
        // Error and fatal log without a level check. Their throwable forms raise an exception
        // alert whenever those alerts are on.
        theLogger.error(String.format(format, args));
    }

    /**
     * Log an error exception using String.format().
     * @param throwable Exception to log.
     * @param format    The format for the display message.
     * @param args      Arguments for the format.
     */
    public void error(Throwable throwable, String format, Object... args) {
        String message = String.format(format, args);
        theLogger.error(message, throwable);
        if (mExceptionAlertsEnabled) {
            doAlertException(throwable, message);
        }
    }

    /**
     * Log an error message.
     */
    public void error(Object o) {
        theLogger.error(o);
    }

    /**
     * Log an error message.
     */
    public void error(Object o, Throwable t) {
        theLogger.error(o, t);
        if (mExceptionAlertsEnabled) {
            String message = getMessage(o);
            doAlertException(t, message);
        }
    }

    /**
     * Log a fatal exception using String.format().
     * @param format The format.
     * @param args   Arguments for the format.
     */
    public void fatal(String format, Object... args) {
        theLogger.fatal(String.format(format, args));
    }

    /**
     * Log a fatal exception using String.format().
     * @param throwable Exception to log.
     * @param format    The format for the display message.
     * @param args      Arguments for the format.
     */
    public void fatal(Throwable throwable, String format, Object... args) {
        String message = String.format(format, args);
        theLogger.fatal(message, throwable);
        if (mExceptionAlertsEnabled) {
            doAlertException(throwable, message);
        }
    }

    /**
     * Log a fatal message.
     */
    public void fatal(Object o) {
        theLogger.fatal(o);
    }

    /**
     * Log a fatal message.
     */
    public void fatal(Object o, Throwable t) {
        theLogger.fatal(o, t);
        if (mExceptionAlertsEnabled) {
            String message = getMessage(o);
            doAlertException(t, message);
        }
    }

    /**
     * Log a message using a specific log level.
     */
    public void log(Level logLevel, Object message) {
        theLogger.log(logLevel, message);
    }

    private String getMessage(Object message) {
        if (message != null) {
            return message.toString();
        }
        return "";
    }

    private void doAlertException(Throwable throwable, String message) {
        // Don't do anything if the throwable is null
        if (throwable == null) {
            return;
        }

        // Get the stack trace
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        String stackMessage = sw.toString();
        // If the stack already passes through the alert code, an alert raised while logging an
        // alert would produce another exception alert, and so on. Returning here cuts that chain.
        if (stackMessage.contains("com.lanritec.belvarex.priv.LogHelper.doAlert")) {
            // Avoid an infinite loop by not processing alerts of this class
            return;
        }

        // Produce EXCEPTION alert
        StringBuilder sb = StringBuilderFactory.acquire(stackMessage.length() + 256);
        sb.append("[MSG][").append(message).append("]");
        sb.append("[STACK][");
        sb.append(stackMessage);
        sb.append("]");

    		AlertEvent.newExceptionAlert(
                "EXCP0001",
                StringBuilderFactory.exchangeForString(sb)
            ).withThrowable(throwable)
    		    .withCurrentRequestor(true, true)
    		    .log(this);
    }

    /**
     * Static method returns unique alert number
     */
    private static synchronized int getAlertNumber() {
        // Alert numbers run from 0 to 9999 and then wrap. For example, after 9999 the next call
        // returns 0.
        if (mAlertNumber == 10000) {
            mAlertNumber = 0;
        }
        return mAlertNumber++;
    }

    /**
     * Static method to apply alert settings from the given option map.
     */
    public static synchronized void setAlertOptions(final Map aOptionMap) {
        if (aOptionMap == null)
            return;

       BaseAlertBuildContext.setAlertOptions(aOptionMap);
       
       alertOptionMap = aOptionMap;
        // Set values
        // Are alerts enabled at all?
        Boolean bIncludeAlertEnabledInfo = (Boolean) aOptionMap.get("alerts/enabled");
        if (bIncludeAlertEnabledInfo != null)
            mAlertsEnabled = bIncludeAlertEnabledInfo;

        Boolean bAlertPEGA0031Enabled = (Boolean) aOptionMap.get("alerts/streamOverwritten/enabled");
        if (bAlertPEGA0031Enabled != null) 
        		mPega0031Enabled = bAlertPEGA0031Enabled;
       
        Boolean bSendExceptionAlerts = (Boolean) aOptionMap.get("alerts/exceptionalerts/enabled");
        if (bSendExceptionAlerts != null) {
            mExceptionAlertsEnabled = bSendExceptionAlerts;
        }
        Boolean bGenerateV6Alert = (Boolean) aOptionMap.get("alerts/general/useV6Alert");
        String alertVersion = (String) aOptionMap.get("alerts/general/alertVersion");
        if (bGenerateV6Alert != null) {
            setAlertVersion(bGenerateV6Alert, alertVersion);
        }
        Boolean alwaysDisplayDeveloperAlerts = (Boolean) aOptionMap.get("alerts/general/alwaysDisplayDeveloperAlerts");
        if (alwaysDisplayDeveloperAlerts != null)
            developerAlertsEnabled = alwaysDisplayDeveloperAlerts;

        Integer maxAlertCountInTimePeriod = (Integer) aOptionMap.get("alerts/general/maxAlertCountInTimePeriod");
        if (maxAlertCountInTimePeriod != null)
            mMaxAlertCountInTimePeriod = maxAlertCountInTimePeriod;

        Integer maxAlertCountTimePeriodMinutes = (Integer) aOptionMap.get("alerts/general/maxAlertCountTimePeriodMinutes");
        if (maxAlertCountTimePeriodMinutes != null)
            mMaxAlertCountTimePeriodMinutes = maxAlertCountTimePeriodMinutes;

        // Throttling needs both a count and a period. If either is unset (-1), both are cleared
        // together so a half-configured pair never reaches throttleAlerts.
        if ((mMaxAlertCountInTimePeriod == -1) || (mMaxAlertCountTimePeriodMinutes == -1))
            mMaxAlertCountTimePeriodMinutes = mMaxAlertCountInTimePeriod = -1;
    }

    /**
     * Log a "performance" alert with no thread context and an optional
     * parameter Page.
     * @param aRequestor The requestor for the current operation.
     * @param aMessageID Message ID for the alert.
     * @param aMessage   Actual message text for the alert.
     * @param aObservedKPI Observed performance statistic (typically in milliseconds).
     * @param aThresholdKPI Threshold performance statistic (typically in milliseconds).
     * @param aParameterPageData Parameter Page to write to the alert as PARAM-x
     *        parameters or null to not add Parameter Page information.
     * @param aThrowable Optional throwable that represents the exception.
     */
    public void alert(PegaRequestor aRequestor, String aMessageID, String aMessage,
                      long aObservedKPI, long aThresholdKPI,
                      StringMap aParameterPageData, Throwable aThrowable) {
        AlertEvent
            .newPerformanceAlert(aMessageID, aMessage, aObservedKPI, aThresholdKPI)
        		.withThrowable(aThrowable)
            .withParameterPage(aParameterPageData)
            .withCustomRequestor(aRequestor, true, true)
            .log(this);
    }

    /**
     * Log a "performance" alert with no thread context.
     * @param aRequestor The requestor for the current operation.
     * @param aMessageID Message ID for the alert.
     * @param aMessage   Actual message text for the alert.
     * @param aObservedKPI Observed performance statistic (typically in milliseconds).
     * @param aThresholdKPI Threshold performance statistic (typically in milliseconds).
     * @param aThrowable Optional throwable that represents the exception.
     */
    public void alert(PegaRequestor aRequestor, String aMessageID, String aMessage,
                      long aObservedKPI, long aThresholdKPI,
                      Throwable aThrowable) {
        AlertEvent
            .newPerformanceAlert(aMessageID, aMessage, aObservedKPI, aThresholdKPI)
        		.withThrowable(aThrowable)
            .withCustomRequestor(aRequestor, true, true)
            .log(this);
    }

    /**
     * Log a "performance" alert in the current request context.
     * @param aMessageID Message ID for the alert.
     * @param aMessage   Actual message text for the alert.
     * @param aObservedKPI Observed performance statistic (typically in milliseconds).
     * @param aThresholdKPI Threshold performance statistic (typically in milliseconds).
     * @param aThrowable Optional throwable that represents the exception.
     */
    public void alert(String aMessageID, String aMessage,
                      long aObservedKPI, long aThresholdKPI,
                      Throwable aThrowable) {
        AlertEvent
            .newPerformanceAlert(aMessageID, aMessage, aObservedKPI, aThresholdKPI)
        		.withThrowable(aThrowable)
            .withCurrentRequestor(true, true)
            .log(this);
    }

 	/**
     * Log a "performance" alert in the current request context.
     * @param aMessageID Message ID for the alert.
     * @param aMessage   Actual message text for the alert.
     * @param aObservedKPI Observed performance statistic (typically in milliseconds).
     * @param aThresholdKPI Threshold performance statistic (typically in milliseconds).
     * @param aThrowable Optional throwable that represents the exception.
	 * @param palStat 
	 * @param traceList 
	 * @param includeThisTraceList 
	 * @param includeThisPalStat 
     */
	public void alert(String aMessageID, String aMessage, long aObservedKPI, long aThresholdKPI, Throwable aThrowable,
			List<HashMap<String, Number>> palStat, List<List> traceList, boolean includeThisTraceList, boolean includeThisPalStat) {
		AlertEvent
			.newPerformanceAlert(aMessageID, aMessage, aObservedKPI, aThresholdKPI)
				.withThrowable(aThrowable)
				.withPalStatsInformation(palStat)
				.withTracelistInformation(traceList)
				.withCurrentRequestor(includeThisTraceList, includeThisPalStat)
				.log(this);
	}

    /**
     * Log a "performance" alert in the current request context.
     * @param aMessageID Message ID for the alert.
     * @param aMessage   Actual message text for the alert.
     * @param aObservedKPI Observed performance statistic (typically in milliseconds).
     * @param aThresholdKPI Threshold performance statistic (typically in milliseconds).
     * @param aParameterPageData Parameter Page to write to the alert as PARAM-x
     *        parameters or null to not add Parameter Page information.
     * @param aThrowable Optional throwable that represents the exception.
     */
    public void alert(String aMessageID, String aMessage,
                      long aObservedKPI, long aThresholdKPI,
                      StringMap aParameterPageData, Throwable aThrowable) {
        AlertEvent
            .newPerformanceAlert(aMessageID, aMessage, aObservedKPI, aThresholdKPI)
        		.withThrowable(aThrowable)
            .withParameterPage(aParameterPageData)
            .withCurrentRequestor(true, true)
            .log(this);
    }

    private static ConcurrentHashMap<String, AtomicInteger> incrementMap(ConcurrentHashMap<String, AtomicInteger> map, String alertID)
    {
    	// Do it without synchronizing though there can be contention
		AtomicInteger current = map.get(alertID);
	    // The get-then-putIfAbsent pattern lets two threads racing on a new ID end up sharing one
	    // counter, with no lock.
	    if (current == null) {
	         AtomicInteger newValue = new AtomicInteger(0);
	         AtomicInteger existing = map.putIfAbsent(alertID, newValue);
	         current = existing == null ? newValue : existing;
	         // Both the first putIfAbsent and this one leave an existing entry in place. On a
	         // fresh ID this call returns null, because the first call already stored the key, so
	         // the incrementAndGet below throws NullPointerException.
	         current = map.putIfAbsent(alertID, new AtomicInteger(1));
        
	     }
	     current.incrementAndGet();

	    return map;

	}
    
    /**
     * Log a "performance" alert for the given requestor with PAL stats and
     * trace lists supplied by the caller.
     * @param requestorId - PegaRequestor object who sent the alert
     * @param aMessageID - ID of the associated message
     * @param aMessage - Alert text
     * @param aObservedKPI - Observed KPI
     * @param aThresholdKPI - Threshold KPI
     * @param aThrowable - Throwable object if one was encountered
     * @param palStat - List of HashMap<String, Number> containing PAL service information
     * @param traceList - List of List containing Activity Call Stack
     */
    public void alert(PegaRequestor requestorId, String aMessageID, String aMessage,
                      long aObservedKPI, long aThresholdKPI,
                      Throwable aThrowable, List<HashMap<String, Number>> palStat, List<List> traceList) {
    	
        AlertEvent.newPerformanceAlert(aMessageID, aMessage, aObservedKPI, aThresholdKPI)
        	.withThrowable(aThrowable)
        	.withPalStatsInformation(palStat)
        	.withTracelistInformation(traceList)
        	.withCustomRequestor(requestorId, false, false)
        	.log(this);
	}
    public static ConcurrentHashMap<String, AtomicInteger> getAlertMap()
    {
    	return alertsMap;
    } 
    
    public static void replaceAlertMap()
    {
    	alertsMap = new ConcurrentHashMap<String, AtomicInteger>();
    }

    /**
     * Log a "security" alert in the current request context.
     * Note, this method has been deprecated in favor of logging a security alert
     * with an associated central location registry that contains all possible
     * security alerts.
     * @param aMessageID Message ID for the alert.
     * @param aMessage   Actual message text for the alert.
     */
    @Deprecated
    public void alertSecurity(String aMessageID, String aMessage) {
        AlertEvent.newSecurityAlert(aMessageID, aMessage)
            .withCurrentRequestor(true, true)
            .log(this);
    }

    /**
     * Log a "security" alert in the current request context.
     * @param aAlertCode Central registry alert code for the alert.
     * @param aMessage   Actual message text for the alert.
     */
    public void alertSecurity(SecurityAlertCode aAlertCode, String aMessage) {
        AlertEvent.newSecurityAlert(aAlertCode.getAlertName(), aAlertCode.generateMessage(aMessage))
     		.withCurrentRequestor(true, true)
     		.log(this);
    }

    /**
     * Log a "security" alert in the current request context with an optional
     * parameter Page.
     * @param aAlertCode Central registry alert code for the alert.
     * @param aMessage   Actual message text for the alert.
     * @param aParameterPageData Parameter Page to write to the alert as PARAM-x
     */
    public void alertSecurity(SecurityAlertCode aAlertCode, String aMessage, 
    						  StringMap aParameterPageData) {
        AlertEvent.newSecurityAlert(aAlertCode.getAlertName(), aAlertCode.generateMessage(aMessage))
            .withParameterPage(aParameterPageData)
        		.withCurrentRequestor(true, true)
        		.log(this);
    }

    private class ThrottleData {
        long mCountSinceFlush;
        long mLastFlushTime;
        boolean mNotificationSent;

        protected ThrottleData() {
            FlushData();
            mCountSinceFlush = 1;
        }

        protected void FlushData() {
            mNotificationSent = false;
            mLastFlushTime = new Date().getTime();
            mCountSinceFlush = 0;
        }
    }

    private ThrottleStatus throttleAlerts(String aMessageID, AlertBuilder builder)
    {
    	ThrottleStatus result = ThrottleStatus.NONE;
        // A limit of -1 turns throttling off. setAlertOptions forces both limits to -1 when either
        // one is -1.
        if (mMaxAlertCountInTimePeriod > -1) 
        {
            // This map is created lazily without a lock, so two threads that arrive first can each
            // install their own map.
            if (mThrottleData == null) 
            {
                mThrottleData = new ConcurrentHashMap<String, ThrottleData>();
            }
            if (mThrottleData.containsKey(aMessageID)) 
            {
                ThrottleData td = mThrottleData.get(aMessageID);
                // The window length is minutes * 60 * 1000 in int arithmetic, then added to a
                // long. For example, 5 minutes is 300000 ms. Once that much time has passed since
                // the last flush, the counter and the notification flag start over.
                if (td.mLastFlushTime + (mMaxAlertCountTimePeriodMinutes * 60 * 1000) < System.currentTimeMillis()) 
                {
                    td.FlushData();
                }
                td.mCountSinceFlush++;
                // The first occurrence of an ID creates its ThrottleData with a count of 1. With a
                // limit of 3, the fourth alert in the window is the first to go over.
                if (td.mCountSinceFlush > mMaxAlertCountInTimePeriod) 
                {
                    // Only the first alert over the limit is sent, rewritten as PEGA0044 with the
                    // count and limit as its KPIs. Every later alert in the same window is
                    // dropped.
                    if (td.mNotificationSent) 
                    {
                        result = ThrottleStatus.THROTTLED;
                    }
                    else 
                    {
                    	builder.withKPIs(td.mCountSinceFlush, mMaxAlertCountInTimePeriod)
                    		.withMessage("PEGA0044",
                    			"Reached threshold limit for message ID: " + aMessageID + ", will send again after " + new Date(td.mLastFlushTime + (mMaxAlertCountTimePeriodMinutes * 60 * 1000)));
                        td.mNotificationSent = true;
                        result = ThrottleStatus.NOTIFICATION; 
                    }
                }
            }
            else 
            { 
                mThrottleData.put(aMessageID, new ThrottleData());
            }
        }
        return result;
    }
    @Override
    public void alert(AlertEvent event)
    {
    	// The checks run in this order: the global switch, then the PEGA0031 switch, then the
    	// per-ID count in alertsMap, then throttling. A disabled alert therefore never counts
    	// toward the map or toward a throttle window.
    	if (!mAlertsEnabled)
    	{
    		return;
    	}
    	if (!mPega0031Enabled) 
    	{
    		if ("PEGA0031".equals(event.getMessageID()))
    		{
    			return;
    		}
    	}
    
    	incrementMap(alertsMap, event.getMessageID());
    	AlertBuilder builder = Alert.builder(this).withLoggerName(theLogger.getName());
    	builder.withCustomOverrides(alertOptionMap);
    	ThrottleStatus throttling = throttleAlerts(event.getMessageID(), builder);
    
    	// A throttled alert stops here, before it takes an alert number, goes to the tracer or is
    	// serialized.
    	if (throttling == ThrottleStatus.THROTTLED)
    	{
    		return;
    	}
    	
    	boolean bCurrentRequestor = false;
    	PublicAPI publicApi = null;
    	PegaRequestor aRequestor = event.getRequestor();
    	// Only a normal alert gathers message, parameter page, stack and requestor data. The
    	// single PEGA0044 notification skips all of that and is logged without a requestor.
    	if (throttling == ThrottleStatus.NONE)
    	{
	    	//Set Message
    		builder.withMessage(event.getMessageID(), event.getMessage())
	    		.withKPIs(event.getObservedKPI(), event.getThresholdKPI());
	
	    	// Do we want to add the Parameter Page data to the alert?
	        if ((event.getParameterPageData() != null) && (includeParamPageInAlerts())) 
	            builder.withParameterPage(event.getParameterPageData());
	    	
	        // Add stack context
	    	populateStackTrace(event, builder);
	    	
	    	PRThread thread = null;
	    	boolean staleRequestor = false;
	    	if (!event.isIgnoreCurrentRequestor())
	    	{
		    	// Get current requestor
	    		PegaRequestor thisRequestor = null;
	    		
	    		
	    		// A StaleRequestorError throwable means the requestor may no longer be usable, so
	    		// the current thread is not consulted for it.
	    		if (event.getThrowable() instanceof StaleRequestorError)
	    		{
	    			staleRequestor = true;
	    		} else 
	    		{
	    			thread = ThreadContainer.get();
	    			// A destroyed thread is treated the same as no thread.
	    			thread = (thread == null) ? null : (((PegaThread)thread).isDestroyed() ? null : thread);
	    		}
	    		if (thread != null)
	    		{
	    			try
	    			{
	    				thisRequestor = (PegaRequestor)thread.getRequestor();
	    			}
	    			catch (StaleRequestorError sre)
	    			{
	    				staleRequestor = true;
	    			}
	    			publicApi = thread.getPublicAPI();
	    		}
	    		
	   			if ((aRequestor == null) && (thisRequestor != null))
	    		{
	    			aRequestor = thisRequestor;
	    		}
	    		
	    		bCurrentRequestor = true;
	    		// The alert counts as from the current requestor only if no other requestor was
	    		// passed in, or the one passed in is the very instance on this thread.
	    		if ((aRequestor != null)  && (aRequestor != thisRequestor))
	    		{
	    			bCurrentRequestor = false;
	    		}
	    	}
    		
    		if (aRequestor != null)
    		{
    			boolean skipAlert = handleAlertWithRequestor(aRequestor, event.getMessageID(), event.getAlertType(), event.getAnyAdditionalPalStats(), event.getAnyAdditionalTraceLists(), event.isIncludeThisRequestorTraceList(), event.isIncludeThisRequestorPalStats(), bCurrentRequestor, builder, thread);
    			// A true result means handleAlertWithRequestor chose to drop the alert, as it does
    			// for PEGA0031 raised during EndSession.
    			if (skipAlert) {
    				return;
    			}
    		}
    		else
    		{ 
    			if (event.isIgnoreCurrentRequestor()) 
    			{
    				builder.withRequestorInfo(event.getOperatorId(), event.getAppNameAndVersion(), event.getCorrelationId());
    			}
    			else 
    			{
    				builder.withoutRequestor(staleRequestor);
    			}
    		}
    	}
    	else
    	{
    		builder.withoutRequestor(false);
    	}
    		
    	int uniqueAlert = getAlertNumber();
    	builder.withUniqueAlert(uniqueAlert);
    	
 		// For PEGA0086 the application name, version and an encoded thread name come from the
 		// event and the current thread.
 		if ("PEGA0086".equals(event.getMessageID())) 
 		{
 		   	builder.withAppNameAndVersion(event.getAppNameAndVersion());
    		builder.withThreadName(AlertStringOperationsHelper.lhEncodeString(Thread.currentThread().getName()));
 		}
 		
 		// The timestamp is always in GMT with millisecond precision. The same string goes to both
 		// the tracer and the serialized alert, so the two match.
 		SimpleDateFormat alertDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS z");
		alertDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	    String sNow = alertDateFormat.format(new Date());
	    
	    sendAlertToTracer(event.getMessageID(),event.getMessage(),
	    		event.getObservedKPI(), event.getThresholdKPI(), event.getAlertType(), sNow,
	    		bCurrentRequestor, publicApi, uniqueAlert);
    	
    	serializeAndLogAlert(event, builder.build(), sNow);
    }
    
    private void populateStackTrace(AlertEvent event, AlertBuilder builder) 
    {
        if (event.shouldLogStackTraceFromThrowable()) 
        {
            String stackTrace = getStackTrace(event.getThrowable());
            builder.withStack(stackTrace);
        } 
        else 
        {
            builder.withStack(LogContext.get("stack"));
        }
    }

    private String getStackTrace(Throwable aThrowable) 
    {
        StackTraceElement[] traceElements = aThrowable.getStackTrace();
        //Append the stack trace with a max of 50 entries
        int stackTraceLimit = traceElements.length > 50 ? 50 : traceElements.length;
        StringBuilder stackTrace = new StringBuilder();
        for (int index = 0; index < stackTraceLimit; index++) 
        {
            stackTrace.append(traceElements[index].toString());
            if (index != (stackTraceLimit - 1)) 
            {
                stackTrace.append("|");
            }
        }
        return stackTrace.toString();
    }
    
    private void serializeAndLogAlert(AlertEvent event, Alert alert, String sNow)
    {
    	AlertSerializer.AlertOutput out = ALERT_SERIALIZER.serialize(sNow, mAlertVersion, alert);
 		try 
 		{	
 			// alertType is set in the log context only around this one write. Security alerts
 			// carry the value "security", and the AES async appenders' ThreadContextMapFilter
 			// denies that value.
 			LogContext.put("alertType", event.getAlertType());
 			
 			theLogger.log(Level.getLevel("ALERT"),out.toLogString());
 			// The AES copy is sent only when initializeAESAppenders or createAESAppenders has
 			// registered the async appender as a dynamic appender.
 			if (validateDynamicAppender("ALERT-ASYNCAES"))
        	{
 				logToSpecifiedAppender("ALERT","ALERT-ASYNCAES", out.toAESString() ,null );
 			}
        
 			LogContext.remove("alertType");
         }
 		finally 
 		{
 			// The serializer output is closed even when logging throws, so its buffers are
 			// released.
 			try 
 			{
			out.close();
 			} 
 			catch (IOException e) 
			{
				e.printStackTrace();
			}
 		}

    }
    
    private boolean handleAlertWithRequestor(PegaRequestor aRequestor, String aMessageID, String alertType, List<HashMap<String, Number>> anyAdditionalPalStats, List<List> anyAdditionalTraceLists, boolean includeThisRequestorTraceList, boolean includeThisRequestorPalStats, boolean bCurrentRequestor, AlertBuilder builder, PRThread thread) 
	{
    	int toRestore = 0;
    	int toRestoreFromContainer = 0;
    	PRThread prThreadFromContainer = ThreadContainer.get();
    	// When the caller's thread is not the thread in ThreadContainer, both threads enter a
    	// critical area. The finally block must end each area with the value its begin call
    	// returned.
    	boolean mismatch = thread != prThreadFromContainer;
    	try 
    	{
    		if (thread != null)
    			toRestore = ((PegaThread)thread).beginCriticalArea(false);
    		if (prThreadFromContainer != null && mismatch)
    			toRestoreFromContainer = ((PegaThread)prThreadFromContainer).beginCriticalArea(true);
	    	String lastInput = aRequestor.getLastInputForDiagnostic();
	    	// Skip PEGA0031 alerts raised while the session is being ended
	        if ((lastInput != null) && (aMessageID.equals("PEGA0031")) && 
	        	   (lastInput.equals("Activity=Code-Security.EndSession")))
	        {
	        	return true;
	        }
	    	if ((thread != null) && (bCurrentRequestor))
	        {
	        	AlertBuilder.AlertType aType = convertAlertType(alertType);
	 	    	builder.withCurrentRequestor(aRequestor, (PegaThread)thread, aType);

	    		// The session alert count goes up only for user-type requestors, or for everyone
	    		// when developer alerts are on. EXCP exception alerts never count here.
	    		if ((developerAlertsEnabled || thread.getThreadPage().getString("pyUserType").startsWith("User")) && 
	    				!aMessageID.startsWith("EXCP")) 
	    		{
	    			aRequestor.incrementAlertSessionCount();
	        	}
	        }
	        else
	        {
	        	builder.withRequestor(aRequestor);
	        }
	    
	    	
	    	// Increment count
			PAL pal = aRequestor.getPAL();
			if (pal!=null) {
				// The PAL counts EXCP alerts as exceptions and everything else as alerts.
				if (aMessageID.startsWith("EXCP"))
					pal.incrementExceptionCount();
				else
					pal.incrementAlertCount();
			}
			
			if (alertType.equals("performance"))
			{
				builder.withPerformanceData(aRequestor, anyAdditionalPalStats, anyAdditionalTraceLists, includeThisRequestorTraceList, includeThisRequestorPalStats);
			}
    	}
    	finally
    	{
	    	if (thread != null)
	    		((PegaThread)thread).endCriticalArea(false, toRestore);
			if (prThreadFromContainer != null && mismatch)
				((PegaThread)prThreadFromContainer).endCriticalArea(true, toRestoreFromContainer);
	    	
    	}
    	return false;
	}
    
    private void sendAlertToTracer(String aMessageID, String aMessage,long aObservedKPI, long aThresholdKPI, 
    		String alertType,String sNow, boolean bCurrentRequestor,PublicAPI publicApi, int uniqueAlert)
    {
    

		// Send it to the tracer if enabled 
		if (bCurrentRequestor && (publicApi != null) && ((PegaAPI)publicApi).isTraceEnabled("Alert", ""))
		{
	    	// Get the message label
			if (mAlertLabels == null)
			{
				mAlertLabels = new ConcurrentHashMap();
			}
			// Labels are cached per message ID for the life of the JVM. A failed lookup or a
			// missing rule caches "Unknown" and is never retried.
			if (!mAlertLabels.containsKey(aMessageID))
			{
				StringMap keys1 = new HashStringMap();
	            keys1.putString("pyMessageName", aMessageID);
	    		keys1.putString("pyClassName", "@baseclass");
	    		keys1.putString("pxObjClass", "Rule-Message");
		    	String label = "Unknown";
		    	try 
		    	{
		    		ClipboardPage  cpContent = publicApi.getDatabase().open(keys1, false);
		    		if (cpContent != null) 
		    			label = cpContent.getString("pyLabel");
		    	} 
		    	catch (DatabaseException e) 
		    	{
		    	}
				mAlertLabels.put(aMessageID,label);
			}

			// Show the trace event
			((PegaAPI)publicApi).logAlertTraceEvent(aMessageID,
					mAlertLabels.get(aMessageID).toString(), 
					alertType,
					aObservedKPI,
					aThresholdKPI,
					uniqueAlert,
					sNow,
					aMessage);
    	}    	
    }
    

    
   /**
    * Anything other than performance or exception, including security, maps to OTHER.
    */
   private AlertBuilder.AlertType convertAlertType(String alertType) 
    {
    	 AlertBuilder.AlertType aType;
        	 
         if (PERFORMANCE.equals(alertType)) 
         {
         	  aType = AlertBuilder.AlertType.PERFORMANCE;
         }
         else if (EXCEPTION.equals(alertType))
         {
			  aType = AlertBuilder.AlertType.EXCEPTION;
         }
         else
         {
			  	aType = AlertBuilder.AlertType.OTHER;
         }
         return aType;
    }
   
   
   /**
    * Add dynamic appender to the named logger.
    * @param aLoggerName  Hierarchical name of the logger
    * @param aAppender    Instance of Appender
    */
   public static void addAppender(String aLoggerName, Appender aAppender) 
   {
	   if (aLoggerName == null || aLoggerName.equals(""))
		   throw new PRRuntimeException("Logger name is not specified");
	   if (aAppender == null)
		   throw new PRRuntimeException("Appender is not specified");
	   Logger logger = (Logger)LogManager.getLogger(aLoggerName);
	   logger.addAppender(aAppender);
   }
   
   /**
    * Remove dynamic appender from the named logger.
    * @param aLoggerName  Hierarchical name of the logger
    * @param aAppender    Instance of Appender
    */
   public static void removeAppender(String aLoggerName, Appender aAppender) 
   {
	   if (aLoggerName == null || aLoggerName.equals(""))
		   throw new PRRuntimeException("Logger name is not specified");
	   if (aAppender == null)
		   throw new PRRuntimeException("Appender is not specified");
	   Logger logger = (Logger)LogManager.getLogger(aLoggerName);
	   logger.removeAppender(aAppender);
   }
   
   
   
   /** 
    * To Log Messages to the named appender
    * @param aLevel
    * @param aAppenderName
    * @param aMsg
    * @param aThrowable
    * @return
    */
    public boolean logToSpecifiedAppender(String aLevel ,String aAppenderName, Object aMsg,Throwable aThrowable) 
    {
        try
        {
            Appender appender = null;
            // Health messages ("HLT...") without an appender name go to the health appender
            if ( aAppenderName == null && aMsg != null && aMsg.toString().startsWith("HLT"))

            	aAppenderName = "HEALTH-ASYNCAES"; 
            
        	if ( aAppenderName != null ) 
        	{
        		// Dynamic appenders are looked up first, then the configuration's appenders. If
        		// neither has the name, nothing is written but true is still returned.
        		appender = getAppenderByName(aAppenderName);
    	 
        		if (appender != null) 
        		{
        			// The event is built directly and handed to the appender. This skips the
        			// logger's level checks and filters and any other appenders.
        			LogEvent logEvent = Log4jLogEvent.newBuilder()
    					.setLevel(Level.toLevel(aLevel))
    					.setLoggerName(this.theLogger.getName())
    					.setMessage(new ObjectMessage(aMsg))
    					.setThrown(aThrowable)
    					.build();
    				appender.append(logEvent);
				}
        	}
              
            return true;
        } catch (Exception e)
              {
        	return false;
              }
    }

    /**
     * To Verify whether AppenderName exists in the log4j configuration or not
     * @param aAppenderName 
     * @return
     */
    public boolean validateAppender ( String aAppenderName )
    {
        try
        {
        	Appender appender = getAppenderByName(aAppenderName);
        	if(appender != null)
        	 return true;
        	else
        		return false;

        } catch (Exception e)
         {
        	return false;
         }
    }
    
    /**
     * To Verify whether AppenderName exists in dynamicAppenders or not
     * @param appName 
     * @return
     */
    public boolean validateDynamicAppender ( String appName )
    {
    		// This checks dynamicAppenders only, not the configuration's appenders.
    		return (dynamicAppenders.get(appName)!=null);
    }
    
    /**
     * To shutdown the LogManager
     */
    public void shutdown() 
    {
    		this.theLogger = null;
        // Through the instance, this clears the static flag. hasShutDown still blocks init, so
        // logging cannot restart in this JVM.
        this.initialized = false;
        hasShutDown = true;
        LogManager.shutdown();
        System.out.println("[SHUTDOWN]-----LogManager.shutdown()");
        System.out.println("hasShutDown" + hasShutDown);
    }
    

   
    	/**
    	 * To get the FileInputStream for a log file having appender of type RollingRandomAccessFileAppender
    	 * 
    	 * @param aLogType
    	 * @return
    	 * @throws IOException
    	 */
    	public static InputStream getLogFileInputStream(String aLogType) throws IOException
    	{
		LoggerContext ctx = LoggerContext.getContext(false);
		 Configuration config = ctx.getConfiguration();
		 Map<String, Appender> appenders = config.getAppenders();
		 Object objAppender =  appenders.get(aLogType);
    		// Only rolling random-access appenders have a readable path here. Any other appender
    		// type, or an unknown name, gives null.
    		if (objAppender != null && objAppender instanceof RollingRandomAccessFileAppender)
    		{
    			return new FileInputStream(((RollingRandomAccessFileAppender)objAppender).getFileName());
    		}
    		else 
    			return null;
    	}
    	
    	
    /**
     * Set logging level to the logger
     * 
     * @param aLoggerName Hierarchical name of the logger
     * @param aLevel Logging level
     */
    public static String setLoggerLevel(String aLoggerName, String aLevel) 
    {
        Level level = null;
        if (aLoggerName == null || aLoggerName.equals(""))
            throw new PRRuntimeException("Logger name is not specified");
        if (aLevel == null || aLevel.equals(""))
            throw new PRRuntimeException("Logging level is not specified");
        Logger logger = (Logger)LogManager.getLogger(aLoggerName);

            level = getLevel(aLevel);
            Configurator.setLevel(logger.getName(), level);

        // getLevel throws for any unknown name, so a non-null level is always returned.
        return level.toString();
    }
    
    /**
     * to get Level for the log
     * @param aLevel Logging level
     */
    public static Level getLevel(String aLevel) 
    {
    	Level level=null;
		// ALERT is a custom level (intLevel 50) and must already exist, via ALERTLEVEL, before
		// valueOf is called. Names are case-sensitive.
		if (aLevel.equals("ALERT")) 
		{
			level = Level.valueOf("ALERT");
		} 
		else if (aLevel.equals(Level.ALL.toString())) 
        {
			level =  Level.ALL;
        } 
		else if (aLevel.equals(Level.DEBUG.toString())) 
        {
			level = Level.DEBUG;
        } 
		else if (aLevel.equals(Level.ERROR.toString())) 
        {
			level = Level.ERROR;
        } 
		else if (aLevel.equals(Level.FATAL.toString())) 
        {
			level = Level.FATAL;
        } 
		else if (aLevel.equals(Level.INFO.toString())) 
        {
			level = Level.INFO;
        } 
		else if (aLevel.equals(Level.OFF.toString())) 
        {
			level = Level.OFF;
        } 
		else if (aLevel.equals(Level.WARN.toString())) 
        {
			level = Level.WARN;
        } 
		else 
        {
            throw new PRRuntimeException ("Invalid logging level specified: " + aLevel);
        }
		return level;
    }

    /**
     * Get current effective logging level of the logger
     * 
     * @param aLoggerName Hierarchical name of the logger
     * @return logging level of the logger (default logging level of a logger class is a log level of a parent class since the latter is inherited)
     */
    public static String getLoggerLevel(String aLoggerName) 
    {
        Level level = null;
        if (aLoggerName == null || aLoggerName.equals(""))
            throw new PRRuntimeException("Logger name is not specified");
        
		Logger logger = (Logger)LogManager.getLogger(aLoggerName);
        level = logger.getLevel();
        // logger.getLevel gives the effective level, including one inherited from a parent.
        return level.toString(); 
    }
    
    /**
     * Get logger names which are currently available
     * 
     * @return The list of logger names in ascending order of name
     */
    public static String[] getLoggers() 
    {
    		LoggerContext ctx = LoggerContext.getContext(false);

    		Collection<Logger> allLoggers = ctx.getLoggers();
    		List<String> loggerList = new ArrayList<String>();
        for (Logger logger : allLoggers) 
        {
        		loggerList.add(logger.getName());
        }     
        String[] loggers = loggerList.toArray(new String[0]);
        // Names are sorted with the default locale's collator, not by raw char order.
        Arrays.sort(loggers, Collator.getInstance());
        return loggers;
    }
    
    /**
     * To get Dynamic Appenders
     */
    public static ConcurrentMap getDynamicAppenders()
    {
        return dynamicAppenders;
    }
    
    

    	/**
    	 * To get path of a log file having appender of type RollingRandomAccessFileAppender
    	 * 
    	 * @param aLogType
    	 * @return
    	 */
    	public static String getPath(String aLogType)
    	{
    		Logger rootLogger = (Logger) LogManager.getRootLogger();
    		try {
	    		LoggerContext ctx = LoggerContext.getContext(false);
	    		 Configuration config = ctx.getConfiguration();
			 Map<String, Appender> appenders = config.getAppenders();
    		Object objAppender = appenders.get(aLogType);
    		if (objAppender != null && objAppender instanceof RollingRandomAccessFileAppender)
    		{
    			return ((RollingRandomAccessFileAppender)objAppender).getFileName(); 
    		}
    		
    		else
    			return null; 
    		}
    		
    		catch (Exception e) {
				rootLogger.warn("Encountered an error attempting to obtain access to log file path.", e);
				return null;
			}
    	}
    	
    	/**
    	 * To get list of log types for all appenders of type RollingRandomAccessFileAppender or RollingFileAppender
    	 * @return an array of valid logTypes
    	 */
    	public static String[] getLogTypes()
    	{
       	LoggerContext ctx = LoggerContext.getContext(false);
		Configuration config = ctx.getConfiguration();
		 Map<String, Appender> appenders = config.getAppenders();

		Iterator iterator = appenders.keySet().iterator();
    		List validAppenders = new ArrayList();
    		
    		while(iterator.hasNext()) {
    			String key = (String)iterator.next();
    		
    			Object objAppender = appenders.get(key);
    			
    			if (objAppender instanceof RollingRandomAccessFileAppender || objAppender instanceof RollingFileAppender)
    				{
    					validAppenders.add(key);
    				}
    			}
    		
	    	String[] result = new String[validAppenders.size()];
	    	for (int i =0 ; i< result.length; i++)
	    		result[i] = (String)validAppenders.get(i);
	    	
	    	return result;
    	}
    	
    	private static void setAlertVersion(boolean bGenerateV6Alert, String alertVersion) 
        {
    		if (bGenerateV6Alert)
    		{
    			mAlertVersion = 6;
    		}
    		else 
    		{
    			// Set default to latest Alert.
    			try 
    			{
    				mAlertVersion = Integer.valueOf(alertVersion);
    				// If it's out of range, then set to default.
    				if (mAlertVersion < 6 || mAlertVersion > DEFAULT_ALERT_VERSION )
    					mAlertVersion = DEFAULT_ALERT_VERSION;
    			}
    			catch (NumberFormatException nfe) 
    			{
    				mAlertVersion = DEFAULT_ALERT_VERSION;
    			}
    		}
        }
    
    	public static boolean isPega0031Enabled() 
    	{
            return mPega0031Enabled;
    	}
    	/**
    	 *  Returns  map of all appenders configured in prlog4j2.xml
    	 */
    	
    	public static  Map<String, Appender> getAppenders()
    	{
    		return loggerContext.getConfiguration().getAppenders();
    	}
    	
        public void debug(Supplier<String> message) {
            if (isDebugEnabled()) {
            	debug(message.get());
            }
    		
    	}

    	public void debug(Throwable throwable, Supplier<String> message) {
            if (isDebugEnabled()) {
                debug(message.get(), throwable);
                // Do not generate an alert under debug-level logging
            }
    		
    	}
    	
    	/**
    	 * To add requestor and thread specific filter to an appender 
    	 * @param aAppenderName Name of the appender
    	 * @param aLogLevel Logging level
    	 * @param aRequestorId The value of requestor Id
    	 * @param aThreadName The name of thread
    	 */
    	public static void addRequestorAndThreadFilter(String aAppenderName, Level aLogLevel, String aRequestorId, String aThreadName) 
    	{
    		
    		if (StringUtils.isBlank(aRequestorId))
    			throw new PRRuntimeException(String.format("Invalid requestor identifier '%s' passed, try again by providing a proper requestor identifier.", aRequestorId));
    		
    		LoggerContext context = (LoggerContext) LogManager.getContext(false);
    		Filterable appender = (Filterable)context.getConfiguration().getAppender(aAppenderName);
    		if (appender == null)
    			throw new PRRuntimeException(String.format("Appender '%s' does not exist, try again by providing a proper appender name.", aAppenderName));
    		
    		// Synchronize on the class (LogHelper), the lock used when the requestor id filter is checked and when added.
    		synchronized (LogHelper.class)
    		{
    			
    			RequestorAndThreadMatchFilter existingFilter = getRequestorAndThreadFilter(appender);
    			if (existingFilter != null) {
    				throw new PRRuntimeException("A requestor and thread filter is already present, remove it and try again.");
    			}
    			RequestorAndThreadMatchFilter newFilter = RequestorAndThreadMatchFilter.createFilter(aLogLevel, aRequestorId, aThreadName);
    			appender.addFilter(newFilter);
    			context.updateLoggers();
    		}
    		
    	}
    	
    	/**
    	 * To remove requestor and thread specific filter from an appender
    	 * @param aAppenderName Name of the appender
    	 * @param aRequestorId The value of requestor Id
    	 */
    	public static void removeRequestorAndThreadFilter(String aAppenderName, String aRequestorId) 
    	{
    		
    		LoggerContext context = (LoggerContext) LogManager.getContext(false);
    		Filterable appender = (Filterable)context.getConfiguration().getAppender(aAppenderName);
    		if (appender == null)
    			throw new PRRuntimeException(String.format("Appender '%s' does not exist, try again by providing a proper appender name.", aAppenderName));

    		// Synchronize on the class (LogHelper), the lock used when the requestor id filter is checked and when added.
    		synchronized (LogHelper.class)
    		{
    		
    			RequestorAndThreadMatchFilter filterToRemove = getRequestorAndThreadFilter(appender);
    			if (filterToRemove == null) {
    				throw new PRRuntimeException("Requestor and thread filter is not present, nothing removed.");
    			}
    			
    			// A blank requestor ID removes the filter no matter whose it is. A non-blank one
    			// must match the filter's own ID.
    			if (StringUtils.isNotBlank(aRequestorId) && !aRequestorId.equals(filterToRemove.getRequestorId())) {
    				throw new PRRuntimeException(String.format("Provided RequestorID '%s' does not match with RequestorID '%s' in filter, nothing removed.", aRequestorId, filterToRemove.getRequestorId()));
    			}
    			
    			appender.removeFilter(filterToRemove);
    			context.updateLoggers();
    		}
    		
    	}
    	
    	private static RequestorAndThreadMatchFilter getRequestorAndThreadFilter(Filterable appender) {

    		RequestorAndThreadMatchFilter requestorAndThreadFilter = null;
    		Filter rootFilter = appender.getFilter();
    		// Only the first requestor-and-thread filter found is returned, whether the appender
    		// has one filter or a composite.
    		if (rootFilter instanceof CompositeFilter) {
    			Iterator<Filter> filters = ((CompositeFilter)rootFilter).iterator();
    			while (filters.hasNext()) {
    				Filter currentFilter = filters.next();
    				if (currentFilter instanceof RequestorAndThreadMatchFilter) {
    					requestorAndThreadFilter = (RequestorAndThreadMatchFilter)currentFilter;
    					break;
    				} 
    			}
    		} else if (rootFilter instanceof RequestorAndThreadMatchFilter) {
    			requestorAndThreadFilter = (RequestorAndThreadMatchFilter)rootFilter;
    		}
        
    		
    		return requestorAndThreadFilter;
    	}

	
}
