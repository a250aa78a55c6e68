/*
 * Handles three string requests: starting the engine, shutting it down, and reporting startup
 * status to the web tier. invoke reads the first input element, dispatches to initEngine,
 * shutEngine or getInfoForWebTier, and wraps any resulting map in a one-element array. initEngine
 * sets up the root and temp paths and storage each time it is called, until a web or embedded
 * environment is found, which the static gEnvInitComplete records. It then starts the engine only
 * if it was not already initialized, and restores the caller's thread context on exit. shutEngine
 * runs a fixed sequence of teardown steps and finally marks the node as failed, so a later
 * getInfoForWebTier reports "fail".
 */
package com.lanritec.belvarex.etier.engine;

import com.lanritec.jasper.JspC;
import com.lanritec.org.eclipse.jdt.internal.compiler.batch.FileSystem;
import com.lanritec.belvarex.authorization.context.GlobalContextCache;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.DirectStreamEncoder;
import com.lanritec.belvarex.engine.context.Agent;
import com.lanritec.belvarex.engine.context.BatchUtils;
import com.lanritec.belvarex.engine.context.InitialConfiguration;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.RuleUsage;
import com.lanritec.belvarex.engine.database.CacheContainer;
import com.lanritec.belvarex.engine.database.ConnectionManager;
import com.lanritec.belvarex.engine.database.DatabaseConnectionObjectFactory;
import com.lanritec.belvarex.engine.database.ExceptionInformation;
import com.lanritec.belvarex.engine.database.ParUtils;
import com.lanritec.belvarex.engine.dictionary.ConclusionCache;
import com.lanritec.belvarex.engine.dictionary.DictionaryCache;
import com.lanritec.belvarex.engine.generator.FUACache;
import com.lanritec.belvarex.engine.infengine.DeclarativeCache;
import com.lanritec.belvarex.engine.infengine.InferenceEngine;
import com.lanritec.belvarex.engine.infengine.InferenceEngineCacheManager;
import com.lanritec.belvarex.etier.context.EtierEnvironment;
import com.lanritec.belvarex.etier.interfaces.EngineServant;
import com.lanritec.belvarex.license.InvocationTracker;
import com.lanritec.belvarex.nativeutil.ProfileAgent;
import com.lanritec.belvarex.priv.ConfigFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaProfileAgent;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.MBeanManagement;
import com.lanritec.belvarex.priv.util.LowerCasePool;
import com.lanritec.belvarex.priv.util.LowerCasedCache;
import com.lanritec.belvarex.priv.util.UpperCasePool;
import com.lanritec.belvarex.priv.util.UpperCasedCache;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.pub.util.PerThreadLocal;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.resadap.RAClient;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.services.ListenerStateManager;
import com.lanritec.belvarex.staticcontent.StaticContentResolver;
import com.lanritec.belvarex.staticcontent.StaticContentUtilsImpl;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.belvarex.util.PRClassLoader;
import com.lanritec.belvarex.util.collections.StringPool;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

/**
 * Implements engine startup and shutdown requests on its invoke method.
 *
 */

public class EngineStartup implements EngineServant
{

	/**
	 *
	 * Application entry-point for initialization of the engine.
	 * Must accept the following parameters:
	 * <ul>
	 * <li> parameter 1 - a String, indicating the request:
	 *		"startup" - request startup
	 *      "shutdown" - request engine shutdown
	 *      "getetierinfo" - request the web-tier initialization information
	 * </ul>
	 *
	 */

	public Object[] invoke (Object[] aInput, Map aInfo)
	{

		// info stays null for shutdown, for unrecognized or non-String requests, and for an empty
		// input array, so the caller then receives a one-element array holding null.
		HashMap info = null;

		// An empty array skips dispatch silently, while a null aInput throws NullPointerException
		// here.
		if (aInput.length > 0)
		{
			// first "parameter" must be an indicator of the request
			Object parambj = aInput[0];

			if (parambj instanceof String)
			{

				String param = (String) parambj;

				// Request names match case-insensitively, so "Startup" and "STARTUP" both start
				// the engine.
				if ("startup".equalsIgnoreCase(param))
				{

					info = initEngine();

				} else if ("shutdown".equalsIgnoreCase(param)) {

					shutEngine();

				} else if ("getetierinfo".equalsIgnoreCase(param)) {

					info = getInfoForWebTier();

				} else {

					oLog.error("Unrecognized parameter \"" + param + "\"");
				}

			} else {

				oLog.error("Invalid parameter - must be String");
			}
		}

		// The result always has length one, whatever the request or outcome.
		Object[] output = new Object[1];
		output[0] = info;

		return output;
	}

	/**
	 * Initiate the BelvaRex Engine
	 * @return returns a HashMap containing information which is passed back
	 * to the web-tier in order to complete initialization of the web tier.
	 */

	public static final HashMap initEngine ()
	{

		// Saved so the outer finally can restore it, or clear the slot if it was empty, whatever
		// initialization leaves in the thread container.
		PRThread oldThreadContext = ThreadContainer.get();

		// Ensure that we're running in a configured container.

		EtierEnvironment eenv = EtierEnvironment.getInstance();
		WebEnvironment wenv = WebEnvironment.getInstance();
		EmbeddedEnvironment envEmbedded = EmbeddedEnvironment.getInstance();

		// All four states are captured before any work, so runDiscovery and the engine
		// initialization below do not change which branches this call takes.
		boolean eenvInit = eenv.isInitialized();
		boolean wenvInit = wenv.isInitialized();
		boolean bEmbeddedInit = envEmbedded.isInitialized();
		boolean prInit = PREnvironment.isEnvironmentInitialized();

		try
{
			// Runs on every startup call, including repeated ones, before any other setup.
			ShutdownHandlerRegistry.restart();

			if (!eenvInit) {

				eenv.runDiscovery();

				// The debug dump lists JNDI bindings under three prefixes: "", "java:" and
				// "java:comp". Each listing goes into its own buffer of initial capacity 32768,
				// which is exchanged for a string.
				if (oLog.isDebugEnabled())
				{
					oLog.debug(StringUtils.concat(0, "Enterprise environment:\n", EtierEnvironment.getInstance().toString()));

					StringBuffer sb = StringBufferFactory.acquire(32768);
					sb.append("Enterprise tier \"Engine\" bean JNDI bindings:\n");
					eenv.listLocalJNDIBindings(sb, "");
					oLog.debug(StringBufferFactory.exchangeForString(sb));

					sb = StringBufferFactory.acquire(32768);
					sb.append("Enterprise tier \"Engine\" bean java: JNDI bindings:\n");
					eenv.listLocalJNDIBindings(sb, "java:");
					oLog.debug(StringBufferFactory.exchangeForString(sb));

					sb = StringBufferFactory.acquire(32768);
					sb.append("Enterprise tier \"Engine\" bean java:comp JNDI bindings:\n");
					eenv.listLocalJNDIBindings(sb, "java:comp");
					oLog.debug(StringBufferFactory.exchangeForString(sb));

				}
			}

			// We need to load the S/W settings from prconfig.xml.
			if (Settings.getConfigurationPath() == null)
			{
				// Settings are loaded only when no configuration path is known yet, so repeated
				// startups keep the first load.
				Settings.initialize();
			}

			// Allow the Settings to be refreshed if the web-tier Env object changes

			if (!gEnvInitComplete)
			{
				// This block runs on each startup call until one finds the web or embedded
				// environment initialized. gEnvInitComplete is then set, and the block is skipped
				// for the rest of the class's life.
				String tempPath = null;
				File tempFile = null;
				// The temp path comes from the web environment when it is initialized, and
				// otherwise from the embedded one. A root path is only available from the web
				// environment and is null otherwise.
				String sTempPath = wenvInit ? wenv.getEnvironmentString("com.lanritec.web.tempdir_name") : envEmbedded.getEnvironmentString("com.lanritec.embeded.tempdir_name");
				String sRootPath = wenvInit ? wenv.getEnvironmentString("com.lanritec.web.real_resource_root_path") : null;
				String explicitTemp = null;

				// This option is only reported as an error and has no effect on the paths.
				if (Settings.getAsBoolean("initialization/usewebroottemp", false))
				{
					oLog.error("useWebRootTemp is no longer supported -- option ignored.");
				}

				// Order of choice: usejavaiotempdir, then explicittempdir, then the environment
				// value. For example, a java.io.tmpdir of "/tmp" gives "/tmp/pr_temp/" before
				// normalization. Only the first two are normalized; the environment value is used
				// as is.
				if (Settings.getAsBoolean("initialization/usejavaiotempdir", false))
				{

					tempPath = System.getProperty("java.io.tmpdir");
					tempFile = new File(StringUtils.concat(0, tempPath, File.separator, "pr_temp", File.separator));
					tempPath = ConfigFinder.normalizeFileSpec(tempFile.toString());

				} else {

					if ((explicitTemp = Settings.getFSSetting("initialization/explicittempdir", null, true, false)) != null)
					{
						tempPath = explicitTemp;
						tempPath = ConfigFinder.normalizeFileSpec(tempPath);

					} else {
						tempPath = sTempPath;
					}
				}

				// The effective paths are read back from Settings after this call, so the log
				// shows what Settings actually holds rather than the inputs.
				Settings.setPaths(sRootPath, tempPath, true);

				String effectiveRoot = Settings.getRootPath();
				String effectiveTemp = Settings.getTempPath();

				// get all "storage/*" settings

				HashMap hmStorageConfig = new HashMap();
				// The "storage/" settings are copied into a new map before being handed to
				// FileStorageManager.
				hmStorageConfig.putAll(Settings.getSettingsStartingWith("storage/"));

				// ParUtils stages files under the temp path
				ParUtils.setStageDirectory(Settings.getTempPath());

				// This runs after setPaths, so storage receives the effective temp path rather
				// than the environment one.
				FileStorageManager.init(hmStorageConfig, Settings.getTempPath());

				boolean bResettingPaths = false;

				// This covers an engine that was already initialized before the web or embedded
				// environment became available. Its node is refreshed with the paths resolved just
				// above.
				if (prInit && (wenvInit || bEmbeddedInit) && !gEnvInitComplete)
				{

					bResettingPaths = true;

					// Update the node with the path values that are now available.
					PRNodeImpl.refreshPathInfo();
				}

				if (oLog.isInfoEnabled())
				{

					if (bResettingPaths)
					{
						oLog.info("New path information due to delayed web-tier initializtion:");
					}

					oLog.info("                    Root path: " + (sRootPath != null ? sRootPath : "not available"));
					oLog.info("  Env-provided temporary path: " + sTempPath);
					oLog.info("  prconfig.xml temporary path: " + tempPath);
					oLog.info("BelvaRex effective root path: " + effectiveRoot);
					oLog.info("BelvaRex effective temp path: " + effectiveTemp);

				}

				// Only mark this work complete once the web or embedded
				// environment is initialized.

				gEnvInitComplete = wenvInit || bEmbeddedInit;
			}

			// If BelvaRex is already initialized, we don't proceed with this.

			if (!prInit)
			{

				// print out version info on JVM and host OS

				oLog.infoForced("JVM Information:");
				// JVM, OS and build details are logged only on the call that actually starts the
				// engine.
				oLog.infoForced("\tVendor: " + System.getProperty("java.vendor") + ", JVM version: " + System.getProperty("java.version"));
				oLog.infoForced("\tVM Name: " + System.getProperty("java.vm.name") + "(build " + System.getProperty("java.runtime.version") + ")");

				oLog.infoForced("Host OS Information:");
				oLog.infoForced("\tOS: " + System.getProperty("os.name") + ", version: " + System.getProperty("os.version"));
				oLog.infoForced("\tArchitecture: " + System.getProperty("os.arch"));

				// The version strings are parsed as integers, so "07" prints as 7. A non-numeric
				// value throws NumberFormatException, which the outer try passes on to the caller
				// after its finally runs.
				oLog.infoForced("BelvaRex Enterprise Tier " + Integer.parseInt(BuildInfo.getMajorVersion()) + "." + Integer.parseInt(BuildInfo.getMinorVersion()) + " (" + BuildInfo.getLabel() + ")");
				oLog.infoForced(BuildInfo.getBuildName() + ": " + BuildInfo.getBuildDate());

				WebEnvironment env = WebEnvironment.getInstance();
				// Only the exact string "true" counts. A null value or "TRUE" means the engine is
				// deployed in both tiers.
				boolean webOnly = "true".equals(env.getEnvironmentString("com.lanritec.web.web_tier_only"));

				// Both branches log the same web-tier lines; only the second adds the enterprise
				// environment and its default bean name.
				if (webOnly)
				{
					oLog.infoForced("Deployed in web tier only");
					oLog.infoForced("                       Servlet container: " + env.getEnvironmentString("com.lanritec.web.servlet_container"));
					oLog.infoForced("                              Web server: " + env.getEnvironmentString("com.lanritec.web.server_name_and_version"));
					oLog.infoForced("                  Web server environment: " + env.getEnvironmentString("com.lanritec.web.server_environment"));
					oLog.infoForced("       Web-tier default Engine bean name: " + env.getDefaultEngineBeanName());
				} else {
					oLog.infoForced("Deployed in both web and enterprise tier");
					oLog.infoForced("                       Servlet container: " + env.getEnvironmentString("com.lanritec.web.servlet_container"));
					oLog.infoForced("                              Web server: " + env.getEnvironmentString("com.lanritec.web.server_name_and_version"));
					oLog.infoForced("                  Web server environment: " + env.getEnvironmentString("com.lanritec.web.server_environment"));
					oLog.infoForced("       Web-tier default Engine bean name: " + env.getDefaultEngineBeanName());

					EtierEnvironment etierEnv = EtierEnvironment.getInstance();
					oLog.infoForced("           Enterprise server environment: " + etierEnv.getEnvironmentString("com.lanritec.ejb.server_environment"));
					oLog.infoForced("Enterprise-tier default Engine bean name: " + etierEnv.getDefaultEngineBeanName());
				}

				oLog.infoForced("    Web to Enterprise tier delegate type: " + env.getEnvironmentString("com.lanritec.web.etier_delegate_type"));

				oLog.infoForced("Now starting the BelvaRex Engine...");

				// All is ready, so let's actually start the system.

				try
{
					// A DatabaseException is handled by the inner catch, and any other Throwable
					// by the handler below. The finally then always checks whether the profile
					// agent should be disabled.
					try
{
						// A DatabaseException here is either rethrown to the Throwable handler or
						// turned into a controlled failure that returns early.
						try
{
							// Load the connection manager
							ConnectionManager.getInstance(true, true, null);
						} catch (DatabaseException dbEx) {

							// Rethrow unless the cause is a non-connection SQL error,
							// which points to a bad database configuration.

							Throwable thrHandle = dbEx.getCause();

							// Rethrown when the cause is non-null and not an SQLException. For
							// example, an IOException cause reaches the Throwable handler, which
							// marks the node failed.
							if (thrHandle != null && !(thrHandle instanceof SQLException))
							{
								throw(dbEx);
							}

							// The cast cannot fail, because any non-SQLException cause was already
							// rethrown above. A connection-class SQL error is rethrown too,
							// leaving only a null cause or a non-connection SQL error to be
							// treated as bad configuration.
							if (thrHandle != null && ExceptionInformation.isConnectionException((SQLException) thrHandle))
							{
								throw(dbEx);
							}

							oLog.debug("Encountered error in initialization: " + dbEx.getMessage(), dbEx);

							oLog.error("BelvaRex cannot initialize due to a bad or missing database configuration.");
							oLog.error("Reason: ", dbEx);

							oLog.warnForced("BelvaRex has NOT initialized.");

							// Initialization is disallowed before returning, so the engine stays
							// down for this configuration.
							PREnvironment.setAllowInitialization(false);
							oLog.alert("PEGA0009", "BelvaRex initialization failed.", 0, 0, null, null);

							// The result is built before the enclosing finally blocks run.
							// Profile-agent disabling, adapter cleanup and thread-context restore
							// therefore still happen after it.
							return getInfoForWebTier();
						}

						// Pass the configured logging level to the resource adapter.

						if (!webOnly)
						{
							// The logging level is sent to the resource adapter only outside
							// web-only deployments, and only when the setting exists. Every Error
							// and Exception is ignored, so a failing adapter never stops startup.
							// cleanup is skipped if execute throws.
							try
{
								String loggingSettings = Settings.getSetting("pradapter/logginglevel");

								if (loggingSettings != null)
								{

									RAClient cl = new RAClient();
									HashMap hm = new HashMap();
									hm.put("LOGGING_LEVEL", loggingSettings);
									cl.execute("Adapter", "SetLoggingLevel", hm);
									cl.cleanup();
								}
							} catch (java.lang.Error e) {
								// Disregard
							} catch (Exception e) {
								// Disregard
							}
						}

						// Each value set below is a distinct power of two.
						InitializationParameters ipConfig = new InitializationParameters();

						// In embedded mode a value is set only when its environment object is
						// present. Integer.MIN_VALUE and 134217728 are shared with the
						// non-embedded set.
						if (bEmbeddedInit)
						{

							if (envEmbedded.getEnvironmentObject("com.lanritec.embedded.init.bootstap") != null)
							{
								ipConfig.setParameter(67108864);
							}

							if (envEmbedded.getEnvironmentObject("com.lanritec.embedded.init.allow_agents") != null)
							{
								ipConfig.setParameter(134217728);
							}

							if (envEmbedded.getEnvironmentObject("com.lanritec.embedded.init.extract_libraries") != null)
							{
								ipConfig.setParameter(Integer.MIN_VALUE);
							}

							if (envEmbedded.getEnvironmentObject("com.lanritec.embedded.init.junit") != null)
							{
								ipConfig.setParameter(1073741824);
							}

						} else {
							// Outside embedded mode the same four values are always set, with no
							// environment checks.
							ipConfig.setParameter(Integer.MIN_VALUE);
							ipConfig.setParameter(536870912);
							ipConfig.setParameter(268435456);
							ipConfig.setParameter(134217728);
						}

						PREnvironment.getThreadAndInitialize(ipConfig);

						//init web-tier content
						StaticContentResolver.init();

						// The node may be null here, so the server name falls back to "unknown".
						PRNodeImpl oNode = (PRNodeImpl) PREnvironment.getNodeContainer();
						String serverName = "unknown";

						if (oNode != null)
						{
							serverName = oNode.getName();
						}

						oLog.infoForced("BelvaRex engine successfully started. Server: " + serverName);

						oLog.alert("PEGA0008", "BelvaRex engine successfully started. Server: " + serverName, 0, 0, null, null);

					} catch (Throwable ex) {

						// The Throwable is logged and swallowed, so initEngine still returns
						// normally. The node, if any, is marked failed, so the returned status is
						// "fail".
						String serverName = "unknown";

						PRNodeImpl oNode = (PRNodeImpl) PREnvironment.getNodeContainer();

						if (oNode != null)
						{
							oNode.setInitializationFailed();
							serverName = oNode.getName();
						}

						oLog.error("BelvaRex initialization failed. Server: " + serverName, ex);
						oLog.infoForced("BelvaRex initialization failed. Server: " + serverName);

						oLog.alert("PEGA0009", "BelvaRex initialization failed. Server: " + serverName, 0, 0, null, null);
					}
				} finally {

					// Disable the profile agent after initialization when it was
					// enabled at startup for all threads.

					if (ProfileAgent.agentAvailable() && Settings.getAsBoolean("profiling/enableatstartup", false) && Settings.getAsBoolean("profiling/allthreads", false))
					{

						// This is reached only when the agent is available and both
						// enableatstartup and allthreads are true. Status 1 is logged as success;
						// any other code is translated for the error message.
						Map params = new HashMap();
						params.put("disable", "true");
						int status = ProfileAgent.initializeProfileAgent(params);

						if (status == 1)
						{
							oLog.infoForced("Disabled ProfileAgent after initialization due to 'enableAtStartup' and 'allthreads'");
						} else {
							oLog.error("Problem disabling ProfileAgent after initialization: " + PegaProfileAgent.translateStatusCode(status));
						}
					}
				}
			}
} finally {

			// This runs on every call, even when the engine was already initialized, and uses the
			// web environment captured at the start.
			boolean webOnly = "true".equals(wenv.getEnvironmentString("com.lanritec.web.web_tier_only"));

			if (!webOnly)
			{
				try
{
					// A cleanup error is logged but not rethrown, so the thread context below is
					// still restored.
					RAClientContainer.cleanup();
				} catch (Exception ex) {
					oLog.error("Error cleaning up RAClient during startup processing", ex);
				}
			}

			// Reset the thread-local PR context to what it was before we entered
			// the method.

			if (oldThreadContext == null)
			{
				// The context is cleared rather than set to null when the caller had none.
				ThreadContainer.clear();
			} else {
				ThreadContainer.put(oldThreadContext);
			}
		}

		// The map is built after all cleanup, so its status reflects the final state of the node.
		HashMap infoForWeb = getInfoForWebTier();

		return infoForWeb;
	}

	/*
	 * Fills a Map with web-tier initialization information.
	 */
	public static final HashMap getInfoForWebTier ()
	{

		// Status is "success" only when a node exists and reports itself usable. A missing node
		// gives "fail".
		HashMap infoForWeb = new HashMap();

		infoForWeb.put("com.lanritec.base.init.etier_major_version", BuildInfo.getMajorVersion());
		infoForWeb.put("com.lanritec.base.init.etier_minor_version", BuildInfo.getMinorVersion());
		infoForWeb.put("com.lanritec.base.init.etier_build_label", BuildInfo.getLabel());
		infoForWeb.put("com.lanritec.base.init.etier_build_name", BuildInfo.getBuildName());
		infoForWeb.put("com.lanritec.base.init.etier_build_date", BuildInfo.getBuildDate());

		PRNodeImpl oNode = (PRNodeImpl) PREnvironment.getNodeContainer();

		if (oNode != null && oNode.isUsable())
		{
			infoForWeb.put("com.lanritec.base.init.etier_init_status", "success");
		} else {
			infoForWeb.put("com.lanritec.base.init.etier_init_status", "fail");
		}

		// copy all settings starting with "storage/" to the Map which will be given to the web tier.

		infoForWeb.putAll(Settings.getSettingsStartingWith("storage/"));

		// copy all settings starting with "http/" to the Map which will be given to the web tier.

		infoForWeb.putAll(Settings.getSettingsStartingWith("http/"));

		// get these with no default.
		infoForWeb.put("initialization/httpcompression", Settings.getSetting("initialization/httpcompression", null));
		// Settings with no value are stored as null entries, which HashMap permits. Later puts
		// overwrite any earlier key of the same name, so these explicit keys win over the prefix
		// copies above.
		infoForWeb.put("initialization/maximumfileuploadsizemb", Settings.getSetting("initialization/maximumfileuploadsizemb", null));
		// The service export root is taken from the static content utilities, not from Settings.
		infoForWeb.put("initialization/pxserviceexportpath", StaticContentUtilsImpl.getInstance().getServiceExportRoot());

		// The "mbeanadmin/" settings are also passed to the web tier, after the explicit keys.
		infoForWeb.putAll(Settings.getSettingsStartingWith("mbeanadmin/"));

		// get this with a default of "true".
		infoForWeb.put("initialization/displayexceptiontraceback", Settings.getSetting("initialization/displayexceptiontraceback", "true"));

		return infoForWeb;
	}

	/**
	 * Shuts down the BelvaRex Engine.
	 */

	public static void shutEngine ()
	{

		// Each step has its own try that swallows any Throwable, so one failing step does not stop
		// the rest.
		try
{
			// Save the rule usage snapshot
			try
{

				// The snapshot is taken only when shutdown snapshots are enabled.
				if (RuleUsage.isShutdownSnapshotEnabled())
				{
					RuleUsage.updateSnapshot("shutdown");
				}
			} catch (Throwable t) {}

			// stop cluster agents
			try
{
				Agent theAgent = Agent.getInstance();

				if (theAgent != null)
				{
					theAgent.stop();
				}
			} catch (Throwable oIgnore) {}

			// stop all listeners
			try
{
				ListenerStateManager.stopAllListeners();
			} catch (Throwable oIgnore) {}

			// Take a parting snapshot of the invocation data
			try
{
				InvocationTracker.getInstance().takeShutdownSnapshot();
			} catch (Throwable oIgnore) {}

			// shut down the resource adapter
			try
{
				// we can execute the resource adapter here under an etier deployment, but not under a web-tier only deployment
				if (!BatchUtils.bWebTier)
				{

					// The adapter is not called when BatchUtils.bWebTier is set, and this client
					// is not cleaned up afterwards.
					RAClient cl = new RAClient();
					cl.execute("Adapter", "Shutdown", new HashMap());
				}
			} catch (Throwable oIgnore) {}

			// unregister all Management beans

			try
{
				MBeanManagement.unregisterMBeans();
			} catch (Throwable oIgnore) {}

			// This is the only call outside its own try. A Throwable here skips every later step
			// and propagates, although the finally still marks the node failed.
			MBeanManagement.shutdown();

			//clean up FileSystem cache
			try
{
				FileSystem.pegaShutdown();
			} catch (Throwable oIgnore) {}

			//clean up jsp caches
			try
{
				JspC.shutdown();
			} catch (Throwable oIgnore) {}

			// shutdown the class loader
			try
{
				// Repositories are closed only when both the node and its class loader exist. A
				// loader of another type throws ClassCastException, which is swallowed.
				PRNodeImpl node = (PRNodeImpl) PREnvironment.getNodeContainer();

				if (node != null)
				{
					PRClassLoader cl = (PRClassLoader) node.getClassLoader();

					if (cl != null)
					{
						cl.closeRepositories();
					}
				}
			} catch (Throwable oIgnore) {}

			// shutdown caches

			try
{
				// These four calls share one try, so a failure in an earlier one skips the clears
				// after it.
				FUACache.shutdown();
				DictionaryCache.clear();
				DeclarativeCache.clear();
				InferenceEngine.clear();
			} catch (Throwable oIgnore) {}

			try
{
				CacheContainer cc = CacheContainer.getInstance();

				if (cc != null)
				{
					cc.clear();
				}
			} catch (Throwable oIgnore) {}

			// run the shutdown handlers
			try
{
				// The registry is called twice: with false here, and with true after the jar
				// handle is closed.
				ShutdownHandlerRegistry.shutdown(false);
			} catch (Throwable oIgnore) {}

			//clear conclusion cache
			try
{
				ConclusionCache.clearFromMemory(null);
			} catch (Throwable oIgnore) {}

			// clear inference engine cache
			try
{
				InferenceEngineCacheManager.clear();
			} catch (Throwable oIgnore) {}

			// close connection pool

			try
{
				DatabaseConnectionObjectFactory.shutdown();
			} catch (Throwable oIgnore) {}

			try
{
				// These three calls also share one try, so a failure stops the calls after it in
				// the group.
				DirectStreamEncoder.shutdown();
				// shut down the global context authorization cache
				GlobalContextCache.shutdown();
				// clear the string pool
				StringPool.clear();
			} catch (Throwable oIgnore) {}

			// Close the cached jar file handle for prprivate, if present.

			try
{

				// Backslashes become forward slashes to build a jar URL. For example, C:\app\p.jar
				// becomes jar:file:/C:/app/p.jar!/. With caching on, the connection goes through
				// the JVM's shared jar cache, so closing this handle releases the cached one.
				String prprivate = InitialConfiguration.getPRPrivatePath();

				if (prprivate != null)
				{

					prprivate = StringUtils.replaceAll(prprivate, "\\", "/");

					URL url = new URL("jar:file:/" + prprivate + "!/");
					URLConnection urlc = url.openConnection();
					urlc.setUseCaches(true);
					JarURLConnection jurlc = (JarURLConnection) urlc;
					JarFile jf = jurlc.getJarFile();
					jf.close();
				}
			} catch (Throwable oIgnore) {}

			// run the final shutdown handlers

			try
{
				ShutdownHandlerRegistry.shutdown(true);
			} catch (Throwable oIgnore) {}

			// clear string pools
			try
{
				// The case pools and per-thread data are cleared last, after every other step that
				// might use them.
				UpperCasePool.clear();
				UpperCasedCache.clear();
				LowerCasePool.clear();
				LowerCasedCache.clear();
				PerThreadLocal.clearAllThreadData();
			} catch (Throwable oIgnore) {}

		} finally {

			// Runs even if a step above propagates. A present node is always marked failed, so
			// later status queries report "fail".
			PRNodeImpl oNode = (PRNodeImpl) PREnvironment.getNodeContainer();

			if (oNode != null)
			{
				oNode.setInitializationFailed();
			}
		}
	}

	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
	/**
	 * The revision string is registered with ModuleVersion when the class loads.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: EngineStartup.java,v 1.56 2007/03/27 17:12:55 devuser Exp $");

	private static final LogHelper oLog;

	static
	{
		// The class is looked up once and cached in engineStartupClass. That field has no
		// initializer, so the value stored here during static initialization is not overwritten
		// afterwards.
		oLog = new LogHelper((EngineStartup.engineStartupClass == null ? (EngineStartup.engineStartupClass = loadClass("com.lanritec.belvarex.etier.engine.EngineStartup")) : EngineStartup.engineStartupClass));
	}

	/**
	 * Set only by initEngine, and shared by every call. Once true, path and storage setup is
	 * skipped.
	 */
	private static boolean gEnvInitComplete = false;

	static Class engineStartupClass;

	/**
	 * Loads a class by name, reporting a missing class as NoClassDefFoundError.
	 */
	static Class loadClass (String className)
	{
		// ClassNotFoundException is converted to NoClassDefFoundError, an Error, so the static
		// initializer needs no checked-exception handling.
		Class clTargetClass = null;

		try
{
			clTargetClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}

		return clTargetClass;
	}
}
