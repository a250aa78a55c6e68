/*
 * Compiles in-memory Java sources through the javax.tools API and hands the compiled class bytes
 * back to the caller. A system property chooses between the Eclipse compiler and the platform
 * compiler. compile creates a fresh instance, and its compile_impl filters the options, wraps each
 * name/char[] pair as a source object, sends output to an in-memory class output location, runs
 * the task, copies the class bytes out and works out a status from the diagnostics. The JVM
 * library archives given to the file manager are found once per java home under a shared lock and
 * cached in static fields, next to the JDBC URLs set by establishJdbcPaths. A static initializer
 * reads the configuration properties and arranges for cache statistics and file manager shutdown
 * when the process stops.
 */
package com.lanritec.jsr199;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.priv.lifecycle.ShutdownEvent;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

import org.eclipse.jdt.internal.compiler.tool.EclipseCompiler;

/**
 * A simple wrapper to interface with JSR-199.
 *
 */
public class Jsr199Bridge implements EventSubscriber 
{
  /**
   * Evaluated when the class loads, so the revision string is registered as a side effect of
   * loading.
   */
  private static final String VERSION = ModuleVersion.register("$Id: Jsr199Bridge.java 189697 2016-04-27 18:32:11Z devuser $");

  private static final LogHelper oLog = new LogHelper(Jsr199Bridge.class);
  
  /**
   * Status codes returned by compile. WARNINGS is reported only when the task succeeded and at
   * least one diagnostic that is not ignored is not an error.
   */
  public static final int COMPILE_SUCCESS = 0;
  public static final int COMPILE_FAIL    = -1;
  public static final int COMPILE_WARNINGS = 1;

  /**
   * handleOptions removes each of these options together with the value that follows it. It finds
   * them with Arrays.binarySearch, so this array must stay sorted in String order or lookups will
   * miss.
   */
  private static final String[] gIgnoredFileOptions =
    {
      "-bootclasspath",
      "-classpath",
      "-cp",
      "-d",
      "-encoding",
      "-endorseddirs",
      "-extdirs",
      "-processorpath",
      "-s",
      "-sourcepath",
    };

  /**
   * Prefixes of diagnostic codes that are skipped when working out the status. For example, a code
   * starting with compiler.note.unchecked. is neither counted as a warning nor written out.
   */
  private static final String[] gIgnoredDiagnosticCodes = 
    {
      "compiler.note.deprecated.",
      "compiler.note.unchecked.",
    };

  /**
   * Lock that guards the static JDBC URLs, the cached java home, the boot jar list and the
   * classpath name list.
   */
  private static final Object synchronizer = new Object();

  /**
   * Both shutdown objects are built before the static block below, because static initializers run
   * in textual order. The block subscribes gInstanceForShutdown, and onShutdown uses
   * gFileManagerForShutdown.
   */
  private static final Jsr199FileManager gFileManagerForShutdown = new Jsr199FileManager();
  private static final Jsr199Bridge gInstanceForShutdown = new Jsr199Bridge();
  private static final String gDefaultCharset = Charset.defaultCharset().name();
  
  /**
   * Read once from system properties in the static block. ECJ and the cache default to true,
   * statistics to false.
   */
  private static final boolean gUseECJ;
  private static final boolean gUseCache;
  private static final boolean gShowCacheStats;
  /**
   * When set, compile_impl wraps the file manager in a logging manager or replaces it with the
   * compiler's standard file manager.
   */
  private static boolean gUseStandardFileManager  = false;
  private static boolean gUseLoggingFileManager   = false;
  private static boolean gUseRestrictingFileManager = false;
  /**
   * Passed to every Jsr199FileManager.getInstance call and written under synchronizer by
   * establishJdbcPaths.
   */
  private static URL gJDBCForEngineClasses = null;
  private static URL gJDBCForAssembledClasses = null;
  
  /**
   * Canonical java home for which the cached boot jars were computed. It is null until
   * ensureJVMPaths first finds an existing home.
   */
  private static String gJvmHomeForJars = null;
  private static Iterable<? extends File> gJVMBootJars = null;  
  /**
   * Canonical path strings of gJVMBootJars, built lazily by getCompileSystemClasspath.
   */
  private static List<String> gFileSystemClasspathNames = null;

  
  private List mClasspath;
  private List mNormalizedClasspath;
  private String mOutputDirectory;
  private List mClassUnits;
  private int mProblemWarningCount;
  private int mProblemErrorCount;

  static {
    // A value equal to true, ignoring case, enables a flag. Any other value, such as yes, disables
    // it.
    String useECJ = System.getProperty("com.lanritec.jsr199.useecj", "true");
    gUseECJ = "true".equalsIgnoreCase(useECJ);
    
    String useCache = System.getProperty("com.lanritec.jsr199.usecache", "true");
    gUseCache = "true".equalsIgnoreCase(useCache);
    
    String showStats = System.getProperty("com.lanritec.jsr199.showcachestats", "false");
    gShowCacheStats = "true".equalsIgnoreCase(showStats);

    // ECJ is switched to single-threaded mode unless the property is already set. An existing
    // value other than true is kept and only produces a warning.
    if (gUseECJ) {
      String setting = System.getProperty("jdt.compiler.useSingleThread");
      if (setting == null) {
        try {
          System.setProperty("jdt.compiler.useSingleThread", "true");
        } catch (SecurityException e) {
          oLog.warnForced( "Unable to set ECJ to single-threaded mode. Performance may be compromised" );
        }
      } else if ( !setting.equals("true") ) {
        oLog.warnForced( "ECJ is explicitly set to multi-threaded mode. Performance may be compromised" );
      }
    }

    // In an initialized embedded environment, a JVM shutdown hook is the only trigger, and it is
    // added only when statistics are requested. Otherwise shutdown arrives as a ShutdownEvent on
    // the event bus and is handled by onEvent.
    EmbeddedEnvironment envEmbedded = EmbeddedEnvironment.getInstance();
    boolean isEmbedded = (envEmbedded != null) && envEmbedded.isInitialized();

    if (isEmbedded) {
      if (gShowCacheStats) {
        Runtime.getRuntime().addShutdownHook(
          new Thread() {
            @Override
            public void run() {
              onShutdown();
            }
          });
      }
    } else {
      EventBus.subscribe(ShutdownEvent.class, gInstanceForShutdown);
    }
  }

  /**
   * Private constructor; instances come only from compile, one per call, and from the single
   * shutdown subscriber.
   */
  private Jsr199Bridge()
  {
  }

  /**
   * Delegates to the file manager's class path cache summary, which is keyed by cache name and
   * holds a map of statistics per entry.
   */
  public static Map getClassPathCacheSummary()
  {
    return Jsr199FileManager.getClassPathCacheSummary();
  }
  
  public static void printCacheSummary()
  {
    // Keys are sorted through a TreeSet so the log output comes in a stable order. Each entry is
    // read for NumEntries, NumHits and EstimatedSize.
    Map<String, Map<String, String>> compileTypeCheckingCacheInfo = getClassPathCacheSummary();
    if (compileTypeCheckingCacheInfo != null) {
      Set<String> sortedKeys = new TreeSet<>(compileTypeCheckingCacheInfo.keySet());
      for (String key : sortedKeys) {
        Map<String, String> entry = compileTypeCheckingCacheInfo.get(key);
        oLog.infoForced("%n%s%n\tcache entries: %s%n\tcache hits: %s%n\testimated size: %s",
          key, entry.get("NumEntries"), entry.get("NumHits"), entry.get("EstimatedSize"));
      }
    }
  }

  /**
   * Each call runs on its own new instance.
   */
  public static int compile(Writer aErrorWriter, List<String> aOptions,
    List<String> classpath, List aCompilationUnits, List aClassUnits, boolean isForSyntaxChecks)
  {
    Jsr199Bridge instance = new Jsr199Bridge();
    return instance.compile_impl(aErrorWriter, aOptions, classpath, aCompilationUnits, aClassUnits, isForSyntaxChecks);
  }

  /**
   * @param aErrorWriter : receives compile failure messages; closed when done
   * @param aOptions : the compiler options
   * @param classpath   : compile time classpath.  may be null (relies on runtime classpath).
   * @param aCompilationUnits : list of pairs of name (String) and contents (char[])
   * @param aClassUnits list that receives pairs of name (String) and class bytes (byte[])
   * @param isForSyntaxChecks whether this compile will feed into the TypeResolver,
   *   or if it is just a quick syntax check that only records errors and warnings
   *   and the class is not reused.
   * @return COMPILE_SUCCESS, COMPILE_WARNINGS or COMPILE_FAIL
   */
  private int compile_impl(Writer aErrorWriter, List<String> aOptions,
    List<String> classpath, List aCompilationUnits, List aClassUnits, boolean isForSyntaxChecks)
  {
    // The status stays COMPILE_FAIL if an IOException escapes before a status is assigned.
    int status = COMPILE_FAIL;
    Jsr199FileManager pegaFileManager = null;
    try {
      JavaCompiler compiler = getCompiler();
      DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
      // handleOptions may throw IllegalArgumentException, which is not caught here. The finally
      // block still closes the writer and any file manager already created.
      List<String> compileOptions = handleOptions(compiler, aOptions);;

      // Gather the paths for JAR files.
      pegaFileManager = Jsr199FileManager.getInstance(ensureJVMPaths(gJvmHomeForJars),
        gJDBCForEngineClasses, gJDBCForAssembledClasses, classpath, isForSyntaxChecks);
      // Optional wrappers replace only the fileManager variable handed to the task.
      // pegaFileManager remains the object that receives the output location and is closed at the
      // end.
      JavaFileManager fileManager = pegaFileManager;
      if (gUseLoggingFileManager)
        fileManager = new Jsr199LoggingFileManager(pegaFileManager);

      if (gUseStandardFileManager) {
        StandardJavaFileManager stdJFileManager = compiler.getStandardFileManager(null, null, null);
        fileManager = stdJFileManager;
        if (gUseLoggingFileManager)
          fileManager = new Jsr199LoggingFileManager(stdJFileManager);
      }

      // Get the list of "also compiles" from the file list.  Find all the source
      //   which has been passed in.
      int fileCount = aCompilationUnits.size();
      // Units arrive flattened as name, content, name, content. An odd size means some name has no
      // content.
      if ((fileCount % 2) != 0) {
        throw new IllegalArgumentException("compilation units list must contain pairs of {String, char[]}");
      }

      int listCount = fileCount / 2;
      List<JavaFileObject> compilationUnits = new ArrayList<JavaFileObject>(listCount);
      for (int idx = 0; idx < fileCount; idx += 2) {
        String name = (String)aCompilationUnits.get(idx);
        String sContent = new String((char[])aCompilationUnits.get(idx + 1));

        // a file URI built from the unit name serves as the source name
        URI uri = URI.create("file:///" + name.replace('\\', '/'));
        compilationUnits.add(new Jsr199JavaFileSource(uri, sContent));
      }

      // Compiled classes collect in this single in-memory element, registered as CLASS_OUTPUT and
      // later drained by outputClassFiles.
      Jsr199ClasspathOutput outputElement = new Jsr199ClasspathOutput();
      List<Jsr199ClasspathElement> location = new ArrayList<Jsr199ClasspathElement>(1);
      location.add(outputElement);
      pegaFileManager.setLocation(StandardLocation.CLASS_OUTPUT, location);

      // Passing null for the annotation-processing class names means no classes are named for
      // processing.
      JavaCompiler.CompilationTask ct = compiler.getTask(
        aErrorWriter,
        fileManager,
        diagnostics,
        compileOptions,
        null,
        compilationUnits
      );

      Boolean cstatus = Boolean.FALSE;
      Throwable cexception = null;

      // Only RuntimeException is caught here. The finally block still copies out any classes
      // produced before it decides the status.
      try {
        cstatus = ct.call();
      } catch (RuntimeException e) {
        // catching it here so the class files are still output and the failure reported
        cexception = e;
      } finally {
        outputClassFiles(aClassUnits, outputElement); // Do this even if an exception may have occurred during compilation
        // A true task result gives COMPILE_SUCCESS for now. The diagnostics below can still turn
        // it into COMPILE_FAIL or COMPILE_WARNINGS.
        if (cstatus) {
          status = COMPILE_SUCCESS;
        }
        else { // Log that something went wrong with up exception if one was captured
          status = COMPILE_FAIL;
          String oneDiag = "";
          // Without an exception, only a generic line goes to the writer and the first unit's name
          // is logged. With one, the text of its cause, or of the exception itself when there is
          // no cause, is logged and written.
          if (cexception == null) {
            oneDiag = String.format("Compile failed.%n");
            if (compilationUnits.size() > 0) {
              JavaFileObject failedClass = compilationUnits.get(0);
              String className = failedClass.getName();
              if (className != null) {
                oLog.error("Failed to compile rule: "+className);
              } else {
                oLog.error("Failed to compile rule: <class name could not be derived> \""+failedClass.toString()+"\"");               
              }
            }
          }
          else {
            Throwable cause = cexception.getCause();
            oneDiag = String.format("Compile failed: %s%n ", (cause == null) ? cexception.toString() : cause.toString());
            oLog.warnForced(oneDiag);
            cexception.printStackTrace();            
          }
          if (aErrorWriter != null)
          {
            aErrorWriter.write(oneDiag);
          }
        }
      }

      boolean hasError = false;
      boolean hasWarning = false;
      // The label lets an ignored code jump straight to the next diagnostic from inside the inner
      // prefix loop.
      diagnosticLoop:
      for (Diagnostic<? extends JavaFileObject> diagnostic: diagnostics.getDiagnostics()) {
        String dcode = diagnostic.getCode();
        if ((dcode != null) && (dcode.length() > 0)) {
          for (String ignoreCode : gIgnoredDiagnosticCodes) {
            if (dcode.startsWith(ignoreCode)) {
              continue diagnosticLoop;
            }
          }
        }

        // Any kind other than ERROR, including NOTE, counts as a warning.
        Diagnostic.Kind dkind = diagnostic.getKind();
        if (dkind == Diagnostic.Kind.ERROR) {
          hasError = true;
        } else {
          hasWarning = true;
        }

        // Diagnostics are written to the writer only when the platform compiler is used. With ECJ
        // they still set the flags but produce no text here.
        if (!gUseECJ) {
          String oneDiag;
          oneDiag = String.format(
              "%s (%d, %d) %s%nfile %s%n",
              diagnostic.getKind(),
              diagnostic.getLineNumber(),
              diagnostic.getColumnNumber(),
              diagnostic.getMessage(null),
              diagnostic.getSource() == null ? "<unknown>" : diagnostic.getSource().toUri()
              );

          if (aErrorWriter != null) {
            aErrorWriter.write(oneDiag);
          }
        }
      }

      // Worked cases: a true task with one warning gives COMPILE_WARNINGS, and a true task with
      // one error gives COMPILE_FAIL. A false task with only warnings stays COMPILE_FAIL, because
      // warnings only downgrade a success.
      if (hasError) {
        status = COMPILE_FAIL;
      } else if (hasWarning && (status == COMPILE_SUCCESS)) {
        status = COMPILE_WARNINGS;
      }
    } catch (IOException e) {
      oLog.error("Problem during compilation", e);
    } finally {
      // The file manager and the caller's writer are both closed on every path, so the writer
      // cannot be used again after compile returns.
      if (pegaFileManager != null) {
        try {
          pegaFileManager.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      if (aErrorWriter != null)
      {
        try {
          aErrorWriter.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return status;
  }

  /**
   * ECJ gets a new compiler object on each call. Otherwise the platform compiler from ToolProvider
   * is used, which is null on a runtime that ships no compiler.
   */
  private static JavaCompiler getCompiler()
  {
    Object compiler;
    if (gUseECJ) {
      compiler = new EclipseCompiler();
    } else {
      compiler = ToolProvider.getSystemJavaCompiler();
    }
    
    return (JavaCompiler)compiler;
  }
  
  private List<String> handleOptions(JavaCompiler aCompiler, List argv) 
  {
    // The caller's list is copied so that removals leave it unchanged. A null list yields no
    // options.
    List<String> allOptions = new ArrayList<>();
    if (argv != null) {
      List argCopy = new ArrayList(argv);
      for (Iterator iterator = argCopy.iterator(); iterator.hasNext();) {
        String current = (String)iterator.next();
        // This marker option is dropped without a warning.
        if ("-pegamultithread".equals(current)) {
          iterator.remove();
        } else {
          // A file option and its value are both removed; for example, -d /out disappears
          // entirely. A file option that is the last token has no value and throws
          // IllegalArgumentException.
          int pos = Arrays.binarySearch(gIgnoredFileOptions, current);
          if (pos >= 0) {
            iterator.remove();
            if (iterator.hasNext()) {
              iterator.next(); // Skipping 1 option == the file path
              iterator.remove();
              oLog.warn("WARNING: ignoring '%s' option", gIgnoredFileOptions[pos]);
            } else {
              throw new IllegalArgumentException();
            }
          } else {
            // For other tokens the compiler reports how many values follow. A negative count means
            // unsupported, so only that token is removed, with a warning. A positive count means
            // that many following tokens are stepped over and kept, so -source 8 stays intact.
            int numArgs = aCompiler.isSupportedOption(current);
            if (numArgs < 0) {
              oLog.warn("WARNING: ignoring '%s' option", current);
              iterator.remove();
            } else if (numArgs > 0) {
              // Skip 'numArgs' between the tokens
              while (--numArgs >= 0) {
                iterator.next();
              }
            }
          }
        }
      }

      allOptions.addAll(argCopy);
    }

    return allOptions;
  }

  /**
   * Returns a loader that checks the file manager's path index first. A name that is not
   * potentially on the compile classpath yields null instead of a class or stream; otherwise the
   * delegate answers.
   */
  public static ClassLoader getFilteringTypeResolver(final ClassLoader delegate, List aClasspath)
  {
    final Jsr199FileManager pegaFileManager = Jsr199FileManager.getInstance(ensureJVMPaths(gJvmHomeForJars), gJDBCForEngineClasses, gJDBCForAssembledClasses, aClasspath);

    return new ClassLoader() {
      @Override public Class loadClass(String name) throws ClassNotFoundException {
        // Dotted class names become resource paths, so a.b.C checks a/b/C.class. The class is then
        // loaded through the delegate without being initialized.
        if (pegaFileManager.isResourcePotentiallyOnPath(name.replace('.', '/') + ".class")) {
          return Class.forName(name, false, delegate);
        }
        return null;
      }

      @Override public InputStream getResourceAsStream(String name) {
        if (pegaFileManager.isResourcePotentiallyOnPath(name)) {
          return delegate.getResourceAsStream(name);
        }
        return null;
      }
    };
  }

  private void outputClassFiles(List aClassUnits, Jsr199ClasspathOutput aElement)
  {
    // Appends the name and then the bytes of each output file, mirroring the input pair layout.
    // Nothing is added when either argument is null.
    if ((aClassUnits != null) && (aElement != null)) {
      Iterable<? extends Jsr199JavaFileOutput> files = aElement.getOutputFiles();
      if (files != null) {
        for (Jsr199JavaFileOutput file : files) {
          byte[] classBytes = file.getByteContent();
          aClassUnits.add(file.getName());
          aClassUnits.add(classBytes);
        }
      }
    }
  }

  @Override
  public void onEvent(Object event) {
    // Only a ShutdownEvent whose reason is stop_now triggers shutdown; any other reason is
    // ignored.
    if (event instanceof ShutdownEvent) {
      String reason = ((ShutdownEvent)event).getReason();
      if ("stop_now".equals(reason)) {
        onShutdown();
      }
    }
  }

  /**
   * Prints the cache statistics first when requested, then shuts down the file manager.
   */
  static void onShutdown() {
    if (gShowCacheStats) {
      printCacheSummary();
    }
    gFileManagerForShutdown.shutdown();
  }

  static boolean useBinaryCacheFor(String aName)
  {
    // The answer depends only on the usecache property and is the same for every name.
    return gUseCache;
  }
  
  public static void establishJdbcPaths(URL aJdbcPath, URL aAssembledClassURL) {
    // Both URLs are set together under the shared lock, and file managers created afterwards
    // receive them.
    synchronized (synchronizer) {
      gJDBCForEngineClasses = aJdbcPath;
      gJDBCForAssembledClasses = aAssembledClassURL;
    }
  }
  
  /**
   * Runs discovery of the boot jars for the given home, replacing the cache when its canonical
   * path differs.
   */
  public static void establishJVMPaths(String aJavaHomePath) {
    ensureJVMPaths(aJavaHomePath);
  }
  
  private static Iterable<? extends File> ensureJVMPaths(String aJavaHomePath) {
    synchronized (synchronizer) {      
      // Recomputes only when nothing is cached yet or a different non-null home is requested. A
      // null argument with a cache present returns the cached list.
      if ((gJvmHomeForJars == null) || ((aJavaHomePath != null) && !aJavaHomePath.equals(gJvmHomeForJars))) {
        boolean usingRunningJVM = false;
        File javaHome = null;
        String useJavaHome = aJavaHomePath;
        if (useJavaHome == null) {
          // Skip 'compiler/javahome' environment setting.
          javaHome = getJavaHome(null);
          // A null home means the running JVM's java.home, which selects the search driven by
          // system properties below.
          usingRunningJVM = (javaHome != null);
        } else {
          javaHome = getJavaHome(aJavaHomePath);
          if (javaHome == null) {
            oLog.error("The directory specified  in the environment setting 'compiler/javahome' does not exist.");
          }
        }
        if (javaHome != null) {
          String normalizedPath;
          try {
            // If the canonical path cannot be resolved, the raw argument becomes the cache key.
            normalizedPath = javaHome.getCanonicalPath();
          } catch (IOException e) {
            normalizedPath = aJavaHomePath;
          }
          // Two spellings of a home with the same canonical path reuse the existing list.
          if ((gJvmHomeForJars == null) || !gJvmHomeForJars.equals(normalizedPath)) {
            List<File> fileSystemClasspaths = new ArrayList<File>();
            File[] directoriesToCheck = null;
            
            // Get the dir for endorsed libraries, which
            // 1. If system property java.endorsed.dirs is set, search the specified directories. Otherwise search the lib/endorsed directory in the JRE.
            // 2. If the endorsed libraries are specified by the system property, the default endorsed directory is not searched.
            if (usingRunningJVM) {
              // For the running JVM the order is: endorsed dirs (from java.endorsed.dirs or
              // lib/endorsed), then each existing entry of the first non-empty boot class path
              // property, then ext dirs (from java.ext.dirs or lib/ext).
              directoriesToCheck = getJarsFromPaths(javaHome, "java.endorsed.dirs", "/lib/endorsed"); //$NON-NLS-1$
              getLibrariesFiles(directoriesToCheck, fileSystemClasspaths);
              String bootclasspathProperty = System.getProperty("sun.boot.class.path"); //$NON-NLS-1$
              if ((bootclasspathProperty == null) || (bootclasspathProperty.length() == 0)) {
                bootclasspathProperty = System.getProperty("vm.boot.class.path"); //$NON-NLS-1$
                if ((bootclasspathProperty == null) || (bootclasspathProperty.length() == 0)) {
                  bootclasspathProperty = System.getProperty("org.apache.harmony.boot.class.path"); //$NON-NLS-1$
                }
              }
              if ((bootclasspathProperty != null) && (bootclasspathProperty.length() != 0)) {
                StringTokenizer tokenizer = new StringTokenizer(bootclasspathProperty, File.pathSeparator);
                while (tokenizer.hasMoreTokens()) {
                  String token = tokenizer.nextToken();
                  File fnext = new File(token);
                  if (fnext.exists()) {
                    fileSystemClasspaths.add(fnext);
                  }
                }
              }
              directoriesToCheck = getJarsFromPaths(javaHome, "java.ext.dirs", "/lib/ext"); //$NON-NLS-1$
              getLibrariesFiles(directoriesToCheck, fileSystemClasspaths);
            } else {
              // an explicit java home was given; search its directories only
              directoriesToCheck = getJarsFromPaths(javaHome, null, "/lib/endorsed"); //$NON-NLS-1$
              getLibrariesFiles(directoriesToCheck, fileSystemClasspaths);
              // core implementation
              if (System.getProperty("os.name").startsWith("Mac")) {
                // On Mac, archives in ../Classes relative to the home are listed before those in
                // lib.
                directoriesToCheck = new File[] {
                  new File(javaHome, "../Classes"), //$NON-NLS-1$
                  new File(javaHome, "lib") //$NON-NLS-1$
                };
              } else {
                directoriesToCheck = new File[] {
                  new File(javaHome, "lib") //$NON-NLS-1$
                };
              }
              getLibrariesFiles(directoriesToCheck, fileSystemClasspaths);
              directoriesToCheck = getJarsFromPaths(javaHome, null, "/lib/ext"); //$NON-NLS-1$
              getLibrariesFiles(directoriesToCheck, fileSystemClasspaths);
            }

          
            // The list is frozen and the key is set last, so any later reader under the lock sees
            // a complete list that matches the key.
            gJVMBootJars = Collections.unmodifiableList(fileSystemClasspaths);
            gJvmHomeForJars = normalizedPath;
          }
        }
      }
      return gJVMBootJars;
    }
  }
  
  /**
   * A null argument falls back to java.home. The method returns null when the chosen path does not
   * exist.
   */
  public static File getJavaHome(String aJavaHomePath) {
    String javaHome = (aJavaHomePath == null) ? System.getProperty("java.home") : aJavaHomePath;
    if (javaHome != null) {
      File javaHomeFile = new File(javaHome);
      if (javaHomeFile.exists()) {
        return javaHomeFile;
      }
    }
    return null;
  }
  
  /**
   * A set property replaces the default: java.ext.dirs=/a:/b yields [/a, /b] and the suffix is
   * ignored. With no property, the single directory is the home plus the suffix. An empty array,
   * never null, is returned when neither applies.
   */
  private static File[] getJarsFromPaths(File javaHome, String aProperty, String aDirSuffix) {
    File[] directoriesToCheck = null;
    List<String> endorsedDirClasspaths = new ArrayList<String>();
    String endorsedDir = (aProperty == null) ? null : System.getProperty(aProperty); //$NON-NLS-1$
    if (endorsedDir == null) {
      if (javaHome != null) {
        endorsedDirClasspaths.add(javaHome.getAbsolutePath() + aDirSuffix); //$NON-NLS-1$
      }
    } else {
      StringTokenizer tokenizer = new StringTokenizer(endorsedDir, File.pathSeparator);
      while (tokenizer.hasMoreTokens()) {
        endorsedDirClasspaths.add(tokenizer.nextToken());
      }
    }
    if (endorsedDirClasspaths.size() != 0) {
      directoriesToCheck = new File[endorsedDirClasspaths.size()];
      for (int i = 0; i < directoriesToCheck.length; i++) {
        directoriesToCheck[i] = new File(endorsedDirClasspaths.get(i));
      }
    }
    return (directoriesToCheck == null) ? new File[0] : directoriesToCheck;
  }
  
  /**
   * Lists the .jar and .zip archives directly inside each existing directory, without recursing.
   * Non-directories and listing errors are skipped, and results are appended in the order of the
   * input array.
   */
  private static void getLibrariesFiles(File[] files, List<File> aPaths) {
    // first collect all the files that can be in the classpath
    FilenameFilter filter = new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return isZipOrJarArchive(name);
      }
    };
    int filesLength = files.length;
    File[][] result = new File[filesLength][];
    for (int i = 0; i < filesLength; i++) {
      File currentFile = files[i];
      try {
        if (currentFile != null && currentFile.exists()) {
          if (currentFile.isDirectory()) {
            result[i] = currentFile.listFiles(filter);
          }
        }
      } catch (Throwable e) {
        // ignore
      }
    }
    int max = result.length;
    for (int i = 0; i < max; i++) {
      File[] current = result[i];
      if (current != null) {
        int max2 = current.length;
        for (int j = 0; j < max2; j++) {
          aPaths.add(current[j]);
        }
      }
    }

  }
  
  /*
   * Returns true if name ends with ".zip" or ".jar", false otherwise.
   */
  protected static final boolean isZipOrJarArchive(String name) {
    // be sure there is a dot
    int lastDot = name.lastIndexOf('.');
    // For example, rt.jar has its last dot at index 2 and a three-character extension that matches
    // jar, and lib.ZIP matches ignoring case. a.jar/b fails because a separator follows the dot.
    if (lastDot == -1) {
      return false;
    }
    // be sure no separator comes after the dot
    if (name.lastIndexOf(File.separatorChar) > lastDot) {
      return false;
    }
    boolean result = false;
    int length = name.length();
    int extensionLength = length - lastDot - 1;
    if (extensionLength == "jar".length()) { //$NON-NLS-1$
      result = name.regionMatches(true, lastDot + 1, "jar", 0, "jar".length()); //$NON-NLS-1$ //$NON-NLS-2$
    }
    if (!result) {
      if (extensionLength == "zip".length()) { //$NON-NLS-1$
        result = name.regionMatches(true, lastDot + 1, "zip", 0, "zip".length()); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    return result;
  }
  
  /**
   * The name list is built once, from the boot jars found on the first call, and kept afterwards.
   * Paths that cannot be resolved are dropped, and an empty list is returned when no jars were
   * found.
   */
  public static List<String> getCompileSystemClasspath() {
    synchronized (synchronizer) {
      if (gFileSystemClasspathNames == null) {
        Iterable<? extends File> files = ensureJVMPaths(gJvmHomeForJars);
        if (files != null) {
          List<String> paths = new ArrayList<String>();
          for (File file : files) {
            try {
              paths.add(file.getCanonicalPath());
            } catch (IOException e) {
              // ignore
            }
          }
          gFileSystemClasspathNames = Collections.unmodifiableList(paths);
        }
      }
      return (gFileSystemClasspathNames == null) ? Collections.EMPTY_LIST : gFileSystemClasspathNames;
    }
  }
}
