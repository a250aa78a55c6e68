/*
 * Starts the application's class loading in two phases, then routes reflective calls through the
 * loader that results. A static initializer works out the engine and assembled classes schemas
 * from a JVM-level override, from the bootstrap properties and, failing both, from the prconfig
 * JNDI settings. The first routed call goes through invokeMethodPropagatingThrowable and
 * checkForStartup. That call picks a data source, finds the engine code version and patch date,
 * builds a mini loader (or lets a subclass supply OSGi loader info), loads the phase 2 class and
 * calls its finishInitialization, whose results fill the static fields. Later calls resolve
 * classes, methods and per-source target instances through a weak reflection cache, recording the
 * caller's context class loader in a thread local. shutdown clears this state and sets a
 * transition flag, so calls are ignored until the lifecycle listener class enters again.
 */
package com.lanritec.belvarex.internal.bootstrap;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBaseLogger;
import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;
import com.lanritec.belvarex.boot.internal.extbridge.IAppServerBridge;
import com.lanritec.belvarex.internal.util.SchemaOverriddenConfigurationReaderJVM;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.WeakHashMap;

import javax.sql.DataSource;

/**
 * Bridge implementation whose state is almost all static, so every instance shares one application
 * loader, one reflection cache and one set of properties.
 */
public class PRBootstrap implements IAppServerBridge
{
    // Static
    private static final String VERSION = "$Id: PRBootstrap.java 0 2024-03-15 20:42:06Z - $";

    /**
     * Stays 7 until a successful startup replaces it with the "javaversion" entry returned by
     * phase 2.
     */
    private static int gJavaVersion = 7;

    // Static Fields
    protected static final AppServerBaseLogger log;
    /**
     * Set by shutdown. While it is set, checkForStartup refuses every call except those for the
     * lifecycle listener class, which clears it and lets startup run again.
     */
    private static boolean gInShutdownTransition = false;
    /**
     * Loader returned by phase 2 under "prapploader". While it is null, every call through
     * checkForStartup reruns the whole startup sequence, including after a startup that failed.
     */
    private static ClassLoader gLoaderInstance = null;
    /**
     * Maps descriptor arrays to ReflectionEntry. Arrays hash by identity, so callers must pass the
     * same descriptor object each time to hit the cache, and an entry goes away once its
     * descriptor is no longer reachable. Created at startup and set to null by shutdown.
     */
    private static WeakHashMap gReflectionCache = null;
    /**
     * Repository names returned by phase 2 under "loaderrepositories"; null before startup.
     */
    private static List gLoaderRepositoryNames = null;
    /**
     * Loaded in the static initializer, then updated with any schema or engine code version found
     * later. The same object is handed to phase 2, so those additions reach it.
     */
    protected static Properties gBootstrapProperties = null;
    protected static Properties gArchiveProperties = null;
    protected static Properties gPegaOSGiProperties = null;
    /**
     * Static methods of the phase 2 class, looked up after finishInitialization succeeds. shutdown
     * sets both back to null, and that stops setPaaSTempDir and invokeBootstrapFunction from
     * forwarding.
     */
    private static Method gPhase2ShutdownMethod = null;
    private static Method gPhase2HookMethod = null;
    /**
     * Value of "asmhash" from phase 2, shown as the ASM version line in the configuration report.
     */
    private static String gAssemblerHash = null;
    private static Map<String, String> gCodesetVersionMap = null;
    /**
     * Set by whichever comes first, setPaaSTempDir or the servlet lookup during startup. Both
     * write it only when it is null, so the first value wins.
     */
    protected static String gWebTempDir = null;
    /**
     * Per thread, holds the context class loader saved by invokeMethod for the call chain in
     * progress; empty outside such calls.
     */
    private static ThreadLocal gContextClassLoader = new ThreadLocal();
                                                         
    /**
     * Both schemas are fixed by the static initializer and stay null when no source provides a
     * value.
     */
    private static String gEngineClassesSchema = null;
    /**
     * Set during startup, defaulting to pr_engineclasses; null before then.
     */
    private static String gEngineClassesTable = null;
    private static String gAssembledClassesSchema = null;

    /**
     * Shared instance; its overridable hooks (phase 2 class name, OSGi switch) drive startup.
     */
    protected static PRBootstrap gInstance = null;

    /**
    Prefixes of the prconfig JNDI bindings. The secondary prefix is tried when
    nothing is found under the primary one.
    */
    static final String JNDI_PRCONFIG_PREFIX                     = "java:comp/env/prconfig/";
    static final String JNDI_PRCONFIG_PREFIX_SECONDARY           = "prconfig";

    /** Key of the default schema in the prconfig JNDI settings. */
    public static final String JNDI_BELVAREX_DEFAULTSCHEMA      = "database/databases/BelvaRex/defaultSchema";

    private static final String OSGI_PHASE2_CONFIG_FILE
            = "/WEB-INF/classes/pega_osgi_phase2_options.properties";

    /**
     * Filled only on the OSGi branch of startup, from getOSGiExtractorInstance.
     */
    private IMiniLoaderInfo mOSGiMiniLoaderInfo = null;

    /**
     * Lazily creates the single instance. The method is synchronized, so concurrent first calls
     * still produce one object; checkForStartup also goes through it.
     */
    public static final synchronized PRBootstrap getInstance() {
        if (gInstance == null) {
            gInstance = new PRBootstrap();
            }
        return gInstance; }

    /**
     * A non-empty JVM-level rules schema wins; otherwise the value under the defaultSchema key of
     * the given map is used. Returns null, or possibly an empty string, when neither has a value,
     * so callers check both.
     */
    private static String getDefaultPegaSchema(final Map<String, String> aPrConfigMap)
    {
        String sDefaultSchema = null;

        String sRulesSchema = SchemaOverriddenConfigurationReaderJVM.getInstance().getRulesSchema();
        if (sRulesSchema == null || sRulesSchema.length() == 0) //get from jndi, if it's not overridden at JVM level
        {
            sRulesSchema = aPrConfigMap.get(JNDI_BELVAREX_DEFAULTSCHEMA);
        }

        sDefaultSchema = sRulesSchema;
        return sDefaultSchema;
    }

    static {
        // Properties are loaded before the logger is built. The logging properties get the
        // bootstrap properties as defaults, so any logging key not set directly is looked up
        // there.
        gPegaOSGiProperties = AppServerBridgeToPega.getPegaOSGiProperties();
        gBootstrapProperties = PRBootstrapDataSource.getBootstrapProperties();
        gArchiveProperties = PRBootstrapDataSource.getArchiveProperties();
        AppServerBaseLogger.setLoggingProperties(new Properties(gBootstrapProperties));
        // Must be assigned before the first log call below, because static initializer statements
        // run in order.
        log = new AppServerBaseLogger(PRBootstrap.class);

        //A schema overridden at JVM level takes precedence over the allclasses setting
        gEngineClassesSchema = SchemaOverriddenConfigurationReaderJVM.getInstance().getRulesSchema();
        // Example: with no JVM override and allclasses.schema=S, both schemas start as S.
        if(gEngineClassesSchema == null || gEngineClassesSchema.isEmpty())
        {
            gEngineClassesSchema = gBootstrapProperties.getProperty("com.lanritec.belvarex.bootstrap.allclasses.schema");
        }
        // One allclasses schema (or JVM override) sets both schemas; the separate engineclasses
        // and assembledclasses keys are read only when it is missing.
        gAssembledClassesSchema = gEngineClassesSchema;
        log.infoForced( "Engine schema defined in allclasses: " + gEngineClassesSchema );

        // An empty engineclasses.schema value becomes null, so the JNDI fallback below treats it
        // as unset.
        if (gEngineClassesSchema == null || gEngineClassesSchema.length() == 0) {
            gEngineClassesSchema = gBootstrapProperties.getProperty("com.lanritec.belvarex.bootstrap.engineclasses.schema");
            if (gEngineClassesSchema != null && gEngineClassesSchema.length() == 0) {
                gEngineClassesSchema = null;
                }
            }
        // Same rule for the assembled schema: an empty assembledclasses.schema value becomes null.
        if (gAssembledClassesSchema == null || gAssembledClassesSchema.length() == 0) {
            gAssembledClassesSchema = gBootstrapProperties.getProperty("com.lanritec.belvarex.bootstrap.assembledclasses.schema");
            if (gAssembledClassesSchema != null && gAssembledClassesSchema.length() == 0) {
                gAssembledClassesSchema = null;
                }
            }

            // Fall back to the default schema from the prconfig JNDI settings for any schema still unset
            if( !PRBootstrapDataSource.ignoreJNDI() &&
                    ( gEngineClassesSchema == null || gAssembledClassesSchema == null ) ) {
                //get the connection settings from the prconfig JNDI
                Map<String, String> prConfigProperties = SettingReaderJNDI.getEnvSettingsFromJNDI( JNDI_PRCONFIG_PREFIX );
                if( prConfigProperties.isEmpty() ) { //give it a second try without java:comp/env
                    prConfigProperties = SettingReaderJNDI.getEnvSettingsFromJNDI( JNDI_PRCONFIG_PREFIX_SECONDARY );
                    }
                // Nothing changes when both JNDI lookups return an empty map; the schemas stay
                // null.
                if( !prConfigProperties.isEmpty() ) {
                    final String sDefaultPegaSchema = getDefaultPegaSchema(prConfigProperties);
                    if( sDefaultPegaSchema != null && sDefaultPegaSchema.length() > 0 ) {
                        // Fills only schemas that are still null and writes the value back into
                        // the bootstrap properties, so phase 2 reads the same schema.
                        if( gEngineClassesSchema == null ) {
                            gEngineClassesSchema = sDefaultPegaSchema;
                            gBootstrapProperties.setProperty( "com.lanritec.belvarex.bootstrap.engineclasses.schema", sDefaultPegaSchema );
                            }
                        if( gAssembledClassesSchema == null ) {
                            gAssembledClassesSchema = sDefaultPegaSchema;
                            gBootstrapProperties.setProperty( "com.lanritec.belvarex.bootstrap.assembledclasses.schema", sDefaultPegaSchema );
                            }
                        }
                    }
                }

        // Logged after all fallbacks, so these lines show the values actually used; null means no
        // source gave one.
        log.infoForced( "Engine classes schema: " + gEngineClassesSchema );
        log.infoForced( "Assembled classes schema: " + gAssembledClassesSchema );
        }



    /**
     * Protected, so outside code obtains the instance through getInstance, while subclasses can
     * override the protected hooks.
     */
    protected PRBootstrap() { }

    // Returns a copy of the BootstrapProperties, or null if they are not set.
    static Properties getBootstrapProperties() {
        Properties oCopy = null;
        if (gBootstrapProperties != null)
        {
            // The clone is a separate table, so changes made by a caller do not reach the shared
            // properties.
            oCopy = (Properties) gBootstrapProperties.clone();
            }
        return oCopy; }

    /**
    Gets whether we read the bootstrap properties from the database or not.
     * @return true if from the database
     * @throws IllegalStateException if the bootstrap properties are not initialized
    */
    public static boolean bootstrapPropertiesAreReadFromDB() {
        if (gBootstrapProperties != null)
        {
            // Delegates the decision to PRBootstrapDataSource, based on the current bootstrap
            // properties.
            return PRBootstrapDataSource.isMerged(gBootstrapProperties);
            }
        throw new IllegalStateException( "Can not be called until bootstrap properties are initialized" ); }

    /**
     * Resolves a class name through the application loader. Both a missing class and a
     * NoClassDefFoundError, which is an Error and not an Exception, are logged and rethrown as
     * RuntimeException.
     */
    private static final Class getImplementationOf(String aName) {
        Class implementation = null;
        try {
            // Before startup has set the loader, the call fails here with a message naming the
            // class.
            if (gLoaderInstance == null)
            {
                throw new RuntimeException("PRAppLoader was not properly initialized, unable to load class " + aName);
            }
            implementation = gLoaderInstance.loadClass(aName); }
        catch(ClassNotFoundException e) {
            log.error("Unable to get implementation of class " + aName, e);
            throw new RuntimeException("Unable to get implementation of class " + aName, e); }
        // Catch NoClassDefFoundError to diagnose when loading a class produces a java.lang.Throwable instead of Exception
        catch(NoClassDefFoundError e) {
            log.error("Unable to get implementation of class " + aName, e);
            throw new RuntimeException("Unable to get implementation of class " + aName, e); }
        return implementation; }

    /**
     * Loads the class through the application loader and creates a new instance through its
     * no-argument constructor on every call; any failure becomes a RuntimeException.
     */
    private static final Object getInstanceOf(String aClassName) {
        Object instance = null;
        try {
            Class clazz = gLoaderInstance.loadClass(aClassName);
            instance = clazz.newInstance(); }
        catch(ClassNotFoundException e) {
            log.error("Unable to get instance of class", e);
            throw new RuntimeException("Unable to get instance of class", e); }
        catch(InstantiationException e) {
            log.error("Unable to get instance of class", e);
            throw new RuntimeException("Unable to get instance of class", e); }
        catch(IllegalAccessException e) {
            log.error("Unable to get instance of class", e);
            throw new RuntimeException("Unable to get instance of class", e); }
        return instance; }

    /**
     * Picks the receiver for an invocation. The shared sentinel gives a fresh, uncached instance
     * on every call. A non-null source gets one target per source, kept in the entry's weak
     * instance cache and reused later. A null source gives a null receiver, which Method.invoke
     * accepts only for static methods.
     */
    private static final Object getInstanceOf(Object[][] aDescriptor, Object aSourceInstance) {
        ReflectionEntry entry = getEntry(aDescriptor);
        Object targetInstance = null;
        if (aSourceInstance == AppServerBridgeToPega.gNewNonCachedInstance) {
            targetInstance = getInstanceOf(entry.mClassName); }
        else if (aSourceInstance != null) {
            targetInstance = entry.mInstanceCache.get(aSourceInstance);
            if (targetInstance == null) {
                targetInstance = getInstanceOf(entry.mClassName);
                synchronized (entry.mInstanceCache) {
                    entry.mInstanceCache.put(aSourceInstance, targetInstance); }}}
        return targetInstance; }

    /**
     * Looks the method up by reflection, so the bridge class loads even when that method is
     * absent. Any failure is logged as a warning and the result is null.
     */
    private static String getServletTempDir() {
        String webDir = null;
        try {
            Method m = AppServerBridgeToPega.class.getMethod("getServletTempDir", new Class[0]);
            webDir = (String) m.invoke(null, (Object[])null);
        } catch (SecurityException e) {
            log.warnForced("SecurityException encountered invoking getServletTemDir()");
        } catch (NoSuchMethodException e) {
            log.warnForced("No method AppServerBridgeToPega.getServletTempDir(). War file may need to be redeployed. " +
                    "Method getServletTempDir() was introduced in 7.1.8");
        } catch (IllegalArgumentException e) {
            log.warnForced("IllegalArgumentException encountered invoking AppServerBridgeToPega.getServletTempDir()");
        } catch (IllegalAccessException e) {
            log.warnForced("IllegalAccessException encountered invoking AppServerBridgeToPega.getServletTempDir()");
        } catch (InvocationTargetException e) {
            log.warnForced("InvocationTargetException encountered invoking AppServerBridgeToPega.getServletTempDir()");
        }
        return webDir;
    }

    /**
     * Finds a public method, inherited ones included, by exact parameter types. A lookup failure
     * is logged and rethrown as RuntimeException.
     */
    private static final Method getMethod(Class aClass, String aName, Class[] aArgs) {
        Method theMethod = null;
        try {
            theMethod = aClass.getMethod(aName, aArgs); }
        catch(SecurityException e) {
            log.error("Unable to retrieve method", e);
            throw new RuntimeException("Unable to retrieve method", e); }
        catch(NoSuchMethodException e) {
            log.error("Unable to retrieve method", e);
            throw new RuntimeException("Unable to retrieve method", e); }
        return theMethod; }

    /**
     * Method index 0 refers to descriptor row 1, because row 0 names the class. Example: a
     * descriptor with 3 rows accepts indices 0 and 1.
     */
    private static final Method getMethod(Object[][] aDescriptor, int aMethodIndex) {
        ReflectionEntry entry = getEntry(aDescriptor);
        if (aMethodIndex >= entry.mMethods.length) {
            String msg = "Invalid method index (" + aMethodIndex + ") for class " + entry.mClassName;
            throw new IllegalArgumentException(msg); }
        return entry.mMethods[aMethodIndex]; }

    /**
     * Descriptor layout: row 0 is {class name, caller's Class}, and each later row is {method
     * name, Class[] parameter types}. The class is resolved through the application loader and all
     * methods are looked up before the entry is cached.
     */
    private static final ReflectionEntry getEntry(Object[][] aDescriptor) {
        ReflectionEntry entry = null;

        // Fast path with no lock. On a miss the entry is built outside the lock, then the cache is
        // checked again under the lock.
        entry = (ReflectionEntry)gReflectionCache.get(aDescriptor); // optimized for one-thread operation
        if (entry == null) {
            entry = new ReflectionEntry();
            entry.mClassName = (String) aDescriptor[0][0];
            int numMethods = aDescriptor.length - 1;
            entry.mMethods = new Method[numMethods];
            entry.mClass = getImplementationOf(entry.mClassName);
            Class callerClass = (Class) aDescriptor[0][1];
            // If the application loader returns the very Class object of the caller, the name did
            // not resolve to a separate implementation, and the call is refused.
            if (callerClass == entry.mClass)
            {
                String msg = "Check classpath, unable to get valid implementation for bootstrap class: " + entry.mClassName;
                log.error(msg);
                throw new RuntimeException(msg);
            }
           
            // Fully populate the reflection info before adding it to the cache. Don't want
            // someone picking it up while the description is only partially filled in.
            for (int idx = 1; idx < numMethods + 1; idx++) {
                String methodName = (String)aDescriptor[idx][0];
                Class[] methodArgs = (Class[])aDescriptor[idx][1];
                entry.mMethods[idx - 1] = getMethod(entry.mClass, methodName, methodArgs); }
            synchronized(gReflectionCache) {
                // If another thread cached an entry first, that entry is kept and the one just
                // built is dropped, so all callers share one entry per descriptor.
                ReflectionEntry entry2 = (ReflectionEntry)gReflectionCache.get(aDescriptor);
                if (entry2 == null) {
                    gReflectionCache.put(aDescriptor, entry); }
                else {
                    entry = entry2; }}}

        return entry;

    }  // getEntry

    /**
     * Calls the method while recording the caller's context class loader in the thread local. The
     * thread's real context class loader is only read, never changed.
     */
    private static final Object invokeMethod(Method aMethod, Object aObject, Object[] aArgs) throws Throwable {
        Object value = null;

        // The previous value is kept so the finally block can restore it. This unwinds correctly
        // through nested calls; for example, a value set by an outer call becomes null again once
        // that outer call returns.
        ClassLoader curSavedCtxCL = (ClassLoader)gContextClassLoader.get();
        
        Thread curThread = Thread.currentThread();
        ClassLoader oldCtxCL = curThread.getContextClassLoader();
        
        // The loader is saved only when the incoming context loader is not the application
        // loader. On a nested call back into Pega code from inside Pega code, the
        // outer caller's loader stays in place, so getRealContextClassLoader keeps returning the
        // loader of the outermost entry.
        if (oldCtxCL != gLoaderInstance)
        {
            gContextClassLoader.set(oldCtxCL); // Read back by getRealContextClassLoader()
        }
                
        try {
            value = aMethod.invoke(aObject, aArgs); }
            
        catch(IllegalArgumentException e) {
            log.error("Unable to retrieve method", e);
            throw new RuntimeException("Unable to invoke method", e); }
            
        catch(IllegalAccessException e) {
            log.error("Unable to retrieve method", e);
            throw new RuntimeException("Unable to invoke method", e); }
            
        catch(InvocationTargetException e) {
            // The target's own exception is rethrown unwrapped, so callers see its original type.
            // Only a missing cause is wrapped in a RuntimeException.
            Throwable cause = e.getCause();
            String msg = "Problem during method invocation (" + aMethod.getName() + ")";
            log.error(msg, cause == null ? (Throwable) e : cause);
            if (cause == null) {
                throw new RuntimeException(msg, e); }
            throw cause; }
            
        finally {            
            gContextClassLoader.set(curSavedCtxCL); // Restore the previously saved context class loader
        }

        return value;

    }  // invokeMethod

    /**
     * Makes sure startup has run, then resolves the method and the receiver and invokes them. The
     * result is null both when the target returns null and when the call is skipped during the
     * shutdown transition.
     */
    public final Object invokeMethodPropagatingThrowable(Object[][] aDescriptor, int aMethodIndex, Object aSourceInstance,
                                                         Object[] aArgs) throws Throwable {
        if (checkForStartup(aDescriptor, aArgs)) {
            Method method = getMethod(aDescriptor, aMethodIndex);
            Object targetInstance = getInstanceOf(aDescriptor, aSourceInstance);
            return invokeMethod(method, targetInstance, aArgs); }
        else {
            String clazzName = (String)aDescriptor[0][0];
            // aMethodIndex + 1 because row 0 of the descriptor holds the class, not a method.
            String methodName = (String)aDescriptor[aMethodIndex + 1][0];
            log.infoForced("Ignoring post-shutdown invocation of " + clazzName + "." + methodName); }
        return null; }

    public static List getLoaderRepositoryNames() {
        return gLoaderRepositoryNames; }

    /**
     * The default "null" string stands for a missing key, so a literal value of null counts as
     * undefined too. A data source is reported as defined when either the allclasses key or the
     * engineclasses key has some other value.
     */
    public static boolean isJNDIDatasourceDefined() {
        String engineJndi = gBootstrapProperties.getProperty("com.lanritec.belvarex.bootstrap.engineclasses.datasource", "null");
        String allJndi = gBootstrapProperties.getProperty("com.lanritec.belvarex.bootstrap.allclasses.datasource", "null");
        return ( (!(allJndi.equals("null")) || !(engineJndi.equals("null"))) );
    }

    /**
     * Synchronized, so only one thread runs startup while the others wait. Any exception during
     * startup is logged and true is still returned with the loader left null; the routed call then
     * fails in getImplementationOf, and the next call tries startup again.
     */
    private static final synchronized boolean checkForStartup(Object[][] aDescriptor, Object[] aArgs) {
        if (gLoaderInstance == null) {
            gInstance = getInstance();
            if (gInShutdownTransition) {
                String clazzName = (String)aDescriptor[0][0];
                // Only the lifecycle listener class gets through the transition. Its call clears
                // the flag and runs a full new startup.
                if (!"com.lanritec.belvarex.web.servlet.WebAppLifeCycleListener".equals(clazzName)) {
                    return false; } // exceptional case for older apps: servletcontextlistener still gets called after shutdown
                gInShutdownTransition = false; }

            try {
                // The reflection cache is created fresh on every startup attempt, before anything
                // that could fail.
                gReflectionCache = new WeakHashMap(32);

                // Only these logs depend on the settingsource value; the steps that follow run the
                // same way for every value.
                String settingsInDB = gBootstrapProperties.getProperty("initialization.settingsource", "defaulted");
                if (settingsInDB.equals("defaulted")) {
                    log.warnForced("");
                    log.warnForced("*=================================================================*");
                    log.warnForced("prbootstrap.properties missing key for initialization.settingsource");
                    log.warnForced("NOTE: likely due to using a copy of prbootstrap.properties from a pre-6.1 SP2 install.");
                    log.warnForced(">> assuming \"initialization.settingsource=file\"; note that");
                    log.warnForced("this excludes use of entries in Data-Admin-System-Settings as prbootstrap settings");
                    log.warnForced("*=================================================================*\n");
                    // Only when a JNDI data source is configured and JNDI is not ignored are the
                    // stored settings read, and then only to print a suggested replacement
                    // properties file.
                    if (isJNDIDatasourceDefined() && !PRBootstrapDataSource.ignoreJNDI()) {
                        //Try to get bootstrap settings from database just so we can print out some diagnostics
                        Properties settingsFromDB = PRBootstrapDataSource.getBootstrapPropertiesFromDB(gBootstrapProperties, "default");

                        MergedFormatBootstrapWriter bootstrapWriter = new MergedFormatBootstrapWriter();

                        log.warnForced( "If this is a default node, in order to take advantage of configuration settings that are stored in your " +
                            "database, you should replace the contents of your prbootstrap.properties file with the following:" );
                        bootstrapWriter.addBeginningOfBootstrapFile();
                        bootstrapWriter.addBootstrapSetting("initialization.settingsource", "merged");

                        //Sorting so that the output order is consistent
                        TreeMap sortedProps = new TreeMap(gBootstrapProperties);
                        Iterator it = sortedProps.keySet().iterator();
                        while (it.hasNext()) {
                            String nextKey = (String)it.next();
                            // Only keys whose file value differs from the stored value, ignoring
                            // case, are printed. The TreeMap keeps them in key order.
                            if (!((String)gBootstrapProperties.get(nextKey)).equalsIgnoreCase((String)settingsFromDB.get(nextKey)))
                            {
                                bootstrapWriter.addBootstrapSetting(nextKey, (String)gBootstrapProperties.get(nextKey));
                            }
                        }
                        bootstrapWriter.outputBootstrapFile();
                    }
                }
                else if (settingsInDB.equals("file")) {
                    log.warnForced("");
                    log.warnForced("*=================================================================*");
                    log.warnForced("prbootstrap.properties entry \"initialization.settingsource=" + settingsInDB + "\"; note that");
                    log.warnForced("this excludes use of entries in Data-Admin-System-Settings as prbootstrap settings");
                    log.warnForced("*=================================================================*\n");
                }
                else if (settingsInDB.equals("merged")) {
                    log.infoForced("prbootstrap.properties merged with prbootstrap entries in Data-Admin-System-Settings");
                }
                else {
                    log.warnForced("");
                    log.warnForced("*=================================================================*");
                    log.warnForced("prbootstrap.properties invalid value specified for initialization.settingsource");
                    log.warnForced(">> found \"initialization.settingsource=" + settingsInDB + "\"");
                    log.warnForced(">> assuming normal shipped default - \"initialization.settingsource=merged\"");
                    log.warnForced("*=================================================================*\n");
                }

                // Use the allclasses data source, falling back to the engineclasses one.
                HashMap hmDiagInfo = new HashMap();
                // hmDiagInfo collects data source details for the configuration report. The
                // engineclasses data source is tried only when the allclasses one is null.
                DataSource dataSource = PRBootstrapDataSource.getDatasource(hmDiagInfo, gBootstrapProperties, "allclasses");

                if(dataSource == null) {
                    dataSource = PRBootstrapDataSource.getDatasource(hmDiagInfo, gBootstrapProperties, "engineclasses"); }

                gEngineClassesTable = gBootstrapProperties.getProperty("com.lanritec.belvarex.bootstrap.engineclasses.tablename","pr_engineclasses");

                /*
                 * Find the PRBootPhase2.jar
                 */
                String phase2JarName = gBootstrapProperties.getProperty("com.lanritec.belvarex.bootstrap.phase2jarname",
                    "boot/prbootphase2.jar");

                String engineCodeVersion = gBootstrapProperties.getProperty("com.lanritec.belvarex.bootstrap.codeset.version.Pega-EngineCode");
                String engineCodePatch = gBootstrapProperties.getProperty("com.lanritec.belvarex.bootstrap.codeset.patch.Pega-EngineCode");
                // A missing or blank version is looked up in the database. An empty result leaves
                // the property unset and passes the empty string on to the loader.
                if (engineCodeVersion == null || "".equals(engineCodeVersion.trim()))  {
                    engineCodeVersion = getLatestEngineCodeVersionFromDB(dataSource, gEngineClassesSchema, gEngineClassesTable);
                    if (!"".equals(engineCodeVersion)) {
                        gBootstrapProperties.setProperty("com.lanritec.belvarex.bootstrap.codeset.version.Pega-EngineCode",engineCodeVersion);
                        log.infoForced("Using latest detected engine version:(EngineCodeSetVersion= " +engineCodeVersion+ "). To specify a different version," +
                                " use the setting com.lanritec.belvarex.bootstrap.codeset.version.Pega-EngineCode in prbootstrap.properties.");

                    }
                }

                java.sql.Timestamp patchDate = null;

                try {
                    // The patch value must match the pattern "yyyy-MM-dd HH.mm zz". A mismatch is
                    // printed to standard error and rethrown, and the outer catch then logs it and
                    // abandons this startup attempt.
                    if (engineCodePatch != null && engineCodePatch.length() > 0) {
                        java.text.SimpleDateFormat formatter;
                        formatter = new java.text.SimpleDateFormat("yyyy-MM-dd HH.mm zz");
                        patchDate = new java.sql.Timestamp(formatter.parse(engineCodePatch).getTime());
                    }
                }
                catch (ParseException e) {
                    System.err.println("Unable to parse Pega-EngineCode patch date, '" + engineCodePatch + "' does not match the format '" + "yyyy-MM-dd HH.mm zz" + "'");
                    throw e; }

                PRMiniLoader miniLoader = null;
                IMiniLoaderInfo miniLoaderInfo = null;
                // Comes from an overridable hook, so a subclass can supply a different phase 2
                // class.
                String phase2BootName = gInstance.getPhase2ClassName();
                Class phase2Boot = null;
                // Keeps a directory already set by setPaaSTempDir.
                if (gWebTempDir == null) {
                    gWebTempDir = getServletTempDir(); }
                try
                {
                    // On the OSGi branch miniLoader stays null, and that null is what
                    // loadPhase2BootstrapClass receives below.
                    if (gInstance.isOSGiActive()) {
                        gInstance.mOSGiMiniLoaderInfo = (IMiniLoaderInfo) gInstance.getOSGiExtractorInstance(dataSource,
                            gEngineClassesSchema, gEngineClassesTable, engineCodeVersion, patchDate);
                        miniLoaderInfo = gInstance.mOSGiMiniLoaderInfo;
                        gInstance.finishOSGiFrameworkSetup();
                    }
                    else {
                        miniLoader = gInstance.createMiniLoader(dataSource, engineCodeVersion, patchDate,
                            phase2BootName, phase2JarName);
                        miniLoaderInfo = (IMiniLoaderInfo) miniLoader;
                    }
                    phase2Boot = gInstance.loadPhase2BootstrapClass(
                        (ClassLoader) miniLoader, phase2JarName, phase2BootName);
                }
                catch (Exception e)
                {
                    // configuration issue, print info and rethrow.
                    printConfiguration(miniLoaderInfo, dataSource, hmDiagInfo, null, null, null);
                    System.err.println("Unable to load phase 2 bootstrap class: " + phase2BootName);
                    throw e;
                }


                Map initArgs = new HashMap();
                // The phase 2 parent loader is this class's own loader under OSGi, otherwise the
                // mini loader.
                initArgs.put("parentLoader", gInstance.isOSGiActive() ? PRBootstrap.class.getClassLoader() : miniLoader);

                initArgs.put("webtempdir", gWebTempDir);

                // Pass the bootstrap properties to phase2.
                initArgs.put("bootstrapproperties", gBootstrapProperties);

                // Location of the bootstrap code.
                initArgs.put("bootapppath", PRBootstrap.class.getProtectionDomain().getCodeSource().getLocation().getPath());

                // Tell phase2 whether OSGi is in use.
                initArgs.put("usingosgi", gInstance.isOSGiActive());

                // Pass the OSGi phase2 options to phase2.
                initArgs.put("osgiphase2props", gPegaOSGiProperties);

                Method finishInitMethod = getMethod(phase2Boot, "finishInitialization",
                    new Class[]{Map.class});
                // finishInitialization is called as a static method (null receiver). The keys read
                // below come from the map it returns.
                Map initResults = (Map) finishInitMethod.invoke(null, initArgs);

                Map mapFinalCodeSetConfig = (Map) initResults.get("codesetconfig");
                Map mapFinalPatchDateConfig = (Map) initResults.get("patchdateconfig");
                gCodesetVersionMap = (Map) initResults.get("codesetmap");
                gAssemblerHash = (String) initResults.get("asmhash");
                printConfiguration(miniLoaderInfo, dataSource, hmDiagInfo,
                    mapFinalCodeSetConfig, mapFinalPatchDateConfig, gAssemblerHash);

                gPhase2ShutdownMethod = getMethod(phase2Boot, "shutdown", new Class[]{});
                gPhase2HookMethod = getMethod(phase2Boot, "phase2Hook", new Class[]{Map.class});
                // Unboxes the Integer stored under "javaversion".
                gJavaVersion = (Integer) initResults.get("javaversion");
                gLoaderRepositoryNames = (List) initResults.get("loaderrepositories");
                // The loader is assigned last. Because checkForStartup tests only this field,
                // startup counts as done only after every earlier step has succeeded.
                gLoaderInstance = (ClassLoader) initResults.get("prapploader");

            } catch (Exception e) {
                log.error("Error initializing PRAppLoader", e);
            }
        }
        return true; }

    /**
     * Reads the schema, table and temp directory from the static fields set earlier in startup,
     * and uses this class's loader as parent.
     */
    private PRMiniLoader createMiniLoader(DataSource aDataSource, String aEngineCodeVersion, Timestamp aEnginePatchDate, String aPhase2ClassName, String aPhase2JarName) {
        ClassLoader parentLoader = PRBootstrap.class.getClassLoader();
        PRMiniLoader miniLoader = new PRMiniLoader(aDataSource, gEngineClassesSchema,
            gEngineClassesTable, aEngineCodeVersion, aEnginePatchDate, aPhase2ClassName, aPhase2JarName,
            parentLoader, gWebTempDir, gInstance.isOSGiActive());
        return miniLoader; }

    /**
     * Base behaviour: load the phase 2 class straight from the given loader; subclasses may
     * override it.
     */
    protected Class loadPhase2BootstrapClass(ClassLoader aMiniLoader, String aJarName, String aClassName) throws Exception {
        return aMiniLoader.loadClass(aClassName); }

    /**
     * No-op hook called right after the OSGi loader info is created.
     */
    protected void finishOSGiFrameworkSetup() { }

    protected String getPhase2ClassName() {
        return "com.lanritec.belvarex.internal.bootstrap.phase2.PRBootstrapImpl"; }

    /**
     * Base version returns null; the OSGi branch relies on subclasses to provide the loader info.
     */
    protected Object getOSGiExtractorInstance(DataSource aDataSource, String aSchemaName,
            String aTableName, String aEngineCodeVersion, Timestamp aEnginePatchDate) {
        return null; }

    /**
     * Base version returns false, so the default startup builds a mini loader.
     */
    protected boolean isOSGiActive() { return false; }

    /**
     * Builds a single multi-line report and logs it once. The loader, the data source and both
     * codeset maps may be null, and each missing piece simply leaves its lines out.
     */
    private static final void printConfiguration(IMiniLoaderInfo aLoader, DataSource aBootSource, Map aDataSourceDiag,
                                                 Map aCodeSetConfig, Map aPatchDateConfig, String aAsmHash)
    {
        String sPlatformLF = System.getProperty("line.separator"); // System line separator.
        StringBuilder sbStatusMessage = new StringBuilder(sPlatformLF);
        sbStatusMessage.append("============ BelvaRex Bootstrap Configuration ============").append(sPlatformLF);
        sbStatusMessage.append("           Date: " + new Date()).append(sPlatformLF);
        sbStatusMessage.append("   Java Version: ").append(System.getProperty("java.vendor")).append(' ').append(System.getProperty("java.version")).append(sPlatformLF);
        String sPropFileLoc = gBootstrapProperties.getProperty("__propFileLocation");
        sbStatusMessage.append("  Configuration: ").append( sPropFileLoc != null ? sPropFileLoc : "<none>").append(sPlatformLF);
        String engineVersion = aLoader == null ? null : aLoader.getEngineCodeVersion();
        sbStatusMessage.append("Pega-EngineCode: ").append( engineVersion != null ? engineVersion : "<none specified>").append(sPlatformLF);
        if (aAsmHash != null) {
            sbStatusMessage.append("    ASM Version: ").append(aAsmHash).append(sPlatformLF); }
        if (aDataSourceDiag.containsKey("JNDIReference"))
        {
            sbStatusMessage.append(" JNDI Reference: ").append(aDataSourceDiag.get("JNDIReference")).append(sPlatformLF);
        }
        if (aDataSourceDiag.containsKey("dbcpDriver"))
        {
            sbStatusMessage.append("    JDBC Driver: ").append(aDataSourceDiag.get("dbcpDriver")).append(sPlatformLF);
            sbStatusMessage.append("       JDBC URL: ").append(aDataSourceDiag.get("dbcpURL")).append(sPlatformLF);
            sbStatusMessage.append("      JDBC User: ").append(aDataSourceDiag.get("dbcpUser")).append(sPlatformLF);
        }
        if (aBootSource != null)
        { // Got connection settings, need to say what kind of DB we are connecting to.
            // A connection is opened only to read database and driver metadata and is always
            // closed in finally. A SQLException is printed, and the report continues without those
            // lines.
            StringBuilder sbMeta; Connection connTypeCheck = null; DatabaseMetaData dmdRef;
            try
            {
                connTypeCheck = aBootSource.getConnection();
                dmdRef = connTypeCheck.getMetaData();
                if (dmdRef == null) {
                    sbStatusMessage.append("Unable to determine database/connection metadata").append(sPlatformLF); }
                else {
                    sbMeta = new StringBuilder();
                    sbMeta.append("       Database: ").
                            append(dmdRef.getDatabaseProductName())
                            .append(" ")
                            .append( dmdRef.getDatabaseProductVersion() )
                            .append(sPlatformLF);
                    sbMeta.append("         Driver: ").
                            append(dmdRef.getDriverName()).append(" ").
                            append(dmdRef.getDriverVersion()).append(sPlatformLF);
                    sbStatusMessage.append(sbMeta.toString()); }
            }
            catch (SQLException sqlEx)
            {
                sqlEx.printStackTrace();
            }
            finally {
                if (connTypeCheck != null)
                {
                    try { connTypeCheck.close(); }
                    catch (SQLException se) { }
                }
            }
        }

        // Order of preference is database, filesystem and OSGi
        boolean usingDB = aLoader == null ? false : aLoader.isUsingDatabase();
        String jarLocation = aLoader == null ? null : aLoader.getJARLocation();
        // The JAR location is shown only when classes are not coming from the database.
        if (!usingDB && jarLocation != null)
            sbStatusMessage.append("   JAR Location: ").append(jarLocation).append(sPlatformLF);
        if (aCodeSetConfig != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm zz");
            // Patch dates are formatted in GMT with the same pattern used to parse them. Example:
            // an entry Framework to 1.0 with no patch date prints "Framework:1.0 at (latest
            // patch)".
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            sbStatusMessage.append("Active CodeSets: "); //Pega-ApplicationFramework:4.0.0 at latest patch
            Iterator iterEntries = aCodeSetConfig.entrySet().iterator();
            boolean bFirst = true;
            while (iterEntries.hasNext()) {
                if (!bFirst) {
                    sbStatusMessage.append("                 "); } // 17 spaces, to line ":" up with the above.
                Map.Entry mePair = (Map.Entry) iterEntries.next();
                String patch = null;
                if (aPatchDateConfig != null) {
                    Timestamp patchDate = (Timestamp) aPatchDateConfig.get(mePair.getKey());
                    if (patchDate != null)
                        patch = sdf.format(patchDate);
                }
                if (patch == null)
                    patch = "latest patch";
                sbStatusMessage.append(mePair.getKey()).append(':').append(mePair.getValue());
                sbStatusMessage.append(" at (").append(patch).append(')').append(sPlatformLF);
                bFirst = false;
            }
        }
        sbStatusMessage.append(sPlatformLF); // empty line
        // The ignoredJNDI entry is expected to be a Boolean when present.
        if (aDataSourceDiag.containsKey("ignoredJNDI")) {
            Boolean bIgnored = (Boolean) aDataSourceDiag.get("ignoredJNDI");
            if (bIgnored.booleanValue()) {
                sbStatusMessage.append("(!) Ignored JNDI Options").append(sPlatformLF); }}
        // When the database is not in use, the reported class source is the filesystem if a JAR
        // location exists, else OSGi, else a warning.
        if (!usingDB) {
            if (aBootSource != null) {
                sbStatusMessage.append("(!) Unable to use given database configuration").append(sPlatformLF); }
            boolean usingOSGi = aLoader == null ? false : aLoader.isUsingOSGi();
            if (jarLocation != null)
                sbStatusMessage.append("Loading classes from the filesystem").append(sPlatformLF);
            else if (usingOSGi)
                sbStatusMessage.append("Loading classes using OSGi").append(sPlatformLF);
            else {
                sbStatusMessage.append("(!) Unable to locate classes on filesystem").append(sPlatformLF); }}

        sbStatusMessage.append("=============== End Bootstrap Configuration ===============").append(sPlatformLF);

        log.infoForced(sbStatusMessage.toString());

    }  // printConfiguration

    /**
     * 7 until a startup succeeds.
     */
    public static int getJavaVersion() {
        return gJavaVersion; }

    public static Map<String,String> getCodesetVersionMap() {
        return gCodesetVersionMap; }

    /**
     * Gets the war version from the archive properties, or -1 if it is not available
    */
    public static int getWarVersion() {
        // -1 when there are no archive properties, when the key is missing, or when its value is
        // not a number; for example, "abc" gives -1.
        int warVersion = -1;
        if (gArchiveProperties == null) {
            return warVersion; }
        try
        {
            warVersion = Integer.parseInt( gArchiveProperties.getProperty( "warVersion", "-1" ));
        } catch (NumberFormatException e) { return -1; }

        return warVersion; }

    // Returns the context class loader saved when the Pega code was entered, or the
    // current thread's context class loader if none was saved. Note that we only save
    // the context classloader when the incoming context classloader is not the Pega one.
    public static ClassLoader getRealContextClassLoader() {
        // The thread local holds a value only while invokeMethod is running on this thread; at any
        // other time the thread's current context loader is returned.
        ClassLoader cl = (ClassLoader)gContextClassLoader.get();
        if (cl == null) {
            cl = Thread.currentThread().getContextClassLoader(); }
        return cl; }

    // Instance version invoked by the bridge.
    public ClassLoader getRealContextClassLoader_forBridge() {
        return getRealContextClassLoader(); }

    /**
     * Only the first directory is kept. If phase 2 is already running, the value is also passed on
     * through the hook, and any failure there is ignored.
     */
    public static void setPaaSTempDir(File aFile)
    {
        if (gWebTempDir == null)
        {
            gWebTempDir = aFile.getPath();
            if (gPhase2HookMethod != null) {
                try {
                    Map args = new HashMap();
                    args.put("requesttype", "setpaastempdir");
                    args.put("paastempdir", gWebTempDir);
                    invokeBootstrapFunction(args); }
                catch (RuntimeException e) { }
                }
            }
        }  // setPaaSTempDir

    /**
     * Returns null when the hook is unset or the invocation throws; exceptions are discarded.
     */
    private static final Object invokeBootstrapFunction(Map aArgs)
    {
        Object result = null;
        if (gPhase2HookMethod != null) {
            try { result = gPhase2HookMethod.invoke(null, new Object[] { aArgs }); }
            catch (Exception e) { } }
        return result;

    }  // invokeBootstrapFunction

    /**
     * Phase 2 shutdown runs first and its errors are ignored. Instance caches are cleared before
     * the reflection cache is dropped, so cached target objects are released. Nulling the loader
     * sends the next call back into the startup branch, which the transition flag then restricts.
     */
    public static final synchronized void shutdown() {
        if (gPhase2ShutdownMethod != null) {
            try { gPhase2ShutdownMethod.invoke(null, new Object[]{}); }
            catch (Exception e) { }
            gPhase2ShutdownMethod = null;
            gPhase2HookMethod = null;
        }

        // Release existing deployment context
        gLoaderInstance = null;
        if (gReflectionCache != null) {
            Iterator itr = gReflectionCache.values().iterator();
            while (itr.hasNext()) {
                ReflectionEntry entry = (ReflectionEntry) itr.next();
                entry.mInstanceCache.clear();
            }
            gReflectionCache.clear();
            gReflectionCache = null;
        }
        gInShutdownTransition = true;
    }

    public static String getAssemblerHash() {
        return gAssemblerHash; }

    public static String getEngineClassesSchema() {
        return gEngineClassesSchema; }

    /**
     * Example: schema S and the default table give S.pr_engineclasses; a null or empty schema
     * gives the bare table name, which is null before startup.
     */
    public static String getFQEngineClassesTable() {
        if (( gEngineClassesSchema != null ) && (!gEngineClassesSchema.equals("")) ) {
            StringBuilder sb = new StringBuilder(64);
            sb.append(gEngineClassesSchema).append(".").append(gEngineClassesTable);
            return sb.toString();
        } else {
            return gEngineClassesTable; }}

    public static String getAssembledClassesSchema() {
        return gAssembledClassesSchema; }

    /**
     * Gets the latest engine Code version from the database.
     *
     * @return latest engine code version, or an empty string if none is found or there is an error
     */
    protected static String getLatestEngineCodeVersionFromDB(DataSource aDataSource, String aSchemaName, String aTableName) {
        // Returns the highest engine code version found in the table, or "" when there is none.
        Statement stmt = null;
        Connection conn = null;
        ResultSet rs = null;
        String sql = null;
        String maxEngineCodeVersion = "";

        List<String> versionList = new ArrayList<String>();
        // A null schema leaves the table name unqualified.
        String qualifiedTableName = aSchemaName == null ? aTableName : aSchemaName + "." + aTableName;
        try {
            // Open a connection
            conn = aDataSource.getConnection();
            stmt = conn.createStatement();
            sql = "select distinct pzcodesetversion from  " + qualifiedTableName + " where pzcodeset = 'pega-enginecode' ";
            rs = stmt.executeQuery(sql);

            // Blank and null versions are skipped, so only real values take part in the sort.
            while (rs.next()) {
                String version = rs.getString(1);
                version = (version == null)?"":version.trim();
                if (!"".equals(version)) {
                    versionList.add(version);
                }
            }

        } catch (Exception e) {
            log.warnForced(
                "PRBootstrap.calculateEngineCodeVersionFromDB() - unable to calculate codeset version from database: "
                    + e.getLocalizedMessage());

        } finally {
            // close the data sources
            if (rs != null) {
                try {rs.close();} catch (SQLException e) {log.error("Unable to close the result set", e);}
            }
            if (stmt != null) {
                try {stmt.close();} catch (SQLException e) {log.error("Unable to close the statement", e);}
            }
            if (conn != null) {
                try {conn.close();} catch (SQLException e) {log.error("Unable to close the connection", e);}
            }
        }

        if (!versionList.isEmpty()) {
            // Versions are sorted in descending order, comparing numeric parts as numbers, and the
            // first one after sorting is taken. Duplicates are already removed by the distinct
            // clause, and blanks are dropped above.
            Collections.sort(versionList, new Comparator<String>() {
                public int compare(String aLeft, String aRight) {
                    return compareVersions(aRight, aLeft); }});
            maxEngineCodeVersion = versionList.get(0);
        }
        return maxEngineCodeVersion;

    }

    /**
     * Splits on runs of non-digits and compares parts numerically without parsing, so long parts
     * cannot overflow. Leading zeros are stripped; a longer part is larger, and equal lengths
     * compare as strings. Example: 8.10.2 and 8.9.5 differ at the second part, where 10 has more
     * digits than 9, so 8.10.2 is larger.
     */
    private static int compareVersions(String aLeft, String aRight) {
        String[] left = aLeft.split("\\D+");
        String[] right = aRight.split("\\D+");
        for (int i = 0; i < Math.min(left.length, right.length); i++) {
            String l = left[i].replaceFirst("^0+", "");
            String r = right[i].replaceFirst("^0+", "");
            int cmp = l.length() != r.length() ? l.length() - r.length() : l.compareTo(r);
            if (cmp != 0) {
                return cmp; }}
        // When the shared parts are equal, more parts means larger, so 8.1 sorts below 8.1.1. With
        // the same number of parts the raw strings decide, which keeps 08.1 and 8.1 apart.
        return left.length != right.length ? left.length - right.length : aLeft.compareTo(aRight);
    }

}
