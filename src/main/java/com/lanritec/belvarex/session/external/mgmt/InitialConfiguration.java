package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.ibm.icu.util.Currency;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.common.util.ClassPathUtils;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.generation.external.assembly.PRCompiler;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrap;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrapUtil;
import com.lanritec.belvarex.internal.bootstrap.phase2.PRBootstrapImpl;
import com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs.PRClasspath;
import com.lanritec.belvarex.priv.ConfigFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRSystemSettings;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipException;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>Title: InitialConfiguration</p>
 *
 * <p>Description:
 * Sets up the system's runtime environment
 * </p>
 */
public class InitialConfiguration {
  private static final String VERSION = ModuleVersion.register("$Id: InitialConfiguration.java 205575 2016-07-27 16:19:27Z JaneRoe $");

  private static final LogHelper oLog = new LogHelper(InitialConfiguration.class);

  private static URL    gGenClassDbURL       = null;

  private static String sGenClassPath        = null;
  private static String sGenSourcePath       = null;
  private static String sLegacyClassPath     = null;

  private static String sExternalClassPath   = null;
  private static String sExternalJarsPath    = null;

  private static String sGenClassJarPath     = null;

  private static String sTagsClassPath       = null;      // Where PegaTags.jar is in the classpath (for classloader exclusion purposes)
  private static String sPRPrivatePath       = null;      // Where prprivate.jar is in the classpath (used for flagging internal audit records)

  private static String[] sRuntimeLocations  = null;

  private static Map gTempJarMapping = new HashMap(); //map the original jar path to the temp jar path
  private static Pattern dynamicClassPathRegex = Pattern.compile("(.*)classpath(\\d*).jar");

  public static String getPRPrivatePath() { return sPRPrivatePath; }

  public static String getPegaTagsPath() { return sTagsClassPath; }

  public static void initializeClassLoader(PRNode aNode) throws IOException {
    // The node's loader must be a PRClassLoader; repositories added here are searched in the order
    // they are added.
    PRClassLoader mClassLoader = (PRClassLoader)((IPRNode)aNode).getClassLoader();

    // Add java and javax ignore patterns to minimize repeated lookups for these paths:
    mClassLoader.addExcluded("java/");
    mClassLoader.addExcluded("javax/");

    // Make sure that the generated class repositories are searched in this order:
    //    (1) generated jar file,
    //    (2) generated DB table (if any),
    //    (3) generated file directory

    StringBuilder showPath = new StringBuilder(4096);

    // The assembled class JAR is put first on the loader only when its manifest pzCacheConfigId
    // equals the current assembler version hash; otherwise its classes could come from a different
    // assembler build, so the loader falls back to the database URL and the generated directory.
    if (sGenClassJarPath != null && isAssemblerVersionHashMatchesCacheConfigIdInJar(sGenClassJarPath)) {
      if (mClassLoader.addRepository(sGenClassJarPath)) {
        showPath.append(PREngineProvider.getSession().getSPathSeparator()).append(PREngineProvider.getSession().getSLineSeparator());
        showPath.append('\t').append(sGenClassJarPath);
      }
    }

    if (gGenClassDbURL != null && mClassLoader.addRepository(gGenClassDbURL)) {
      showPath.append(PREngineProvider.getSession().getSPathSeparator()).append(PREngineProvider.getSession().getSLineSeparator());
      showPath.append('\t').append(gGenClassDbURL);
    }

    if (mClassLoader.addRepository(sGenClassPath)) {
      showPath.append(PREngineProvider.getSession().getSPathSeparator()).append(PREngineProvider.getSession().getSLineSeparator());
      showPath.append('\t').append(sGenClassPath);
    }

    if (mClassLoader.addRepository(sExternalClassPath)) {
      showPath.append(PREngineProvider.getSession().getSPathSeparator()).append(PREngineProvider.getSession().getSLineSeparator());
      showPath.append('\t').append(sExternalClassPath);
    }

    List jarsList = new ArrayList();
    // External jars are added after the directories, so classes in the external classes folder
    // come first.
    PREngineProvider.getExec().getPRClassLoaderUtils().getJarList(jarsList, sExternalJarsPath, "");

    for (Iterator jarsIter = jarsList.iterator(); jarsIter.hasNext();) {
      String jarFile = (String)jarsIter.next();

      if (mClassLoader.addRepository(jarFile)) {
        showPath.append(PREngineProvider.getSession().getSPathSeparator()).append(PREngineProvider.getSession().getSLineSeparator());
        showPath.append('\t').append(jarFile);
      }
    }

    //add more classpath info from the settings
    String option = PREngineProvider.getExec().getSettings().getSetting("classloader/classpath");
    if (option != null) {
      // Entries in classloader/classpath are separated by ';' on every platform and appended after
      // all built-in repositories.
      StringTokenizer parser = new StringTokenizer(option, ";");
      try {
        while (parser.hasMoreTokens()) {
          String onePath   = parser.nextToken();
          addClassPathEntry(mClassLoader, onePath, showPath);
        }
      }
      catch (NoSuchElementException e) {
        oLog.error("Error processing classloader directory list", e);
      }
    }

    if (oLog.isInfoEnabled()) {
      oLog.info("PRClassLoader (" + mClassLoader.getClass().getSimpleName() + ") classpath: " +
                PREngineProvider.getSession().getSLineSeparator() + showPath.toString());
    }

    //handle the debug flag of PRClassLoader (defaults to 0 - none).
    option = PREngineProvider.getExec().getSettings().getSetting("classloader/debug", "0");
    try {
      // A non-numeric debug level is logged and the loader keeps its current flags.
      int debugLevel = Integer.parseInt(option);
      mClassLoader.setDebugFlags(debugLevel);
    } catch (NumberFormatException e) {
      oLog.error("Invalid classloader debug level - ignoring \"" + option + "\"");
    }

    //decide whether the classloader uses an optimized file lookup (on by default).
    mClassLoader.setOptimizeLookups(PREngineProvider.getExec().getSettings().getAsBoolean("classloader/useoptimizedfilelookup", true));
  }

  /**
   * Returns false for a missing jar, a missing manifest, a missing or empty pzCacheConfigId, a
   * hash mismatch, or any read error; only an exact match returns true.
   */
  private static boolean isAssemblerVersionHashMatchesCacheConfigIdInJar(String jarPath) {

    try(JarInputStream jarInputStream = new JarInputStream(new FileInputStream(jarPath))) {

      Manifest manifest = jarInputStream.getManifest();
      if(manifest == null) {
        oLog.error("Assembled class JAR must contain a META-INF/MANIFEST.MF");
        return false;
      }
      Attributes attributes = manifest.getMainAttributes();
      String pzCacheConfigId = attributes.getValue("pzCacheConfigId");

      if(StringUtils.isEmpty(pzCacheConfigId)) {
        oLog.error("Assembled classed JAR does not contain assembly version information (pzCacheConfigId)");
        return false;
      }
      String currentAssemblerVersionHash = PREngineProvider.getGen().getAssemblyInfo().getAssemblerVersionHash();
      if(!pzCacheConfigId.equals(currentAssemblerVersionHash)) {
        oLog.warn("Assembler version '%s' in JAR does not match the current assembly version '%s'. Hence cannot use cannot use jar.", pzCacheConfigId, currentAssemblerVersionHash);
        return false;
      }

    } catch(FileNotFoundException e) {
      oLog.debug("File not found " + jarPath + " . Assembled classes will not be loaded from jar.", e);
      return false;
    }
    catch (Exception e) {
      oLog.warn("Error reading " + jarPath, e);
      return false;
    }
    return true;
  }

  public static void initializeCompilerPool(PRNode aNode) {
    ((IPRNode)aNode).setCompilerPool(PREngineProvider.getGen().getCompilerPool());
  }

  public static void initializeJSPPaths(IPRNode aNode) {
    PRCompiler compiler = null;
    try{
      // The borrowed compiler is always returned to the pool, even if initializing the JSP shell
      // fails.
      compiler = aNode.getCompilerPool().borrowCompiler();
      PREngineProvider.getGen().initJSPCompilerShell(compiler.getDefaultPaths(), compiler.getCompileDir());
    } finally {
      if (compiler != null) {
        aNode.getCompilerPool().returnCompiler(compiler);
      }
    }
  }

  /**
   * Builds a compiler whose class path is the loader paths filtered for rule compilation, then the
   * compile-time classpath, then user-configured elements, with each bundle kept once.
   */
  public static PRCompiler createAndInitCompiler(boolean forSyntaxChecking){
    // determine if any compile options were specified
    String otherCompOption = PREngineProvider.getExec().getSettings().getSetting("compiler/compileoptions");

    // get the default paths automatically calculated by PRBootstrap
    // this is the resource list for PRClassLoader
    List loaderPaths = PRBootstrap.getLoaderRepositoryNames();

    // search for pegajdbc url
    URL jdbcPath = null;
    if (loaderPaths != null) {
      Iterator itr = loaderPaths.iterator();
      Object path;
      while (itr.hasNext()) {
        path = itr.next();
        // The first pegajdbc URL in the loader paths is used as the source of engine classes held
        // in the database.
        if (path instanceof URL && ((URL)path).getProtocol().equals("pegajdbc")) {
          jdbcPath = (URL)path;
          break;
        }
      }
    }
    else {
      // An empty list keeps the loop below valid when the bootstrap reports no loader paths.
      loaderPaths = new ArrayList();
    }

    // get a compiler object
    PRCompiler theCompiler = PREngineProvider.getGen().createCompiler(jdbcPath, gGenClassDbURL);

    // set destination path to PRGen-supplied path
    if( sGenClassPath != null ){
      theCompiler.setDestPath(sGenClassPath);
    }
    else{
      oLog.error("Cannot set destination path for Java compiler");
    }

    // syntax checking does not write class files
    if (forSyntaxChecking)
      theCompiler.setWriteClassFile(false);

    // override the default location for generated source
    if( sGenSourcePath != null ){
      theCompiler.setCompileDir(sGenSourcePath);
    }

    // warnings are only shown when checking syntax
    if(forSyntaxChecking)
      theCompiler.setWarningLevel(1);
    else
      theCompiler.setWarningLevel(0);

    // add any compile-only options
    if (!forSyntaxChecking && otherCompOption != null) {
      // Compile options are split on whitespace and apply only to real compiles, never to syntax
      // checks.
      StringTokenizer parse = new StringTokenizer(otherCompOption);
      while (parse.hasMoreTokens()) {
        String token = parse.nextToken();
        theCompiler.addOtherCompOption(token);
      }
    }

    // Keep the loader paths that are accessible during rule compilation, skipping duplicate bundles.
    List<Object> classPathElements = new ArrayList<Object>();
    Object path;
    Set bundlesInCompilePath = new HashSet();
    for (Iterator itr = loaderPaths.iterator(); itr.hasNext();) {
      path = itr.next();
      // URL entries such as pegajdbc are passed through without bundle or accessibility checks.
      if(path instanceof URL) {
        URL urlPath = (URL) path;
        classPathElements.add(urlPath);
        continue;
      }
      String pathElement = (String) path;
      // Bundles are identified by the "(symbolic name : version)" suffix of their display name

      String displayName = getJarDisplayName(pathElement);
      // The bundle key is the trailing "(name : version)" part added by getJarDisplayName, e.g.
      // "/x/a.jar (org.foo : 1.2)" gives "(org.foo : 1.2)"; plain jars give "" and are never
      // treated as duplicates.
      int bundlepos = displayName.lastIndexOf('(');
      String checkName = bundlepos>=0 ? displayName.substring(bundlepos) : "";
      // The raw path and the bundle key are each tested, so a jar is dropped if either its file
      // name or its bundle identity is barred from rule compilation.
      if (!PRClasspath.isNonAccessibleJarDuringRuleCompilation(pathElement, true, false) &&
          !PRClasspath.isNonAccessibleJarDuringRuleCompilation(checkName, false, false)) {
        if (checkName.length()>0) {
          if (bundlesInCompilePath.contains(checkName)) {
            continue;   // skip duplicate bundle
          }
          bundlesInCompilePath.add(checkName);
        }
        classPathElements.add(pathElement);
      }
    }

    // The generated class directory goes first in the list handed to findCompileTimeClasspath,
    // though that method sorts it together with the engine jars.
    List<String> orderedCtClasspath = new ArrayList<>();
    if(sGenClassPath != null) {
      orderedCtClasspath.add(sGenClassPath);
    }
    findCompileTimeClasspath(orderedCtClasspath, jdbcPath != null);
    // bundlesInCompilePath is shared across both calls, so a bundle already taken from the loader
    // paths is not added again from the compile-time or user lists.
    addUniqueBundleToList(classPathElements, bundlesInCompilePath, orderedCtClasspath);
    addUniqueBundleToList(classPathElements, bundlesInCompilePath, getUserConfigurableClassPathElements());

    for (Object classPathElement : classPathElements) {
      theCompiler.addDefaultPaths(classPathElement);
    }

    // echo compile time classpath to the log for examination
    if (oLog.isInfoEnabled()) {
      StringBuilder showPath = new StringBuilder(4096);
      if (jdbcPath != null || gGenClassDbURL != null) {
        appendDelimitedPathLine(showPath, jdbcPath);
        appendDelimitedPathLine(showPath, gGenClassDbURL);
      }
      // The logged list is read back from the compiler, so it shows what the compiler actually
      // kept, with the two database URLs printed once at the top.
      List<Object> defaultPaths = theCompiler.getDefaultPaths();
      for (Object classPathElement : defaultPaths) {
        if (classPathElement instanceof URL) {
          URL urlPath = (URL)classPathElement;
          if (!urlPath.equals(jdbcPath) && !urlPath.equals(gGenClassDbURL)) {
            appendDelimitedPathLine(showPath, classPathElement);
          }
        }
        else if (classPathElement instanceof String) {
          appendDelimitedPathLine(showPath, getJarDisplayName((String) classPathElement));
        } else {
          appendDelimitedPathLine(showPath, classPathElement);
        }
      }
      oLog.info("Compile-time classpath" + (forSyntaxChecking ? " (syntax checking):" : ":") + PREngineProvider.getSession().getSLineSeparator() + showPath.toString());
    }
    return theCompiler;
  }

  /**
   * Read jar manifest to extract symbolic name and version
   */
  private static String getJarDisplayName(String aFile) {
    JarFile jfile = null;
    Manifest theManifest = null;
    String result = aFile;
    // VFS paths are not opened as local jars; their plain path is returned.
    if (FileStorageManager.isVFSPath(aFile)) {
      return result;
    }
    try {
      jfile = new JarFile(new File(aFile));
      theManifest = jfile.getManifest();
      if (theManifest == null) {
        oLog.warnForced("Jar [" + aFile + "] contains an empty manifest");
        return result;
      }
      Attributes attr = theManifest.getMainAttributes();
      String bsn = attr.getValue("Bundle-SymbolicName");
      String bv = attr.getValue("Bundle-Version");
      // The display name is only decorated when at least one OSGi header is present; a missing
      // half is shown as "?".
      if (bsn != null || bv != null) {
        result = aFile + " ("+(bsn==null?"?":bsn)+" : "+(bv==null?"?":bv)+")";
      }
    }
    catch (ZipException e) {
      // not a jar (e.g. a directory); keep the plain name
    }
    catch (IOException e) {
      // keep the plain name
    }
    catch (SecurityException e) {
      // keep the plain name
    }
    finally{
      if (jfile != null) {
        try { jfile.close(); } catch (IOException e) {}
      }
    }
    return result;
  }


  /**
   * Format a classpath element for the compiler's information (debug) output
   */
  private static void appendDelimitedPathLine(StringBuilder buf, Object datum) {
    // Null entries are skipped, and the separator is written only between entries, never before
    // the first.
    if (oLog.isInfoEnabled() && datum != null) {
      if (buf.length() > 0) {
        buf.append(PREngineProvider.getSession().getSPathSeparator()).append(PREngineProvider.getSession().getSLineSeparator());
      }
      buf.append('\t').append(datum);
    }
  }


    /**
   * Sets up the paths for the BelvaRex engine's use
   */
  public static void initializeGeneratedPaths() {

    // Look in PRBootstrap for the assembled classes paths:
    gGenClassDbURL = PRBootstrapImpl.getAssembledClassesBaseURL();

    // Subsequent code uses the settings for directory lookups
    String rootPath = PREngineProvider.getExec().getSettings().getSetting("pr_real_root", "/");
    String effectiveRootPath = PREngineProvider.getExec().getSettings().getRootPath();  // Effective root path
    String tempPath = PREngineProvider.getExec().getSettings().getTempPath();  // Effective temp path

    // The generated source and class directory names depend on noFUA, so the two modes never share
    // compiled output.
    if (PREngineProvider.getGen().noFUA()) {
      sGenSourcePath = "file://runtime:/PRGeneratedJava/";
      sGenClassPath  = "file://runtime:/PRGeneratedClasses/";
    }
    else {
      sGenSourcePath = "file://runtime:/PRGenJava/";
      sGenClassPath  = "file://runtime:/PRGenClasses/";
    }

    // The assembled jar path is fixed under the real root; initializeClassLoader uses it only if
    // the file exists and its manifest matches.
    sGenClassJarPath = rootPath + "/WEB-INF/lib/assembly/prgenclasses.jar";

    oLog.infoForced("Generated source : " + sGenSourcePath);
    oLog.infoForced("Generated classes: " + sGenClassPath);

    PRFile outDir = new PRFileInternal(sGenSourcePath);
    outDir.mkdirs();

    outDir = new PRFileInternal(sGenClassPath);
    outDir.mkdirs();

    // External classes are used to handle non-assembled classes
    sExternalClassPath  = PREngineProvider.getExec().getSettings().getFSSetting("compiler/externalclassesdir", null, true,  false);
    sExternalJarsPath   = PREngineProvider.getExec().getSettings().getFSSetting("compiler/externaljardir",     null, true,  false);

    // Retrieve the real root path and temp path from the web tier
    WebEnvironment wenv = WebEnvironment.getInstance();
    String servletPath = wenv.getEnvironmentString("com.lanritec.web.real_resource_root_path");
    String servletTempPath = wenv.getEnvironmentString("com.lanritec.web.tempdir_name");

    oLog.infoForced("       Web-tier real root path: " + servletPath);
    oLog.infoForced("       Web-tier temporary path: " + servletTempPath);
    oLog.infoForced("      BelvaRex real root path: " + rootPath);
    oLog.infoForced(" BelvaRex effective root path: " + effectiveRootPath);
    oLog.infoForced(" BelvaRex effective temp path: " + tempPath);
    oLog.infoForced("           Using genSourcePath: " + sGenSourcePath);
    if (gGenClassDbURL != null) {
      oLog.infoForced("Using  genClassPath (database): " + gGenClassDbURL);
    }
    oLog.infoForced("   Using  genClassPath (files): " + sGenClassPath);
    oLog.infoForced("     Using external classes in: " + (sExternalClassPath != null ? sExternalClassPath : "<not using external classes>"));
    oLog.infoForced("        Using external jars in: " + (sExternalJarsPath != null ? sExternalJarsPath : "<not using external jars>"));
  }

  /**
   * Helps get full file names for belvarex system files used on the server.
   * Works hard to find the BelvaRex path, then looks for a binary
   * file in the predicted location.  Returns the full specification of the found
   * file or null.
   *
   * @param   aFileName      is the base file name to process, extensions are added for OS/binary.
   * @param   aIsSharedLib   if true, the library extension is added for binary.
   */
  public static String findBelvaRexSystemFile(String aFileName, boolean aIsSharedLib) {

    String  exeFileSpec = null;
    // Class for which we'll look to find the BelvaRex path
    String belvaRexLocator = "com/lanritec/belvarex/pub/BelvaRex.class";
    // Relative path from the "belvarex" path to the path of the executable
    String upLevelPath = "/../";

    // Get the OS architecture string to use:
    String osArch = System.getProperty("os.arch");
    String osName = System.getProperty("os.name");
    String extension = null;

    // Only the os.name prefix "Win" selects Windows extensions; every other OS uses ".so" for
    // libraries and no extension for executables.
    if (osName.startsWith("Win")) {
      if (aIsSharedLib) {       // if shared library indicated, add as DLL
        extension = ".dll";
      }
      else {
        extension = ".exe";   // else full exe
      }
    } else {
      if (aIsSharedLib) {
        extension = ".so";
      }
      else {
        extension = ""; // no extension needed (or used)
      }
    }

    //extract binredist executables found on the classpath.
    String locator = "binredist/" + osArch + "/" + aFileName + extension;
    // A copy bundled on the classpath wins over any file found on disk; it is extracted to the
    // temp directory and that path is returned.
    URL resource = findResourceURL(locator);
    if (resource != null) {
      try {
        InputStream is = resource.openStream();
        if (System.getSecurityManager() == null) {
          exeFileSpec = _invokeExtractFile_privact(locator, is);
        }
        else {
          // Under a security manager the extraction runs privileged so writing to the temp
          // directory is not limited by the caller's permissions.
          exeFileSpec = (String)AccessController.doPrivileged(new InitialConfigurationClosure(locator, is));
        }
        return exeFileSpec;
      }
      catch(Exception e) {
        // The privileged wrapper hides the real failure in its cause, which is what gets logged;
        // after a failed extraction the disk searches still run.
        Throwable cause = e;
        if(e instanceof PrivilegedActionException){
          cause = e.getCause();
        }
        oLog.error("Problem extracting \"" + locator + "\": " + cause.getLocalizedMessage());
      }
    }

    // Look relative to the location of the BelvaRex class
    exeFileSpec = findBelvaRexSystemFileInner(belvaRexLocator, upLevelPath, osArch, aFileName, extension);
    if (exeFileSpec == null) {
      // Look in configuration file path
      String configPath = PREngineProvider.getExec().getSettings().getConfigurationPath();
      if (configPath != null) {
        int fileNameEnd = configPath.lastIndexOf('/');
        if (fileNameEnd != -1) {
          // Only the file name of the configuration path is used, as a resource to look up on the
          // classpath.
          String configLocator = configPath.substring(fileNameEnd + 1);
          exeFileSpec = findBelvaRexSystemFileInner(configLocator, upLevelPath, osArch, aFileName, extension);
        }
      }
    }
    if (exeFileSpec == null) {
      // Look for known initialization files in classpath:
      String prconfigLocator = "prconfig.xml";
      exeFileSpec = findBelvaRexSystemFileInner(prconfigLocator, upLevelPath, osArch, aFileName, extension);
    }
    if (exeFileSpec == null) {
      String belvarexLocator = "belvarex.xml";
      exeFileSpec = findBelvaRexSystemFileInner(belvarexLocator, upLevelPath, osArch, aFileName, extension);
    }
    if (exeFileSpec == null) {
      String prbeansLocator = "/META-INF/prbeans-resource-locator.xml";
      exeFileSpec = findBelvaRexSystemFileInner(prbeansLocator, "/APP-INF/", osArch, aFileName, extension);
    }
    if (exeFileSpec == null) {
      // Look relative to the real root path:
      String rootPath = PREngineProvider.getExec().getSettings().getSetting("pr_real_root", "/");
      String rootLocator = ConfigFinder.normalizeFileSpec(rootPath) + "/../";
      // A null locator skips the classpath hint, and the root-derived path itself is used as the
      // prefix.
      exeFileSpec = findBelvaRexSystemFileInner(null, rootLocator, osArch, aFileName, extension);
    }
    if (exeFileSpec == null) {
      // Look relative to the real root path, in the APP-INF path:
      String rootPath = PREngineProvider.getExec().getSettings().getSetting("pr_real_root", "/");
      String appInfLocator = ConfigFinder.normalizeFileSpec(rootPath) + "/../APP-INF/";
      exeFileSpec = findBelvaRexSystemFileInner(null, appInfLocator, osArch, aFileName, extension);
    }
    return exeFileSpec;
  }

  private static String findBelvaRexSystemFileInner(String aLocator, String aUpLevelPath, String aOsArch, String aFileName, String aExtension) {
    String baseDir = null;
    String exeFileSpec = null;

    if (aLocator != null) {
      // Lookup a resource that can be used as a hint in locating the BelvaRex real root:
      String baseURL = findResource(aLocator);
      // Derive the base jar directory from the hint URL:
      baseDir = getPathElement(baseURL, aLocator, true);
      if (baseDir == null) {
        if (baseURL == null) {
          oLog.info("Could not derive directory path for " + aFileName + aExtension + "; unable to locate " + aLocator + " in the classpath to use as a hint");
        }
        else {
          oLog.info("Could not derive directory path from URL: " + baseURL + " while seeking: " + aFileName + aExtension + "\nderived from: " + aLocator);
        }
        return exeFileSpec;
      }

      // Verify that the computed jar directory is an actual directory
      try {
        File dirFile = null;
        dirFile = new File(baseDir);
        if (!dirFile.isDirectory()) {
          oLog.error("Invalid jar directory path: " + baseDir  + "\nderived from: " + aLocator);
          return exeFileSpec;
        }
      }
      catch (Exception ex) {
        if (oLog.isInfoEnabled()) {
          oLog.info("Caught exception during directory verification", ex);
        }
        return exeFileSpec;
      }
    }

    StringBuilder exeSpec = StringBuilderFactory.acquire(256);

    try {
      if (baseDir == null) {
        // With no hint the result is aUpLevelPath + "binredist/<arch>/<name><ext>", e.g.
        // "/r/../binredist/amd64/x.so".
        baseDir = "";               // preset an empty string to prevent null inserts below
      }
      exeSpec.append(baseDir).append(aUpLevelPath).append("binredist/").append(aOsArch).append('/').append(aFileName).append(aExtension);
      String exeName = exeSpec.substring(0, exeSpec.length());
      File exeFile = new File(exeName);
      // Only an existing regular file is returned, as a canonical path with ".." resolved; a
      // directory of that name is ignored.
      if (exeFile.isFile()) {
        exeFileSpec = exeFile.getCanonicalPath();
      }
    }
    catch (Exception ex) {
      if (oLog.isInfoEnabled()) {
        oLog.info("Caught exception during BelvaRex file lookup", ex);
      }
      return exeFileSpec;
    }
    finally{
      // The builder is borrowed from a shared pool and must go back on every path, including the
      // early return in the catch.
      StringBuilderFactory.release(exeSpec);
    }
    return exeFileSpec;
  }

  /**
   * Returns jar file location for a resource, e.g.
   * <jar file name>.jar plus a path to jar or jar path
  */
  public static String findBelvaRexJarFile(boolean aDirOnly, String aResource, String aExpectedJarName ) {
    String aSpec = findResource(aResource);

    String theLocation = getPathElement(aSpec, aResource, aDirOnly);

    //if the located was pegajdbc
    if ("pegajdbc:".equals(theLocation))
      return null;

    if(theLocation == null)
      return null;

    return ConfigFinder.normalizeFileSpec(theLocation);
  }


  /**
   * Returns the normalized classpath element that contains the given resource
   */
  public static String findPathElement(String aLocator) {
    String locURL = findResource(aLocator);
    String pathElement = getPathElement(locURL, aLocator, false);
    if (pathElement != null) {
      return ConfigFinder.normalizeFileSpec(pathElement);
    }
    else {
      return null;
    }
  }

  /**
   * Returns the normalized classpath element that contains the given resource, or the pegajdbc URL as is
   */
  public static String findResourcePath(String aLocator) {
    String locURL = findResource(aLocator);
    if (locURL!=null) {
      // Unlike findPathElement, a pegajdbc URL is returned whole.
      if (locURL.startsWith("pegajdbc:")) {
        return locURL;
      }
      else {
        String pathElement = getPathElement(locURL, aLocator, false);
        if (pathElement != null) {
          return ConfigFinder.normalizeFileSpec(pathElement);
        }
      }
    }
    return null;
  }

  /**
   * Based on the java version, search for the appropriate PR provided Java extension jars (collated
   * into base and app lists).
   */
  private static void findVersionPathElements( List versionBaseElements, List versionAppElements, int javaVersion){
    // Under OSGi only a fixed set of backport and BouncyCastle jars is located; the
    // per-Java-version locator classes are searched only outside OSGi.
    if (PRBootstrapUtil.isOSGiActive()) {
      String locOneJar = null;
      //add jar file which has edu.emory.mathcs.backport.java.util.AbstractCollection class. This changes is only for compile time
      locOneJar = findBelvaRexJarFile(false, "edu/emory/mathcs/backport/java/util/AbstractCollection.class", null);
      if(locOneJar != null)
        versionBaseElements.add(locOneJar);
      //add jar file which has com.lanritec.jsr166backport.java.util.AbstractCollection class. This changes is only for compile time
      locOneJar = findBelvaRexJarFile(false, "com/lanritec/jsr166backport/java/util/AbstractCollection.class", null);
      if(locOneJar != null)
        versionBaseElements.add(locOneJar);

      locOneJar = findBelvaRexJarFile(false, "org/bouncycastle/mail/smime/CMSProcessableBodyPart.class", null);
      if(locOneJar!=null)
        versionBaseElements.add(locOneJar);

      locOneJar = findBelvaRexJarFile(false, "org/bouncycastle/cert/AttributeCertificateHolder.class", null);
      if(locOneJar!=null)
        versionBaseElements.add(locOneJar);
      locOneJar = findBelvaRexJarFile(false, "org/bouncycastle/crypto/AsymmetricBlockCipher.class", null);
      if(locOneJar!=null)
        versionBaseElements.add(locOneJar);

    } else {
      List versionJars = new ArrayList<>();
      String locOneJar = findBelvaRexJarFile(false, "com/lanritec/belvarex/internal/bootstrap/util/Java" + javaVersion + "BaseLocator.class", null);
      String dirAllJar = findBelvaRexJarFile(true, "com/lanritec/belvarex/internal/bootstrap/util/Java" + javaVersion + "BaseRedistLocator.class", null);
      if(locOneJar != null)
        versionBaseElements.add(locOneJar);
      if (dirAllJar != null) {
        PREngineProvider.getExec().getPRClassLoaderUtils().getJarList(versionJars, dirAllJar, "");
        // Jars from a redist directory are sorted so the compile classpath order does not depend
        // on directory listing order.
        Collections.sort(versionJars);
        versionBaseElements.addAll(filterNonAccessibleJars(versionJars));
        versionJars.clear();
      }

      locOneJar = findBelvaRexJarFile(false, "com/lanritec/belvarex/internal/bootstrap/util/Java" + javaVersion + "AppLocator.class", null);
      dirAllJar = findBelvaRexJarFile(true, "com/lanritec/belvarex/internal/bootstrap/util/Java" + javaVersion + "AppRedistLocator.class", null);
      if(locOneJar != null)
        versionAppElements.add(locOneJar);
      if (dirAllJar != null) {
        PREngineProvider.getExec().getPRClassLoaderUtils().getJarList(versionJars, dirAllJar, "");
        Collections.sort(versionJars);
        versionBaseElements.addAll(filterNonAccessibleJars(versionJars));
        versionJars.clear();
      }
    }
  }

  /**
   * Figure out the actual paths that will be on the Java compiler command line when we invoke it. This is done by
   * providing the compiler pool with a classpath in the right order -- these strings will be added to the compiler
   * one by one.
   *
   * @param aPathElements         where the paths are added
   * @param aEngineClassesInDB    true if BelvaRex provided Java classes are in the DB
   */
  private static void findCompileTimeClasspath(List aPathElements, final boolean aEngineClassesInDB) {
    if (System.getSecurityManager() == null) {
      _findCompileTimeClasspath_privact(aPathElements, aEngineClassesInDB);
    }
    else {
      AccessController.doPrivileged(new InitialConfigurationClosure2(aPathElements, aEngineClassesInDB));
    }
  }

  /**
   * Fills aPathElements with the compile-time classpath and records the legacy, tags, private and
   * runtime locations in static fields as a side effect.
   */
  static void _findCompileTimeClasspath_privact(List aPathElements, boolean aEngineClassesInDB) {

    // Find the engine jars:
    String locPublic = findBelvaRexJarFile(false, "com/lanritec/belvarex/priv/LogHelper.class", "prpublic.jar");
    String locLegacy = findBelvaRexJarFile(false, "Pega/Page.class",                 "prlegacy.jar");
    String locPrivate = findBelvaRexJarFile(false, "com/lanritec/belvarex/session/external/mgmt/InitialConfiguration.class", "prprivate.jar");
    String locTags = findBelvaRexJarFile(false, "com/lanritec/belvarex/jsptags/PegaTagSupport.class", "pegatags.jar");

    // Find the location of the management jar files:
    String dirJars = findBelvaRexJarFile(true, "org/apache/logging/log4j/core/Logger.class", null);

    // Find the location of the servlet, JSP, EJB and JMS APIs
    String locServlet    = findBelvaRexJarFile(false, "javax/servlet/http/HttpServletRequest.class", null);
    String locJSP        = findBelvaRexJarFile(false, "javax/servlet/jsp/PageContext.class",         null);
    String locEJB        = findBelvaRexJarFile(false, "javax/ejb/EJBHome.class",                     null);
    String locJMS        = findBelvaRexJarFile(false, "javax/jms/Queue.class", null);

    oLog.infoForced("Servlet classes: "+ (locServlet == null ? "(none)" : getJarDisplayName(locServlet)));
    oLog.infoForced("    JSP classes: "+ (locJSP     == null ? "(none)" : getJarDisplayName(locJSP    )));
    oLog.infoForced("    EJB classes: "+ (locEJB     == null ? "(none)" : getJarDisplayName(locEJB    )));
    oLog.infoForced("    JMS classes: "+ (locJMS     == null ? "(none)" : getJarDisplayName(locJMS    )));

    // Collect the elements; this list is sorted below.
    List sortedElements = new ArrayList(aPathElements);

    // Add in the public and legacy classes:

    if (locPublic != null) {
      sortedElements.add(locPublic);

      // preserve use of an explicit prlegacy.jar, but also see if we can derive the location.
      if (locLegacy == null ) {
        if (locPublic.endsWith(".jar")) {
          int pos = locPublic.lastIndexOf('/');
          if (pos > 0) {
            locLegacy = locPublic.substring(0, pos + 1 ) + "prpublic.jar";
          }
        }
        else { // presumably a directory
          locLegacy = locPublic + "/../../prlegacy/bin/";
        }
        // Might as well normalize the derived path.
        if (locLegacy != null)
          locLegacy = ConfigFinder.normalizeFileSpec(locLegacy);
      }
    }

    // A legacy path is used only when it differs from the public one, so the same jar is not
    // listed twice.
    if ((locLegacy != null) && (!locLegacy.equals(locPublic))) {
      sLegacyClassPath = locLegacy;
      sortedElements.add(sLegacyClassPath);
    }

    // record and add the PegaTags location
    if (locTags != null) {
      sTagsClassPath = locTags;
      sortedElements.add(sTagsClassPath);
    }

    if (locPrivate != null) {
      sPRPrivatePath = locPrivate;
    }

    if (dirJars != null) {
      // locPrivate is handed to getJarList along with the directory holding the engine jars.
      PREngineProvider.getExec().getPRClassLoaderUtils().getJarList(sortedElements, dirJars, locPrivate);

      //expose the sibling classes folder when running with a standard lib directory
      if (dirJars.endsWith(File.separator + "lib" + File.separator + "pega")) {
        // The suffix separator + "lib" + separator + "pega" is nine characters; dropping eight
        // keeps the leading separator, so "/app/lib/pega" becomes "/app/" + "classes" =
        // "/app/classes".
        String dirClasses = dirJars.substring(0, dirJars.length() - 8) + "classes";

        if (new File(dirClasses).exists()) {
          sortedElements.add(dirClasses);
        }
      }
      else if (dirJars.endsWith(File.separator + "lib")) {
        // Dropping the three characters of "lib" keeps the separator, so "/app/lib" becomes
        // "/app/classes".
        String dirClasses = dirJars.substring(0, dirJars.length() - 3) + "classes";
        if (new File(dirClasses).exists()) {
          sortedElements.add(dirClasses);
        }
      }
      else {
        // when the jars come from the gradle cache, build the compile classpath by filtering the runtime classpath
        String cachePath = null;
        // Without GRADLE_USER_HOME the cache is taken as the relative ".gradle/caches", not
        // canonicalized, so the match below depends on how dirJars is spelled.
        String cacheLoc = System.getenv("GRADLE_USER_HOME");
        if (null == cacheLoc || cacheLoc.trim().isEmpty()) {
          cacheLoc = ".gradle";
          cachePath = new File(cacheLoc, "caches").getPath();
        } else {
          try {
            cachePath = new File(cacheLoc, "caches").getCanonicalPath();
          } catch (IOException e) {
            oLog.warnForced("GRADLE_USER_HOME is set to invalid Path", e);
          }
        }
        // Windows paths are compared case-insensitively because drive letters and folder names may
        // differ in case.
        boolean isWindows = StringUtils.containsIgnoreCase(System.getProperty("os.name"), "windows");
        if(isWindows) {
            if (StringUtils.containsIgnoreCase(dirJars, cachePath))
                filterGradleClassPathForCompiler(sortedElements);
        } else {
            if(dirJars.contains(cachePath))
                filterGradleClassPathForCompiler(sortedElements);
        }
      }
    }

    // add in the servlet, jsp, ejb and jms libraries, if these are different:
    if (locServlet != null) {
      sortedElements.add(locServlet);
    }
    // The JSP, EJB and JMS jars are added only when they are not the same file as one already
    // added, since one container jar often holds several of these APIs.
    boolean jspSeparate = true;
    if (locJSP != null) {
      if ((locServlet != null) && (locServlet.equals(locJSP))) {
        jspSeparate = false;     // skip adding the servlet JSP classes
      }
      if (jspSeparate) {
        sortedElements.add(locJSP);
      }
    }

    boolean ejbSeparate = true;
    if (locEJB != null) {
      if ((locJSP != null) && (locJSP.equals(locEJB))) ejbSeparate = false;
      if ((locServlet != null) && (locServlet.equals(locEJB))) ejbSeparate = false;
      if (ejbSeparate) sortedElements.add(locEJB);
    }

    boolean jmsSeparate = true;
    if (locJMS != null) {
      if ((locJSP != null) && (locJSP.equals(locJMS))) jmsSeparate = false;
      if ((locServlet != null) && (locServlet.equals(locJMS))) jmsSeparate = false;
      if ((locEJB != null) && locEJB.equals(locJMS)) jmsSeparate = false;
      if (jmsSeparate) sortedElements.add(locJMS);
    }

    if (sExternalClassPath != null) {
      sortedElements.add(sExternalClassPath);
    }
    if (sExternalJarsPath != null) {
      PREngineProvider.getExec().getPRClassLoaderUtils().getJarList(sortedElements, sExternalJarsPath, "");
    }

    // sort in predictable path order
    Collections.sort(sortedElements);

    // add the java version specific classpaths
    List versionBaseElements = new ArrayList();
    List versionAppElements  = new ArrayList();
    int javaVersion = PRBootstrap.getJavaVersion();

    // Version folders are visited newest first, so with duplicates the unique-bundle check keeps
    // the copy from the newest matching Java version.
    if(javaVersion >= 8)
      findVersionPathElements( versionBaseElements, versionAppElements, 8);
    if(javaVersion >= 7)
      findVersionPathElements( versionBaseElements, versionAppElements, 7);
    if(javaVersion >= 6)
      findVersionPathElements( versionBaseElements, versionAppElements, 6);

    // Look for the jars next to jing.jar, which is used for XSD Schema parsing.
    String locBase = findBelvaRexJarFile(true, "com/thaiopensource/datatype/Datatype2.class", "jing.jar");
    if (locBase != null) {
      PREngineProvider.getExec().getPRClassLoaderUtils().getJarList(versionBaseElements, locBase, "");
    }
    else if (!aEngineClassesInDB) {
      // only warn when the engine classes are not in the database
      oLog.warnForced("'jing.jar' not found, compile time classpath may be missing jars from 'base' folder.");
    }

    // Write the results to the passed in list, using unique bundle checking.
    Set uniqueElementTracker = new HashSet();
    // The caller's list is rebuilt: base jars first, then app jars, then the sorted engine and API
    // elements, each bundle only once.
    aPathElements.clear();
    addUniqueBundleToList(aPathElements, uniqueElementTracker, versionBaseElements);
    addUniqueBundleToList(aPathElements, uniqueElementTracker, versionAppElements);
    addUniqueBundleToList(aPathElements, uniqueElementTracker, sortedElements);

    // Add bootstrap jars that are not already in the classpath.
    String locBootstrap = null;

    locBootstrap = findBelvaRexJarFile(false, "javax/rules/RuleServiceProvider.class", null);
    if (locBootstrap != null) {
      // Bootstrap jars go last and only if their bundle has not been seen.
      addUniqueBundleToList(aPathElements, uniqueElementTracker, locBootstrap);
    }

    // add the bootstrapping files to the compile classpath
    locBootstrap = findBelvaRexJarFile(false, "com/lanritec/belvarex/boot/internal/extbridge/IOSGiLaunch.class", null);
    if (locBootstrap != null) {
      addUniqueBundleToList(aPathElements, uniqueElementTracker, locBootstrap);
    }

    ArrayList alRuntimeLocations = new ArrayList();
    File fLibDir = null;
    // Runtime locations start from the bootstrap jar's directory, or from prprivate.jar's when no
    // bootstrap jar was found.
    if (locBootstrap != null)
    {
      fLibDir = new File(locBootstrap).getParentFile();
      alRuntimeLocations.add(fLibDir.getAbsolutePath());
    }
    else if (locPrivate != null)
    {
      fLibDir = new File(locPrivate).getParentFile();
      alRuntimeLocations.add(fLibDir.getAbsolutePath());
    }
    // a lib directory may have a sibling classes directory
    if (fLibDir != null && fLibDir.getName().equals("lib"))
    {
      File fClassesCheck = new File(fLibDir.getParentFile(), "classes");
      if (fClassesCheck.exists() && fClassesCheck.isDirectory())
        alRuntimeLocations.add(fClassesCheck.getAbsolutePath());
    }
    if (sExternalClassPath != null)
      alRuntimeLocations.add(sExternalClassPath);
    if (sExternalJarsPath != null)
      alRuntimeLocations.add(sExternalJarsPath);
    sRuntimeLocations = (String[])alRuntimeLocations.toArray(new String[alRuntimeLocations.size()]);

  }

  private static void addUniqueBundleToList(List aTargetList, Set aUniqueTracker, List <String> aAddThese) {
    for (String addThis : aAddThese) {
      addUniqueBundleToList(aTargetList, aUniqueTracker, addThis);
    }
  }

  /**
   * Add classpath to the SearchList without duplication: special handling for WebLogic-flattened bundles
   */
  private static void addUniqueBundleToList(List aTargetList, Set aUniqueTracker, String aAddThis) {

    String displayName = getJarDisplayName(aAddThis);
    // Remove all non-allowed jars during compilation
    if (PRClasspath.isNonAccessibleJarDuringRuleCompilation(displayName, false, false)) {
      return;
    }

    // Handle suspect [Weblogic-flattened] bundles here
    int bundlepos = displayName.lastIndexOf('(');
    String checkName = bundlepos>=0 ? displayName.substring(bundlepos) : "";
    boolean addIt = true;
    if (checkName.length()>0) {
      // Only the first jar seen for a given "(name : version)" is kept, even if later copies live
      // at other paths.
      if (aUniqueTracker.contains(checkName)) {
        // filter out this item as a duplicate
        addIt = false;
      } else {
        aUniqueTracker.add(checkName);
      }
    }
    if (addIt) {
      aTargetList.add(aAddThis);
    }
  }

  /**
   * Lookup a given resource in the class path, and return its URL as a string
   */
  private static String findResource(String aResource) {
    URL theURL = findResourceURL(aResource);
    if (theURL != null)
      return theURL.toString();
    return null;
  }

  /**
   * Lookup a given resource in the class path, and return a normalized path to the resource...
   */
  public static URL findResourceURL(String aResource) {
    URL theURL = null;
    ClassLoader theLoader = null;
    ClassLoader ctxCL = Thread.currentThread().getContextClassLoader();
    ClassLoader loader = InitialConfiguration.class.getClassLoader();
    // search this class's loader first, then the thread context loader, then the system loader
    if (theURL == null && loader != null) {
      theLoader = loader;
      theURL = loader.getResource(aResource);
    }
    if (theURL == null && ctxCL != null) {
      theLoader = ctxCL;
      theURL = ctxCL.getResource(aResource);
    }

    if (theURL == null) {
      theLoader = null;
      theURL = ClassLoader.getSystemResource(aResource);
    }
    if (theURL == null) {
      return null;
    }

    // If protocol is bundleresource, we need to resolve class and use protection domain code source to create new jar URL.
    String sURL = theURL.toExternalForm();
    // OSGi bundle URLs carry no file path, so the class is loaded and its code source location is
    // used to build an ordinary jar: URL that getPathElement can parse.
    if ((sURL.startsWith("bundleresource:") || sURL.startsWith("bundle:")) && aResource.endsWith(".class")) {
      String theName = aResource.replace("/", ".");
      // The resource name is turned into a class name by swapping '/' for '.' and dropping the six
      // characters of ".class", e.g. "a/b/C.class" becomes "a.b.C".
      theName =  theName.substring(0, theName.length() - 6);
      Class theClass = null;
      try {
        if (theLoader == null) {
          theClass = ClassLoader.getSystemClassLoader().loadClass(theName);
        } else {
          theClass = theLoader.loadClass(theName);
        }
      }
      catch (Throwable e){/*ignore*/}
      if (theClass != null) {
        URL classURL = theClass.getProtectionDomain().getCodeSource().getLocation();
        if (classURL != null) {
          sURL = classURL.toExternalForm();
          if (sURL.endsWith(".jar") && sURL.startsWith("file:/")) {
            String fullURL = "jar:" + sURL + "!/" + aResource;
            URL newURL = null;
            try {
              newURL = new URL(fullURL);
              classURL = newURL;
            } catch (MalformedURLException e) {
              oLog.error("Unable to convert from bundleresource URL to jar URL", e);;
            }
          }
          else if (sURL.startsWith("file:/")) {
            String fullURL = "jar:" + sURL + "!/" + aResource;
            URL newURL = null;
            try {
              newURL = new URL(fullURL);
              classURL = newURL;
            } catch (MalformedURLException e) {
              oLog.error("Unable to convert from bundleresource URL to jar URL", e);;
            }
          }
          oLog.infoForced("for resource: "+aResource+", converted bundleresrouce URL (" + theURL +") to resolved URL: " + classURL);
          theURL = classURL;
        }
      }
    }
    return theURL;
  }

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
   * Gets full jar file name
   */
  private static String getWeblogicJarFileByPattern(String aFileName) {

    if (aFileName == null) {
      // Should never happen
      return null;
    }

    // A name with no '#' is taken as an exact file path; '#' marks a pattern in the file name.
    if (aFileName.indexOf('#') == -1) {
      File jarFile = new File(aFileName);
      if (jarFile.exists() && jarFile.isFile()) {
        return ConfigFinder.normalizeFileSpec(aFileName);
      } else {
        oLog.error("Invalid jar file pattern: " + aFileName);
        return null;
      }
    }

    // Split the jar file name into path and file pattern

    int pos = aFileName.lastIndexOf(PREngineProvider.getSession().getSFileSeparator());
    if (pos == -1) {
      oLog.error("No jar path: " + aFileName);
      return null;
    }
    // The separator stays on the directory part, so jarDir + match below forms a full path.
    pos++;
    String jarDir = aFileName.substring(0, pos);
    String jarFile = aFileName.substring(pos);

    try {
      File dirFile = null;
      dirFile = new File(jarDir);
      if (!dirFile.isDirectory()) {
        oLog.error("Invalid jar path: " + jarDir);
        return null;
      }
      FilenameFilter filter = new jarPatternFilter(jarFile);
      String[] fileList = dirFile.list(filter);
      if (fileList == null) {
        // list() returns null on an I/O error
        return null;
      }

      // The first match from list() is used; its order is not defined, and an empty match throws
      // into the catch below, giving null.
      return ConfigFinder.normalizeFileSpec(jarDir+fileList[0]);
    }
    catch (Exception ex) {
      oLog.error("Error getting a JAR file by a pattern", ex);
    }

    return null;
  }


  /**
   * Turns a resource URL into the classpath element holding it, or its directory when aDirOnly is
   * set; returns null for unknown or unusable schemes, and "pegajdbc:" for database URLs.
   */
  private static String getPathElement(String aSpec, String aResource, boolean aDirOnly) {
    String tempPath;
    if (aSpec == null)
      return null;
    String stripPrefix = "";
    int pos = -1;
    int beg = -1;

    // Backslashes are made forward slashes first, so all later searches for '/' also work on
    // Windows-style URLs.
    aSpec = aSpec.replace('\\', '/');

    if (aSpec.startsWith("jar:") || aSpec.startsWith("wsjar:")) {
      stripPrefix = "file:";
      pos = aSpec.indexOf('!');
      if (pos < 0) {
        oLog.error("Malformed jar URL (!): " + aSpec);
        return null;
      }
      if (aDirOnly) {
        // With aDirOnly the cut moves back to the last '/' before '!', so
        // "jar:file:/opt/lib/a.jar!/x" yields "/opt/lib" instead of the jar itself.
        pos = aSpec.lastIndexOf('/', pos);
        if (pos < 0) {
          oLog.error("Malformed jar URL (/): " + aSpec);
          return null;
        }
      }
    }
    else if (aSpec.startsWith("zip:") || aSpec.startsWith("code-source:")) {
      pos = aSpec.indexOf(':');
      // For zip: and code-source: the prefix removed is the scheme itself, up to and including its
      // first ':'.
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
    else if (aSpec.startsWith("file:")) {
      stripPrefix = "file:";
      // For a plain file URL the resource's own relative path is cut off the end, leaving the
      // directory or root that holds it on the classpath.
      pos = aSpec.lastIndexOf(aResource);
      if (pos < 0) {
        oLog.error("Resource '" + aResource + "' not found in file URL: " + aSpec);
        return null;
      }
    }
    else if (aSpec.startsWith("classloader:")) {
      oLog.info("Unable to derive file path from this URL: " + aSpec);  //do not stop the program by using error.
      return null;
    }
    else if (aSpec.startsWith("bundleresource:")) {
      // No path is obtained from a bundleresource URL
      return null;
    }
    else if (aSpec.startsWith("pegajdbc:")) {
      return "pegajdbc:";
    }
    else if(aSpec.startsWith("vfsfile:") || aSpec.startsWith("vfszip:") || aSpec.startsWith("vfsjar:") || aSpec.startsWith("vfs:")) {
      // JBoss VFS URLs

      String aTempVFSPathExt = "VFS";// define the VFS string

      // VFS URLs are only handled when they name a jar; pos is then moved past the four characters
      // of ".jar" so the jar name is kept whole.
      pos = aSpec.indexOf(".jar");
      if(pos == -1) {
        oLog.info("Ignoring unsupported path format: " + aSpec);
        return null;
      }
      else
        pos += 4;

      // beg skips the first scheme prefix only, so for "vfszip:/opt/a.jar/x" the test path is
      // "/opt/a.jar".
      beg = aSpec.indexOf(':')+1;
      String testPath = aSpec.substring(beg, pos);
      File testFile = new File(testPath);
      boolean fileAccessible = false;
      try {
        fileAccessible = testFile.exists() && testFile.canRead();
      } catch( Exception e) { /* do nothing - it's not accessible*/}
      // A jar that cannot be read in place is copied to the temp directory once; later lookups for
      // the same URL reuse the copy through gTempJarMapping.
      if(! fileAccessible) {
        //if jar can't be read in place then try and find a temp path
        String filenameonly = aSpec.substring(0, pos);
        // The key is the URL up to and including ".jar", so every resource inside the same jar
        // shares one extracted copy.
        tempPath = (String)gTempJarMapping.get(filenameonly);
        if(tempPath == null) {
          try {
            URL jarURL = new URL(filenameonly);
            URLConnection jarConn = jarURL.openConnection();
            InputStream is = jarConn.getInputStream();

            // A JarInputStream has already consumed the manifest and gives entries one by one, so
            // it is rebuilt entry by entry rather than copied as raw bytes.
            if (is instanceof JarInputStream){
              JarInputStream jis = (JarInputStream)is;
              if (System.getSecurityManager() == null) {
                tempPath = _invokeExtractFileFromJIS_privact(filenameonly, jis, aTempVFSPathExt);
              }
              else {
                tempPath = (String)AccessController.doPrivileged(new InitialConfigurationClosure3(filenameonly, is));
              }
            } else {
              if (System.getSecurityManager() == null) {
                tempPath = _invokeExtractFile_privact(filenameonly, is, aTempVFSPathExt);
              }
              else {
                tempPath = (String)AccessController.doPrivileged(new InitialConfigurationClosure4(filenameonly, is));
              }
            }
            oLog.info("Resolved path reference \"" + aSpec + "\" to temporary file \"" + tempPath + "\"");
          } catch (Exception ex) {
            Throwable cause = ex;
            if(ex instanceof PrivilegedActionException){
              cause = ex.getCause();
            }
            oLog.warnForced("Problem extracting jar file \"" + filenameonly + "\", " + cause.getMessage());
          }
        }

        return tempPath;
      }
      else
        stripPrefix = aSpec.substring(0, beg);
    }
    else {
      oLog.info("Ignoring unsupported path format: " + aSpec);
      return null;
    }

    // Now, strip off the prefix
    if (stripPrefix.length() > 0) {
      // The prefix must appear before the cut position; if it is missing or only found past it,
      // the substring below would be empty or reversed, so the URL is reported as malformed
      // instead.
      beg = aSpec.indexOf(stripPrefix);
      if ((beg < 0) || (beg >= pos)) {
        oLog.error("Malformed URL (" + stripPrefix + "): " + aSpec);
        return null;
      }
      // For "jar:file:/opt/a.jar!/x/Y.class", beg lands just after "file:", and pos is at '!', so
      // the element becomes "/opt/a.jar".
      beg = beg + stripPrefix.length();
    }

    tempPath = ConfigFinder.normalizeFileSpec(aSpec.substring(beg, pos));
    return tempPath;
  }

  protected static String _invokeExtractFile_privact (String filenameonly, InputStream is) throws Exception
  {
    return _invokeExtractFile_privact(filenameonly, is, null);
  }

  /**
   * Copies the stream to the temp directory under "extractedFiles" plus the optional suffix, and
   * always closes the input stream.
   */
  protected static String _invokeExtractFile_privact (String filenameonly, InputStream is, String aTempPathExt) throws Exception
  {
    String tempdir = PREngineProvider.getExec().getSettings().getTempPath() + File.separator + "extractedFiles";
    if(aTempPathExt != null)
      tempdir += aTempPathExt;
    tempdir += File.separator;

    File tempFile = new File(tempdir);
    // The mapping is empty only before the first successful extraction in this JVM, so stale files
    // from an earlier run are removed once and files extracted in this run are kept.
    if(gTempJarMapping.isEmpty())
     PREngineProvider.getExec().getOSFileUtils().deleteDirectory(tempFile, true); // clean stale files on first attempt to create them
    tempFile.mkdirs();

    int pos = filenameonly.lastIndexOf('/');
    String newName = filenameonly.substring(pos + 1);

    newName = tempdir + newName;

    try{
      //store the file in the cache
      File tempJar = new File(newName);
      FileOutputStream fos = new FileOutputStream(tempJar);
      byte[] buf = new byte[4096];
      int nbytes = 0;
      while((nbytes = is.read(buf)) > -1){
        fos.write(buf, 0, nbytes);
      }
      fos.close();
      // The mapping is recorded only after the whole stream is written; a failed copy leaves no
      // entry and the next lookup tries again.
      gTempJarMapping.put(filenameonly, newName);
    } finally {
      if(is != null){
        is.close();
      }
    }
    return newName;
  }

  /**
   * Copies a jar from a JarInputStream, entry by entry, into the temporary directory
   */
  protected static String _invokeExtractFileFromJIS_privact (String filenameonly, JarInputStream jis, String aTempPathExt) throws Exception{
    String tempdir = PREngineProvider.getExec().getSettings().getTempPath() + File.separator + "extractedFiles";

    if(aTempPathExt != null)
      tempdir += aTempPathExt;
    tempdir += File.separator;

    File tempFile = new File(tempdir);

    // Only delete the directory on the very first attempt to create the files
    if(gTempJarMapping.isEmpty())
      PREngineProvider.getExec().getOSFileUtils().deleteDirectory(tempFile,true);

    tempFile.mkdirs();

    int pos = filenameonly.lastIndexOf('/');
    String newName = filenameonly.substring(pos + 1);

    newName = tempdir + newName;

    JarOutputStream jos = null;
    try {
      //store the file in the cache
      File tempJar = new File(newName);
      jos = new JarOutputStream(new FileOutputStream(tempJar));
      byte[] buffer = new byte[4096];
      JarEntry entry;

      // Copy the jar entry-by-entry
      while ((entry = jis.getNextJarEntry()) != null) {
        jos.putNextEntry(entry);
        int bytesRead = 0;
        while ((bytesRead = jis.read(buffer, 0, buffer.length)) != -1) {
           jos.write(buffer, 0, bytesRead);
        }
      }

      // Recorded before the streams are closed in the finally block; the temp file name is derived
      // from the last path segment, so two URLs ending in the same jar name write to the same
      // file.
      gTempJarMapping.put(filenameonly, newName);

    } finally {
      if (jis!=null){
        jis.close();
      }
      if (jos!=null){
        jos.flush();
        jos.close();
      }
    }
    return newName;
  }

  private static void addClassPathEntry(PRClassLoader aClassLoader, String aPath, StringBuilder aShowBuf) throws IOException {
    // a directory entry adds all its jars, or the directory itself when it holds none
    File oneFile = new File(aPath);

    // A directory adds every jar inside it, or the directory itself when it holds none.
    if (oneFile.exists() && oneFile.isDirectory()) {
      List jarsList = new ArrayList();
      PREngineProvider.getExec().getPRClassLoaderUtils().getJarList(jarsList, aPath, "");
      if (jarsList.isEmpty()) {
        if (aClassLoader.addRepository(aPath)) {
          // Adding the generated class directory this way needs the loader's package interest
          // rebuilt so its classes are looked up.
          if (aPath.endsWith("PRGenClasses")) {
            aClassLoader.rebuildInterestPackages(false, true);
          }
          aShowBuf.append(PREngineProvider.getSession().getSPathSeparator()).append(PREngineProvider.getSession().getSLineSeparator());
          aShowBuf.append('\t').append(aPath);
        }
      }
      else {
        for (Iterator jarsIter = jarsList.iterator(); jarsIter.hasNext();) {
          String jarFile = (String)jarsIter.next();

          if (aClassLoader.addRepository(jarFile)) {
            aShowBuf.append(PREngineProvider.getSession().getSPathSeparator()).append(PREngineProvider.getSession().getSLineSeparator());
            aShowBuf.append('\t').append(jarFile);
          }
        }
      }
    }
    else {
      //resolve the full jar name from a pattern if possible.
      String temp = getWeblogicJarFileByPattern(aPath);
      if (temp != null) {
        aPath = temp;
      }
      if (aClassLoader.addRepository(aPath)) {
        aShowBuf.append(PREngineProvider.getSession().getSPathSeparator()).append(PREngineProvider.getSession().getSLineSeparator());
        aShowBuf.append('\t').append(aPath);
      }
    }
  }

  /**
   * Tests that a Currency can be found for the default Locale,
   * and logs a warning when it cannot.
   */
  public static void verifiyCurrencyWithServerDefaultLocale(){
    Locale defaultLocale = Locale.getDefault();
    // Only logs; startup continues even when no currency matches the default locale.
    Currency useCurrency = Currency.getInstance(defaultLocale);

    if( useCurrency == null ){
      oLog.warnForced("Failed to find a valid Currency associated with server default locale \"" +
        defaultLocale.toString() + "\"");
    }
  }

  public static String getExternalClassPath() {
    return sExternalClassPath;
  }

  public static String getExternalJarsPath() {
    return sExternalJarsPath;
  }

  public static String getGeneratedJavaPath() {
    return sGenSourcePath;
  }

  public static String getGeneratedClassesPath() {
    return sGenClassPath;
  }

  public static String[] getRuntimeArchiveLocations() {
    return sRuntimeLocations;
  }

  public static URL getGeneratedClassesURL() {
    return gGenClassDbURL;
  }

  /**
   *  This method returns the user configurable classpath elements list
   *  It will return the default,user-defined jar files and user-defined class files list
   *
   * @return   a list of user defined paths
   */
  public static List<String> getUserConfigurableClassPathElements(){

    List<String> classPathElements = new ArrayList<String>();
    PRSystemSettings systemSetInst=PREngineProvider.getExec().getSystemSettings();

    //get user defined class files list
    String listofclasses= null;
    listofclasses=systemSetInst.getDynamic("Pega-RULES", "compiler/defaultClasses");
    if(listofclasses != null) {
      //tokenize by path separator and get jar files list
      StringTokenizer tokenizer=new StringTokenizer(listofclasses, System.getProperty("path.separator"));
      while(tokenizer.hasMoreTokens()){
        String classSpec = ClassPathUtils.convertClassNameToClassPathSpec(tokenizer.nextToken());
        String locClass = findBelvaRexJarFile(false, classSpec, null);
        if(locClass != null)
          classPathElements.add(locClass);
      }
    }

    //get user defined paths list from the settings
    String defaultPaths = PREngineProvider.getExec().getSettings().getSetting("compiler/defaultpaths");
    if (defaultPaths != null) {
      StringTokenizer parser = new StringTokenizer(defaultPaths, System.getProperty("path.separator"));
      String fileName = null;
      try {
        while (parser.hasMoreTokens()) {
          fileName = parser.nextToken().trim();
          // Each entry is normalized only if it exists; missing paths are logged and left out.
          String pathElement = ConfigFinder.normalizeFileSpecIfExists(fileName);
          if(pathElement == null) {
            oLog.error("Invalid file path/name provided in compiler/defaultPaths: " + fileName);
            continue;
          }
          classPathElements.add(pathElement);
        }
      }
      catch (NoSuchElementException e) {
        oLog.error("Error processing compiler/defaultPaths list", e);
      }
    }

    //get user defined jar files list from system settings
    String listofjars= null;
    listofjars=((SystemSettings)systemSetInst).getEngineDynamic("Pega-RULES", "compiler/defaultPaths");
    if(listofjars != null) {
      //tokenize the default jar files by path separator and add them to list of path elements
      StringTokenizer tokenizer=new StringTokenizer(listofjars, System.getProperty("path.separator"));
      // Engine dynamic-setting entries are added as given, with no existence check.
      while(tokenizer.hasMoreTokens()){
        String token = tokenizer.nextToken();
        classPathElements.add(token);
      }
    }

    return classPathElements;

  }

  /**
   * Entries from the JVM class path are appended in their own order, and dynamic classpath jars
   * are replaced by the entries listed in their manifests.
   */
  private static void filterGradleClassPathForCompiler(List<String>addToCompileTimeClassPath) {
    oLog.debug("Running via Gradle. Creating compiler classpath by filtering runtime classpath");
    String runtimeCP = System.getProperty("java.class.path");
    StringTokenizer st = new StringTokenizer(runtimeCP, System.getProperty("path.separator"));
    while(st.hasMoreTokens()) {
      //dynamic classpath jars are expanded, other entries are filtered for compile-time accessibility
      String jarOrProject = st.nextToken();
      if (isDynamicClasspathFile(jarOrProject)) {
        expandDynamicClasspathFile(addToCompileTimeClassPath, jarOrProject);
      } else {
        validateAndAddClassPathEntry(addToCompileTimeClassPath, jarOrProject);
      }
    }
  }

  private static void validateAndAddClassPathEntry(List<String> addToCompileTimeClassPath, String jarOrProject) {
    boolean accessible;
    // A path that has no ".jar" in it and ends in "bin" is checked as a project output folder
    // rather than as a jar.
    if (!jarOrProject.contains(".jar") && jarOrProject.endsWith("bin")) {// If this is a path without '.jar' in its name
      accessible = ! PRClasspath.isNonAccessibleJarInCompileClasspath(jarOrProject, false);
    } else {
      accessible = ! PRClasspath.isNonAccessibleJarInCompileClasspath(jarOrProject, true);
    }

    if (accessible) {
      addToCompileTimeClassPath.add(jarOrProject);
    } else {
      oLog.debug("filtered %s because isNonAccessibleJarDuringRuleCompilation()", jarOrProject);
    }
  }

  private static void expandDynamicClasspathFile(List<String> addToCompileTimeClassPath, String dynamicClassPath) {
    oLog.debug("Encountered a dynamic classpath file. Expanding contents and adding to classpath. %s", dynamicClassPath);
    try (JarFile jar = new JarFile(dynamicClassPath)){
      Manifest manifest = jar.getManifest();
      String manifestClassPath = manifest.getMainAttributes().getValue("Class-Path");
      StringTokenizer st = new StringTokenizer(manifestClassPath, " ");
      while(st.hasMoreTokens()) {
        String classpathEntry = st.nextToken();
        // A leading "file:/" is stripped so manifest Class-Path URLs become plain paths before the
        // accessibility check.
        if(classpathEntry.indexOf("file:/") == 0) {
          classpathEntry = classpathEntry.replace("file:/","");
        }
        validateAndAddClassPathEntry(addToCompileTimeClassPath,classpathEntry);
      }
    } catch (IOException e) {
      oLog.warnForced("Failed to expand contents of dynamic classpath file. %s",dynamicClassPath);
      e.printStackTrace();
      return;
    }
  }

  /**
   * Matches any path ending in "classpath" plus optional digits and ".jar", e.g.
   * "/tmp/x/classpath12.jar".
   */
  private static boolean isDynamicClasspathFile(String filepath) {
    return dynamicClassPathRegex.matcher(filepath).matches();
  }

  private static List<String> filterNonAccessibleJars(List<String> candidateJars) {
    return candidateJars.stream().filter(jar -> !PRClasspath.isNonAccessibleJarDuringRuleCompilation(jar,false,false)).collect(Collectors.toList());
  }
}
