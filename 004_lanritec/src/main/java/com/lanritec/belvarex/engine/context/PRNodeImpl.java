/*
 * Holds the node-wide singleton that owns the node page ("pxProcess"), the requestor maps, the
 * compilers and class loader, and the pool of shared declarative pages. The static initializer
 * creates the instance when the class loads. The static initialize then fills the node page,
 * validates encodings and builds paths, the compiler and caches. initializeSystem creates the
 * batch requestor and thread and records this node in the database. startNode and handleExtraction
 * do start-up work that needs that thread. pzShutdown and pzRemoveSelf reset the shared state, and
 * the declarative-page methods read and prune the shared pool.
 */
package com.lanritec.belvarex.engine.context;

import com.lanritec.jsr166backport.java.util.concurrent.ConcurrentHashMap;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.base.NodeImpl;
import com.lanritec.belvarex.engine.database.CacheContainer;
import com.lanritec.belvarex.engine.database.ClassMap;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.generator.FUACache;
import com.lanritec.belvarex.engine.infengine.DeclarativeCache;
import com.lanritec.belvarex.engine.infengine.DeclarativeCommon;
import com.lanritec.belvarex.engine.infengine.pages.DeclarativePageConstants;
import com.lanritec.belvarex.engine.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.engine.infengine.pages.DeclarativePageDefinitionCache;
import com.lanritec.belvarex.engine.infengine.pages.DeclarativePageDirectoryImpl;
import com.lanritec.belvarex.engine.infengine.pages.DeclarativePageInstance;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.engine.tracer.TracerQueueFactory;
import com.lanritec.belvarex.nativeutil.ProfileAgent;
import com.lanritec.belvarex.priv.IRegisteredInstance;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaProfileAgent;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.MBeanManagement;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.PRReader;
import com.lanritec.belvarex.pub.util.PRSystemSettings;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.staticcontent.StaticContentResolver;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.belvarex.util.LibraryUtil;
import com.lanritec.belvarex.util.OSFileUtils;
import com.lanritec.belvarex.util.PRClassLoader;
import com.lanritec.belvarex.util.PRCompiler;
import com.lanritec.belvarex.util.PRCryptoUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;
import com.lanritec.belvarex.util.SystemSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Per-node singleton holding node-level state such as the node pages,
 * the requestors and the shared declarative page pool.
 */
public final class PRNodeImpl 
	extends NodeImpl 
	implements PRNode, IRegisteredInstance {

	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	/**
	 * Registered with ModuleVersion when the class loads, so the revision string is recorded as
	 * soon as the node class is touched.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: PRNodeImpl.java,v 1.207 2007/04/05 22:17:35 jdoe Exp $");
	
	public static final LogHelper oLog = new LogHelper(PRNodeImpl.class);

	/**
	 * Node state codes; STARTED is the value passed to setDataNodeState when initializeSystem
	 * marks this node as running.
	 */
	public static final int UNKNOWN = -1;
	public static final int SHUTDOWN = 0;
	public static final int STARTED = 1;
	
	public static final int gPassivateDefault = -1;
	public static final int gPassivateMap = 0;
	public static final int gPassivateSerialized = 1;
	public static final int gPassivateZipped = 2;
	/**
	 * Size of mReqCreateStats, one counter slot per requestor type.
	 */
	public static final int REQUESTOR_TYPES = 4;

	static {
		// Runs once per class load, so gInstance exists before any call to initialize; it becomes
		// null again only after pzShutdown or pzRemoveSelf.
		pzInitializeSelf();
	}
	
	public static void pzInitializeSelf() {
		// Replaces the singleton; after pzRemoveSelf a call here is the way a fresh instance is
		// obtained.
		gInstance = new PRNodeImpl();
	}

	/** Private singleton instance creation routine. */
	private PRNodeImpl() {
		// Sets up the inherited static state before this class's own fields are used.
		initialSingletonStatics();
		mReqCreateStats = new int[REQUESTOR_TYPES];
		for (int i = 0; i < REQUESTOR_TYPES; ++i) mReqCreateStats[i] = 0;
		mOwnedByThread = false; /* possession undefined */
		// Registering with the shutdown registry lets the shutdown machinery reach this singleton
		// through IRegisteredInstance.
		ShutdownHandlerRegistry.registerSingleton(this);
	}

	/**
	 * Instance calls are routed through gInstance, so they act on the current singleton even when
	 * called on a stale reference.
	 */
	final PRRequestor createRequestor(String aTypeName) {
		return gInstance.createRequestorImpl(aTypeName);
	}

	final boolean destroyRequestor(String aReqName) {
		return gInstance.destroyRequestorImpl(aReqName);
	}

    	/** Note a change to an instance of the given class.
        @param aClassName Name of Pega Data class of changed instance
        @param aKey Key (or page) of changed instance
    	 */
    	public final void noteChange (String aClassName, Object aKey) {
		// A change to a class in gPulseRuleSet bumps the pulse counter and empties the declarative
		// cache under the instance lock, so the count and the cache clear are seen together by
		// getPulseRuleCount callers.
		if (gPulseRuleSet.contains(aClassName)) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Noting declarative change for class: " + aClassName);
			}
			synchronized(this) {
				mPulseRuleCount++;
				DeclarativeCache.clear();
			}
		}

		// For requestor definitions the key may arrive as an instance-key string or as a page
		// carrying pzInsKey; with any other key type, or a page without that key, nothing is
		// cleared.
		if ("Data-Admin-Requestor".equals(aClassName) && aKey != null) {
            String sKeyString = null;
            if (aKey instanceof String) {
                sKeyString = (String)aKey;
            } else if (aKey instanceof ClipboardPage) {
                sKeyString = ((ClipboardPage)aKey).getString("pzInsKey");
            }
            if (sKeyString != null) {
                clearRequestorData(sKeyString);
            }
        }

    }

    	/**
        @return the class loader
    	 */
    	public final ClassLoader getClassLoader() {
		return mClassLoader;
	}

    	/**
        @return the compiler
    	 */
    	public final PRCompiler getCompiler() {
		return mCompiler;
	}

    	/**
        @param aCompiler compiler for this node
    	 */
    	public final void setCompiler(PRCompiler aCompiler) {
		mCompiler = aCompiler;
	}

    	/**
        @return the compiler used for syntax checks
    	 */
    	public final PRCompiler getCompilerForSyntaxChecks() {
		return mCompilerForSyntaxChecks;
	}

    	/**
        @param aCompiler compiler used for syntax checks
    	 */
    	public final void setCompilerForSyntaxChecks(PRCompiler aCompiler) {
		mCompilerForSyntaxChecks = aCompiler;
	}

    	/**
        @return the node name
    	 */
	public final String getName() {
		return mName;
	}

	public static final String getSystemType() {
		return mSystemType;
	}
	
    	/**
        @param aName the name to set
    	 */
    	public final void setName(String aName) {
		// Renames the calling thread as well, so log lines from the thread that runs
		// initialization carry the node name.
		mName = aName;
		Thread.currentThread().setName(mName);
	}


	public String getSystemName() {
		return mDataAdminSystemName;
	}

    /**
     * Synchronized and idempotent: once mInitialized is set, later calls return the same instance
     * without redoing work. A failure leaves mInitialized false and sets mInitializationFailed, so
     * isUsable reports false until a later call succeeds.
     */
    static final synchronized PRNode initialize(boolean skipJMX) throws PRRuntimeError {
    
    	// A null gInstance (after pzShutdown) is returned as is, so callers must be ready for
    	// null.
    	if (gInstance == null || gInstance.mInitialized) {
    		return gInstance;
    	}

        try {
            // The environment must be initialized first because Settings lookups below depend on
            // it.
            if (!PREnvironment.isEnvironmentInitialized()) {
                throw new IllegalStateException("PREnvironment not initialized");
            }
            
            mDataAdminSystemName = Settings.getSetting("identification/systemname",
            		"wfe");
            
            // The node page map is synchronized and the declarative pool concurrent because
            // requestor threads read them after start-up.
            gInstance.mNodePages = Collections.synchronizedMap(new HashMap());
            gInstance.mNodeDeclarePagesPool = new ConcurrentHashMap();
            
    		// The node page must exist before refreshPathInfo runs, since that method writes path
    		// properties straight into mNodePage.
    		gInstance.mNodePage = ClipboardPageFactory.acquire(gInstance);
    		((ClipboardPageAPI)gInstance.mNodePage).setParent(gInstance);
    		((ClipboardPageAPI)gInstance.mNodePage).setName("pxProcess");
    		gInstance.mNodePage.putString("pxObjClass", "Code-Pega-Process");
    		gInstance.mNodePage.putString("pxSystemName", mDataAdminSystemName);

            gInstance.mNodePages.put("pxProcess", gInstance.mNodePage);

    		// The user name is set first so the node has a name even if the host lookup below
    		// throws.
    		gInstance.setName(System.getProperty("user.name")); // just in case of later exception
    		
    		try {
    			// A failed host lookup is only logged; the node keeps the user name set just
    			// above.
    			gInstance.setName(InetAddress.getLocalHost().getHostName());
    		} catch (Exception e) {
    			oLog.debug("Failed to determine hostname", e);
    		}
    		
    		gInstance.mNodePage.putString("pxSystemNode", gInstance.getName());
    		gInstance.mNodePage.putString("pxProcessStartedWall", PRDateTimeUtils.getInstance().getCurrentTimeStamp());
    		
            // get sensible defaults for encoding strings
            String sPlatformDefault = getDefaultEncoding(); // Cp1047 -or- Cp850, maybe
            // Uploads default to the platform encoding, except on a Cp1047 platform where
            // ISO-8859-1 is used instead; for example a platform default of Cp850 stays Cp850.
            String sUploadDefault = sPlatformDefault;
            if ("Cp1047".equalsIgnoreCase(sPlatformDefault)) { 
                sUploadDefault = "ISO-8859-1"; 
            }
            
    		// Each encoding is validated, stored on the node page, and written back to Settings,
    		// so later Settings readers see the same corrected value the page holds.
    		String sTheValue = validateEncoding(Settings.getSetting("initialization/pxjavafileencoding"), "UTF-8", "pxJavaFileEncoding");
    		gInstance.mNodePage.putString("pxJavaFileEncoding", sTheValue);
            Settings.setSetting("initialization/pxjavafileencoding", sTheValue);
    		
    		sTheValue = validateEncoding(Settings.getSetting("initialization/pxtextuploadencoding"), sUploadDefault, "pxTextUploadEncoding");
    		gInstance.mNodePage.putString("pxTextUploadEncoding", sTheValue);
            Settings.setSetting("initialization/pxtextuploadencoding", sTheValue);
    		
    		sTheValue = validateEncoding(Settings.getSetting("initialization/pxtextdownloadencoding"), "UTF-8", "pxTextDownloadEncoding");
    		gInstance.mNodePage.putString("pxTextDownloadEncoding", sTheValue);
            Settings.setSetting("initialization/pxtextdownloadencoding", sTheValue);
    		
    		sTheValue = validateEncoding(Settings.getSetting("initialization/pxtextextractencoding"), "UTF-8", "pxTextExtractEncoding");
    		gInstance.mNodePage.putString("pxTextExtractEncoding", sTheValue);
            Settings.setSetting("initialization/pxtextextractencoding", sTheValue);
            
    		// Requestor maps are created before the compiler and class loader steps, which may
    		// create or look up requestors.
    		gInstance.mRequestors = new HashMap();
    		gInstance.mRequestorsReserved = new HashSet();
    
    		// Temp and web paths must be set before generated, compiler and JSP paths are derived
    		// from them.
    		refreshPathInfo();
    
    		InitialConfiguration.initializeGeneratedPaths();
    
    		InitialConfiguration.initializeCompiler(gInstance);
    
            InitialConfiguration.initializeJSPPaths(gInstance);
    
            // The class loader is created before the cache container and FUACache, which receives
            // it as an argument.
            gInstance.mClassLoader = new PRClassLoader();
    		InitialConfiguration.initializeClassLoader(gInstance);
    
            CacheContainer.getInstance();
            
            CacheContainer.getInstance().initialize();
            FUACache.initialize(gInstance.mClassLoader);
    
    		// Profiling options are gathered into a map only when the native agent is present; the
    		// agent is initialized only if at least one option was set.
    		if (ProfileAgent.agentAvailable()) {
    	    		Map oInitProperties = new HashMap();
    	    		String sTemp = Settings.getFSSetting("profiling/tracefile", null, false, false);
    	    		if (sTemp != null) oInitProperties.put("tracefile", sTemp);
    	    		// -99999 is a sentinel for "not configured", so a missing setting is silent
    	    		// while an explicit negative value such as -1 is reported as an error and
    	    		// ignored.
    	    		int iTemp = Settings.getAsInt("profiling/tracedepth", -99999);
    	    		if (iTemp >= 0) oInitProperties.put("tracedepth", String.valueOf(iTemp));
    	    		else if (iTemp != -99999) {
    	    			oLog.error("Profiling/tracedepth must be an integer greater than or equal to zero");
    	    		}
                    sTemp = Settings.getSetting("profiling/tracepoint");
    	    		if (sTemp != null) {
    	    			// A trace point the agent does not recognise is still passed through, but
    	    			// logged; a recognised one is replaced by the agent's own form.
    	    			String sValue = PegaProfileAgent.validTracePoint(sTemp);
    	    			if (sValue == null) {
                            oLog.infoForced("Profiling/tracepoint is not a 'well-known' tracepoint but will be used: " + sTemp);
    	    			    oInitProperties.put("tracepoint", sTemp);
    	    			} else {
    	    			    oInitProperties.put("tracepoint", sValue);
                        }
                    }
    	    		sTemp = Settings.getSetting("profiling/limittouser");
    	    		if (sTemp != null) oInitProperties.put("username", sTemp);
    	    		if (Settings.getAsBoolean("profiling/enableatstartup", false)) oInitProperties.put("enable", "true");
    	    		if (Settings.getAsBoolean("profiling/allthreads", false)) oInitProperties.put("allthreads", "true");
    	    		if (oInitProperties.size() > 0) {
                        int iStatus = ProfileAgent.initializeProfileAgent(oInitProperties);
    	    			// A status other than 1 is reported through translateStatusCode; start-up
    	    			// continues either way.
    	    			if (iStatus != 1) {
    	    				oLog.error("Problem initializing ProfileAgent: " + PegaProfileAgent.translateStatusCode(iStatus));
    	    			}
    	    		}
    		} 
    
            // MBeanManagement
            try {
    			// MBeans are registered unless the caller asked to skip JMX or the web environment
    			// flag marks this as a web-tier-only deployment.
    			if (!skipJMX && !"true".equalsIgnoreCase(WebEnvironment.getInstance().getEnvironmentString("com.lanritec.web.web_tier_only"))) {
    	    			MBeanManagement.registerMBeans(Settings.getSetting("pr_real_root"),
                    		Settings.getSetting("mbeanadmin/principal"),
    				Settings.getSetting("mbeanadmin/credentials"));   
     	    		}
    		} catch (Error e) {
                // Both Error and Exception are caught so a platform without JMX support only logs
                // a warning and does not fail node start-up.
                oLog.warn("MBean Management not initialized - JMX not supported on this platform");
            } catch (Exception e) {
                oLog.warn("MBean Management not initialized - JMX not supported on this platform");
            }
    
    	    // Set only after every step above succeeded; this flag is what makes later initialize
    	    // calls return early.
    	    gInstance.mInitialized = true;
        } catch (PRRuntimeException prrEx) {
            // Run-time exceptions are wrapped without their cause, other exceptions with it; both
            // mark the node unusable and rethrow as PRRuntimeError.
            gInstance.mInitializationFailed = true;
            oLog.fatal("Cannot initialize node due to run-time exception.", prrEx);
            throw new PRRuntimeError("Failed to initialize node.");
        } catch (Exception e) {
            gInstance.mInitializationFailed = true;
            oLog.fatal("Cannot initialize node.", e);
            throw new PRRuntimeError("Failed to initialize node.", e);
        }

	return gInstance;
	}

    /**
     * Picks the temp directory: java.io.tmpdir plus "pr_temp" when usejavaiotempdir is true, else
     * the explicit temp dir setting, else null, which is passed on to Settings.setPaths. It then
     * writes fixed virtual-file locations onto the node page, so mNodePage must already exist.
     */
    public final static void refreshPathInfo() {

        String sTemp = null;

        // With tmpdir "/tmp" this yields the absolute path "/tmp/pr_temp".
        if (Settings.getAsBoolean("initialization/usejavaiotempdir", false)) {
            sTemp = System.getProperty("java.io.tmpdir");
            File oPRTemp = new File(sTemp + File.separator + "pr_temp" + File.separator);
            sTemp = oPRTemp.getAbsolutePath();
        } else if ((sTemp = Settings.getFSSetting("initialization/explicittempdir", null, true, false)) != null) {
            // Nothing to do, if sTemp contains a path
        }
        // The third argument true is passed on every call here, including the repeat after web
        // content is deleted in handleExtraction.
        Settings.setPaths(null, sTemp, true);

        gInstance.mNodePage.putString("pxWebRootPath", "file://web:/StaticContent/global/");
    	gInstance.mNodePage.putString("pxWebRootPathReal", "file://web:/StaticContent/global/");
    	gInstance.mNodePage.putString("pxServiceExportPath", "file://web:/StaticContent/global/ServiceExport/");
    	gInstance.mNodePage.putString("pxTempPath", "file://default:/");

        return;
    }

    /**
     * Reads the encoding of an InputStreamReader built without a charset, which is the JVM
     * default, reported in its historical name form such as "Cp1047".
     */
    private final static String getDefaultEncoding() {

        ByteArrayInputStream bis = new ByteArrayInputStream(new byte[1]);
        InputStreamReader isr = new InputStreamReader(bis);
        String sEncoding = isr.getEncoding();

        return sEncoding;
    }

	/**
	 * Returns aEncoding if encoding one character with it works, otherwise aDefault. Null input
	 * silently yields the default, while an unsupported name such as "bogus" yields the default
	 * and logs an error naming aProperty.
	 */
	private final static String validateEncoding(String aEncoding, String aDefault, String aProperty) {

		String sUseEncoding = aEncoding;

		try {
			// Encoding the string "a" is used only to check the name; the bytes are discarded.
			if (aEncoding == null) sUseEncoding = aDefault;
			else "a".getBytes(aEncoding);
		} catch (UnsupportedEncodingException uee) {
			sUseEncoding = aDefault;
			oLog.error("For property \""
					+ aProperty
					+ "\", encoding \""
					+ aEncoding
					+ "\" is unrecognized, using \""
					+ aDefault + "\"");
		}

		return sUseEncoding;
	}
	
    /**
     * Needs initialize to have run, since it reads the pxProcess page and the compiler. Creates
     * the node's batch requestor and thread, then loads the system instance and records node
     * status in the database. Returns false when the system instance cannot be opened or is
     * missing; database bootstrap mode returns true right after the thread and cache setup.
     */
    final boolean initializeSystem() {
        LogContext.putSysInfo("instance_id", getNodeUniqueID());

        // The batch requestor and its STANDARD thread become the static gRequestor and gThread
        // used by startNode, handleExtraction and the index helpers.
        gRequestor = (PRRequestorImpl) gInstance.createRequestorImpl("BATCH");
        gRequestor.setClientIPAddress("(PREnvironment)");
        gRequestor.setPublicTermination(false);
        // A maximum delete timeout and no public termination keep this requestor alive for the
        // life of the node; pzShutdown is what destroys it.
        gRequestor.setDeleteTimeout(Integer.MAX_VALUE);
        gThread = (PRThreadImpl) gRequestor.getThread("STANDARD");
        gRequestor.setProcessingThread(gThread);
        // Do any setup of the cache related to requestors, etc.
        DeclarativeCommon.initialize(gThread);
        DeclarativePageDefinitionCache.initialize();

        // The activation thread is created on the same requestor before the bootstrap check, so it
        // exists in both modes.
        gActivationThread = gRequestor.getOrCreateThread("ActivationThread", false);
        
        // In database bootstrap mode the rest of the system setup is skipped.
        if (PREnvironment.gDBBootstrapMode) return true;
        
        Database db = gThread.getDatabase();

        ClipboardPage pp = getPage("pxProcess");
        ClipboardPage das = ClipboardPageFactory.acquire();

        das.putString("pxObjClass", "Data-Admin-System");
    	String systemName = pp.getString("pxSystemName");
        // An empty system name falls back to "wfe", and the normalized name is written back to the
        // node page below so both stay in agreement.
        if (systemName.length() == 0) systemName = "wfe";
    	das.putString("pySystemName", systemName);
        
        pp.putString("pxSystemName", systemName);
        
    	// A database error and a missing instance both return false, but only the missing case is
    	// logged.
    	try {
    		das = db.open(das, false);
    	} catch (DatabaseException e) {
            return false;
    	}
    
    	if (das == null) {
            oLog.error("Data-Admin-System instance \"" + systemName + "\" not found");
        	return false;
        }

        pp.putPage(".pxAdminSystem", das);
        
        /**
         * Set the production level, concurrent session limit and lock expiration into the Node page
         */
        SystemSettings.initializeProductionInformation();
        // Production level and session limit are copied as strings from the system instance; the
        // lock expiration uses "120" when the instance lacks that key.
        pp.putString("pzProductionLevel", das.getString("pyProductionLevel"));
        pp.putString("pxConcurrentSessions", das.getString("pyConcurrentSessions"));
        if (das.containsKey("pySystemLockExpirationInterval")){
            pp.putString("pxSystemLockExpirationInterval", das.getString("pySystemLockExpirationInterval"));
        } else {
            pp.putString("pxSystemLockExpirationInterval", "120");		    	
        }
            
        // Computed once and cached by getNodeUniqueID, so the ID stored here matches the one used
        // later for indexing and logging.
        String sysNodeId = getNodeUniqueID();
        pp.putString("pxSystemNodeID", sysNodeId);

        //Set the system as started
        try {
            // A false return from setDataNodeState and a database error both leave the status as
            // "Unknown"; only a true return marks the node "Started".
            if ( ((DatabaseImpl) db).setDataNodeState(STARTED) ) {
                pp.putString("pxSystemNodeStatus", "Started");
            } else {
                oLog.warnForced("The initial system state cannot be set as the required stored procedure does not exist");
                oLog.warnForced("\t [ Pulse - Indexer - Cleaner ] Disabling System Pulse, System Indexer and System Cleaner");
                pp.putString("pxSystemNodeStatus", "Unknown");
            }                
        } catch (DatabaseException ex) {
            oLog.error("Error setting initial system state.", ex);
            oLog.error(" [ Pulse - Indexer - Cleaner ] Disabling System Pulse, System Indexer and System Cleaner.");
            pp.putString("pxSystemNodeStatus", "Unknown");
        }

        // create the Data-Admin-Nodes instance for this node if it does not exist yet
        ClipboardPage nodesPage = gThread.createPage("Data-Admin-Nodes", null);
    	// The Data-Admin-Nodes row is keyed by the node ID; it is created only when openDefault
    	// finds none, so restarts do not duplicate it.
    	nodesPage.putString("pySysNodeID", sysNodeId);
    	try {
    		ClipboardPage result = db.openDefault(nodesPage, false);
    		if (result == null) {
                String nodeName = pp.getString("pxSystemNode");
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Adding a Data-Admin-Nodes instance for system " + systemName + ", node " + nodeName + " since one does not already exist");
                }
                nodesPage.putString("pySystemName", systemName);
                nodesPage.putString("pyLabel", pp.getString("pxSystemNode") + "/" + systemName);
                nodesPage.putString("pyGenJavaDir", mCompiler.getDestPath());
                nodesPage.putString("pyNodeName", nodeName);
        	    nodesPage.putString("pyNodeDescription", "");
                
            	db.save(nodesPage, false, false);
            }
    	} catch (DatabaseException dbe) {
            oLog.error("Error inializing Data-Admin-Nodes instance for node '" + sysNodeId + "'");
    	}
    
        // Runs after the thread exists, since the compile-path lookup checks the dictionary
        // through gThread.
        refreshCompileTimePaths();

        // Tracer queues left from before this start are discarded.
        TracerQueueFactory.destroyAllQueues();
        
        gThread.updateContext(null);

        return true;
    }
    
    /**
     * Adds the classes and jars named in the dynamic settings "compiler/defaultClasses" and
     * "compiler/defaultPaths" to both compilers. Each class entry is turned into a resource path
     * and resolved to its jar by addToCompileTimePath. It returns quietly when the settings class
     * is not defined.
     */
    public void refreshCompileTimePaths() {
        if (!isSettingsClassAvailable()) {
            oLog.info("Data-Admin-System-Settings classpath has not been set.");
            return;
        }
        PRSystemSettings systemSetInst = SystemSettings.getInstance();
        if (systemSetInst.getClass() != null) {
            String listofclasses = null;
            listofclasses = systemSetInst.getDynamic("Pega-RULES", "compiler/defaultClasses");
            if (listofclasses != null) {
                // Entries are semicolon-separated; each is mapped to a resource path ending in
                // ".class" according to where its last dot falls.
                StringTokenizer tokenizer = new StringTokenizer(listofclasses, ";");
                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    String newToken = "";
                    int index = token.lastIndexOf('.'); 
                    int length = token.length();
                    // No dot: "Foo" becomes "Foo.class".
                    if ( index == -1 ) {
                        newToken = token.concat(".class");
                    } else if ( (length - index) == 6 ) {
                        StringTokenizer tokendot = new StringTokenizer(token, "."); 
                        boolean foundClass = false;
                        while (tokendot.hasMoreTokens()) {
                            String tokenString= tokendot.nextToken();
                            if ( newToken.equals("") ) {    
                                newToken = tokenString;
                                continue;
                            }
                            // The "class" part is joined with a dot so it stays a file extension
                            // rather than a directory.
                            if ( tokenString.equals("class") ) {    
                                foundClass = true;
                                newToken = newToken.concat(".").concat(tokenString);
                                continue;
                            }
                            newToken = newToken.concat("/").concat(tokenString);
                        }
                        if (!foundClass) {
                            newToken = newToken.concat(".class");
                        }
                    } else {
                        // Any other dotted name is a package path: "java.lang.String" becomes
                        // "java/lang/String.class".
                        StringTokenizer tokendot = new StringTokenizer(token, "."); 
                        while (tokendot.hasMoreTokens()) {
                            String tokenString = tokendot.nextToken();
                            if ( newToken.equals("") ) {    
                                newToken = tokenString;
                                continue;
                            }
                            newToken = newToken.concat("/").concat(tokenString);
                        }
                        newToken = newToken.concat(".class");
                    }
                    addToCompileTimePath(newToken);
                }
            }
            String listofjars = null;
            // Jar entries are passed through unchanged; only the main compiler's result is logged,
            // while the syntax-check compiler receives the same path.
            listofjars = systemSetInst.getDynamic("Pega-RULES", "compiler/defaultPaths");
            if (listofjars != null) {
                StringTokenizer tokenizer = new StringTokenizer(listofjars, ";");
                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    boolean added = mCompiler.addDefaultPaths(token);
                    if (added) {
                        oLog.infoForced("Jar added to compile time classpath " + token);
                    }
                    mCompilerForSyntaxChecks.addDefaultPaths(token);
                }
            }
        }
    }
    
    /**
     * Finds the resource for a class path, maps its URL to the containing jar, and adds that jar
     * to both compilers; a class that cannot be found, or whose jar cannot be located, is skipped
     * without a message.
     */
    private void addToCompileTimePath(String path) {
        URL theURL  = InitialConfiguration.findResourceURL(path);
        String urlforclass = null;
        if (theURL != null) {
            urlforclass = theURL.toString();
        }
        String locClass = urlforclass == null ? null :
            InitialConfiguration.findBelvaRexJarFile(urlforclass, path, false, null);
        if ( locClass != null) {
            boolean added = mCompiler.addDefaultPaths(locClass);
            if (added) {
                oLog.infoForced("Jar added to compile time classpath " + locClass);
            }
            mCompilerForSyntaxChecks.addDefaultPaths(locClass);
        }
    }
    
	  /**
	   * Runs node start-up work on the batch thread: records the restart, starts the agent if one
	   * exists and sets up rule indexing. Whatever thread was bound to the calling Java thread is
	   * restored afterwards.
	   */
	  public final void startNode() {

	       // The current binding is saved because work below may change ThreadContainer; the
	       // finally block puts it back or clears it if there was none.
	       PRThread oldThread = ThreadContainer.get();
	       
	       try {
	            // Makes gThread the requestor's processing thread before any database work below.
	            gRequestor.setProcessingThread(gThread);
	        
    	       ClipboardPage pp = getPage("pxProcess");   
    	    // Update Data-SystemStart
    	       updateSystemStart(gThread, pp);
    		// Agent.getInstance may return null, in which case no trigger interval is written to
    		// the node page.
    		mAgent = Agent.getInstance(this);
    	    if (mAgent != null) {
    	        mAgent.start();
    		// getMinimumWakeup is divided by 1000 before storing, so the property is in seconds.
    		// This line reads mAgent only when the null check above started it.
    		gInstance.mNodePage.getProperty(".pxMinimumTriggerInterval").setValue((int)mAgent.getMinimumWakeup()/1000);
    	    }
    		
    		// Indexing setup runs after the agent has started and the restart has been recorded.
    		doIndexInit();
    	       } finally {
    	           try {
    	               // Resource adapter clients are cleaned up even when start-up throws, and a
    	               // cleanup failure is only logged so it cannot hide the original error.
    	               RAClientContainer.cleanup();
    	           } catch(Exception ex) {
    	               oLog.error("Error cleaning up RAClient running node initialization", ex);
    	           }
    	           if (oldThread == null) {
    	               ThreadContainer.clear();
    	           } else {
    	               ThreadContainer.put(oldThread);
    	           }
    	       }
    	   }
    
    
    /**
     * Decides whether this node becomes the rule indexer for its host and records the choice in
     * the dynamic setting "indexing/hostid". It only acts when the configured indexing host name
     * matches this node's name. The node page flag records whether indexing runs in compatibility
     * mode.
     */
    private final void doIndexInit() {
	boolean isCompatMode = Settings.getAsBoolean("indexing/runcompatibilitymode", false);
	gInstance.mNodePage.getProperty(".pxIndexCompatibilityMode").setValue(isCompatMode);
	if (isCompatMode) {
	    oLog.info("Rule indexing runinng in compatibility mode.");
	    return;
	}
	
	// Without the settings class the node is forced into compatibility mode, since the dynamic
	// settings used below cannot be stored.
	if (!isSettingsClassAvailable()) {
	    oLog.warn("Could not find class Data-Admin-System-Settings. Rule indexing initialization aborted.");
	    gInstance.mNodePage.getProperty(".pxIndexCompatibilityMode").setValue(true);
	    return;
	}
	
	// An empty or missing host name stops here with a log message; no indexer is chosen.
	String designatedHost = Settings.getSetting("indexing/hostname");
	if (designatedHost == null || designatedHost.length() == 0) {
	    oLog.info("Could not locate the Data-Admin-System-Setting instance for 'indexing/hostname'. This is indicative of an incomplete install. Advanced Search will return incomplete results.");
	    oLog.info("Please update the Data-Admin-System-Setting instance for 'indexing/hostname' with a valid name.");
	    return;
	}

	// The host match ignores case, so "Server1" matches a node named "server1".
	if (designatedHost.equalsIgnoreCase(getName())) {
	    int hostCount = getNumberOfNodesOnHost(designatedHost);
	    	PRSystemSettings systemSettings = SystemSettings.getInstance();
	    // A count of 0 is treated as a query problem, and no claim is made.
	    if (hostCount == 0) {	//connection problem?
		return;
	    } else if (hostCount == 1) {
	    		// A single node on the host always claims the indexer role.
	    		systemSettings.setDynamic("Pega-RULES", "indexing/hostid", mNodeUniqueId);
	    } else {
	    		// With several nodes on the host, the role is claimed only if no indexer is
	    		// recorded, or if the recorded one appears idle.
	    		String indexerNode = systemSettings.getDynamic("Pega-RULES", "indexing/hostid");
	        if (indexerNode == null || indexerNode.length() == 0) {
	            systemSettings.setDynamic("Pega-RULES", "indexing/hostid", mNodeUniqueId);
	        } else  if (indexerNode.equals(mNodeUniqueId)) {	//I am the indexer for this host.
		    return;
	        } else {
	            // A missing last-update time means the recorded indexer never reported, so this
	            // node takes over.
	            String lastIndexUpdate = systemSettings.getDynamic("Pega-RULES", "indexing/updatetime");
                    if (lastIndexUpdate == null || lastIndexUpdate.length() == 0) {
                        	systemSettings.setDynamic("Pega-RULES", "indexing/hostid", mNodeUniqueId);
	            	} else {
                        String currentDateTime = PRDateTimeUtils.getInstance().getCurrentTimeStamp();
                        // Minutes between the last index update and now; for example 10:00 to
                        // 10:05 gives 5, which exceeds 3 and triggers a takeover, while 10:02
                        // gives 3 and does not.
                        double diff = PRDateTimeUtils.getInstance().dateTimeDifference(lastIndexUpdate, currentDateTime, "m");
                        if (diff > 3) { //indexer has been inactive for more than 3 minutes.
                            // The old update time is copied onto this node's status row before
                            // claiming the role.
                            updateLastIndexBuildDateTime(lastIndexUpdate);
                            	systemSettings.setDynamic("Pega-RULES", "indexing/hostid", mNodeUniqueId);
		        }
		    }
	        }
	    }
	}
    }

    /**
     * Counts status rows whose node name equals aHostName, by building a list query with one
     * equality condition. Returns 0 if the query throws, which doIndexInit reads as a reason to
     * stop.
     */
    private final static int getNumberOfNodesOnHost(String aHostName) {
		
	Database db = gThread.getDatabase();
	
	ClipboardPage listPage = gThread.createPage("Code-Pega-List", "");
	listPage.putString("pyObjClass", "System-Status-Nodes");
	// "0" asks the list for every matching row rather than a capped number.
	listPage.putString("pyMaxRecords", "0"); // ALL THE ROWS
	
	ClipboardProperty listProperty = listPage.getProperty("pyCondition");
	ClipboardPage hostNameConditionPage = ClipboardPageFactory.acquire();
	
	hostNameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
	hostNameConditionPage.putString("pyConditionFieldName", "pyNodeName");
	hostNameConditionPage.putString("pyConditionOperation", "=");
	hostNameConditionPage.putString("pyConditionValue1", aHostName);
	
	// The condition page is attached to the list's condition property before db.list runs, so the
	// query filters by host name.
	listProperty.add(hostNameConditionPage);
	
	int resultCount = 0;
	
	try {
	    // The list call's return value is taken as the row count.
	    resultCount = db.list(listPage, false);
	} catch (Exception e) {
	    oLog.error(StringUtils.concat(0, "Error getting list of nodes running on host ", aHostName), e);
	}
	
	return resultCount;
    }

    /**
     * Writes aIndexUpdateDateTime onto this node's status row, found by system name, node name and
     * node ID; if no row matches, nothing is written.
     */
    private final void updateLastIndexBuildDateTime(String aIndexUpdateDateTime) {
	StringMap openPage = new HashStringMap();
	openPage.putString("pxObjClass", "System-Status-Nodes");
	openPage.putString("pySystemName", mDataAdminSystemName);
	openPage.putString("pyNodeName", getName());
	openPage.putString("pySysNodeID", mNodeUniqueId);
	
        ClipboardPage statusPage = null;
	Database db = gThread.getDatabase();
	try {
	    statusPage = db.open(openPage, false);
	    if (statusPage != null) {
		statusPage.putString("pyLastIndexBuildDateTime",aIndexUpdateDateTime);
		db.save(statusPage, false, false);
	    }
	} catch (DatabaseException e) {
            oLog.error("Failed to update System-Status-Node instance for node " + mNodeUniqueId, e);
	}
    }

    /**
     * Uses gThread's dictionary, so it can only be called after initializeSystem has set gThread.
     */
    private static final boolean isSettingsClassAvailable() {
	ClassInfo settingsInfo = gThread.getDictionary().getClassInfo("Data-Admin-System-Settings");
	return !settingsInfo.isUndefined();
    }
    
    
    
    	/**
    	 * Tears down the singleton: destroys the batch requestor, drops compilers, loader and node
    	 * page, empties the page, pool and requestor maps, then calls the base shutdown. gInstance
    	 * ends as null, so a later initialize returns null until pzInitializeSelf runs again.
    	 */
    	public final void pzShutdown() {

		// The batch requestor is destroyed through the requestor map before that map is cleared
		// below.
		if (gRequestor != null) {
			destroyRequestor(gRequestor.getId());
			gRequestor = null;
			gThread = null;
			gActivationThread = null;
		}
		gPulseRuleSet.clear();
		mAgent = null;
		mClassLoader = null;
		mCompiler = null;
		mCompilerForSyntaxChecks = null;
		mNodePage = null;

		if (mNodePages != null) {
		    mNodePages.clear();
		}
		if (mNodeDeclarePagesPool != null) {
		    mNodeDeclarePagesPool.clear();
		}

		if (mRequestors != null) {
			mRequestors.clear();
		}
		if (mRequestorsReserved != null) {
		    mRequestorsReserved.clear();
		}
		// Base shutdown runs after this class's maps are emptied and before gInstance is dropped.
		super.shutdown();		
		gInstance = null;
	}
	
    	/**
    	 * Shuts down the class map, resets the dictionary and clears the static state, then drops
    	 * the singleton; each call is skipped when that object is null.
    	 */
    	public final void pzRemoveSelf() {
    	    	
    	    ClassMap cm = ClassMap.getClassMap();
    	    if (cm != null) cm.shutdown();
    
    	    Dictionary dict = DictionaryImpl.getDictionary();
    	    if (dict != null) dict.reset();
    
    	    clearStatics();
    	    
    	    gInstance = null;
	}

	/**
	 * Has sufficient state been completed as to allow normal tool use of the node?
	 * 
	 * @return true is usable
	 */
	public final boolean isUsable() {
	    // Usable only when initialization finished and no failure has been marked since, including
	    // one marked later by setInitializationFailed.
	    return mInitialized && !mInitializationFailed;
	}
	
	/**
	 * If during tool mode of operation certain failures occur, set this
	 * flag to mark the process as no longer capable of performing as intended.
	 */
	public final void setInitializationFailed() {
	    mInitializationFailed = true;
	}

	/**
	 * Fills a list page with one result page per known requestor and sets pxResultCount. Returns
	 * false without changes when the page is not a list page, and otherwise true only if at least
	 * one requestor was listed.
	 */
	public final boolean getConnectionsList(ClipboardPage aListPage) {
		String[] asRequestorNames = getRequestorNames();
		int nResultCount = 0; // number of rows placed into results

		// The class check comes before any removal, so a wrong page is left untouched.
		if (!"Code-Pega-List".equals(aListPage.getClassName())) {
			return false;
		}

		// Old results and count are removed so a reused list page does not mix results from
		// earlier calls.
		aListPage.remove("pxResults");
		aListPage.remove("pxResultCount");

		ClipboardProperty pxResults = aListPage.getProperty("pxResults");

		for (nResultCount = 0; 
		         nResultCount < asRequestorNames.length; 
		         nResultCount++) {
			// Names come from a snapshot taken at entry; each is looked up again here.
			PRRequestorImpl oRawReq = (PRRequestorImpl) retrieveRequestor(
					asRequestorNames[nResultCount], false);
			ClipboardPage oData = oRawReq.getRequestorPage();
			pxResults.add(oData);
		}

		aListPage.putString("pxResultCount", Integer.toString(nResultCount));
		// The loop index doubles as the row count, so with three requestors the count is "3" and
		// the result is true.
		return (nResultCount > 0);
	}

	/**
	 * Update the SystemStart table with the new started/restarted system.
	 */
	private final void updateSystemStart(PRThread aThread, ClipboardPage pp) {
    
    	// Opens today's restart record for this node, keyed by node name and the date in
    	// "ddMMMyyyy" form; an open failure is logged and treated like a missing record.
    	ClipboardPage sysStartPage = null;
    	try {
    
    	    HashStringMap openPage = new HashStringMap();
    	    openPage.putString("pxObjClass", "Data-SystemStart");
    	    openPage.putString("pySystemName", pp.getString("pxSystemNode"));
    	    openPage.putString("pyTodaysDate", aThread.getDateTimeUtils().currentDate("ddMMMyyyy", null));
    	    sysStartPage = aThread.getDatabase().open(openPage, false);
    
    	} catch (Exception e) {
            oLog.error("Error opening SystemStart record for this node", e);
    	}
    
    	// A missing record is created as a new page and given its defaults by applying the
    	// "pyDefault" model.
    	if (sysStartPage == null) {
    	    sysStartPage = aThread.createPage("Data-SystemStart", "sysStartPage");
    	    Executable baseExecutable = Executable.getInstance(((PRThreadImpl) aThread));
    	    try {
    		baseExecutable.applyModel(sysStartPage, null, "pyDefault");
    	    } catch (Exception e) {
                oLog.error("Error applying model for system start", e);
    	    } finally {
    		// Pops the executable pushed by getInstance, in finally, so the executable stack stays
    		// balanced even when applyModel throws.
    		baseExecutable.pop();
    	    }
    	}
    
    	// The restart count is read, incremented and written back, for example 2 becomes 3; a save
    	// failure is logged and the count is not persisted.
    	ClipboardProperty restartsProp = sysStartPage.getProperty(".pyNumberOfRestarts");
    	int restartsVal = restartsProp.toInteger();
    	restartsVal++;
    	restartsProp.setValue(restartsVal);
    
    	// Key fields are set again after the increment, so a newly created page gets them before
    	// it is saved.
    	sysStartPage.putString("pyTodaysDate", aThread.getDateTimeUtils().currentDate("ddMMMyyyy", null));
    	sysStartPage.putString("pySystemName", pp.getString(".pxSystemNode"));
    
    	try {
    	    aThread.getDatabase().save(sysStartPage, false, false);
    	} catch (PRException pre) {
            oLog.error("Error saving SystemStart record", pre);
    	}
    
    	((ClipboardPageAPI) sysStartPage).removeFromClipboard(true);
	}
    	

    /**
     * Builds a stable ID from system name, node name and temp path, with separators removed, then
     * digests it. The result is cached in mNodeUniqueId, so later changes to the page or the temp
     * path do not change it.
     */
    public final String getNodeUniqueID() {

        int i = 0;

	// Every call after the first returns the cached ID.
	if (mNodeUniqueId != null) return mNodeUniqueId;

	ClipboardPage pProcess = getPage("pxProcess");

	String sSystemName = pProcess.getString("pxSystemName");
	String sNodeName = pProcess.getString("pxSystemNode");
        String sGenJavaDir = Settings.getTempPath();

	StringBuffer sbHashVal = StringBufferFactory.acquire(256);
	sbHashVal.append(sSystemName).append(sNodeName).append(sGenJavaDir);

        // Strip path separators and colons before hashing.
        while (i != sbHashVal.length()) {
            // Separators and colons are deleted in place without advancing the index, so runs such
            // as "//" are removed fully; "wfe" + "host1" + "C:/temp/" becomes "wfehost1Ctemp".
            char c = sbHashVal.charAt(i);
            if (c == '/' || c == '\\' || c == ':') {
                sbHashVal.deleteCharAt(i);
            } else {
                i++;
            }
        }

	// Converting returns the buffer to the factory, so sbHashVal must not be used again until it
	// is reacquired below.
	String value = StringBufferFactory.exchangeForString(sbHashVal);

        // Digesting gives a fixed-form ID, whatever the length of the three source strings.
        value = PRCryptoUtils.digestString(value);
	sbHashVal = StringBufferFactory.acquire(256);
	sbHashVal.append(value);

	mNodeUniqueId = StringBufferFactory.exchangeForString(sbHashVal);
	return mNodeUniqueId;
    }


    /**
     * Decides whether to regenerate the utility library, compile it from existing source, or skip
     * it. It also decides whether to extract web content, driven by settings, the age of the
     * generated library class, a marker file holding the last build name, and bits in aInitParams.
     * Uses gThread, so it runs after initializeSystem.
     */
    final void handleExtraction(int aInitParams) {
         
        // One bit of aInitParams requests web content extraction; another, tested further down,
        // forces regeneration when the library class is older than one hour.
        boolean aDoWeb = (aInitParams & 0x20000000) != 0;
        
        boolean extractLibraries = false;
        boolean compileOnly = false;
        // "true" forces regeneration and "compile" requests compile-only; any other value leaves
        // the choice to the checks below.
        if ("true".equalsIgnoreCase(Settings.getSetting("initialization/extractlibraries"))) {
            extractLibraries = true;
        } else if ("compile".equalsIgnoreCase(Settings.getSetting("initialization/extractlibraries"))) {
            compileOnly = true;
        }
        
        if (!extractLibraries) {
            String sGenClasses = getCompiler().getDestPath();
            boolean bDoesRULClassExist = false;
            long lLastModified = -1;

            // The library class is looked up through the virtual file system or the plain file
            // system, depending on the form of the destination path.
            if (FileStorageManager.isVFSPath(sGenClasses)) {
                PRFile prfLibCheck = new PRFile(sGenClasses + "com/belvarex/generated/pega_rules_rule_utility_library.class");
                bDoesRULClassExist = prfLibCheck.exists();
                if (bDoesRULClassExist) {
                    lLastModified = prfLibCheck.lastModified();
                }
            } else {
                File genJavaDefault = new File(sGenClasses + File.separator + "com/belvarex/generated/pega_rules_rule_utility_library.class");
                bDoesRULClassExist = genJavaDefault.exists();
                if (bDoesRULClassExist) {
                    lLastModified = genJavaDefault.lastModified();
                }
            }
            
            // A missing library class always forces full regeneration, and overrides a
            // compile-only request with an error message.
            if (!bDoesRULClassExist) {
                if (compileOnly) {
                    compileOnly = false;
                    oLog.error("pega_rules_rule_utility_library.class file not found; library generation will be done, even though only compile was requested.");
                } else {
                    oLog.info("pega_rules_rule_utility_library.class file not found; library generation will be done.");
                }
                extractLibraries = true;
            } else {

                // A positive age limit forces regeneration of an older class; for 24 hours the
                // limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, with the 60L literal keeping the
                // product in long arithmetic.
                int maxAge = Settings.getAsInt("initialization/extractlibrariesifolderthanxhours", -1);
                if (maxAge > 0) {
                    long now = System.currentTimeMillis();
                    if (lLastModified + (maxAge * 60L * 60 * 1000) < now) {
                        oLog.infoForced("library generation forced due to age of pega_rules_rule_utility_library.class");
                        extractLibraries = true;
                    }
                }

                // The one-hour check applies only when the age limit did not already force
                // regeneration and the flag bit is set.
                if (!extractLibraries && ((aInitParams & 0x40000000) != 0)) {
                    long now = System.currentTimeMillis();
                    if (lLastModified + (1 * 60 * 60 * 1000) < now) {
                        oLog.infoForced("(JUnit) library generation forced due to age of pega_rules_rule_utility_library.class");
                        extractLibraries = true;
                    }
                }

            }
        }
        
        // Extraction runs unless a marker file exists and its "buildname" equals the current build
        // name; an unreadable marker leaves the property null and so triggers extraction.
        boolean performExtractions = true;
        PRFile prfExtractMarker = new PRFile("file://default:/BelvaRex_Extract_Marker.txt");
        
        if (prfExtractMarker.exists()) {
            
            Properties markerSettings = new Properties();
            try {
                markerSettings.load(new PRInputStream(prfExtractMarker));
            } catch (IOException ioe) {
                oLog.error("Error reading BelvaRex extract marker file content", ioe);
            }

            String markerBuild = markerSettings.getProperty("buildname");
            if ( BuildInfo.getBuildName().equals(markerBuild) ) {
                oLog.info("BelvaRex extract marker file found; not performing extractions.");
                performExtractions = false;
            } else {
                if (markerBuild != null) {
                    oLog.infoForced("BelvaRex extract marker file was from build: " +
                        markerBuild + ", current build is " + BuildInfo.getBuildName() + "; performing extractions");
                } else {
                    oLog.infoForced("BelvaRex extract marker file does not contain build information; performing extractions");
                }
            }
        } else {
            oLog.infoForced("BelvaRex extract marker file not found; performing extractions");
        }
        
        // When extraction runs, libraries are regenerated unless compile-only was requested, in
        // which case the compile-only path below is taken.
        if (performExtractions) {
            if (compileOnly) {
                oLog.infoForced("Library generation NOT performed due to compile only request");
            } else {
                extractLibraries = true;
            }

            // Web extraction first deletes the static content and LLC trees, then recomputes
            // paths, so content is extracted into fresh directories.
            if (aDoWeb) {
                oLog.infoForced("Deleting old web content, cached lists and rules.");
                OSFileUtils.deleteDirectory(new PRFile("file://web:/StaticContent/"), true);
                OSFileUtils.deleteDirectory(new PRFile("file://llc:/LLC/"), true);
                
                // Recompute the static content paths now that the directories were deleted
                Settings.setPaths(null, null, true);
                
                oLog.info("Starting extraction of web files.");
                oLog.info("Performing extraction of checked out rules");

                StaticContentResolver.doPersonalExtraction( gThread );

                oLog.info("Web file extraction complete.");
            }
            
            // The marker is rewritten after the extractions. It holds a timestamp, help comments
            // and the build properties, which supply the "buildname" compared on the next start; a
            // write error is logged and extraction will run again next time.
            try {
                PRWriter prwMarker = new PRWriter(prfExtractMarker, null);
                String theTimeStamp = PRDateTimeUtils.getInstance().getCurrentTimeStamp();
                prwMarker.write(theTimeStamp);
                prwMarker.write(PREnvironment.sLineSeparator);
                prwMarker.write("# You may delete this (BelvaRex_Extract_Marker.txt) file in order to have library");
                prwMarker.write(PREnvironment.sLineSeparator);
                prwMarker.write("# processing performed during the next BelvaRex node startup:");
                prwMarker.write(PREnvironment.sLineSeparator);
                prwMarker.write("# This should be done after rulesets are imported or other bulk changes to the rules are made");
                prwMarker.write(PREnvironment.sLineSeparator);
                prwMarker.write(BuildInfo.getBuildProperties());
                prwMarker.close();
            } catch (IOException ioe) {
                oLog.error("Error completing marker file", ioe);
            }
            
        }        

        // Full regeneration backs up and clears the generated trees first; compile-only keeps the
        // existing source and passes true to extractAll.
        if (extractLibraries) {
            oLog.infoForced("Extracting Rule-Utility-Library files.");
            deleteGeneratedFiles(extractLibraries);
            LibraryUtil lu = new LibraryUtil(gThread);
            lu.extractAll(false, false);
        } else if (compileOnly) {
            oLog.infoForced("Compiling Rule-Utility-Library files using existing java source.");
            LibraryUtil lu = new LibraryUtil(gThread);
            lu.extractAll(true, false);
        } else {
            oLog.infoForced("Rule-Utility-Library file extraction not performed.");
        }
    }

    /** @return number of declarative rule changes noted on this node */
    public final long getPulseRuleCount() {
       return mPulseRuleCount;
    }
    
    /**
     * At most once per day, copies the generated java and class trees under the PRGenBackup
     * directory, then empties and recreates them. The date of the last backup is kept in a file
     * there and compared as a text string with the current one. Returns its argument unchanged in
     * every case.
     */
    private final boolean deleteGeneratedFiles (boolean aRecurse) {

        oLog.debug("Saving generated java source files.");

        // Set the in and out trees to the java and class paths.
        PRFile genJavaTree = new PRFile(InitialConfiguration.getGeneratedJavaPath());
        PRFile genClassesTree = new PRFile(InitialConfiguration.getGeneratedClassesPath());

        // Set the out (backup) tree to directory PRGenBackup in the runtime file system.
        PRFile saveGenTree = new PRFile("file://runtime:/PRGenBackup/");
        // Set a lastsaved file.
        PRFile lastSavedFile = new PRFile("file://runtime:/PRGenBackup/backed_up_on.txt");

        DateTimeUtils dtu = PRDateTimeUtils.getInstance();
        // Both this string and the stored one share the "z yyyyMMdd" GMT form, so string
        // comparison orders them by day.
        String now = dtu.currentDate("z yyyyMMdd", "GMT");

        String then = "";
        // read last-saved date from file.
        boolean found = false;
        BufferedReader br = null;
        try {
            // A missing or unreadable date file leaves found false, which forces a backup.
            br = new BufferedReader(new PRReader(lastSavedFile, null));
            then = br.readLine();
            found = true;
        }
        catch (IOException e) {
            oLog.debug("exception reading file", e);
        }
        finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e1) {
                oLog.debug("failed to close file", e1);
            }
        }

        // if never saved, or last saved before today, back up previous contents
        if (!found || then == null || now.compareTo(then) > 0) {

            // An old backup is deleted only if a date file was read; if that delete fails, the
            // method returns before touching the generated trees.
            if (found) {
                // delete old backup src tree
                if (!OSFileUtils.deleteDirectory(saveGenTree, true)) {
                    oLog.warn("Cannot delete backup of generated java source directory: " + saveGenTree.getName());
                    return aRecurse;
                }
            }

            // Directories are recreated after being deleted so later generation steps can write
            // into them.
            saveGenTree.mkdirs();

            try {
                oLog.info("Backing up previous contents...");
                // Copy failures stop start-up with a PRRuntimeException, since the trees would
                // otherwise be deleted without a backup.
                OSFileUtils.copyDirectory(genJavaTree, new PRFile(saveGenTree, "PRGenJava"), true);
                OSFileUtils.copyDirectory(genClassesTree, new PRFile(saveGenTree, "PRGenClasses"), true);

                OSFileUtils.deleteDirectory(genJavaTree, true);
                OSFileUtils.deleteDirectory(genClassesTree, true);

                genJavaTree.mkdirs();
                genClassesTree.mkdirs();
            } catch (IOException ioEx) {
                throw new PRRuntimeException(
                    "Unable to backup previous generated Java directory",
                    ioEx
                );
            }

            BufferedWriter bw = null;
            try {
                // Write the last-saved file.
                bw = new BufferedWriter(new PRWriter(lastSavedFile, null));
                // The date is written only after a successful copy, so a failed backup is retried
                // on the next start.
                bw.write(now);
                bw.flush();
            } catch (IOException e) {
                oLog.warn("failed to write last update date file for backup of generated java tree!");
            } finally {
                try {
                    if (bw != null) {
                        bw.close();
                    }
                } catch (IOException e) {
                    oLog.warn("failed to write last update date file for backup of generated java tree!");
                }
            }
        }

        // The return value mirrors the argument; handleExtraction ignores it.
        return aRecurse;

    }

    /**
     * Returns null when declarative pages are disabled or the directory finds no node-scope page
     * in mNodeDeclarePagesPool for aPageName; the lookup hash is computed only for the debug
     * message.
     */
    public final ClipboardPage findDeclarativePage(PRThreadImpl aThread, String aPageName) {
        
        if (!DeclarativePageConstants.gEnabled) {
            return null;
        }
        
        if (DeclarativePageConstants.oLog.isDebugEnabled()) {
            String rsListHash = DeclarativePageDefinitionCache.getHash(aThread.getRequestor());
            DeclarativePageConstants.oLog.debug("look up: " + aPageName + " for node in " + rsListHash);
        }
        
        // The directory search works directly on the shared pool, so pages it creates or finds are
        // visible to every requestor on the node.
        ClipboardPage page = DeclarativePageDirectoryImpl.findDeclarativePage(mNodeDeclarePagesPool, aThread, 1, aPageName);
        if (page != null) {
            return page;
        }
  
        return null;
    }

    /**
     * Removes pool entries allowed to go idle whose time since last access exceeds their allowed
     * idle time; pages without idle permission stay until removed explicitly. Does nothing if the
     * pool was never created.
     */
    public final void expireDeclarativePages(LogHelper aLog) {
        if (mNodeDeclarePagesPool == null) {
            return;
        }

        // Keys are copied into an array first so entries can be removed from the pool during the
        // loop; null slots are skipped.
        Object[] keyAppArray = ObjectArrayFactory.acquire(mNodeDeclarePagesPool.size());
        mNodeDeclarePagesPool.keySet().toArray(keyAppArray);

        for ( int i = 0; i < keyAppArray.length; i++ ) {
            String pageKey = (String)keyAppArray[i];
            
            if (pageKey != null) {
                DeclarativePageInstance dpi = (DeclarativePageInstance) mNodeDeclarePagesPool.get(pageKey);
                if (dpi!= null) {
                    boolean allowIdle = dpi.getAllowIdle();
                    if (allowIdle) {
                        long allowedTime = dpi.getAllowedIdleTime();
                        // Idle time in milliseconds: last access 60,000 ms ago against an allowed
                        // 30,000 ms gives a timeout.
                        long actualTime = System.currentTimeMillis() - dpi.getLastAccess();
                        if (actualTime > allowedTime) {
                            if (aLog.isInfoEnabled()){
                                aLog.info(StringUtils.concat(
                                    0, "Shared declarative page ", pageKey, " has timed out and will be deleted")
                                );
                            }
                            // Removal goes by key, so a page replaced under the same key by
                            // another thread since the check can also be removed.
                            mNodeDeclarePagesPool.remove(pageKey);
                        }
                    }
                }
            }
        }
        // The key array goes back to the factory once the loop ends.
        ObjectArrayFactory.release(keyAppArray);
    }

    public final int getDeclarativePageNameCount() {
        return mNodeDeclarePagesPool.size();
    }
    
    /**
     * Sums the sizes reported by every pool entry, using the same key snapshot as expiry; returns
     * 0 when the pool does not exist.
     */
    public final long getDeclarativePageSize() {
        long size = 0;
        if (mNodeDeclarePagesPool == null) {
            return 0;
        }

        Object[] keyAppArray = ObjectArrayFactory.acquire(mNodeDeclarePagesPool.size());
        mNodeDeclarePagesPool.keySet().toArray(keyAppArray);

        for ( int i = 0; i < keyAppArray.length; i++ ) {
            String pageKey = (String)keyAppArray[i];
            if (pageKey != null) {
                DeclarativePageInstance dpi = (DeclarativePageInstance) mNodeDeclarePagesPool.get(pageKey);
                if (dpi!= null) {
                    size += dpi.size();
                }
            }
        } 
        ObjectArrayFactory.release(keyAppArray);
        return size;
    }

    /**
     * Returns the diagnostic map of one pool entry, or null when no entry has that key.
     */
    public final StringMap getDeclarativePageDiagnostics(String aKey) {
        DeclarativePageInstance dpi = (DeclarativePageInstance) mNodeDeclarePagesPool.get(aKey);
        if (dpi!= null) {
            return dpi.toStringMap();
        }
        return null;    
    }

    /**
     * Maps each pool key to the name of its page instance, from a snapshot of the keys.
     */
    public final StringMap getDeclarativePageCacheDescription() {
        StringMap attributes = new HashStringMap();

        Object[] keyAppArray = ObjectArrayFactory.acquire(mNodeDeclarePagesPool.size());
        mNodeDeclarePagesPool.keySet().toArray(keyAppArray);
    
        for ( int i = 0; i < keyAppArray.length; i++ ) {
            String key = (String)keyAppArray[i];
            if (key != null) {
                DeclarativePageInstance dpi = (DeclarativePageInstance)mNodeDeclarePagesPool.get(key);
                if (dpi != null) {
                    attributes.putString(key, dpi.getName());
                }
            }
        }
        ObjectArrayFactory.release(keyAppArray);
        
        return attributes;
    }


    /**
     * Returns the page names of pooled pages whose definitions are visible to aThread's requestor;
     * keys with no cached definition are skipped, and the set is empty when declarative pages are
     * disabled.
     */
    public final Set getDeclarativePageNames(PRThread aThread) {
     
        Set newSet = new HashSet();

        if (!DeclarativePageConstants.gEnabled) {
            return newSet;
        }  

        Object[] keyAppArray = ObjectArrayFactory.acquire(mNodeDeclarePagesPool.size());
        mNodeDeclarePagesPool.keySet().toArray(keyAppArray);

        for ( int i = 0; i < keyAppArray.length; i++ ) {
            String key = (String)keyAppArray[i];
            if (key != null) {
                DeclarativePageDefinition def = DeclarativePageDefinitionCache.lookupDef(key);
                if (def != null) {
                    // make sure def is applicable for this thread's requestor
                    DeclarativePageDefinition defIfVisible = DeclarativePageDefinitionCache.getDefinition(aThread, def.getScope(), def.getPageName());
                    // A definition is included only if looking it up again by scope and name for
                    // this thread finds it, so pages the requestor cannot see are left out.
                    if (defIfVisible != null) {
                        newSet.add(def.getPageName());
                    }
                }
            }
        } 
        ObjectArrayFactory.release(keyAppArray);        

        return newSet;
    }

    /**
     * Derives the hash key for the requestor and removes the matching pool entry by name.
     */
    public final boolean removeDeclarativePage(PRRequestor aRequestor, String aName) {
        String rsListHash = DeclarativePageDefinitionCache.getHash(aRequestor);
        return removeDeclarativePage(rsListHash, aName);
    }


    
    public final boolean removeDeclarativePage(String aRsListHash, String aName) {
        // have a definition, look up key
        String insKey = DeclarativePageDefinitionCache.lookupInsKey(aName, aRsListHash);
        // The instance key comes from the definition cache for this name and hash; returns true
        // only when an entry was actually present and removed.
        if (insKey != null) {
            return mNodeDeclarePagesPool.remove(insKey) != null;
        }
        return false;
    }


    /**
     * Empties the whole pool for every requestor on the node; pages are rebuilt on later lookups
     * through findDeclarativePage.
     */
    public final void clearDeclarativePages() {
        mNodeDeclarePagesPool.clear();
    }


    
    
}
