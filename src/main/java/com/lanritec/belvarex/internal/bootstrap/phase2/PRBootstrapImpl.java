/*
 * Runs the second bootstrap phase, which builds a two-level class loader chain and returns a map
 * describing it. A base loader is placed under the caller's parent loader. An app loader, whose
 * class name comes from configuration, is loaded through the base loader. Bootstrap properties
 * pick data sources for the engine and assembled class tables, code-set versions and patches, the
 * temp directory and URL caching; when engine classes come from the database, flagged jars are
 * copied to disk first. Directory scans fill repository lists that feed the loaders or the OSGi
 * bundle list. Static fields keep the loaders, JDBC URL handlers and base URLs for the process
 * until shutdown clears them.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBaseLogger;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrap;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.ClassTableConfig;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.NonVersionedClassTableConfig;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.PegaJdbcURLConnection;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.PegaJdbcURLHandler;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.VersionedClassTableConfig;
import com.lanritec.belvarex.internal.bootstrap.phase2.security.PRSecurityPolicy;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.StartupTimeTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Mixes per-run instance state, used only inside one finishInitialization call, with static state
 * that outlives the call and is read by the public static getters.
 */
@SuppressWarnings({"squid:S1948", "squid:S1186", "squid:S2094", "squid:S1872"})
public class PRBootstrapImpl {

    private static final String VERSION
        = "$Id: PRBootstrapImpl.java 203394 2016-07-13 20:53:48Z JaneDoe $";

    private static final AppServerBaseLogger log
        = new AppServerBaseLogger(PRBootstrapImpl.class);

    /** {@value}. Indicates the boot timing category. */
    public static final String BOOTSTRAP_TIME = "PRBOOTSTRAP_TIME";

    // Set by initializeBaseLoader and cleared by _shutdown_privact.
    private static PRBaseLoader gBaseLoaderInstance;
    private static IPRAppLoader gAppLoaderInstance;
    // Handler for the engine class table; when one data source serves both tables it also serves
    // the assembled table and gAssembledJarHandler stays null.
    private static PegaJdbcURLHandler gJarHandler;
    private static PegaJdbcURLHandler gAssembledJarHandler;
    // Base URL for assembled classes; null unless a database handler resolved it, and reset by
    // clearOutAssembledClassesSettings.
    private static URL gAssembledJarURL;
    private static boolean gAssembledClassesInDatabase;
    public static final Object gNewNonCachedInstance = new Object();
    private static URL gEngineClassURL;

    // Code-set summary built by establishDBClassConfiguration; null before the first run and empty
    // when no engine data source is configured.
    private static String mListOfCodesets = null;

    // Shared with the assembled-class table configuration; setLibraryVersion updates it in place.
    private static final LibraryVersion oLibraryVersion = new LibraryVersion();

    private String mLoaderClassName;
    private boolean mNoURLCaching;

    private Properties mBootstrapProperties;
    // Java version subdirectory names, newest first, that listRepositories scans before each
    // common directory; stays null below Java 6.
    private String[] mJavaVersionPaths = null;
    private String mLibraryPathBase = null;
    // Starts as the web temp dir, the configured temp dir or java.io.tmpdir; extractJarsFromDB
    // appends "extractedFiles", and the later scans read that changed value.
    private String mUseTempDir = null;
    // Filled by establishClassPathLists; under OSGi both loader lists are replaced by the bundle
    // list.
    private List<File> mLoaderRepositories_PRBaseLoader = null;
    private List<File> mLoaderRepositories_PRAppLoader = null;
    private List<File> mLoaderRepositories_OSGiBundles = null;
    private List<File> mExtractedJars = null;
    // Holds path strings for every listed repository, plus the engine class URL object itself when
    // classes load from the database; returned read-only as "loaderrepositories".
    private List mCompileTimePathRefs = null;
    private boolean mUsingOSGiFramework = false;

    // Instances are made only here or by subclasses; finishInitialization creates a fresh one per
    // call.
    protected PRBootstrapImpl() {}

    // Returns the map built by _finishInitialization_privact; with a security manager the work
    // runs in a privileged closure built from the new instance and the arguments.
    public static final Map finishInitialization(final Map aInitArgs) {
        final PRBootstrapImpl instance = new PRBootstrapImpl();
        Map result = null;

        if (System.getSecurityManager() == null) {
            result = instance._finishInitialization_privact(aInitArgs);
        }
        else {
            // doPrivileged makes file and class loader permission checks stop at this code's
            // protection domain instead of the callers'.
            result = (Map)
                AccessController.doPrivileged(
                    new PRBootstrapImplClosure(instance, aInitArgs));
        }

        return result;
    }

    // Hook for subclasses; does nothing here.
    protected void initializeOSGiBundles(
        Properties aOSGiPhase2Props, List<File> aBundlesToInstall,
        List aCompileTimePathRefs) {
    }
  
    // Hook for subclasses; does nothing here.
    protected void initializeOSGiFramework(Map aInitArgs) {
    }

    // The steps run in a fixed order: URL caching, temp directory, Java version, database class
    // configuration, jar extraction, classpath lists, OSGi bundles, base loader, app loader, OSGi
    // framework, then assembler hash. Reads the keys parentLoader, webtempdir, bootapppath,
    // bootstrapproperties and usingosgi; bootstrapproperties must be non-null because getProperty
    // is called on it directly.
    protected final synchronized Map _finishInitialization_privact(Map aInitArgs) {
        final ClassLoader parentLoader = (ClassLoader)aInitArgs.get("parentLoader");
        final String webTempDir = (String)aInitArgs.get("webtempdir");
        final String bootAppPath = (String)aInitArgs.get("bootapppath");
        mBootstrapProperties = (Properties)aInitArgs.get("bootstrapproperties");

        final Boolean osgiCheck = (Boolean)aInitArgs.get("usingosgi");
        // A missing usingosgi entry counts as false.
        mUsingOSGiFramework = (osgiCheck == null) ? false : osgiCheck.booleanValue();

        // The matching end call sits in the finally block, so the timing closes even when
        // initialization fails.
        StartupTimeTracker.getInstance().start(BOOTSTRAP_TIME);

        try {
            // Lookup order is bootstrap property, then system property, then the built-in default;
            // an empty string counts as unset at each step.
            String cn = mBootstrapProperties.getProperty("com.lanritec.belvarex.prapploader.classname");
            if (cn == null || cn.length() == 0) {
                cn = System.getProperty("com.lanritec.belvarex.prapploader.classname");
                if (cn == null || cn.length() == 0) {
                    cn = "com.lanritec.belvarex.bootstrap.loader.PRAppLoader";
                }
            }

            mLoaderClassName = cn;
            log.info("Using PRAppLoader implementation class: " + mLoaderClassName);

            // Filled step by step. Because exceptions below are caught and logged, the caller can
            // get a partial map, for example with "javaversion" but no loaders.
            final Map p2Results = new HashMap();
            
            // Must run after mBootstrapProperties is set, because it reads its switch from there.
            disableURLCaching();

            try {
                // A web temp dir given by the caller wins over the property and is also registered
                // with the security policy.
                if (webTempDir != null) {
                    PRSecurityPolicy.getInstance().setWebTempDir(webTempDir);
                    mUseTempDir = webTempDir;
                }
                else {
                    mUseTempDir = System.getProperty("java.io.tmpdir");
                    String desiredTempDirPath = mBootstrapProperties.getProperty("com.lanritec.belvarex.bootstrap.tempdir");
                    // The property value is trimmed and a blank value is ignored. A directory that
                    // is missing and cannot be created produces a warning, and java.io.tmpdir is
                    // kept.
                    if (desiredTempDirPath != null && (desiredTempDirPath = desiredTempDirPath.trim()).length() != 0) {
                        File desiredTempDir = new File(desiredTempDirPath);
                        if (!desiredTempDir.exists() && !desiredTempDir.mkdirs()) {
                            log.warn(
                                "The desired temporary directory path of: \"" + desiredTempDirPath +
                                "\" is invalid. The default temporary directory of \"" + mUseTempDir +
                                "\" will be used instead.");
                        }
                        else {
                            mUseTempDir = desiredTempDirPath;
                        }
                    }
                }

                // For example, version 8 yields {"java8","java7","java6"}, so jars in java8 are
                // listed ahead of those in java7 and java6. Any version above 7 takes the default
                // branch.
                int jversion = getJavaVersion();
                p2Results.put("javaversion", Integer.valueOf(jversion));
                mJavaVersionPaths = null;
                if (jversion < 6) {
                    // Java 6 is the minimum.
                    log.error("PRPC requires at least Java 6 for execution");
                }
                else {
                    switch (jversion) {
                    case 6:
                            mJavaVersionPaths = new String[]{"java6"};
                        break;
                    case 7:
                            mJavaVersionPaths = new String[]{"java7", "java6"};
                        break;
                        default:
                            mJavaVersionPaths = new String[]{"java8", "java7", "java6"};
                        break;
                    }
                }

                // Fresh lists each run, so repositories from an earlier call are never carried
                // over.
                mLoaderRepositories_PRAppLoader = new ArrayList();
                mLoaderRepositories_PRBaseLoader = new ArrayList();
                mLoaderRepositories_OSGiBundles = new ArrayList();
                mExtractedJars = new ArrayList();
                mCompileTimePathRefs = new ArrayList();

                // Must precede extraction, because extractJarsFromDB only acts when this step set
                // gEngineClassURL; extraction in turn must precede the scans, which read the
                // extracted temp tree.
                establishDBClassConfiguration(p2Results);


                boolean appLoaderExtractFiles = extractJarsFromDB();
                establishClassPathLists(bootAppPath, appLoaderExtractFiles);


                // The OSGi hook receives the same bundle list that establishClassPathLists filled,
                // together with the path reference list it may extend.
                if (mUsingOSGiFramework) {
                    Properties osgiPhase2Props = (Properties)aInitArgs.get("");
                    if (osgiPhase2Props == null)
                        osgiPhase2Props = new Properties();

                    initializeOSGiBundles(
                        osgiPhase2Props, mLoaderRepositories_OSGiBundles, mCompileTimePathRefs);
                }


                // The base loader must exist first, because initializeAppLoader loads the app
                // loader class through it and uses it as the parent.
                initializeBaseLoader( parentLoader );
                initializeAppLoader();
                initializeOSGiFramework(aInitArgs);


                // The hash is read through the app loader and passed to both JDBC handlers when
                // they exist.
                String assemblerHash = getAssemblerHash(gAppLoaderInstance);
                if (gJarHandler != null)
                    gJarHandler.setAssemblerHash(assemblerHash);
                if (gAssembledJarHandler != null)
                    gAssembledJarHandler.setAssemblerHash(assemblerHash);

                // Only present when an engine-class handler was created.
                if (gJarHandler != null)
                    p2Results.put("codesetmap", gJarHandler.getCodesetVersionsMap());

                p2Results.put("asmhash", assemblerHash);
                p2Results.put("loaderrepositories", Collections.unmodifiableList(mCompileTimePathRefs));

                p2Results.put("prbaseloader", gBaseLoaderInstance);
                p2Results.put("prapploader", gAppLoaderInstance);
            }
            catch (Exception e) {
                // Security failures are logged with their message only; other failures also get
                // the stack trace.
                if (e instanceof SecurityException)
                    log.error("Error initializing PRAppLoader: " + e.getLocalizedMessage());
                else
                    log.error("Error initializing PRAppLoader", e);
            }

            return p2Results;
        }
        finally {
            StartupTimeTracker.getInstance().end(BOOTSTRAP_TIME); 
        } 
    }

    // Loads the assembler info class through the app loader, creates it with its no-argument
    // constructor and invokes getAssemblerVersionHash reflectively. Each failure is logged and
    // rethrown; a missing class also dumps the loader chain.
    @SuppressWarnings({"squid:S1192"})
    private static String getAssemblerHash( IPRAppLoader aClassLoader )
        throws ClassNotFoundException, InstantiationException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        try {
            Class assemblerHashClass = aClassLoader.loadClass("com.lanritec.belvarex.generation.internal.AssemblerInfoImpl");
            Object assemblerInfo = assemblerHashClass.newInstance();
            Method getVersionMethod = assemblerHashClass.getMethod("getAssemblerVersionHash");
            return (String)getVersionMethod.invoke(assemblerInfo);
        }
        catch ( ClassNotFoundException cnfEx )
        {
            log.error("Cannot load AssemblerInfoImpl class", cnfEx);
            try
            {
                // The app loader is cast to ClassLoader so its parent chain can be walked.
                ClassLoader clRef = (ClassLoader)aClassLoader;

                int nLevel = 0;

                // Walks child to parent, numbering levels from 0, until getParent returns null.
                while ( clRef != null )
                {
                    log.error("Level " + nLevel + " Classloader (" + clRef.getClass().getName() + "): " + clRef.toString());

                    // For URL-based loaders, each classpath URL is appended after a tab so the log
                    // shows what that level could search.
                    if ( clRef instanceof URLClassLoader )
                    {
                        final StringBuilder sbDetails = new StringBuilder();

                        final URL[] urls = ((URLClassLoader)clRef).getURLs();
                        for ( int i = 0; i < urls.length; i++ )
                        {
                            sbDetails.append("\t");
                            sbDetails.append(urls[i].toString());
                        }


                        log.error("Details:\n" + sbDetails.toString());
                    }

                    clRef = clRef.getParent();
                    nLevel++;
                }

            }
            catch ( Throwable thr )
            {
                // diagnostics only; the original exception is rethrown below
                log.error("Error diganosising classloader hirearchy", thr);
            }

            // The original ClassNotFoundException is rethrown whether or not the diagnostics
            // succeeded.
            throw cnfEx;
        }
        catch ( InstantiationException ex )
        {
            log.error("Problem using AssemblerInfoImpl class", ex);
            throw ex;
        }
        catch ( IllegalAccessException ex )
        {
            log.error("Problem using AssemblerInfoImpl class", ex);
            throw ex;
        }
        catch ( NoSuchMethodException ex )
        {
            log.error("Problem using AssemblerInfoImpl class", ex);
            throw ex;
        }
        catch ( InvocationTargetException ex )
        {
            log.error("Problem using AssemblerInfoImpl class", ex);
            throw ex;
        }
    }

    // Records every path, even under OSGi or with a null loader, so the reported path list stays
    // complete. Files are added to the loader only outside OSGi; a file that fails is logged and
    // the loop continues.
    private void addRepositoriesToLoader(
        final PRBaseLoader aLoader, final List<File> aRepositories)
    {
        final boolean addToLoader = (mUsingOSGiFramework == false) && (aLoader != null);

        for (File file : aRepositories) {
            mCompileTimePathRefs.add(file.toString());

            if (addToLoader) {
                try {
                    aLoader.addRepository(file);
                }
                catch (IOException e) {
                    log.error("Failed to add jar to PRBaseLoader: " + file, e);
                }
            }
        }
    }

    // Same rules as the base-loader overload, applied to the app loader.
    private void addRepositoriesToLoader(
        final IPRAppLoader aLoader, final List<File> aRepositories)
    {
        final boolean addToLoader = (mUsingOSGiFramework == false) && (aLoader != null);

        for (File file : aRepositories) {
            mCompileTimePathRefs.add(file.toString());

            if (addToLoader) {
                try {
                    aLoader.addRepository(file);
                }
                catch (IOException e) {
                    log.error("Failed to add jar to PRAppLoader: " + file, e);
                }
            }
        }
    }

    // Version directories come before the common one, for example with base "/x", prefix "pega"
    // and versions {java7, java6}: /x/pega/java7, then /x/pega/java6, then /x/pega. Version
    // directories that do not exist are skipped.
    private void listRepositories(String prefix,String aBasePath,List aLoaderList) {
        String jarPath = null;
        File path = null;

        // NOTE: Java version specific directories are listed before the common directory
        if (mJavaVersionPaths != null) {
            for (int idx = 0; idx < mJavaVersionPaths.length; ++idx) {
                jarPath = aBasePath + "/" +  prefix + "/" + mJavaVersionPaths[idx];
                path = new File(jarPath);
                if (path.isDirectory() && path.exists()) {
                    jarPath = path.toString();
                    listRepositoriesInPath(jarPath, aLoaderList);
                }
            }
        }
        // Passing through File turns the "/" separators into the platform form that
        // listRepositoriesInPath expects.
        jarPath = aBasePath + "/" + prefix;
        jarPath = new File(jarPath).toString();

        listRepositoriesInPath(jarPath, aLoaderList);
    }

    // Adds files ending in ".jar" (any letter case) and a subdirectory named exactly "classes";
    // other directories are not descended into. A missing or unreadable directory makes list
    // return null, and nothing is added.
    private void listRepositoriesInPath(final String path, final List aLoaderList) {
        final File dir = new File(path);
        final String[] jarList = dir.list();
        if (jarList != null) {
            List sorted = new ArrayList();
            for (int i = 0; i < jarList.length; ++i) {
                final String fname = jarList[i];
                sorted.add(fname);
            }
            // Sorting by name gives a stable order, since File.list guarantees none.
            Collections.sort(sorted);
            for (Iterator itr = sorted.iterator(); itr.hasNext();) {
                String fname = (String)itr.next();
                boolean addFile = false;
                final String jarName = dir + "/" + fname;
                final File file = new File(jarName);
                if (file.isDirectory() && file.exists()) {
                    if ("classes".equals(fname))
                        addFile = true;
                }
                else {
                    if (fname.toLowerCase().endsWith(".jar"))
                        addFile = true;
                }
                if (addFile)
                    aLoaderList.add(file);
            }
        }
    }

    // Probes marker classes that appeared in successive Java releases; the first one that fails to
    // load stops the chain. The result ranges from 0 to 8, and newer runtimes also report 8
    // because no later marker is probed.
    private static int getJavaVersion() {
        int javaVersion = 0;

        try {
            Class.forName("java.lang.Void");
            javaVersion = 1;
            Class.forName("java.lang.ThreadLocal");
            javaVersion = 2;
            Class.forName("java.lang.StrictMath");
            javaVersion = 3;
            Class.forName("java.lang.CharSequence");
            javaVersion = 4;
            Class.forName("java.lang.management.ThreadInfo");
            javaVersion = 5;
            Class.forName("java.lang.management.LockInfo");
            javaVersion = 6;
            Class.forName("java.util.Objects");
            javaVersion = 7;
            Class.forName("java.util.PrimitiveIterator");
            javaVersion = 8;
        }
        catch (Throwable e) {
            // the last version whose marker class loaded is kept
        }

        return javaVersion;
    }

    // Turns a lookup failure into an unchecked RuntimeException after logging it, so a null Method
    // is never returned.
    private static final Method getMethod(Class aClass, String aName, Class[] aArgs) {
        Method theMethod = null;
        try {
            theMethod = aClass.getMethod(aName, aArgs);
        }
        catch (SecurityException e) {
            log.error("Unable to retrieve method", e);
            throw new RuntimeException("Unable to retrieve method", e);
        }
        catch (NoSuchMethodException e) {
            log.error("Unable to retrieve method", e);
            throw new RuntimeException("Unable to retrieve method", e);
        }

        return theMethod;
    }

    // Under a security manager the privileged action's failure arrives wrapped in
    // PrivilegedActionException. If the inner cause carries the wrapper marker message, that
    // cause's own cause is thrown; otherwise the inner cause is thrown as it is.
    private static final Object invokeMethod(final Method aMethod, final Object aObject, final Object[] aArgs) throws Throwable {
        if (System.getSecurityManager() == null) {
            return _invokeMethod_privact(aMethod, aObject, aArgs);
        }
        else {
            try {
                return AccessController.doPrivileged(
                    new PRBootstrapImplClosure2(aMethod, aObject, aArgs));
            }
            catch (PrivilegedActionException e) {
                Throwable cause = e.getCause();
                if ("PRBootstrapImplInvokeMethodWrapperException".equals(cause.getMessage()))
                    throw cause.getCause();
                else
                    throw cause;
            }
        }
    }

    // Argument and access failures become a RuntimeException. A target exception is unwrapped and
    // rethrown unchanged, and a RuntimeException is used only when it has no cause.
    protected static final Object _invokeMethod_privact(Method aMethod, Object aObject, Object[] aArgs) throws Throwable {
        Object value = null;

        try {
            value = aMethod.invoke(aObject, aArgs);
        }
        catch (IllegalArgumentException e) {
            log.error("Unable to retrieve method", e);
            throw new RuntimeException("Unable to invoke method", e);
        }
        catch (IllegalAccessException e) {
            log.error("Unable to retrieve method", e);
            throw new RuntimeException("Unable to invoke method", e);
        }
        catch (InvocationTargetException e) {
            final Throwable cause = e.getCause();
            final String msg = "Problem during method invocation (" + aMethod.getName() + ")";
            log.error(msg, (cause == null) ? e : cause);

            // Rethrow the original exception when there is one
            if (cause == null)
                throw new RuntimeException(msg, e);
            else
                throw cause;
        }

        return value;
    }

    // Same privileged-closure pattern as finishInitialization.
    public static final void shutdown() {
        if (System.getSecurityManager() == null) {
            _shutdown_privact();
        }
        else {
            AccessController.doPrivileged(new PRBootstrapImplClosure3());
        }
    }

    // The app loader, a child of the base loader, is shut down before it, then the JDBC handlers;
    // each field is nulled so a second call does nothing.
    protected static final synchronized void _shutdown_privact() {
        if (null != gAppLoaderInstance) {
            gAppLoaderInstance.shutdown();
            gAppLoaderInstance = null;
        }

        if (null != gBaseLoaderInstance) {
            gBaseLoaderInstance.shutdown();
            gBaseLoaderInstance = null;
        }

        if (gJarHandler != null) {
            gJarHandler.shutdown();
            gJarHandler = null;
        }

        if (gAssembledJarHandler != null) {
            gAssembledJarHandler.shutdown();
            gAssembledJarHandler = null;
        }
    }

    // Accepts only the "setpaastempdir" request, which forwards the given path to the security
    // policy. A null map is a no-op, any other or missing request type throws
    // IllegalStateException, and the result is always null.
    public static final synchronized Map phase2Hook(final Map<String, Object> aArgs) {
        if (aArgs != null) {
            String request = (String)aArgs.get("requesttype");
            if ("setpaastempdir".equals(request)) {
                String path = (String)aArgs.get("paastempdir");
                PRSecurityPolicy.getInstance().setWebTempDir(path);
            }
            else {
                throw new IllegalStateException();
            }
        }
        return null;
    }

    public static URL getAssembledClassesBaseURL() {
        return gAssembledJarURL;
    }

    // Returns true when the stored version changed, comparing with the previous value returned by
    // set; for example, setting 5 when 5 is stored returns false.
    public static boolean setLibraryVersion(long aLibraryVersion) {
        long oldValue = oLibraryVersion.set(aLibraryVersion);
        return (aLibraryVersion != oldValue);
    }

    public static boolean getAssembledClassesInDatabase() {
        return gAssembledClassesInDatabase;
    }

    // Clears only the flag and the URL; gAssembledJarHandler is left as it was.
    public static void clearOutAssembledClassesSettings() {
        final String msg = "Forcing the system to clear out the assembled classes setting";
        log.infoForced(msg);
        gAssembledClassesInDatabase = false;
        gAssembledJarURL = null;
    }

    public static URL getEngineClassURL() {
        return gEngineClassURL;
    }

    // Form-style decoding: '+' becomes a space and each run of %XX escapes is decoded as UTF-8
    // bytes together, so multibyte characters survive; for example "a%C3%A9+b" gives "aé b".
    // Strings without '%' take a fast path that only replaces '+'.
    private static String decodeURL(String s) {
        // first find whether there is anything to decode at all
        if (s.indexOf('%') == -1) {
            if (s.indexOf('+') == -1) {
                return s;
            } else {
                char[] chars = s.toCharArray();
                for (int i=0; i<chars.length; i++) {
                    if (chars[i] == '+') {
                        chars[i] = ' ';
                    }
                }
                return new String(chars);
            }
        }
        
        int numChars = s.length();
        // Each escape uses three characters, so numChars/3 bytes always fits the longest run.
        byte[] bytes = new byte[numChars/3];
        StringBuilder result = new StringBuilder(numChars + 64);

        for (int i = 0; i < numChars;) {
            char c = s.charAt(i);
            if (c == '+') {
                result.append(' ');
                i++;
            }
            else if (c == '%') {
                int len = 0;
                
                do {
                    // An escape needs two characters after '%'; a string ending in "%4" throws.
                    if (i+2 >= numChars) {
                        throw new IllegalArgumentException("URL decode: Incomplete trailing escape (%) pattern");
                    }
                    int d1 = Character.digit(s.charAt(i+1), 16);
                    int d2 = Character.digit(s.charAt(i+2), 16);
                    if (d1 == -1 || d2 == -1) {
                        throw new IllegalArgumentException("URL decode: Invalid escape (%) sequence \"" + s.substring(i, i+3) + "\" at position " + i);
                    }
                    // Two hex digits form one byte, for example 'C','3' gives 12*16+3 = 195.
                    bytes[len++] = (byte) ((d1 << 4) + d2);
                    i+= 3;
                }
                while (i < numChars && s.charAt(i) == '%');
    
                // UTF-8 support is required of every Java runtime, so the catch below is not
                // expected to run.
                try {
                    String temp = new String(bytes, 0, len, "UTF-8");
                    result.append(temp);
                }
                catch (UnsupportedEncodingException e) {
                    // no action
                }
            }
            else {
                result.append(c);
                i++;
            }
        }
        return result.toString();
    }

    // The name is joined to tempdir without adding a separator, so callers pass a tempdir that
    // ends in one. Returns null when the directory cannot be created, and the input stream is
    // closed in the finally block once writing was attempted.
    protected static File _invokeExtractFile_privact(
    		String tempdir, String filenameonly, InputStream is) throws Exception
    {
        String newName = tempdir + filenameonly;
        File tempFile = new File(tempdir);
        File tempJar = null;
        if (tempFile.exists() || tempFile.mkdirs()) {
            try {
                tempJar = new File(newName);
                FileOutputStream fos = new FileOutputStream(tempJar);
                byte[] buf = new byte[4096];
                int nbytes = 0;
                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                while ((nbytes = is.read(buf)) > -1)
                    fos.write(buf, 0, nbytes);
                fos.close();
            }
            finally {
                if (is != null)
                    is.close();
            }
        }

        return tempJar;
    }

    // Without recursion, only the files directly inside aDir are deleted and subdirectories are
    // left alone. With recursion, subdirectories and aDir itself are deleted too, so a missing
    // aDir reports false with a warning. Returns false when a deletion failed.
    protected static boolean _deleteDirectory_privact(
        final File aDir, final boolean aRecurse)
    {
        boolean status = true;

        File[] files = aDir.listFiles();
        if ( files != null )
        {

            for ( int i = 0; i < files.length; i++ ) {
                File file = files[i];
                if (file.isDirectory()) {
                    if (aRecurse)
                        status = _deleteDirectory_privact(file, aRecurse);
                }
                else {
                    if ( !file.delete() ) {
                        if (log.isWarnEnabled())
                            log.warn("Cannot delete file: " + file.getName());

                        status = false;
                    }
                }
            }
        }

        if (aRecurse) {
            if (!aDir.delete()) {
                if (log.isWarnEnabled())
                    log.warn("Cannot delete directory: " + aDir.getName());

                status = false;
            }
        }

        return status;
    }

    public static String getListOfCodesets() {
        return mListOfCodesets;
    }

    // Caching is disabled unless the property holds a non-empty value other than exactly "true". A
    // connection to a system resource is opened only to reach setDefaultUseCaches, which changes
    // the default for URLConnections created afterwards.
    private void disableURLCaching() {
        String uc = mBootstrapProperties.getProperty("com.lanritec.belvarex.disableurlcaching");
        if (uc == null || uc.length() == 0)
            uc = "true";
        mNoURLCaching = "true".equals(uc);
        if (mNoURLCaching) {
            URL fake = null;
            try {
                fake = ClassLoader.getSystemResource("java/lang/Object.class");
                URLConnection fakeConnection = null;
                if (fake != null) {
                    fakeConnection = fake.openConnection();
                    fakeConnection.setDefaultUseCaches(false);
                }
            }
            catch (MalformedURLException e) {
                // Not fatal; URL caching simply stays enabled.
                System.err.println("Unable to turn off URL caching: " + e.getLocalizedMessage());
            }
            catch (IOException e) {
                // Not fatal; URL caching simply stays enabled.
                System.err.println("Unable to turn off URL caching: " + e.getLocalizedMessage());
            }
        }
    }

    // Decides where engine and assembled classes come from. It builds table configurations from
    // data sources and properties, creates JDBC URL handlers and resolves their base URLs into the
    // static fields that the later steps read.
    @SuppressWarnings({"squid:S1192"})
    private void establishDBClassConfiguration(Map aP2Results) {

        // Clears the previous run's handlers and URLs so a failed lookup below cannot leave stale
        // ones behind.
        gEngineClassURL = null;
        gAssembledJarURL = null;
        gJarHandler = null;
        gAssembledJarHandler = null;

        /*
         * If "allclasses" option is defined, we make no distinction between engine classes and
         * assembled classes and use the common datasource for both.
         */
        DataSource allClassesDataSource = PRBootstrapDataSource.getDatasource(mBootstrapProperties, "allclasses");

        DataSource engineDataSource;
        DataSource assembledDataSource;
        if (allClassesDataSource != null) {
            engineDataSource = allClassesDataSource;
            assembledDataSource = allClassesDataSource;
        }
        else {
            engineDataSource = PRBootstrapDataSource.getDatasource(mBootstrapProperties, "engineclasses");
            assembledDataSource = PRBootstrapDataSource.getDatasource(mBootstrapProperties, "assembledclasses");
        }

        String engineClassesTable = mBootstrapProperties.getProperty("com.lanritec.belvarex.bootstrap.engineclasses.tablename", "pr_engineclasses");
        String assembledClassesTable = mBootstrapProperties.getProperty("com.lanritec.belvarex.bootstrap.assembledclasses.tablename", "pr_assembledclasses");

        String engineClassesSchema = PRBootstrap.getEngineClassesSchema();
        String assembledClassesSchema = PRBootstrap.getAssembledClassesSchema();

        VersionedClassTableConfig engineTableConfig = null;
        if (engineDataSource != null) {
            // Get a list of code set versions from the bootstrap properties
            Iterator it = mBootstrapProperties.entrySet().iterator();
            Map codeSetVersions = new HashMap(), codeSetPatches = new HashMap();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();

                if (key.startsWith("com.lanritec.belvarex.bootstrap.codeset.version.")) {
                    String name = key.substring("com.lanritec.belvarex.bootstrap.codeset.version.".length()).trim();
                    String version = ((String) entry.getValue()).trim();
                    codeSetVersions.put(name, version);
                }

                if (key.startsWith("com.lanritec.belvarex.bootstrap.codeset.patch.")) {
                    String name = key.substring("com.lanritec.belvarex.bootstrap.codeset.patch.".length()).trim();
                    String patch = ((String) entry.getValue()).trim();
                    codeSetPatches.put(name, patch);
                }
            }

            // Based on the bootstrappper properties, instantiate the versioned class table configurater
            StringBuilder listOfCodesets = new StringBuilder(60 * codeSetVersions.size());
            StringBuilder codesetItem = new StringBuilder(255);
            for (it = codeSetVersions.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();

                String key = (String) entry.getKey();
                String val = (String) entry.getValue();
                String patch = (String) codeSetPatches.get(key);
                if (patch == null) {
                    patch = "<highest>";
                }

                codesetItem.append(key).append(':').append(val).append(':').append(patch).append(';');

                if (key.equalsIgnoreCase("pega-enginecode")) {
                    codesetItem.append(listOfCodesets);
                    listOfCodesets = codesetItem;
                }
                else {
                    listOfCodesets.append(codesetItem);
                }

                codesetItem = new StringBuilder(255);
            }

            /*
             * Limit the list to 699 characters, followed by a trailing plus sign when truncated.
             */
            if (listOfCodesets.length() > 699) {
                listOfCodesets.setLength(699);
                listOfCodesets.append('+');
            }

            mListOfCodesets = listOfCodesets.toString();

            engineTableConfig = new VersionedClassTableConfig(
                engineClassesSchema, engineClassesTable, codeSetVersions, codeSetPatches);
            aP2Results.put("codesetconfig", engineTableConfig.getCodeSetConfiguration());
            aP2Results.put("patchdateconfig", engineTableConfig.getPatchDateConfiguration());
        }
        else {
            mListOfCodesets = "";
        }

        // Assembled classes are not versioned by code set; their table configuration tracks
        // oLibraryVersion instead.
        ClassTableConfig assembledTableConfig = null;
        if (assembledDataSource != null) {
            assembledTableConfig = new NonVersionedClassTableConfig(
                assembledClassesSchema, assembledClassesTable, oLibraryVersion);
        }

        // Set to true only when an assembled-class base URL is resolved below.
        gAssembledClassesInDatabase = false;
        if (engineDataSource != null || assembledDataSource != null) {
            // Equal references here mean both tables share one non-null data source, so one
            // handler serves both table configurations, which were both built above.
            if (engineDataSource == assembledDataSource) {
                // Instance of database configuration using one jdbc pool for all classes.
                try {
                    gJarHandler =
                        new PegaJdbcURLHandler(
                            engineDataSource,
                            new ClassTableConfig[] {engineTableConfig,assembledTableConfig});
                    gEngineClassURL = gJarHandler.getBaseURL(engineTableConfig.getTableName());
                    // Without an engine URL the shared handler is dropped, so assembled classes
                    // are not taken from the database either.
                    if (gEngineClassURL == null) {
                        gJarHandler = null; // no sense keeping around a handler if the base URL cannot be initialized.
                    }
                    else {
                        gAssembledJarURL = gJarHandler.getBaseURL(assembledTableConfig.getTableName());
                        gAssembledClassesInDatabase = true;
                    }
                }
                catch (IllegalStateException e) {
                    // No action required.  Not a db configuration.
                }
            }
            else {
                // Instance of database configuration engineclasses and assembledclasses "may" exist with different jdbc pools.
                try {
                    if (engineDataSource != null) {
                        gJarHandler =
                            new PegaJdbcURLHandler(
                                engineDataSource,
                                new ClassTableConfig[] {engineTableConfig});
                        gEngineClassURL = gJarHandler.getBaseURL(engineTableConfig.getTableName());
                        if (gEngineClassURL == null) {
                            gJarHandler = null; // no sense keeping around a handler if the base URL cannot be initialized.
                        }
                    }
                }
                catch (IllegalStateException e) {
                    // No action required.  Not a db configuration.
                }

                try {
                    if (assembledDataSource != null) {
                        gAssembledJarHandler =
                            new PegaJdbcURLHandler(
                                assembledDataSource,
                                new ClassTableConfig[] {assembledTableConfig});
                        gAssembledJarURL = gAssembledJarHandler.getBaseURL(assembledTableConfig.getTableName());
                        if (gAssembledJarURL == null) {
                            gAssembledJarHandler = null; // no sense keeping arround handler if the base URL cannot be initialized.
                        }
                        else {
                            gAssembledClassesInDatabase = true;
                        }
                    }
                }
                catch (IllegalStateException e) {
                    // No action required.  Not a db configuration.
                }
            }
        }
    }

    // Only when engine classes come from the database: the prior extraction tree is removed, then
    // entries listed under "_extractfiles_" are copied into extractedFiles, under baseloader or
    // apploader plus any Java version subdirectories. Returns whether any file went to the
    // apploader side.
    @SuppressWarnings({"squid:S1192"})
    private boolean extractJarsFromDB()
        throws Exception
    {
        boolean appLoaderExtractFiles = false;
        if (gEngineClassURL != null) {
            /*
             * Extract the jars stored in the database into the temporary directory.
             */
            mUseTempDir = mUseTempDir + File.separator + "extractedFiles";

            log.infoForced("BelvaRex signed jar files will be extracted to: " + mUseTempDir);

            // Begin by clearing out any previous files.
            _deleteDirectory_privact(new File(mUseTempDir), true);

            // The engine URL is served by the JDBC URL handler, so its connection is cast to that
            // handler's connection type to list entries.
            PegaJdbcURLConnection conn = (PegaJdbcURLConnection)gEngineClassURL.openConnection();
            List extractEntryList = conn.listEntries(null, "_extractfiles_");

            if (extractEntryList != null && !extractEntryList.isEmpty()) {
                // Copy _extractfiles_ contents to temporary directory
                String urlPrefix = conn.getURL().toString();
                int urlPrefixLen = urlPrefix.length();
                for (Iterator itr = extractEntryList.iterator(); itr.hasNext();) {
                    URL source = (URL)itr.next();
                    String srcText = source.toString();

                    /*
                     * We do not extract files from the OSGi section.
                     */
                    if ("osgi/".equals(srcText.substring(urlPrefixLen, urlPrefixLen + 5)))
                        continue;

                    // name is the text after the last '/'; pathName keeps the text before "!/"
                    // with its last segment removed.
                    int pos = srcText.lastIndexOf('/');
                    String name = srcText.substring(pos+1);
                    pos = srcText.indexOf("!/");
                    String pathName = srcText.substring(0, pos);
                    pos = pathName.lastIndexOf('/');
                    // strip filename off the end of the full path
                    pathName = pathName.substring(0, pos);
                    // walk up the containing dirs to collect Java version directories
                    int lastpos = pathName.lastIndexOf('/');
                    String dirpath = "";
                    String dirprefix = "apploader";
                    // Trailing segments of five characters starting with "java" are collected
                    // outermost first into dirpath, stopping at the first other segment. For
                    // example, a pathName ending ".../boot/java8" gives dirpath "java8/" and the
                    // baseloader prefix.
                    while (lastpos > 0) { // strip first dir from component as we do not want to go up to second level
                        String piece = "";
                        if (lastpos > -1) {
                            piece = pathName.substring(lastpos + 1);
                            pathName = pathName.substring(0, lastpos);
                        }
                        else {
                            piece = pathName;
                            pathName = "";
                        }
                        if (piece.length() == 5 && piece.startsWith("java")) {
                            dirpath = piece + File.separatorChar + dirpath;
                            lastpos = pathName.lastIndexOf('/');
                        }
                        else {
                            if ("base".equals(piece) || "boot".equals(piece)) {
                                dirprefix = "baseloader";
                            }
                            break;
                        }
                    }
                    if ("apploader".equals(dirprefix)) {
                        /*
                         * Note that files for the PRAppLoader have been extracted to disk.
                         */
                        appLoaderExtractFiles = true;
                    }
                    // Always ends with a separator, either after dirprefix or after the last
                    // version directory, as the extract helper requires.
                    String tempdir = mUseTempDir + File.separatorChar + dirprefix + File.separatorChar + dirpath;
                    File xfile = _invokeExtractFile_privact(tempdir, name, source.openStream());
                    if (xfile != null)
                        mExtractedJars.add(xfile);
                }
            }
        }

        return appLoaderExtractFiles;
    }

    // Sets mLibraryPathBase to the decoded boot app path without its last segment, for example
    // "/srv/app/WEB-INF/lib/boot.jar" gives "/srv/app/WEB-INF/lib", then fills the repository
    // lists from there and from the extraction tree.
    private void establishClassPathLists(String aBootAppPath, boolean aAppLoaderExtractFiles) {
        mLibraryPathBase = null;

        final String bootAppPath = decodeURL(aBootAppPath);
        mLibraryPathBase = bootAppPath.substring(0, bootAppPath.lastIndexOf("/"));

        String jarPath = mLibraryPathBase + "/base";

        File path = new File(jarPath);
        if (path.isDirectory() && path.exists()) {
            jarPath = path.toString();
        }
        else {
            log.debug("PRBaseLoader jars are NOT located in the expected location: " + jarPath);

            // Fallback: the locator resource on the context class loader marks the web
            // application; its path is cut at "/WEB-INF", for example
            // ".../srv/app/WEB-INF/classes/..." gives "/srv/app". Without "/WEB-INF" the earlier
            // base is kept.
            final ClassLoader  ctxCL = Thread.currentThread().getContextClassLoader();
            final URL theURL    = ctxCL.getResource("belvarex-webinf-locator.txt");
            final String thePath = (theURL == null) ? null : decodeURL(theURL.getPath());

            if ( thePath != null )
            {
                final int idx = thePath.indexOf("/WEB-INF");
                if ( idx < 0 )
                    log.warn("Unexpected location for webinf locator (no 'WEB-INF'): " + thePath);
                else
                    mLibraryPathBase = thePath.substring(0, idx);

                try
                {
                    // Tries <app>/WEB-INF/lib/base first, then the parent's APP-INF/lib/base, for
                    // example "/srv/APP-INF/lib/base"; if neither exists, no library directory is
                    // scanned.
                    jarPath = mLibraryPathBase + "/WEB-INF/lib/base";
                    path = new File(jarPath);
                    if (path.isDirectory() && path.exists()) {
                        mLibraryPathBase = mLibraryPathBase +  "/WEB-INF/lib";
                        jarPath = path.toString();
                    }
                    else {
                        // could also be in APP-INF, if present?

                        mLibraryPathBase = mLibraryPathBase.substring(0, mLibraryPathBase.lastIndexOf("/"));

                        mLibraryPathBase = mLibraryPathBase +  "/APP-INF/lib";
                        jarPath = mLibraryPathBase + "/base";
                        path = new File(jarPath);
                        if (path.isDirectory() && path.exists()) {
                            jarPath = path.toString();
                        }
                        else {
                            mLibraryPathBase = null;
                        }
                    }
                }
                catch (SecurityException e)
                {
                    mLibraryPathBase = null;

                    log.warn("Security exception probing for jar files: " + e.getLocalizedMessage());

                }
            }
        }

        // Under OSGi both loaders' repositories go into the single bundle list.
        List<File> baseRepositories = mLoaderRepositories_PRBaseLoader;
        List<File> appRepositories = mLoaderRepositories_PRAppLoader;
        if (mUsingOSGiFramework) {
            baseRepositories = mLoaderRepositories_OSGiBundles;
            appRepositories = mLoaderRepositories_OSGiBundles;

            log.infoForced("BelvaRex classes will be loaded via OSGi");
        }
        else {
            if (gEngineClassURL != null) {
                log.infoForced("BelvaRex classes will be loaded from the database");
            }
            else {
                log.infoForced("BelvaRex classes will be loaded from jar files (and NOT the database)");
            }
        }

        // Extracted database files are listed ahead of jars from the library directory.
        if (gEngineClassURL != null) {
            listRepositories("baseloader", mUseTempDir, baseRepositories);
            listRepositories("apploader", mUseTempDir, appRepositories);
        }

        if (mLibraryPathBase != null) {
            listRepositories("base", mLibraryPathBase, baseRepositories);
            // Under OSGi the prefix is empty, so the library base directory itself is scanned
            // instead of its "pega" subdirectory.
            listRepositories(mUsingOSGiFramework ? "" : "pega", mLibraryPathBase, appRepositories);
        }
    }

    // The loader starts with no URLs and gets its repositories afterwards. Under OSGi nothing is
    // added, not even the JDBC repository.
    private void initializeBaseLoader( final ClassLoader aParentLoader ) throws IOException {
        if (System.getSecurityManager() == null) {
            gBaseLoaderInstance = new PRBaseLoader(new URL[0], aParentLoader);
        }
        else {
            gBaseLoaderInstance = (PRBaseLoader)AccessController.doPrivileged(
                                    new PRBootstrapImplClosure4(this, aParentLoader) );
        }

        if (mUsingOSGiFramework == false) {
            if (gEngineClassURL != null )
                gBaseLoaderInstance.addJDBCRepository(gEngineClassURL);
            addRepositoriesToLoader(gBaseLoaderInstance, mLoaderRepositories_PRBaseLoader);
        }
    }

    // The loader class is loaded through the base loader and must have a public (URL[],
    // ClassLoader) constructor; the base loader becomes its parent.
    @SuppressWarnings({"squid:S1192"})
    private void initializeAppLoader() throws Exception {
        // NOTE: need to load using the BaseLoader instance above!
        // NOTE2: this is because we want to pick up a class that is resolveable in a classloading hierarchy sense

        final Class     loaderClass      = Class.forName(mLoaderClassName, true, gBaseLoaderInstance);
        final Constructor loaderConstructor = loaderClass.getConstructor(URL[].class, ClassLoader.class);
        final IPRAppLoader appLoaderInstance    = (IPRAppLoader)loaderConstructor.newInstance
                                (new URL[0], gBaseLoaderInstance);

        if (mUsingOSGiFramework == false) {
            // The JDBC repository is added before the file repositories, and the URL object itself
            // goes into the reported path list.
            if (gEngineClassURL != null) {
                appLoaderInstance.addJDBCRepository(gEngineClassURL);
                mCompileTimePathRefs.add(gEngineClassURL);
            }

            // bulk of classpath entries in the PRAppLoader
            addRepositoriesToLoader(appLoaderInstance, mLoaderRepositories_PRAppLoader);
        }

        // The static field is assigned only after start returns, so a failing start leaves
        // gAppLoaderInstance unchanged.
        appLoaderInstance.start();
        gAppLoaderInstance = appLoaderInstance;
    }
}
