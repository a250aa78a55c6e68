package com.lanritec.belvarex.engine.context;

import com.lanritec.jasper.JspC;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.priv.ConfigFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.util.PRClassLoader;
import com.lanritec.belvarex.util.PRClassLoaderUtils;
import com.lanritec.belvarex.util.PRCompiler;
import com.lanritec.belvarex.util.PRCompilerEclipse;
import com.lanritec.belvarex.util.PRCompilerJavac;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * This class is used to set up pathnames, the classloader and the Java
 * compilers during node configuration.  All variables are static.
 * <p> Note: This class is not thread-safe.
 */
@SuppressWarnings("unchecked")
public class InitialConfiguration {
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software";

    public static final String VERSION = ModuleVersion.register("$Id: InitialConfiguration.java,v 1.65 2007/05/08 15:01:08 devuser Exp $");

    private static final LogHelper oLog = new LogHelper(InitialConfiguration.class);

    private static final boolean mUseVFS = PREnvironment.compilesUseVFS();

    private static String sGenClassPath;

    private static String sGenSourcePath;

    private static String sLegacyClassPath = null;

    private static String sExternalClassPath;

    private static String sExternalJarsPath;

    private static String sTagsClassPath = null;

    private static String sPRPrivatePath = null;

    private static String[] sRuntimeLocations = null;

    /**
     * Retrieves the name of the path containing the prprivate.jar file.
     * 
     * @return The name.
     */
    public static String getPRPrivatePath() {
        return sPRPrivatePath;
    }

    /**
     * Retrieves the name of the path containing the pegatags.jar file.
     * 
     * @return The name.
     */
    public static String getPegaTagsPath() {
        return sTagsClassPath;
    }

    /**
     * Set up the classloader system using the values obtained from the
     * Settings class, including an BelvaRex-specific repository.
     * 
     * @param aNode Node to be updated.
     * @throws IOException If there is trouble adding a repository.
     */
    static void initializeClassLoader(PRNode aNode) throws IOException {
        PRClassLoader mClassLoader;
        mClassLoader = (PRClassLoader)((PRNodeImpl)aNode).getClassLoader();
        // Classes under "java/" and "javax/" are excluded from this loader's own repositories.
        mClassLoader.addExcluded("java/");
        mClassLoader.addExcluded("javax/");
        StringBuffer showPath = new StringBuffer(4096);
        // Set up the BelvaRex generated classes and source file paths.
        if (mClassLoader.addRepository(sGenClassPath)) {
            showPath.append(PREnvironment.sPathSeparator).append(PREnvironment.sLineSeparator);
            showPath.append('\t').append(sGenClassPath);
        }
        // Set up external classes
        if (mClassLoader.addRepository(InitialConfiguration.sExternalClassPath)) {
            showPath.append(PREnvironment.sPathSeparator).append(PREnvironment.sLineSeparator);
            showPath.append('\t').append(sExternalClassPath);
        }
        // Set up the external JARs
        java.util.List jarsList = new java.util.ArrayList();
        PRClassLoaderUtils.getJarList(jarsList, sExternalJarsPath, "");
        Iterator jarsIter = jarsList.iterator();
        while (jarsIter.hasNext()) {
            String jarFile = (String)jarsIter.next();
            if (mClassLoader.addRepository(jarFile)) {
                showPath.append(PREnvironment.sPathSeparator).append(PREnvironment.sLineSeparator);
                showPath.append('\t').append(jarFile);
            }
        }
        // Walk the list of directories as specified in the configuration file,
        // adding each directory to the classloader's repository.
        String onePath, option = Settings.getSetting("classloader/classpath");
        if (option != null) {
            StringTokenizer parser = new StringTokenizer(option, ";");
            try {
                while (parser.hasMoreTokens()) {
                    onePath = parser.nextToken();
                    addClassPathEntry(mClassLoader, onePath, showPath);
                }
            } catch (NoSuchElementException e) {
                oLog.error("Error processing classloader directory list", e);
            }
        }
        // Print revised classpath message.
        if (oLog.isInfoEnabled()) {
            oLog.info("PRClassLoader classpath: " + PREnvironment.sLineSeparator + showPath.toString());
        }

        // Set the internal debug level for the classloader -- defaults to 0.
        option = Settings.getSetting("classloader/debug", "0");
        try {
            int dbglvl = Integer.parseInt(option);
            mClassLoader.setDebugFlags(dbglvl);
        } catch (NumberFormatException e) {
            oLog.error("Invalid classloader debug level - ignoring \"" + option + "\"");
        }

        // NOTE: Old classloader properties (with defaults) used at this point
        //
        // reloadonchange
        boolean reloadFlag = Settings.getAsBoolean("classloader/reloadonchange", false);
        mClassLoader.setReloadable(reloadFlag);
        // noreloadinterface
        option = Settings.getSetting("classloader/noreloadinterface");
        if (option != null) {
            mClassLoader.setNoReloadInterface(option);
        }
        // delegate
        boolean delegateFlag = Settings.getAsBoolean("classloader/delegate", false);
        mClassLoader.setDelegate(delegateFlag);
        // useoptimizedfilelookup
        boolean ulookFlag = Settings.getAsBoolean("classloader/useoptimizedfilelookup", true);
        mClassLoader.setOptimizeLookups(ulookFlag);
    }

    /**
     * Set up the default environment for JSP compiles -- using the paths
     * derived by the class loader configuration for JSP compilers.
     * 
     * @param aNode Node to be updated.
     */
    protected static void initializeJSPPaths(PRNodeImpl aNode) {
        JspC.initialize(aNode.getCompiler().getDefaultPaths(), aNode.getCompiler().getCompileDir());
    }

    /**
     * Set up the Java source code compiler to be used at runtime.  The
     * basic choice is between the javac compiler and the Eclipse
     * compiler -- there is logic to attempt to locate the javac compiler.
     * 
     * @param aNode Node to be updated.
     */
    static void initializeCompiler(PRNode aNode) {
        PRCompiler theCompiler = null;
        PRCompiler theSyntaxCompiler = null;
        String compilerName = null;
        String syntaxCompilerName = null;
        String otherCompOption = null;
        boolean compileDebug = true;
        String bootClassPath = null;
        boolean verboseDiag = false;
        String defaultPaths = null;
        String compilerPath = null;
        String syntaxCompilerPath = null;

        // Get compiler configuration.
        compilerName = Settings.getSetting("compiler/name");
        syntaxCompilerName = Settings.getSetting("compiler/nameforsyntax");
        otherCompOption = Settings.getSetting("compiler/compileoptions");
        compileDebug = Settings.getAsBoolean("compiler/compiledebug", compileDebug);
        bootClassPath = Settings.getSetting("compiler/bootclasspath");
        verboseDiag = Settings.getAsBoolean("compiler/verbosediag", verboseDiag);
        defaultPaths = Settings.getSetting("compiler/defaultpaths");
        compilerPath = Settings.getSetting("compiler/compilerpath");

        //
        // note:  If no compiler is specified, we always use the Eclipse
        // compiler that comes with this runtime.
        //

        // Try to find a javac compiler for use when one of these is specified.
        String javacPath = null;
        try {

            // With no security manager, the probe runs directly. Otherwise it runs privileged, so
            // that the file-system checks use this code's permissions.
            if (System.getSecurityManager() == null) {
                javacPath = _invokeFindJavaSystemFile_privact();
            } else {
                javacPath = (String)AccessController.doPrivileged(new PrivilegedAction() {

                    public Object run() {
                        return _invokeFindJavaSystemFile_privact();
                    }

                });
            }

        } catch (SecurityException ex) {
            oLog.warnForced("Security exception probing for javac compiler, " + ex.getMessage());
        }

        // Sanity check compiler configuration and use javac or Eclipse.
        if (compilerName == null) {
            compilerName = "eclipse";
            compilerPath = null;
        } else if ("pcd".equalsIgnoreCase(compilerName)) {
            oLog.error("Compiler type \"pcd\" no longer supported - using Eclipse compiler");
            compilerName = null;
        } else if ("jikes".equalsIgnoreCase(compilerName)) {
            oLog.error("Compiler type \"jikes\" no longer supported - using Eclipse compiler");
            compilerName = null;
        } else if ("javac".equalsIgnoreCase(compilerName)) {
            // have to provide compilerName and compilerPath here
            // If a compiler path is specified, we check if that file exists.
            if (compilerPath != null) {
                File exeFile = new File(compilerPath);
                if (exeFile.isFile()) {
                    try {
                        compilerPath = exeFile.getCanonicalPath();
                    } catch (IOException ioe) {
                        oLog.error("no compiler located at: " + compilerPath);
                        compilerPath = null;
                    }
                } else {
                    oLog.error("no compiler located at: " + compilerPath);
                    compilerPath = null;
                }
            }
            // Use javac if it was found.
            if (compilerPath == null && javacPath != null) {
                compilerName = "javac";
                compilerPath = javacPath;
            } else if (compilerPath == null) {
                oLog.error("Unable to find javac compiler");
                compilerName = null;
            }
        } else if ("eclipse".equalsIgnoreCase(compilerName)) {
            // eclipse has no path
            compilerPath = null;
        } else {
            oLog.error("Invalid compiler name specified: " + compilerName);
            compilerName = null;
        }

        // if we discovered that we were unable to specify a compiler,
        // default to eclipse, which needs no path.
        if (compilerName == null) {
            compilerName = "eclipse";
            compilerPath = null;
        }

        // Using the default compiler for syntax, if reasonable.
        if (compilerName.equalsIgnoreCase(syntaxCompilerName)) {
            // Simplest case -- use the same compiler for the syntax check.
            syntaxCompilerName = compilerName;
            syntaxCompilerPath = compilerPath;
        } else if ("eclipse".equalsIgnoreCase(syntaxCompilerName)) {
            // Use the Eclipse compiler for the syntax check.
            syntaxCompilerName = "eclipse";
            syntaxCompilerPath = null;
        } else if (syntaxCompilerName != null) {
            // An invalid syntax compiler was specified.
            oLog.error("unable to use \"" + syntaxCompilerName + "\" for syntax check");
            syntaxCompilerName = null;
        }

        // And again, provide default for syntax using Eclipse compiler.
        if (syntaxCompilerName == null) {
            syntaxCompilerName = "eclipse";
            syntaxCompilerPath = null;
        }

        if ("javac".equalsIgnoreCase(compilerName)) {
            oLog.infoForced("Using javac compiler at " + compilerPath);
            theCompiler = new PRCompilerJavac();
        } else if ("eclipse".equalsIgnoreCase(compilerName)) {
            oLog.infoForced("Using eclipse compiler");
            theCompiler = new PRCompilerEclipse();
            compilerPath = null;
        } else {
            oLog.error("Invalid compiler name specified: " + compilerName);
            return;
        }

        // Save in node.
        ((PRNodeImpl)aNode).setCompiler(theCompiler);
        if (oLog.isInfoEnabled()) {
            oLog.info("Using syntax check compiler: " + syntaxCompilerName);
        }
        // The syntax compiler name is always "eclipse" or "javac" at this point, so
        // theSyntaxCompiler is set for the calls below.
        if (syntaxCompilerName.equalsIgnoreCase("eclipse")) {
            theSyntaxCompiler = new PRCompilerEclipse();
        } else if (syntaxCompilerName.equalsIgnoreCase("javac")) {
            theSyntaxCompiler = new PRCompilerJavac();
        }
        ((PRNodeImpl)aNode).setCompilerForSyntaxChecks(theSyntaxCompiler);

        theCompiler.setCompileDebug(compileDebug);
        // Syntax checks are always compiled with debug information, whatever the compiledebug
        // setting says.
        theSyntaxCompiler.setCompileDebug(true);

        // Set up compiler configuration.
        if (bootClassPath != null) {
            theCompiler.setBootClassPath(bootClassPath);
            theSyntaxCompiler.setBootClassPath(bootClassPath);
        }
        if (sGenClassPath != null) {
            theCompiler.setDestPath(sGenClassPath);
            theSyntaxCompiler.setDestPath(sGenClassPath);
        } else {
            oLog.error("Cannot set destination path for Java compiler");
        }
        // Syntax checks never write class files, although they share the destination path with the
        // real compiler.
        theSyntaxCompiler.setWriteClassFile(false);
        if (sGenSourcePath != null) {
            theCompiler.setCompileDir(sGenSourcePath);
            theSyntaxCompiler.setCompileDir(sGenSourcePath);
            if (oLog.isInfoEnabled()) {
                oLog.info("Using Java source file in: " + sGenSourcePath);
            }
        }
        if (sGenSourcePath != null) {
            theCompiler.setSourcePath(sGenSourcePath);
            theSyntaxCompiler.setSourcePath(sGenSourcePath);
        } else {
            oLog.error("Cannot set source path for Java compiler");
        }
        theCompiler.setVerboseDiag(verboseDiag);
        // set warning level for real compiles to 0, for syntax checks to 1
        theCompiler.setWarningLevel(0);
        theSyntaxCompiler.setWarningLevel(1);

        // Get default classpath from configuration.
        java.util.List defaultCtClasspath = new ArrayList();
        if (defaultPaths != null) {
            StringTokenizer parser = new StringTokenizer(defaultPaths, ";");
            try {
                while (parser.hasMoreTokens()) {
                    defaultCtClasspath.add(parser.nextToken().trim());
                }
            } catch (NoSuchElementException e) {
                oLog.error("Error processing defaultPaths directory list", e);
            }

        }
        // Go find compile-time paths.
        java.util.List sortedCtClasspath = new ArrayList();
        // The generated classes path goes into this list before the derived paths. The list is
        // sorted later, so its final position follows alphabetical order.
        if (sGenClassPath != null) {
            // Generated classes path is first and always included.
            sortedCtClasspath.add(sGenClassPath);
        }
        InitialConfiguration.findCompileTimeClasspath(sortedCtClasspath);
        // Add in configured and derived paths to compiler.
        StringBuffer showPath = new StringBuffer(4096);
        ListIterator iter = null;
        String pathElement;
        // Configured default paths are given to the compilers before the derived ones.
        if (!defaultCtClasspath.isEmpty()) {
            iter = defaultCtClasspath.listIterator();
            while (iter.hasNext()) {
                pathElement = (String)iter.next();
                // syntax compiler always accepts default paths
                theSyntaxCompiler.addDefaultPaths(pathElement);

                // Only paths accepted by the real compiler are shown.
                if (theCompiler.addDefaultPaths(pathElement) && oLog.isInfoEnabled()) {
                    showPath.append(PREnvironment.sPathSeparator).append(PREnvironment.sLineSeparator);
                    showPath.append('\t').append(pathElement);
                }
            }
        }
        // Inject any automatically derived paths into the default CT
        // classpath.
        if (!sortedCtClasspath.isEmpty()) {
            // Derived paths are added in alphabetical order, not in the order they were found.
            // Configured default paths are all added before any of them.
            Collections.sort(sortedCtClasspath);
            iter = sortedCtClasspath.listIterator();
            while (iter.hasNext()) {
                pathElement = (String)iter.next();
                // syntax compiler always accepts default paths
                theSyntaxCompiler.addDefaultPaths(pathElement);

                // Only paths accepted by the real compiler are shown.
                if (theCompiler.addDefaultPaths(pathElement) && oLog.isInfoEnabled()) {
                    showPath.append(PREnvironment.sPathSeparator).append(PREnvironment.sLineSeparator);
                    showPath.append('\t').append(pathElement);
                }
            }
        }
        // Final classpath setup message.
        if (oLog.isInfoEnabled()) {
            oLog.info("Compile-time classpath: " + PREnvironment.sLineSeparator + showPath.toString());
        }

        // calculate compiler path
        if (compilerPath != null) {
            // Only the real compiler takes the configured options below. The syntax compiler keeps
            // its defaults.
            theCompiler.setCompilerPath(ConfigFinder.normalizeFileSpec(compilerPath));
        }
        if (syntaxCompilerPath != null) {
            theSyntaxCompiler.setCompilerPath(ConfigFinder.normalizeFileSpec(syntaxCompilerPath));
        }

        // Add other options to compiler.
        if (otherCompOption != null) {
            // Extra compiler options are split on whitespace, so a single option cannot contain
            // spaces.
            StringTokenizer parse = new StringTokenizer(otherCompOption);
            while (parse.hasMoreTokens()) {
                String token = parse.nextToken();
                theCompiler.addOtherCompOption(token);
            }
        }
    }

    /** Use privileged action for accessing the file system */
    protected static String _invokeFindJavaSystemFile_privact() {
        return findJavaSystemFile("javac", false);
    }

    /**
     * Set up the source and class file paths used by the BelvaRex
     * runtime.  These are generated (and assumed to be writable)
     * paths.
     */
    static void initializeGeneratedPaths() {
        // These paths are only read here for the log lines at the end of the method.
        String rootPath = Settings.getSetting("pr_real_root", "/");
        String effectiveRootPath = Settings.getRootPath();
        String tempPath = Settings.getTempPath();
        // Use a virtual file system if possible
        if (mUseVFS) {
            sGenSourcePath = "file://runtime:/PRGenJava/";
            sGenClassPath = "file://runtime:/PRGenClasses/";
        } else {
            sGenSourcePath = tempPath + PREnvironment.sFileSeparator + "temp" + PREnvironment.sFileSeparator + "PRGenJava";
            sGenClassPath = tempPath + PREnvironment.sFileSeparator + "temp" + PREnvironment.sFileSeparator + "PRGenClasses";
            sGenSourcePath = ConfigFinder.normalizeFileSpec(sGenSourcePath);
            sGenClassPath = ConfigFinder.normalizeFileSpec(sGenClassPath);
        }

        // Create output directories.
        if (mUseVFS) {
            PRFile outDir = new PRFile(sGenSourcePath);
            outDir.mkdirs();
            outDir = new PRFile(sGenClassPath);
            outDir.mkdirs();
        } else {
            File outDir = new File(sGenSourcePath);
            outDir.mkdirs();
            outDir = new File(sGenClassPath);
            outDir.mkdirs();
        }

        // Set external class path.
        sExternalClassPath = Settings.getFSSetting("compiler/externalclassesdir", null, true, false);
        sExternalJarsPath = Settings.getFSSetting("compiler/externaljardir", null, true, false);

        WebEnvironment wenv = WebEnvironment.getInstance();
        String servletPath = wenv.getEnvironmentString("com.lanritec.web.real_resource_root_path");
        String servletTempPath = wenv.getEnvironmentString("com.lanritec.web.tempdir_name");
        oLog.infoForced("      Web-tier real root path: " + servletPath);
        oLog.infoForced("      Web-tier temporary path: " + servletTempPath);
        oLog.infoForced("     BelvaRex real root path: " + rootPath);
        oLog.infoForced("BelvaRex effective root path: " + effectiveRootPath);
        oLog.infoForced("BelvaRex effective temp path: " + tempPath);
        oLog.infoForced("          Using genSourcePath: " + sGenSourcePath);
        oLog.infoForced("          Using  genClassPath: " + sGenClassPath);
        oLog.infoForced("    Using external classes in: " + (sExternalClassPath != null ? sExternalClassPath : "<not using external classes>"));
        oLog.infoForced("       Using external jars in: " + (sExternalJarsPath != null ? sExternalJarsPath : "<not using external jars>"));
    }

    //
    // FIND- methods
    //
    // These methods will attempt to find files and directories.
    //

    /**
     * Find the location of a specified Java system file, typically the
     * javac compiler or a shared library.  Does no error reporting --
     * returns 'null' if no file is found.
     * 
     * @param aFileName Name of the file to search for.
     * @param aIsSharedLib True if we are looking for a shared library.
     * @return Fully qualified name of file or 'null' if not found.
     */
    public static String findJavaSystemFile(String aFileName, boolean aIsSharedLib) {
        String exeFileSpec = null;
        String baseDir, relativePath1, relativePath2;

        // java.home often points to the JRE inside a JDK, which is why "../bin" is tried second.
        // For example, "/jdk/jre" is tried as "/jdk/jre/bin/javac" and then as
        // "/jdk/jre/../bin/javac".
        baseDir = System.getProperty("java.home");
        relativePath1 = "/bin/";
        relativePath2 = "/../bin/";

        String osName = System.getProperty("os.name");
        String extension = null;
        // On Windows, executables end in ".exe" and libraries in ".dll". On other systems,
        // executables have no extension and libraries end in ".so".
        if (osName.startsWith("Win")) {
            if (aIsSharedLib) {
                extension = ".dll";
            } else {
                extension = ".exe";
            }
        } else {
            if (aIsSharedLib) {
                extension = ".so";
            } else {
                extension = "";
            }
        }

        // Try the bin directory under java.home first, then the one a
        // level above it.
        exeFileSpec = findJavaSystemFileInner(baseDir, relativePath1, aFileName, extension);
        if (exeFileSpec == null) {
            exeFileSpec = findJavaSystemFileInner(baseDir, relativePath2, aFileName, extension);
        }
        return exeFileSpec;
    }

    /** Common inner logic for file searches */
    private static String findJavaSystemFileInner(String aBaseDir, String aUpLevelPath, String aFileName, String aExtension) {
        String exeFileSpec = null;
        try {
            // Handle null base directory.
            if (aBaseDir == null) {
                aBaseDir = "";
            }

            StringBuffer exeSpec = StringBufferFactory.acquire(256);
            // Build the fully qualified path.
            exeSpec.append(aBaseDir).append(aUpLevelPath).append(aFileName).append(aExtension);
            // The name is copied out before the pooled buffer is released, since the buffer may be
            // reused afterwards.
            String exeName = exeSpec.substring(0, exeSpec.length());
            StringBufferFactory.release(exeSpec);

            // Check the file and canonicalize if found.
            File exeFile = new File(exeName);
            if (exeFile.isFile()) {
                exeFileSpec = exeFile.getCanonicalPath();
            }
        } catch (SecurityException ex) {
            oLog.warnForced("Security exception probing for Java file, " + ex.getMessage());
        } catch (Exception ex) {
            if (oLog.isInfoEnabled()) {
                oLog.info("Caught exception during Java file lookup", ex);
            }
        }
        return exeFileSpec;
    }

    /**
     * Find the location of a BelvaRex system file, such as a native
     * shared library.  Does no error reporting -- returns 'null' if no
     * file is found.
     * 
     * @param aFileName Name of the file to search for.
     * @param aIsSharedLib True if we are looking for a shared library.
     * @return Fully qualified name of file or 'null' if not found.
     */
    public static String findBelvaRexSystemFile(String aFileName, boolean aIsSharedLib) {
        String exeFileSpec = null;
        String locator1, locator2, locator3, locator4, locator5;
        String upLevelPath1;

        locator1 = "com/lanritec/apache/log4j/Logger.class";
        upLevelPath1 = "/../";

        String osArch = System.getProperty("os.arch");
        String osName = System.getProperty("os.name");
        String extension = null;
        if (osName.startsWith("Win")) {
            if (aIsSharedLib) {
                extension = ".dll";
            } else {
                extension = ".exe";
            }
        } else {
            if (aIsSharedLib) {
                extension = ".so";
            } else {
                extension = "";
            }
        }

        // Check for log4j logger based on architecture.
        exeFileSpec = findBelvaRexSystemFileInner(locator1, upLevelPath1, osArch, aFileName, extension);
        if (exeFileSpec == null) {
            // Check the configuration file based on architecture.
            locator2 = "prconfig.xml";
            exeFileSpec = findBelvaRexSystemFileInner(locator2, upLevelPath1, osArch, aFileName, extension);
        }
        if (exeFileSpec == null) {
            // Check for prbeans-resource-locator.xml, looking in APP-INF.
            locator3 = "/META-INF/prbeans-resource-locator.xml";
            exeFileSpec = findBelvaRexSystemFileInner(locator3, "/APP-INF/", osArch, aFileName, extension);
        }
        if (exeFileSpec == null) {
            // Look above the pr_real_root directory.
            String rootPath = Settings.getSetting("pr_real_root", "/");
            locator4 = ConfigFinder.normalizeFileSpec(rootPath) + "/../";
            exeFileSpec = findBelvaRexSystemFileInner(null, locator4, osArch, aFileName, extension);
        }
        if (exeFileSpec == null) {
            // Look in APP-INF above the pr_real_root directory.
            String rootPath = Settings.getSetting("pr_real_root", "/");
            locator5 = ConfigFinder.normalizeFileSpec(rootPath) + "/../APP-INF/";
            exeFileSpec = findBelvaRexSystemFileInner(null, locator5, osArch, aFileName, extension);
        }
        return exeFileSpec;
    }

    /** Common inner logic for file searches */
    private static String findBelvaRexSystemFileInner(String aLocator, String aUpLevelPath, String aOsArch, String aFileName, String aExtension) {
        String exeFileSpec = null;
        String baseDir = null;
        // If a locator was provided, get the file from the classpath.
        if (aLocator != null) {
            String baseURL = InitialConfiguration.findResource(aLocator);
            baseDir = InitialConfiguration.getPathElement(baseURL, aLocator, true);
            if (baseDir == null) {
                if (baseURL == null) {
                    oLog.info("Could not derive directory path for " + aFileName + aExtension + "; unable to locate " + aLocator
                            + " in the classpath to use as a hint");
                } else {
                    oLog.info("Could not derive directory path from URL: " + baseURL + " while seeking: " + aFileName + aExtension + "\nderived from: "
                            + aLocator);
                }
                return exeFileSpec;
            }

            try {
                File dirFile = null;
                dirFile = new File(baseDir);
                if (!dirFile.isDirectory()) {
                    oLog.error("Invalid jar directory path: " + baseDir + "\nderived from: " + aLocator);
                    return exeFileSpec;
                }
            } catch (Exception ex) {
                if (oLog.isInfoEnabled()) {
                    oLog.info("Caught exception during directory verification", ex);
                }
                return exeFileSpec;
            }
        }

        StringBuffer exeSpec = StringBufferFactory.acquire(256);
        try {

            // Handle null base directory.
            if (baseDir == null) {
                baseDir = "";
            }
            // Build the fully qualified path.
            exeSpec.append(baseDir).append(aUpLevelPath).append("binredist/").append(aOsArch).append('/').append(aFileName).append(aExtension);
            String exeName = exeSpec.substring(0, exeSpec.length());

            // Check the file and canonicalize if found.
            File exeFile = new File(exeName);
            if (exeFile.isFile()) {
                exeFileSpec = exeFile.getCanonicalPath();
            }
        } catch (Exception ex) {
            if (oLog.isInfoEnabled()) {
                oLog.info("Caught exception during BelvaRex file lookup", ex);
            }
            return exeFileSpec;
        } finally {
            StringBufferFactory.release(exeSpec);
        }
        return exeFileSpec;
    }

    /**
     * Find the location of a BelvaRex jar file -- each has a different
     * name which is presumably locatable in the classpath as a means of
     * setting out the desired points of interest.
     * 
     * @param aSpec URL of the located resource (in lieu of our own search).
     * @param aResource Name of the resource that aSpec locates.
     * @param aDirOnly 'true' if we just want the directory, otherwise the
     *        jar file itself.
     * @param aExpectedJarName File name of jar we expect to find.
     * @return The path to the file/directory where we found it, or 'null'
     *         if not found.
     */
    protected static String findBelvaRexJarFile(String aSpec, String aResource, boolean aDirOnly, String aExpectedJarName) {
        // Set up the spec.
        String theLocation = getPathElement(aSpec, aResource, aDirOnly);
        if (theLocation != null) {
            return theLocation;
        }

        String upPath = "/", baseDir = null;

        // The fallback prefers the directory that holds prresources.jar. Failing that, it uses
        // "../lib/" relative to the directory holding prconfig.xml.
        String baseURL = InitialConfiguration.findResource("prresources.jar");
        baseDir = InitialConfiguration.getPathElement(baseURL, "prresources.jar", true);
        if (baseDir == null) {
            upPath = "/../lib/";
            baseURL = InitialConfiguration.findResource("prconfig.xml");
            baseDir = InitialConfiguration.getPathElement(baseURL, "prconfig.xml", true);
            if (baseDir == null) {
                oLog.info("Could not derive directory path from URL: " + baseURL + " while seeking: " + aSpec);
                return null;
            }
        }

        // For directory lookups the default is prpublic.jar.
        if (aExpectedJarName == null) {
            if (!aDirOnly) {
                return null;
            }
            aExpectedJarName = "prpublic.jar";
        }

        try {
            File dirFile = null;
            dirFile = new File(baseDir);
            if (!dirFile.isDirectory()) {
                oLog.error("Derived path is not a directory: " + baseDir + " while seeking: " + aSpec);
                return null;
            }
        } catch (Exception ex) {
            if (oLog.isInfoEnabled()) {
                oLog.info("Caught exception during directory verification", ex);
            }
            return null;
        }

        StringBuffer theSpec = StringBufferFactory.acquire(256);
        try {
            // Handle null base directory.
            if (baseDir == null) {
                baseDir = "";
            }
            // Build the fully qualified path.
            int dirSpecLen = -1;
            theSpec.append(baseDir).append(upPath);
            // The length is remembered before the jar name is appended, so that setLength can cut
            // the spec back to the directory alone.
            dirSpecLen = theSpec.length();
            theSpec.append(aExpectedJarName);
            String theName = theSpec.toString();

            // Check the file and canonicalize if found.
            File theFile = new File(theName);
            // The jar file must exist even for a directory lookup. The directory is returned only
            // when it actually holds the expected jar.
            if (theFile.isFile()) {
                if (aDirOnly) {
                    // reduce the spec to a directory spec only
                    theSpec.setLength(dirSpecLen);
                    theName = theSpec.substring(0, theSpec.length());
                    theFile = new File(theName);
                }
                theLocation = theFile.getCanonicalPath();
            }
        } catch (Exception ex) {
            if (oLog.isInfoEnabled()) {
                oLog.info("Caught exception during BelvaRex file lookup", ex);
            }
            return theLocation;
        } finally {
            StringBufferFactory.release(theSpec);
        }
        return theLocation;
    }

    /**
     * Determines the fully qualified name of the path containing a
     * specified file.
     * 
     * @param aLocator Name of the file for which to find a path.
     * @return String naming the directory or 'null' if not found.
     */
    public static String findPathElement(String aLocator) {
        String locURL = InitialConfiguration.findResource(aLocator);
        String pathElement = InitialConfiguration.getPathElement(locURL, aLocator, false);
        if (pathElement != null) {
            return ConfigFinder.normalizeFileSpec(pathElement);
        }
        return null;
    }

    /**
     * Locate the various paths and files needed to compile Java code
     * that can be executed at runtime by BelvaRex.
     * 
     * @param aPathElements List that will contain Strings naming paths
     *        to be used when compiling Java code.
     */
    private static void findCompileTimeClasspath(java.util.List aPathElements) {
        String locatorPublic, urlPublic;
        String locatorLegacy, urlLegacy;
        String locatorPrivate, urlPrivate;
        String locatorTags, urlTags;
        String locatorJars, urlJars;
        String locatorServlet, urlServlet;
        String locatorJSP, urlJSP;
        String locatorEJB, urlEJB;
        String locPublic, locLegacy, locPrivate, locTags, dirJars, locServlet, locJSP, locEJB;
        int pos;

        // Define locators.
        locatorPublic = "com/lanritec/belvarex/priv/LogHelper.class";
        locatorLegacy = "Pega/Page.class";
        locatorPrivate = "com/lanritec/belvarex/engine/context/InitialConfiguration.class";
        locatorTags = "com/lanritec/belvarex/jsptags/PegaTagSupport.class";
        locatorJars = "com/lanritec/apache/log4j/Logger.class";
        // Get the servlet classes location.
        locatorServlet = "javax/servlet/http/HttpServletRequest.class";
        locatorJSP = "javax/servlet/jsp/PageContext.class";
        locatorEJB = "javax/ejb/EJBHome.class";

        //
        // Find public classes location.
        //
        urlPublic = InitialConfiguration.findResource(locatorPublic);
        //
        // Find legacy classes location.
        //
        urlLegacy = InitialConfiguration.findResource(locatorLegacy);
        //
        // Find private classes location, which will also be needed for
        // the compile-time class search.
        //
        urlPrivate = InitialConfiguration.findResource(locatorPrivate);
        //
        // Find tag classes location.
        //
        urlTags = InitialConfiguration.findResource(locatorTags);
        //
        // We will want to find a location for additional jar files, so we
        // look for one with a class that should never go away.
        //
        urlJars = InitialConfiguration.findResource(locatorJars);
        //
        // Find the servlet classes.
        //
        urlServlet = InitialConfiguration.findResource(locatorServlet);
        //
        // Find the JSP classes.
        //
        urlJSP = InitialConfiguration.findResource(locatorJSP);
        //
        // The EJB classes aren't guaranteed to be available, so don't
        // panic if they're not there.
        //
        urlEJB = InitialConfiguration.findResource(locatorEJB);

        // The guard checks the debug level, but the lines are written at info level, so they only
        // appear when debug logging is on.
        if (oLog.isDebugEnabled()) {
            oLog.info("url Public  [" + urlPublic + "]");
            oLog.info("url Legacy  [" + urlLegacy + "]");
            oLog.info("url Private [" + urlPrivate + "]");
            oLog.info("url Tags    [" + urlTags + "]");
            oLog.info("url Jars    [" + urlJars + "]");
        }

        // Isolate the public jar (location might be 'null').
        locPublic = InitialConfiguration.findBelvaRexJarFile(urlPublic, locatorPublic, false, "prpublic.jar");
        // Isolate the legacy classes (location might be 'null').
        locLegacy = InitialConfiguration.findBelvaRexJarFile(urlLegacy, locatorLegacy, false, "prpublic.jar");
        // Isolate the private code jar (location might be 'null').
        locPrivate = InitialConfiguration.findBelvaRexJarFile(urlPrivate, locatorPrivate, false, "prprivate.jar");
        // Isolate the jsp tag libraries (location might be 'null').
        locTags = InitialConfiguration.findBelvaRexJarFile(urlTags, locatorTags, false, "pegatags.jar");
        // Find the installation's jar file directory (search spec might be 'null').
        dirJars = InitialConfiguration.findBelvaRexJarFile(urlJars, locatorJars, true, null);

        // Isolate the servlet, JSP and EJB classes (location might be 'null').
        locServlet = InitialConfiguration.findBelvaRexJarFile(urlServlet, locatorServlet, false, null);
        locJSP = InitialConfiguration.findBelvaRexJarFile(urlJSP, locatorJSP, false, null);
        // The EJB classes are optional, so a missing URL yields null instead of a search.
        locEJB = (urlEJB == null) ? null : InitialConfiguration.findBelvaRexJarFile(urlEJB, locatorEJB, false, null);

        oLog.infoForced("Servlet classes: " + locServlet);
        oLog.infoForced("JSP classes:     " + locJSP);
        oLog.infoForced("EJB classes:     " + (locEJB == null ? "(none)" : locEJB));

        //
        // Build the classpath and patch in what we can.
        //

        if (locPublic != null) {
            aPathElements.add(ConfigFinder.normalizeFileSpec(locPublic));
        }

        // If the legacy classes were not found directly, their location is derived from the public
        // location. For a jar URL, this is prpublic.jar in the same directory as the public jar.
        // For a file URL, it is "../../prlegacy/bin/" relative to the public classes.
        if (locLegacy == null) {
            if (urlPublic.startsWith("jar:")) {
                pos = locPublic.lastIndexOf('/');
                if (pos > 0) {
                    locLegacy = locPublic.substring(0, pos + 1) + "prpublic.jar";
                }
            } else if (urlPublic.startsWith("file:")) {
                locLegacy = locPublic + "/../../prlegacy/bin/";
            }
        }
        // A legacy location that equals the public one is not added again. This is the usual
        // result of the jar-URL derivation above.
        if ((locLegacy != null) && !locLegacy.equals(locPublic)) {
            sLegacyClassPath = ConfigFinder.normalizeFileSpec(locLegacy);
            aPathElements.add(sLegacyClassPath);
        }
        if (locTags != null) {
            sTagsClassPath = ConfigFinder.normalizeFileSpec(locTags);
            aPathElements.add(sTagsClassPath);
        }
        if (locPrivate != null) {
            sPRPrivatePath = ConfigFinder.normalizeFileSpec(locPrivate);
        }
        if (dirJars != null) {
            PRClassLoaderUtils.getJarList(aPathElements, dirJars, locPrivate);

            // If we found this in the ../lib directory, we should examine the ../classes
            // for anything else.
            if (dirJars.endsWith(new StringBuffer().append(File.separator).append("lib").toString())) {
                String dirClasses = new StringBuffer().append(dirJars.substring(0, dirJars.length() - 3)).append("classes").toString();
                if (new File(dirClasses).exists()) {
                    aPathElements.add(dirClasses);
                }
            }
        }
        if (locServlet != null) {
            aPathElements.add(ConfigFinder.normalizeFileSpec(locServlet));
        }
        boolean bJSPSeparate = true;
        if (locJSP != null) {
            // The servlet, JSP and EJB APIs often share one jar. Each one is added only when its
            // path differs from those already added.
            if ((locServlet != null) && locServlet.equals(locJSP)) {
                bJSPSeparate = false;
            }
            if (bJSPSeparate) {
                aPathElements.add(ConfigFinder.normalizeFileSpec(locJSP));
            }
        }
        boolean bEJBSeparate = true;
        if (locEJB != null) {
            if ((locJSP != null) && locJSP.equals(locEJB)) {
                bEJBSeparate = false;
            }
            if ((locServlet != null) && locServlet.equals(locEJB)) {
                bEJBSeparate = false;
            }
            if (bEJBSeparate) {
                aPathElements.add(ConfigFinder.normalizeFileSpec(locEJB));
            }
        }
        // Add the external classes and jar files to the compilation classpath.
        if (sExternalClassPath != null) {
            aPathElements.add(sExternalClassPath);
        }
        if (sExternalJarsPath != null) {
            PRClassLoaderUtils.getJarList(aPathElements, sExternalJarsPath, "");
        }
        // provide a list of runtime load locations
        java.util.ArrayList alRuntimeLocations = new java.util.ArrayList();
        if (locPrivate != null) {
            File fLibDir = new File(locPrivate).getParentFile(); // lib dir or some other dir where prprivate is located

            alRuntimeLocations.add(fLibDir.getAbsolutePath());
            if (fLibDir.getName().equals("lib")) { // Check for the classes dir
                java.io.File fClassesCheck = new java.io.File(fLibDir.getParentFile(), "classes");
                if (fClassesCheck.exists() && fClassesCheck.isDirectory()) { // Found valid classes dir
                    alRuntimeLocations.add(fClassesCheck.getAbsolutePath());
                }
            }
        }
        if (sExternalClassPath != null) {
            alRuntimeLocations.add(sExternalClassPath);
        }
        if (sExternalJarsPath != null) {
            alRuntimeLocations.add(sExternalJarsPath);
        }

        // The list is stored as an array that getRuntimeArchiveLocations hands out directly.
        sRuntimeLocations = (String[])alRuntimeLocations.toArray(new String[alRuntimeLocations.size()]);
    }

    //
    // Private utility methods
    //

    private static String findResource(String aResource) {
        URL theURL = findResourceURL(aResource);
        if (theURL != null) {
            return theURL.toString();
        }
        return null;
    }

    /**
     * Find a resource using our classloaders.  This is a convenient means
     * of locating various file URLs that allow us to find jar files.
     */
    public static URL findResourceURL(String aResource) {
        URL theURL = null;
        ClassLoader ctxCL, loader;
        ctxCL = Thread.currentThread().getContextClassLoader();
        loader = InitialConfiguration.class.getClassLoader();

        // The thread's context loader is tried first, then the loader of this class, then the
        // system loader. The first hit wins.
        if ((theURL == null) && (ctxCL != null)) {
            theURL = ctxCL.getResource(aResource);
        }

        if ((theURL == null) && (loader != null)) {
            theURL = loader.getResource(aResource);
        }

        if (theURL == null) {
            theURL = ClassLoader.getSystemResource(aResource);
        }
        if (theURL == null) {
            return null;
        }
        return theURL;
    }

    /**
     * Used to get a jar file name only from the full JAR path or a JAR file name that matches
     * a pattern passed in.  It takes into account possible jar version numbers and
     * fix numbers appended to the JAR name and returns the JAR file name that matches
     * the pattern that is passed in.
     * 
     * @param aFileName The name or pattern of the JAR file to find.  This could contain
     *                  the full path as well as file name or just file name.
     */
    private static String getWeblogicJarFileByPattern(String aFileName) {
        String jarFile = null;
        if (aFileName == null) {
            return null;
        }
        // if there's no indication of the placeholders for the
        // version mask, just verify that it's a file name and return
        // the file name
        if (aFileName.indexOf('#') == -1) {
            File jarPath = new File(aFileName);

            if (jarPath.exists() && jarPath.isFile()) {
                // Normalize the file name
                return ConfigFinder.normalizeFileSpec(aFileName);
            } else {
                oLog.error("Invalid jar file pattern: " + aFileName);
                return null;
            }
        }
        // The path is split at the last file separator. A pattern with no directory part is
        // rejected, because the directory is needed to list candidates.
        int pos = aFileName.lastIndexOf(PREnvironment.sFileSeparator);
        String jarDir = null;

        if (pos == -1) {
            // there's no path for a jar file
            oLog.error("No jar path: " + aFileName);
            return null;
        }

        // split the file name into the path and the pattern
        jarDir = aFileName.substring(0, pos + 1);
        jarFile = aFileName.substring(pos + 1);

        try {

            File dirFile = new File(jarDir);

            if (dirFile.isDirectory()) {
                FilenameFilter filter = new jarPatternFilter(jarFile);
                String[] fileList = dirFile.list(filter);

                // File.list returns null when the directory cannot be read. If nothing matches,
                // the array is empty, and fileList[0] then throws; the catch below turns that into
                // a null result. When several files match, the first one listed is used, and the
                // listing order is not defined.
                if (fileList == null) {
                    return null;
                } else {
                    // normalize the file spec
                    return ConfigFinder.normalizeFileSpec(jarDir + fileList[0]);
                }
            } else {
                oLog.error("Invalid jar path: " + jarDir);
                return null;
            }
        } catch (Exception ex) {
            oLog.error("Error getting a JAR file by a pattern", ex);
            return null;
        }
    }

    // This is an implementation of a FileNameFilter for the getWeblogicJarFileByPattern
    // method.
    static class jarPatternFilter implements FilenameFilter {

        private String prefix;

        private String suffix;

        private int prefixLen;

        private int suffixLen;

        private boolean done = false;

        public jarPatternFilter(String aPattern) {
            // Only the first run of '#' is a placeholder. Consecutive '#' characters collapse into
            // one, and everything after the run becomes the suffix, so "a##b#.jar" gives the
            // prefix "a" and the suffix "b#.jar".
            int pos = aPattern.indexOf("#");
            if (pos > -1) {
                prefix = aPattern.substring(0, pos);
                int len = aPattern.length();
                ++pos;
                while (pos < len && aPattern.charAt(pos) == '#') {
                    ++pos;
                }
                if (pos < len) {
                    suffix = aPattern.substring(pos);
                } else {
                    suffix = "";
                }
            } else {
                // With no '#', both the prefix and the suffix are empty, so only names made
                // entirely of digits are accepted.
                prefix = suffix = "";
            }
            prefixLen = prefix.length();
            suffixLen = suffix.length();
        }

        public boolean accept(File dir, String name) {
            if (done) {
                return false;
            }

            // The prefix and suffix checks come first, so the digit loop can index safely between
            // prefixLen and len - suffixLen.
            if (!name.startsWith(prefix)) {
                return false;
            }
            if (!name.endsWith(suffix)) {
                return false;
            }

            int len = name.length();
            boolean extraIsNumeric = true;
            // Every character between the prefix and the suffix must be a digit. For the pattern
            // "lib##.jar", "lib12.jar" and "lib7.jar" match but "lib1a.jar" does not. The number
            // of '#' characters does not fix how many digits are needed, and an empty middle
            // ("lib.jar") also matches.
            for (int i = prefixLen; extraIsNumeric && i < len - suffixLen; i++) {
                extraIsNumeric = Character.isDigit(name.charAt(i));
            }
            return extraIsNumeric;
        }
    }

    /**
     * Extract an OS file name from a URL string.  This method can deal
     * with "file", "jar", "wsjar", "zip" and "code-source" URLs.
     * 
     * @return The name or 'null' if not valid file URL or not jar URL
     *         (with dirOnly=true)
     */
    private static String getPathElement(String aSpec, String aResource, boolean aDirOnly) {
        if (aSpec == null) {
            return null;
        }

        int pos = -1;
        int beg = -1;
        String stripPrefix = "";

        // If the URL is from windows and contains backslash path element
        // separators, convert these to forward slashes.
        aSpec = aSpec.replace('\\', '/');

        //
        // jar: or wsjar:
        //
        if (aSpec.startsWith("jar:") || aSpec.startsWith("wsjar:")) {
            stripPrefix = "file:";
            // The '!' separates the archive location from the entry inside it. For example,
            // "jar:file:/a/lib/x.jar!/com/X.class" yields "/a/lib/x.jar", or "/a/lib" when
            // aDirOnly is set.
            pos = aSpec.indexOf('!');
            if (pos < 0) {
                oLog.error("Malformed jar URL (!): " + aSpec);
                return null;
            }
            if (aDirOnly) {
                // For a directory lookup, the end moves back to the last '/' before the '!', which
                // drops the jar's own file name.
                pos = aSpec.lastIndexOf('/', pos);
                if (pos < 0) {
                    oLog.error("Malformed jar URL (/): " + aSpec);
                    return null;
                }
            }
        }

        //
        // zip: or code-source:
        //
        else if (aSpec.startsWith("zip:") || aSpec.startsWith("code-source:")) {
            // The scheme itself ("zip:" or "code-source:") is the prefix to strip. For example,
            // "zip:/a/x.jar!/p/Q.class" yields "/a/x.jar".
            pos = aSpec.indexOf(':');
            stripPrefix = aSpec.substring(0, pos + 1);
            pos = aSpec.indexOf('!');
            if (pos < 0) {
                oLog.error("Malformed jar URL (!): " + aSpec);
                return null;
            }
            if (aDirOnly) {
                pos = aSpec.lastIndexOf('/', pos);
                if (pos < 0) {
                    oLog.error("Malformed jar URL (/): " + aSpec);
                    return null;
                }
            }
        }

        //
        // file:
        //
        else if (aSpec.startsWith("file:")) {
            stripPrefix = "file:";
            // For a plain file URL, the resource name is cut off the end. For example,
            // "file:/a/classes/com/X.class" with the resource "com/X.class" yields "/a/classes/".
            // aDirOnly has no effect on this branch.
            pos = aSpec.lastIndexOf(aResource);
            if (pos < 0) {
                oLog.error("Resource not found in file URL: " + aSpec);
                return null;
            }
        }

        //
        // classloader: -- no file path can be derived from these URLs.
        //
        else if (aSpec.startsWith("classloader:")) {
            oLog.info("Unable to derive file path from this URL: " + aSpec);
            return null;
        }

        //
        // Unknown
        //
        else {
            oLog.info("Unsupported path format: " + aSpec);
            return null;
        }

        if (stripPrefix.length() > 0) {
            // The prefix must occur before the cut point. For "jar:" URLs, this finds the nested
            // "file:" after the outer scheme.
            beg = aSpec.indexOf(stripPrefix);
            if (beg < 0 || beg >= pos) {
                oLog.error("Malformed URL (" + stripPrefix + "): " + aSpec);
                return null;
            }
            beg += stripPrefix.length();
        }

        // Every branch that reaches this line has set a non-empty stripPrefix and a valid pos, so
        // beg is never -1 here.
        String tempPath = aSpec.substring(beg, pos);
        return ConfigFinder.normalizeFileSpec(tempPath);
    }

    /**
     * Add a string describing a class path entry to the classloader's
     * search list.  A directory has all its jar files added; otherwise
     * a jar name containing '#' placeholders is resolved to a matching
     * versioned jar file before it is added.
     * 
     * @param aClassLoader Classloader which will have the classpath
     *        entry added.
     * @param aPath Name of the path element to be loaded.
     * @param aShowBuf Buffer showing all classloader entries.
     * @exception IOException Thrown if there's trouble opening a jar file.
     */
    private static void addClassPathEntry(PRClassLoader aClassLoader, String aPath, StringBuffer aShowBuf) throws IOException {
        File oneFile;
        oneFile = new File(aPath);
        // A directory adds each jar it contains, while anything else is added as a single entry.
        if (oneFile.exists() && oneFile.isDirectory()) {
            //
            // Directory -- scan it and add the JAR files directly.
            //
            java.util.List jarsList = new java.util.ArrayList();
            PRClassLoaderUtils.getJarList(jarsList, aPath, "");
            Iterator jarsIter = jarsList.iterator();
            while (jarsIter.hasNext()) {
                String jarFile = (String)jarsIter.next();
                if (aClassLoader.addRepository(jarFile)) {
                    aShowBuf.append(PREnvironment.sPathSeparator).append(PREnvironment.sLineSeparator);
                    aShowBuf.append('\t').append(jarFile);
                }
            }
        }
        // old logic for handling non-directory JAR files
        else {
            // Resolve a jar pattern to an actual jar file, if possible.
            String temp = getWeblogicJarFileByPattern(aPath);
            // If a pattern cannot be resolved, the original string is still offered to the
            // classloader.
            if (temp != null) {
                aPath = temp;
            }
            if (aClassLoader.addRepository(aPath)) {
                aShowBuf.append(PREnvironment.sPathSeparator).append(PREnvironment.sLineSeparator);
                aShowBuf.append('\t').append(aPath);
            }
        }
    }

    //
    // Accessor methods
    //

    /**
     * Returns the fully qualified path to the external class file
     * directory, if externals have been installed or 'null' if no
     * external location was identified.
     * 
     * @return Location of the external classes or 'null' if none
     */
    public static String getExternalClassPath() {
        return sExternalClassPath;
    }

    /**
     * Returns the fully qualified path to the external jar file
     * directory, if external jars have been installed or 'null' if no
     * external jars location was identified.
     * 
     * @return Location of the external jar files or 'null' if none
     */
    public static String getExternalJarsPath() {
        return sExternalJarsPath;
    }

    /**
     * Returns the fully qualified path to the generated Java source
     * directory.
     * 
     * @return Source directory.
     */
    public static String getGeneratedJavaPath() {
        return sGenSourcePath;
    }

    /**
     * Returns the location of BelvaRex generated class files.  This is
     * also the default compile output path.
     * 
     * @return Generated classes directory.
     */
    public static String getGeneratedClassesPath() {
        return sGenClassPath;
    }

    /**
     * Returns the list of runtime load locations.  These are the
     * directory holding the private classes, its classes directory if
     * present, and the external classes and jars locations.
     * 
     * @return List of runtime locations
     */
    public static String[] getRuntimeArchiveLocations() {
        return sRuntimeLocations;
    }
}
