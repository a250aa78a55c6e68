package com.lanritec.belvarex.generation.internal.compiler;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.assembly.PRCompiler;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrap;
import com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs.PRClasspath;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PRCompilerEclipse implements PRCompiler {
	private static final String VERSION = ModuleVersion.register("$Id: PRCompilerEclipse.java 189697 2016-04-27 18:32:11Z JaneDoe $");

    static final LogHelper oLog = new LogHelper(PRCompilerEclipse.class);
    static final LogHelper oLogQueue = new LogHelper(PRCompilerEclipse.class.getName() + ".queue");

	private URL assembledClassURL = null;

	protected boolean mWriteClassFile = true;
	protected int mWarningLevel;

	// Methods in this class use these variables
	// rather than passing them around as args.
	protected PRFile mCompilePRDir = null;
	protected String mCompileDirPath = null;
	protected String mSourcePath = null;
	protected String mDestPath = null;
	protected List mDefaultPaths = null;
	protected boolean mHasJDBC = false;
	protected List mStandardOptions = null;

	protected final List mOtherCompOpts;
	protected final String mOptDebug;
	protected final String mOptNoWarn;
	protected final String mOptWarnLevel1;
	protected final String mOptWarnLevel2;
	protected Queue<CompilationResultQueueItem> mDBCompilationQueue = null;

	private PRCompilerPoolImpl.ConfigReader configReader;

	private PRCompilerPoolImpl.DependencyFinder dependencyFinder;

	private PRCompilerPoolImpl.BridgeClassInvoker bridgeClassInfo;

	// Cleared once the compile-time java library classpath has been logged,
	// so it is logged only once per compiler instance
	private boolean printCompilerClasspathInfo = true;	

    /**
     * Compiles Java source files from the local file system.
     *
     * Argument 1 is the absolute path to the directory holding the source files.
     * It may be followed by option flags; "-prprivate" allows private engine
     * classes to be referenced during compilation. The remaining arguments are
     * the names of the source files to compile; ".java" is appended where missing.
     *
     * @param args - command line arguments described above
     */
    public static void main(String[] args) {

        // have enough args been passed? If not, print guidance and exit.
        if (args.length < 2) {
            System.err.println("Usage:");
            System.err.println("arg1 = absolute path to the Java source file in the local file system, e.g. \"C:/mydev/Temp/MyClass\"");
            System.err.println("optional flags:");
            System.err.println("  -prprivate  -- if present, allow private engine classes to be referenced during compilation");
            System.err.println("arg2..n = name(s) of the Java source file(s) to compile, e.g. \"MyClass\"");
            System.exit(1);
        }

        int nextArg = 0;
        // Grab sourcePath at element 0; normalize delimiter first.
        args[nextArg] = args[nextArg].replace('\\', '/');
        String javaSourcePath = args[nextArg++];
        boolean allowPRPrivate = false;
        // Flags are read only directly after the source path; the first argument that does not
        // start with "-" ends option parsing.
        while (nextArg < args.length && args[nextArg].startsWith("-")) {
            if ("-prprivate".equalsIgnoreCase(args[nextArg])) {
                allowPRPrivate = true;
            } else {
                System.err.println("Unrecoginzed option ignored: " + args[nextArg]);
            }
            ++nextArg;
        }

        // If the elements following are java file name(s), add ".java" extension
        // to the end of those file names. They're allowed to already have it.
        int numClassNames = args.length - nextArg;
        String classNames[] = new String[numClassNames];
        int classIdx = 0;

        for (int idx = nextArg; idx < args.length; ++idx) {
            classNames[classIdx] = args[idx];
            if (!classNames[classIdx].endsWith(".java")) {
                classNames[classIdx] = classNames[classIdx].concat(".java");
            }
            ++classIdx;
        }

        StringBuffer logBfr = new StringBuffer();
        logBfr.setLength(0);

        // Find the pegajdbc loader path, if any.
        URL jdbcPath = null;
        List loaderPaths = PRBootstrap.getLoaderRepositoryNames();
        if (loaderPaths != null) {
        	Iterator itr = loaderPaths.iterator();
        	while (itr.hasNext()) {
        		Object path = itr.next();
        		if (path instanceof URL) {
        			URL url = (URL)path;
        			if (url.getProtocol().equals("pegajdbc")) {
        				jdbcPath = url;
        				break;
        			}
        		}
        	}
        } else {
        	loaderPaths = new ArrayList();
        }

        // Point the engine settings at javaSourcePath
        PREngineProvider.getExec().getSettings().setPaths(javaSourcePath, javaSourcePath, false);

        // Compile the class
        PRCompilerEclipse comp = new PRCompilerPoolImpl.Builder().useDefaultBridgeClassInfo().useDefaultConfigReader()
                .setDependencyFinder(new PRCompilerEclipseClosure()).setEngineClassURL(jdbcPath).setAssembledClassURL(null).build();

        // Storage manager must be initialized before compiling.
        HashMap hmStorageConfig = new HashMap();
        boolean isMT = PREngineProvider.getData().isMultiTenantEnvironment();
        // The storage manager is initialized with an empty configuration before any compile,
        // because addDefaultPaths and saving consult it.
        FileStorageManager.init(hmStorageConfig, PREngineProvider.getExec().getSettings().getTempPath(), isMT);

        comp.setCompileDir(javaSourcePath);
        comp.setDestPath("bin/");

        // prprivate.jar is added only when a pegajdbc loader path was found and -prprivate was
        // given.
        if (jdbcPath != null && allowPRPrivate) {
        	comp.mHasJDBC = true;
            comp.addDefaultPaths("/somedirectory/prprivate.jar");
        }

        try {
            int rc = comp.compile(classNames, "/CompilerLog.log", logBfr, null);
            if (rc != 0) {
                throw new Exception("Failed to compile," + "rc=" + rc + ", " + logBfr);
            }
        } catch (Exception ex) {
            System.out.println("Failed to compile ");
            oLog.error(ex);
            System.exit(1);
        }
        System.out.println("Compilation completed " + logBfr);
    }

	PRCompilerEclipse(PRCompilerPoolImpl.ConfigReader configReader, PRCompilerPoolImpl.DependencyFinder dependencyFinder,
			PRCompilerPoolImpl.BridgeClassInvoker bridgeClassInfo, URL engineClassURL, URL assembledClassURL) {
		this.configReader = configReader;
		this.dependencyFinder = dependencyFinder;
		this.bridgeClassInfo = bridgeClassInfo;
		// Classpath setup runs only when at least one URL is supplied; otherwise the javahome
		// setting is not consulted here.
		if (engineClassURL != null || assembledClassURL != null)
		{
			finishClasspathInitialization(engineClassURL, assembledClassURL);
		}
		mOptDebug = "-g";
		mOptNoWarn = "-nowarn";

		mOptWarnLevel1 = "-warn:constructorName,packageDefaultMethod,maskedCatchBlocks";
		mOptWarnLevel2 = "-warn:constructorName,packageDefaultMethod,maskedCatchBlocks";

		mOtherCompOpts = new ArrayList();
		// Option fields must be assigned before buildCompilerOptionList runs, because it reads all
		// of them together with configReader.
		mOtherCompOpts.add("-noExit");  // -noExit is required to prevent compiler from calling System.exit(), which kills JVM
		mOtherCompOpts.add("-inlineJSR");  // inline finally blocks rather than compiling them as jsr subroutines
		buildCompilerOptionList();
	}

	private void finishClasspathInitialization(URL aEngineClassURL, URL aAssembledClassURL) {
		if (aEngineClassURL != null || aAssembledClassURL != null)
		{
			assembledClassURL = aAssembledClassURL;
			try {
				bridgeClassInfo.invokeEstablishJDBCPaths(aEngineClassURL, aAssembledClassURL);
			} catch (Exception e) {
				oLog.error("Unable to set JDBC classload path for Eclipse compiler using " + bridgeClassInfo.getBridgeClassName() + ".establishJdbcPaths",e);
			}
		}
		String javaHomeName = PREngineProvider.getExec().getSettings().getSetting("compiler/javahome", null);
		if (javaHomeName != null && javaHomeName.trim().length() > 0)
		{
			// Warn when running on Java 8 or later
			Object foo = new Object();
			// The package of Object reports the running JVM's specification version;
			// isCompatibleWith("1.8") is true on Java 8 and on every later release.
			if (foo.getClass().getPackage().isCompatibleWith("1.8")) {
				oLog.warnForced("Java 8 is currently the recommended version for Pega7. Be advised that using other Java versions may cause Pega7 to work improperly.");
			}
			try {										
				// get system paths from Java exec path
				bridgeClassInfo.invokeEstablishJVMPaths(javaHomeName);
				
				// add system path to compile-time classpath
				List paths = bridgeClassInfo.invokeGetCompileSystemClasspath();
				
				StringBuilder showPath = new StringBuilder(4096);
				
				ListIterator iter = null;
				if (!paths.isEmpty()) {
					for (iter = paths.listIterator(); iter.hasNext();) {
						String pathElement = iter.next().toString();					
						// Separators go only between elements, so the first element has no leading
						// separator and the list has no trailing one.
						if (showPath.length() > 0 ) {
							showPath.append(PREngineProvider.getSession().getSPathSeparator()).append(PREngineProvider.getSession().getSLineSeparator());
						}
						showPath.append('\t');
						showPath.append(pathElement);
					}
				}
				
				// The classpath is logged at most once per instance, but the JVM paths are
				// re-established on every call.
				if (printCompilerClasspathInfo) {
					oLog.infoForced("Compile-time java library classpath (from compiler/javahome: " + 
										  javaHomeName + "): " +
							                PREngineProvider.getSession().getSLineSeparator()+
							                showPath.toString());
					printCompilerClasspathInfo = false;
				}
			} catch (Exception e) {
				oLog.error("Unable to set Java home path for Eclipse compiler using " + bridgeClassInfo.getBridgeClassName() + ".establishJVMPaths",e);
			}
		}
	}

	
	public PRCompiler copy() {
		try {
			// This is a shallow clone. Lists such as mDefaultPaths and mOtherCompOpts, and the
			// compilation queue, are shared with the copy. Returns null if cloning fails.
			PRCompilerEclipse compiler = (PRCompilerEclipse) super.clone();
			return compiler;
		} catch (CloneNotSupportedException e) {
			oLog.error("Caught exception cloning compiler instance: " + e);
		}
		return null;
	}

	public int compile(String aClassName, String aJavaSource, StringBuffer aLogContent) throws Exception {
		return compile(aClassName, aJavaSource, aLogContent, null, false);
	}

	public int compileForSyntax(String aClassName, String aJavaSource, StringBuffer aLogContent) throws Exception {
		return compile(aClassName, aJavaSource, aLogContent, null, true);
	}

	public synchronized int compile(String aClassName, String aJavaSource, StringBuffer aLogContent, String aLogName)
			throws Exception {
		return compile(aClassName, aJavaSource, aLogContent, aLogName, false);
	}

	public synchronized int compile(String aClassName, String aJavaSource, StringBuffer aLogContent, String aLogName,
			boolean theIsForSyntaxChecks) throws Exception {

		if (aJavaSource == null)
			throw new IllegalArgumentException("aJavaSource must not be null");

		// The log buffer is cleared first, so it holds only this compile's output; a null buffer
		// throws here.
		aLogContent.setLength(0);

		// Convert the class name into a source file path relative to the compile directory
		String packageSpec = aClassName.replace('.', '/'); 
		packageSpec = packageSpec.replace('\\', '/');
		
		if (packageSpec.startsWith(mCompileDirPath)) {
			packageSpec = packageSpec.substring(mCompileDirPath.length());
		}
		
		if (!packageSpec.endsWith(".java")) {
			packageSpec = packageSpec + ".java";
		}

		// Holds one name/contents pair, the format the lower-level compile expects.
		List compilationUnits = new ArrayList(2);
		compilationUnits.add(packageSpec);
		compilationUnits.add(aJavaSource.toCharArray());

		if (aLogName == null) {
			aLogName = StringUtils.concat(0, aClassName.replace('.', '/'), ".log");
		}

		if ( ! aLogName.endsWith(".log")) {
			aLogName = StringUtils.concat(0, aLogName,".log");
		}

		try {
			return compile(theIsForSyntaxChecks, compilationUnits, aLogName, aLogContent, null); 
		} catch (SecurityException se) {
			// A security exception is reported as status -1 without logging.
			return -1;
		} catch (FileNotFoundException fnf) {
			// Report file problems as a failed compilation; the message
			// gives the hint as to what went wrong.
			if (fnf.getMessage() != null)
				System.out.println(fnf.getMessage());
			oLog.error(fnf);
	        return -1;
	    } catch (IOException ioe) {			
	        if (ioe.getMessage() != null)
			    System.out.println(ioe.getMessage());
			oLog.error(ioe);
	        return -1;	    		
	    }		
	}	

	/**
	 * Reads the given java files from disk and compiles them.
	 * @param aJavaFiles    The paths of the java source files to compile
	 * @param aLogFile      The name of the compilation log
	 * @param aLogContent   Output parameter. Contains log messages written during compilation.
	 * @param aArgs         Additional compiler options, may be null
	 * @return the compiler status, -1 if no files were given
	 */
	public synchronized int compile(String[] aJavaFiles, String aLogFile, StringBuffer aLogContent, List aArgs)
			throws Exception {

		// Returns -1 without compiling when no files are given.
		if (aJavaFiles == null || aJavaFiles.length == 0) {
			return -1;
		}

		// pairs of source path relative to the compile directory and source contents
		List compilationUnits = new ArrayList( aJavaFiles.length * 2 );

		for (int idx = 0; idx < aJavaFiles.length; idx++) {
			String curFileSpec = aJavaFiles[idx];
			char[] contents = PRCompilerUtil.readSourceFileFromDisk(curFileSpec);
			// Files that cannot be read, where contents is null, are skipped silently, so the
			// compile continues with the remaining files.
			if (contents != null) {
				if (curFileSpec.startsWith(mCompileDirPath)) {
					curFileSpec = curFileSpec.substring(mCompileDirPath.length());
				}						
				compilationUnits.add(curFileSpec);
				compilationUnits.add(contents);
			}
		}

		// Files read from disk are compiled without writing the source back out.
		return compile(compilationUnits, aLogFile, aLogContent, aArgs, false);
	}


	private int compile(boolean theIsForSyntaxChecks, List aCompilationUnits, String aLogFile, StringBuffer aLogContent, List aArgs) throws Exception {
		return compile(aCompilationUnits, aLogFile, aLogContent, aArgs, true, theIsForSyntaxChecks);
	}


	public int compile(List aCompilationUnits, String aLogFile, StringBuffer aLogContent, List aArgs, boolean theWriteSource) throws Exception {
		return compile(aCompilationUnits, aLogFile, aLogContent, aArgs, theWriteSource, false);
	}

	/**
	 *
	 * @param aCompilationUnits Expected format is a List of String and char[] pairs, where the String is the source path
	 * and the char array is the source code.
	 * @param aLogFile
	 * @param aLogContent
	 * @param aArgs
	 */
	public int compile(List aCompilationUnits, String aLogFile, StringBuffer aLogContent, List aArgs, boolean theWriteSource, boolean theIsForSyntaxChecks) throws Exception {

		int status = -1;

		List compileOptions = null;

		// if args not null append them to the standard options, else use the standard options:
		if (aArgs != null && aArgs.size() > 0) {
			// Caller arguments are appended after the standard options, so the compiler sees the
			// standard options first. mStandardOptions is unmodifiable and cannot be appended to
			// in place, which is why a new list is built.
			int estimatedSize = mStandardOptions.size() + aArgs.size();
			compileOptions = new ArrayList(estimatedSize);
			compileOptions.addAll(mStandardOptions);
			compileOptions.addAll(aArgs);
		}
		else 
		{
			// Shares the unmodifiable standard list; when aArgs is null or empty, no copy is made.
			compileOptions = mStandardOptions;
		}

		SecurityManager sm = System.getSecurityManager();
		if (sm == null)
		{
			// With no security manager installed, the compile runs directly and relative source
			// paths are not rewritten against the servlet temp directory.
			status = _compile_privact(compileOptions, aCompilationUnits, aLogContent, aLogFile, theWriteSource, theIsForSyntaxChecks);
		}
		else
		{
			// Resolve relative source paths against the servlet temp directory.
			updateRelativePathToWebTempDir(aCompilationUnits);
					
			final List useOptions = compileOptions;
			// Runs the compile inside doPrivileged so that the file and class-loading permissions
			// of this code apply, not those of the caller; the closure returns an Integer that is
			// unboxed into the status.
			status = ((Integer) AccessController.doPrivileged(new PRCompilerEclipseClosure2(this, useOptions,
					aCompilationUnits, aLogContent, aLogFile, theWriteSource, theIsForSyntaxChecks))).intValue();
		}

		return status;
	}

	private void updateRelativePathToWebTempDir(List aCompilationUnits) {
		String tempDir = AppServerBridgeToPega.getServletTempDir();
		if(tempDir == null) {
			oLog.infoForced("ServletTemp directory is null");
			return;
		}
		// Compilation units alternate name and contents, so only even indexes hold names; the
		// contents entries at odd indexes are left alone. A null servlet temp directory leaves
		// every name unchanged.
		for(int i=0;i<aCompilationUnits.size();i=i+2) {
			String name = (String)aCompilationUnits.get(i);
			if(isRelativePath(name)) {
				aCompilationUnits.set(i, tempDir+"/"+name);
			}
		}
	}

	private boolean isRelativePath(String name) {
		
		if(name ==null || name.isEmpty()) {
			return false;
		}
		
		// A name starting with "/" counts as absolute unless its second character is ':'; a
		// one-character name "/" throws here because charAt(1) is out of range. Empty and null
		// names are treated as not relative, so they are never prefixed.
		if(name.startsWith("/") && name.charAt(1)!=':') {
			return false;
		}
		return true;
	}

	@SuppressWarnings("deprecation")
	public synchronized Map<String, Map<String, String>> getClassPathCacheSummary() {
		Map resultMap = null;

		SecurityManager sm = System.getSecurityManager();
		if (sm == null) {
			try {
				resultMap = bridgeClassInfo.invokeGetClassPathCacheSummary();
			} catch (IllegalArgumentException e) {
				oLog.error("Error during getClassPathCacheSummary", e);
			} catch (IllegalAccessException e) {
				oLog.error("Error during getClassPathCacheSummary", e);
			} catch (InvocationTargetException e) {
				oLog.error("Error during getClassPathCacheSummary", e);
			} catch (NoSuchMethodException e) {
				oLog.error("Unable to getClassPathCacheSummary", e);
			}
		} else {
			oLog.infoForced("active security manager prevents extraction of this cache information");
		}

		return resultMap;
	}

	protected int _compile_privact(List options, List aCompilationUnits, StringBuffer aLogBuffer, String aLogFileName, boolean theWriteSource, boolean theIsForSyntaxChecks){

		int status = -1;

		try {		

			ByteArrayOutputStream outBaos = null;
			outBaos = new ByteArrayOutputStream();

			PrintWriter outWriter = new ErrorWriterInterceptor(outBaos, true, PRClasspath.inaccessibleJdkElements());

			// With no default paths registered, the compiler gets an empty classpath list rather
			// than null.
			List classpath = (mDefaultPaths == null ? Collections.EMPTY_LIST : mDefaultPaths);

			List aClassUnits = new ArrayList();

			// invoke the compiler through the bridge class
			Object [] args = new Object[]{outWriter, options, classpath, aCompilationUnits, aClassUnits, Boolean.valueOf(theIsForSyntaxChecks)};
			try {
				status = bridgeClassInfo.invokeCompiler(args);
				// Any nonzero status counts as a failure. The full compiler output is then logged
				// at info level and passed on as the compile log; on success it is passed on as
				// null.
				boolean createLog = (status != 0);

				String compileLog = outBaos.toString();

				aLogBuffer.append(compileLog);

				if ((createLog || oLog.isDebugEnabled()) && (oLog.isInfoEnabled())) {
					oLog.info("Java compilation " + (createLog ? "failure" : "success") + ", contents of "
						+ aLogFileName + "\n" + compileLog);
				}

				// legacy saver: save all compilation results directly
				if ( configReader.getUseLegacySaverCode() ) {
					PRCompilerUtil.saveCompilationResults (aCompilationUnits, aClassUnits, createLog ? compileLog : null,
							aLogFileName, mCompileDirPath, mWriteClassFile ? mDestPath : null, assembledClassURL, theWriteSource);
				}
				else {  // otherwise hand the parsed results to the compilation listeners
					CompilationResultSet compilationResults = parseCompilationResults(status, aCompilationUnits, aClassUnits, createLog ? compileLog : null );
					try {
						if (mDBCompilationQueue == null) {
							mDBCompilationQueue = new ConcurrentLinkedQueue<CompilationResultQueueItem>();
						}
						PRCompilerUtil.notifyCompilationListeners(compilationResults, theWriteSource, assembledClassURL, mWriteClassFile, mDestPath, mCompileDirPath, aLogFileName, mDBCompilationQueue, configReader, dependencyFinder);
					}
					catch(Exception e) {
						oLog.warn("Exception saving compilation results", e);
						// A failure while saving results turns an otherwise successful compile
						// into status -1.
						status = -1;
					}
				}

			} catch (IllegalArgumentException e) {
				oLog.error("Error during compile",e);
				status = -1;
			} catch (IllegalAccessException e) {
				oLog.error("Error during compile",e);
				status = -1;
			} catch (InvocationTargetException e) {
				oLog.error("Error during compile",e);
				status = -1;
			} catch (NoSuchMethodException e) {
				oLog.error("Unable to invoke Java compiler - invalid bridge class specified in prconfig.xml");
				status = -1;
			}
		} catch (NoClassDefFoundError ncdfe) {
			oLog.error("Error during compile",ncdfe);
        	status = -1;
		}

		return status;
	}

	/**
	 * Parse the list of compilation unit input String/char[] pairs and class file String/byte[] pairs into
	 * individual objects holding a grouped set of each with an additional summary of overall compilation
	 * results.
	 * 
	 * @param aCompilationUnits
	 * @param aClassUnits
	 * @param aCompileLog
	 * @return CompilationResultSet
	 */
	private CompilationResultSet parseCompilationResults ( int aStatus, List aCompilationUnits, List aClassUnits, String aCompileLog ) {
		// confirm both lists hold an even number of entries
		if (aCompilationUnits.size() % 2 != 0)
			throw new IllegalArgumentException("compilation units list must contain pairs of {String, char[]}");

		if (aClassUnits.size() % 2 != 0)
			throw new IllegalArgumentException("class units list must contain pairs of {String, byte[]}");

		// 1. walk the list of source compilation units and create a result for each one
		// 2. walk the list of class units and attach each one to the result of its outermost class
		
		CompilationResultSet compilationResultSet = createCompilationResultMapFromInputs(aStatus, aCompileLog, aCompilationUnits);
		
		// Each class file must belong to exactly one input source. An exact outer class name match
		// is tried first, then a "Outer$" prefix match for nested and anonymous classes, for
		// example "a.B$1" belongs to "a.B". A class file that matches neither aborts with
		// IllegalStateException.
		Set<String> outerClassNames = compilationResultSet.getOuterClassNames();
        Iterator classUnitIter = aClassUnits.iterator();
        while (classUnitIter.hasNext()) {			
			String classUnitName = (String)classUnitIter.next();			
			// Reads two entries per pass, a name and then its bytes; the even-size check above
			// guarantees the second next() succeeds.
			CompilationResult.ClassUnit unit = new CompilationResult.ClassUnit(PRCompilerUtil.convertFilePathToClassPath(classUnitName), (byte[])classUnitIter.next());
			
			// a class unit is either an outer class itself or nested in one; search for the outermost class
			String dottedClassName = unit.getDottedClassName();
			CompilationResult owner = null;
			// strip the testgen package prefix
			if(dottedClassName.startsWith("com.belvarex.generated.testgen."))
				dottedClassName = dottedClassName.substring("com.belvarex.generated.testgen.".length());
			if (outerClassNames.contains(dottedClassName)) {
				owner = compilationResultSet.getCompilationResult(dottedClassName);
			}
			else {
				for (String outerClassName : outerClassNames) {
					if ( dottedClassName.startsWith( outerClassName + "$" ) ) {
						owner = compilationResultSet.getCompilationResult(outerClassName);
						break;
					}
				}
			}			
			if (owner == null){
				throw new IllegalStateException("Class file could not be mapped back to any input: " + classUnitName);
			}
			else {				
				owner.addClassUnit(unit);
			}
		}

		return compilationResultSet;
	}

	/**
	 * Create a set of CompilationResults keyed by outer class name, where each CompilationResult holds
	 * both the java source and the generated class data.
	 * 
	 * @param aStatus
	 * @param aCompileLog
	 * @param aCompilationUnits
	 */
	private CompilationResultSet createCompilationResultMapFromInputs(int aStatus, String aCompileLog, List aCompilationUnits) {
		CompilationResultSet compilationResultSet = new CompilationResultSet(aStatus, aCompileLog);
		Iterator compilationUnitIter = aCompilationUnits.iterator();
		while (compilationUnitIter.hasNext()) {			
			String compilationUnitName = (String)compilationUnitIter.next();
			char[] javaSource = (char[])compilationUnitIter.next();
			CompilationResult result = new CompilationResult(compilationUnitName, javaSource);
			// the key is the outer class name rather than the java source file name
			compilationResultSet.addCompilationResult(result.getOuterClassDottedName(), result);
		}
		
		return compilationResultSet;
	}

	private String convertFilePathToClassPath(String aPath) {
		int endOfOuterClass = aPath.lastIndexOf('.');
		if (endOfOuterClass == -1)
			return aPath;
		return aPath.substring(0, endOfOuterClass);
	}

	public void addOtherCompOption(String aOption) {
		if (aOption != null) {
			mOtherCompOpts.add(aOption);
			// Rebuilds the standard options so the new option takes effect on the next compile.
			buildCompilerOptionList();
		}
	}

	public void setVerboseDiag(boolean aVerboseDiag) {
		// No-op
	}

	public void setWarningLevel(int aLevel) {
		// Ignore out-of-range levels and calls that change nothing
		if (aLevel < 0 || aLevel > 2 || mWarningLevel == aLevel) {
			return;
		}

		mWarningLevel = aLevel;
		buildCompilerOptionList();
	}

	private void buildCompilerOptionList() {
		ArrayList compileOptions = new ArrayList();
		compileOptions.add(mOptDebug);

		switch(mWarningLevel) {
		case 1: compileOptions.add(mOptWarnLevel1);
			break;
		case 2: compileOptions.add(mOptWarnLevel2);
			break;
		// Level 0, and any other value, turns warnings off.
		default: compileOptions.add(mOptNoWarn);
			break;
		}
		compileOptions.add("-encoding");
		compileOptions.add(configReader.getUseEncoding());
		compileOptions.add("-source");
		compileOptions.add(configReader.getJavaSourceLevel());

		compileOptions.addAll(mOtherCompOpts);

		// Rebuilt as a new unmodifiable list on every change, so a list already handed to a
		// running compile is never altered.
		mStandardOptions = Collections.unmodifiableList(compileOptions);
	}

	public void setWriteClassFile(boolean aWriteClassFile) {
		mWriteClassFile = aWriteClassFile;
	}

	public void setCompileDir(String aCompileDir) {
		mSourcePath = aCompileDir;
		mCompilePRDir = new PRFileInternal(aCompileDir);
		mCompileDirPath = mCompilePRDir.getAbsolutePath();
	}

	public String getCompileDir() {
		return (mCompileDirPath);
	}

	public void setDestPath(String aDestPath) {
		mDestPath = aDestPath;
	}

	public String getDestPath() {
		return (mDestPath);
	}

	// NO-OP
	public void setSourcePath(String aSourcePath) {
		;
	}

	public String getSourcePath() {
		return (mSourcePath);
	}

	public boolean addDefaultPaths(Object aDefaultPaths) {
		if (mDefaultPaths == null) {
			mDefaultPaths = new ArrayList();
		}

		// Duplicates are rejected by equals before any existence check; a repeat returns false
		// without logging.
		if (mDefaultPaths.contains(aDefaultPaths)) {
			return (false);
		}

		String pathName = null;
		boolean pathExists = false;
		// A pegajdbc URL is always accepted and marks the compiler as having JDBC; any other URL
		// fails the existence check but is still accepted below, because pathName stays null.
		if (aDefaultPaths instanceof URL) {
			URL u = (URL) aDefaultPaths;
			if (u.getProtocol().equals("pegajdbc")) {
				pathExists = true;
				mHasJDBC = true;
			}
		} else {
			if (aDefaultPaths instanceof String) {
				pathName = (String) aDefaultPaths;
				// Strings starting with "pegajdbc" skip the existence check and are then rejected
				// unless they name one of the engine jars listed below.
				if (!pathName.trim().startsWith("pegajdbc")) {
					if (FileStorageManager.isVFSPath(pathName)) {
						PRFile prFile = new PRFileInternal(pathName);
						pathExists = prFile.exists();
					} else {
						File file = new File(pathName);
						try {
							pathExists = file.exists();
						} catch (Throwable ex) { /* do nothing */ }
					}
				}
			} else {
				oLog.error("Invalid object passed to PRCompilerBase.addDefaultPaths: " + aDefaultPaths.getClass().getName());
				return false;
			}
		}

		// URLs and the known engine jars are accepted even when they cannot be found
		if (!pathExists && ((pathName == null) || (mHasJDBC && (pathName.indexOf("prprivate.jar") >= 0))
				|| (pathName.indexOf("prenginext.jar") >= 0)
				|| (pathName.indexOf("printegrext.jar") >= 0)
				|| (pathName.indexOf("printegrint.jar") >= 0)
				|| (pathName.indexOf("prserviceclient.jar") >= 0))) {
			pathExists = true;		
		}

		if (pathExists) {
			mDefaultPaths.add(aDefaultPaths);
			pathExists = true;
		} else {
			oLog.warn("'" + aDefaultPaths + "' does not exist and will not be added to defaultPaths.");
			pathExists = false;
		}

		return pathExists;
	}

	public List getDefaultPaths() {
		// Returns an empty list if no default path has ever been added.
		return (mDefaultPaths == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(mDefaultPaths));
	}

  public Queue<CompilationResultQueueItem> getDBCompilationQueue() {
    if(mDBCompilationQueue == null){
      mDBCompilationQueue = new ConcurrentLinkedQueue<CompilationResultQueueItem>();
    }
    return mDBCompilationQueue;
  }
  
	public ClassLoader getFilteringTypeResolver(ClassLoader aDelegate) {
		// without default paths there is nothing to filter
		if(mDefaultPaths != null){
			try {
				ClassLoader filterLoader = bridgeClassInfo.invokeGetFilteringTypeResolver(aDelegate, mDefaultPaths);
				return filterLoader;
			} catch (Exception e){
				if (oLog.isDebugEnabled())
					oLog.debug("Could not create filtered type resolver", e);
				return aDelegate;
			}
		}else
			return aDelegate;
	}

	/**
	 * @param dbCompilationQueue the dbCompilationQueue to set
	 */
	public void setDBCompilationQueue(Queue<CompilationResultQueueItem> dbCompilationQueue) {
		this.mDBCompilationQueue = dbCompilationQueue;
	}

}
