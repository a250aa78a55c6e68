/*
 * Serves a Java compiler that runs through the javax.tools API with class files and resources
 * taken from classpath elements. These elements can be local directories and jars,
 * virtual-file-system paths, JDBC-backed URLs and, on Java 9 or later, the runtime image. The
 * constructor builds the element lists for each standard location through addClasspathElement,
 * which reuses elements from a static cache shared by every instance, and stores them in
 * mLocations keyed by location name. Lookups such as getJavaFileForInput, list, isPackage and
 * getClassBytes walk a location's elements in order and take the first hit. Class bytes pass
 * through a Filter that can hide listed JDK classes or turn listed public methods protected before
 * the compiler sees them.
 */
package com.lanritec.jsr199;

import com.lanritec.belvarex.api.util.BuildInfo;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs.AccessibleElementFunctions;
import com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs.PRClasspath;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRBootstrapRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.lang.model.SourceVersion;
import javax.tools.FileObject;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardLocation;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class Jsr199FileManager implements JavaFileManager
{
	static private final String VERSION = ModuleVersion.register("$Id: Jsr199FileManager.java 129679 2015-03-28 20:01:24Z jsmith $");
	static private final LogHelper oLog = new LogHelper( Jsr199FileManager.class );

	/**
	 * Single cache key and relative URL shared by the engine's private jars, so that all of them
	 * resolve to one JDBC classpath element.
	 */
	static private final String gPRPrivateJarMarker = "<<prprivate.jar in jdbc>>";
	// These are all paths seen by all Jsr199FileManagers. path components are canonical names
	static private final Hashtable<String, Jsr199ClasspathElement> pathCache = new Hashtable<String, Jsr199ClasspathElement>( 128 );

	// These are the set of paths used by *this* Jsr199FileManager, keyed by the compiler-controlled location names
	private Map<String,Iterable<? extends Jsr199ClasspathElement>> mLocations;

	/**
	 * Timing statistics; getFile and cleanup touch the timers only when this is non-null.
	 */
	private CompilerReadStats mStats = null;
	/**
	 * Built in the constructor from the inaccessible JDK elements and applied to every result of
	 * getClassBytes.
	 */
	private Filter filter = null;
	/**
	 * When true, getClassBytes may refuse non-accessible classes outright; see the mitigation
	 * check there.
	 */
	private boolean forSyntaxChecks = false;
	
	/**
	 * Locations are filled in order. The boot jars, plus the runtime image on Java 9 or later,
	 * form the platform class path. Then the engine URL, the assembled-classes URL and this
	 * compile's own entries form one list, shared by CLASS_PATH and ANNOTATION_PROCESSOR_PATH.
	 * pathsUsed spans both lists, so an element already on the platform path is not repeated on
	 * the class path.
	 */
	private Jsr199FileManager( Iterable<? extends File> aJVMBootJars, URL aJDBCForEngineClasses, URL aJDBCForAssembledClasses, List aPathForThisCompile, AnnotatedElement[] inaccessibleElements, boolean aForSyntaxChecks )
	{
		mLocations = new HashMap<String,Iterable<? extends Jsr199ClasspathElement> >( );

		// set up the basic paths
		// if a path is in pathCache, it is reused. Otherwise, it gets created and entered into pathCache.
		try
		{
			HashSet<Jsr199ClasspathElement> pathsUsed = new HashSet<Jsr199ClasspathElement>();
			filter = new Filter(inaccessibleElements);
			forSyntaxChecks = aForSyntaxChecks;
			// Passed as null while the boot jars and the engine URL itself are added, so only the
			// assembled-classes URL and the per-compile entries receive the engine URL from here
			// as context for the private-jar mapping.
			URL pathJDBCEngine = null;
			List<Jsr199ClasspathElement> pathElements = new ArrayList<Jsr199ClasspathElement>(); //compiler takes this param as List. No dups
			if ( aJVMBootJars != null )
			{
				for( File file : aJVMBootJars )
					addClasspathElement(pathElements, pathsUsed, file.getCanonicalPath(), pathJDBCEngine );
			}
			else if (! isJava9OrHigher() ) {
				oLog.error("JVM bootstrap jars not supplied. All compiles will fail");
			}

			if (isJava9OrHigher()) {
				Jsr199ClasspathJRT instance = Jsr199ClasspathJRT.getInstance();
				pathElements.add(instance);
				pathsUsed.add(instance);
				// Registered under the key jrt so that shutdown closes it along with the other
				// cached elements.
				Jsr199FileManager.pathCache.put("jrt", instance);
			}

			setLocation( StandardLocation.PLATFORM_CLASS_PATH, pathElements );

			pathElements = new ArrayList<Jsr199ClasspathElement>(); //compiler takes this param as List. No dups

			if( aJDBCForEngineClasses != null )
			{
				addClasspathElement(pathElements, pathsUsed, aJDBCForEngineClasses, pathJDBCEngine );
				pathJDBCEngine = aJDBCForEngineClasses;
			}

			if( aJDBCForAssembledClasses != null )
				addClasspathElement(pathElements, pathsUsed, aJDBCForAssembledClasses, pathJDBCEngine );

			if( aPathForThisCompile != null )
			{
				for( Object oCP : aPathForThisCompile )
					addClasspathElement(pathElements, pathsUsed, oCP, pathJDBCEngine );
			}

			setLocation( StandardLocation.CLASS_PATH, pathElements );
			// Annotation processors see the very same list object as the class path.
			setLocation( StandardLocation.ANNOTATION_PROCESSOR_PATH, pathElements );

			// have PEGAFM location return an empty iterator
			setLocation(gPegaFMLocation, Collections.EMPTY_LIST);

			// the sources of a compile are handed over in memory: the source path holds nothing
			// more, and contains() owns those sources to the compiler
			setLocation(StandardLocation.SOURCE_PATH, Collections.EMPTY_LIST);

		}
		catch( IOException ifNobodyListens){}

		return;
	}
	
	/**
	 * Uses the default of no syntax-check mode.
	 */
	public static Jsr199FileManager getInstance( Iterable<? extends File> aJVMBootJars, URL aJDBCForEngineClasses, URL aJDBCForAssembledClasses, List aPathForThisCompile )
	{
		return getInstance(aJVMBootJars, aJDBCForEngineClasses, aJDBCForAssembledClasses, aPathForThisCompile, false);
	}
	
	/**
	 * Leaves mLocations null, so getLocation returns null for every location.
	 */
	Jsr199FileManager(){
		
	}
	/**
	 * Each call builds a new manager; only the classpath elements underneath are shared through
	 * pathCache. The filter is seeded from PRClasspath.inaccessibleJdkElements().
	 */
	public static Jsr199FileManager getInstance( Iterable<? extends File> aJVMBootJars, URL aJDBCForEngineClasses, URL aJDBCForAssembledClasses, List aPathForThisCompile, boolean aForSyntaxChecks )
	{
		return new Jsr199FileManager( aJVMBootJars, aJDBCForEngineClasses, aJDBCForAssembledClasses, aPathForThisCompile, PRClasspath.inaccessibleJdkElements(), aForSyntaxChecks );
	}

	/**
	 * Returns the raw class bytes for aFileName from the first element of the location that has
	 * them, after the filter has run. The filter matches names in slash-separated class-file form,
	 * e.g. java/lang/Foo.class, so any other spelling passes unfiltered.
	 */
	public byte [] getClassBytes( javax.tools.JavaFileManager.Location aLocation, String aFileName ) throws IOException
	{
		Iterable<? extends Jsr199ClasspathElement> elements = getLocation( aLocation );
		byte[] result = null;
		if( elements == null ){
			//this is the true error. Unknown location
			throw new IllegalArgumentException( "Unknown location : " + aLocation );
		}
		// The refusal applies only in syntax-check mode, and there only when the dynamic
		// mitigation setting reads true or the build's major version is 9 or above.
		String enableJavaInjectionMitigation = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine", "security/enableJavaInjectionMitigation");
		if((Boolean.valueOf(enableJavaInjectionMitigation) || Integer.parseInt(BuildInfo.getMajorVersion()) >= 9) && forSyntaxChecks ){
			if(PRClasspath.isNonAccessibleClass(aFileName))
			{
				// result is still null here, so the class looks absent to the caller.
				return result;
			}
		}
		// Element errors wrapped in PRBootstrapRuntimeException are printed, and the search moves
		// on to the next element.
		for( Jsr199ClasspathElement element : elements ){
			try{
				result = element.getByteContent( aFileName );
				if( result != null ){
					break;
				}
			}
			catch(PRBootstrapRuntimeException e){
				e.getCause().printStackTrace();
			}
		}

		// Runs even when no element had the class; with no handler for the name, the null passes
		// straight through.
		return filter.apply(aFileName, result);
	}
	
	/**
	 * Reports counters for every cached classpath element whose cache holds entries, keyed by
	 * element name, plus a ~Grand Total row. For two caches with 3 and 5 entries and 10 and 4
	 * hits, the total row holds NumEntries 8 and NumHits 14. The sums are kept in longs.
	 */
	static Map getClassPathCacheSummary()
	{
		Map<String,Map<String,String>> resultMap = new HashMap<String,Map<String,String>>();
		long thits = 0L;
		long tentries = 0L;
		long tsize = 0L;
		for( String key : pathCache.keySet() )
		{
			Jsr199ClasspathElement entry = pathCache.get( key );
			String name = entry.getName();
			Jsr199ClasspathCache cache = Jsr199ClasspathCache.getCache( name );
			if( cache != null )
			{
				int centries = cache.getCacheEntryCount();
				if( centries > 0 )	// only reporting used classpath caches
				{
					int chits = cache.getCacheHits();
					int csize = cache.getCacheEstimatedSize();
					thits += chits;
					tentries += centries;
					tsize += csize;
					Map<String,String> cacheMap = new HashMap<String,String>();
					resultMap.put( name, cacheMap );
					cacheMap.put( "NumHits", String.valueOf( chits ) );
					cacheMap.put( "NumEntries", String.valueOf( centries ) );
					cacheMap.put( "EstimatedSize", String.valueOf( csize ) );
				}
			}
		}
		// if we had any data, add a grand total
		if( tentries > 0 )
		{
			Map<String,String> cacheMap = new HashMap<String,String>();
			resultMap.put( "~Grand Total", cacheMap );
			cacheMap.put( "NumHits", String.valueOf( thits ) );
			cacheMap.put( "NumEntries", String.valueOf( tentries ) );
			cacheMap.put( "EstimatedSize", String.valueOf( tsize ) );
		}
		return resultMap;
	}

    /**
     * Logs the timing of class lookups and package checks, then returns the timers to their
     * factory; without stats, only the entry message is logged.
     */
    public void cleanup() {
        oLog.infoForced("cleanup entered");

        // Clean all collected CPU timers
        if (mStats != null) {
            // Print performance data
            if (oLog.isDebugEnabled()) {
                // Requestor id of the current thread, or na when no thread context exists.
                String reqID = "na";
                PRThread theThread = ThreadContainer.get();
                if (theThread != null) {
                    reqID = theThread.getRequestor().getId();
                }

                StringBuffer sb = StringBufferFactory.acquire(1024);
                oLog.debug(sb.append("ASM__IN|").
                        append(reqID).append("|").
                        append(mStats.findClassTimer.formatWall(false)).append('|').
                        append(mStats.findClassTimer.formatProcessCPU(false)).append('|').
                        append(mStats.isPackageTimer.formatWall(false)).append('|').
                        append(mStats.isPackageTimer.formatProcessCPU(false)).append('|').
                        append(mStats.numCompilations).append('|').
                        append(mStats.firstFileName));
            }

            // release the CPU timers
            com.lanritec.belvarex.exec.external.timers.CpuTimerFactory.release(mStats.findClassTimer);  // Tracks find class IO
            com.lanritec.belvarex.exec.external.timers.CpuTimerFactory.release(mStats.isPackageTimer);
        }
    }

    /**
     * Closes and removes every element in the static cache, so it affects every manager and not
     * just this one; later managers rebuild elements as they need them.
     */
    synchronized void shutdown() {
        Collection<Jsr199ClasspathElement> values = pathCache.values();
        Iterator<Jsr199ClasspathElement> itr = values.iterator();
        while (itr.hasNext()) {
            Jsr199ClasspathElement path = itr.next();
            path.close();
            itr.remove();
        }
        pathCache.clear();
    }

	/**
	 * Converts strings that use one type of path delimiter
	 * into the other type of path delimiter that is valid on this
	 * platform, so that all path keys have the same notation.
	 */
	private static String convertPathSeparators( String path )
	{
		// On a platform whose separator is '/', a\b.jar becomes a/b.jar; on a backslash platform
		// the reverse mapping is applied.
		return java.io.File.separatorChar == '/'
		 ? path.replace('\\','/')
		 : path.replace('/','\\');
	}

	/**
	 * True as soon as any platform element, and then any class path element, claims the name;
	 * false when none does.
	 */
	public boolean isResourcePotentiallyOnPath( String aFullyQualifiedName )
	{
		Iterable<? extends Jsr199ClasspathElement> elements = getLocation( StandardLocation.PLATFORM_CLASS_PATH );
		for( Jsr199ClasspathElement element : elements ){
			if( element.isResourcePotentiallyOnPath(aFullyQualifiedName) ){
				return true;
			}
		}

		elements = getLocation( StandardLocation.CLASS_PATH );
		for( Jsr199ClasspathElement element : elements ){
			if( element.isResourcePotentiallyOnPath(aFullyQualifiedName) ){
				return true;
			}
		}
		
		return false;
	}

	/**
	 * -1 tells the compiler that this manager takes no options, which matches handleOption always
	 * returning false.
	 */
	public int isSupportedOption(String aOption){
		return -1;
	}

	/**
	 * For the three class path locations, returns a fresh loader with no URLs of its own, so every
	 * class it loads comes from this class's own loader rather than from the managed elements.
	 * Other locations get null.
	 */
	public ClassLoader getClassLoader(javax.tools.JavaFileManager.Location aLocation){
		if( aLocation == StandardLocation.ANNOTATION_PROCESSOR_PATH    ||
			aLocation == StandardLocation.CLASS_PATH                   ||
			aLocation == StandardLocation.PLATFORM_CLASS_PATH ){
			return new URLClassLoader(new URL[0], getClass().getClassLoader());
		}
		return null;
	}

	/**
	 * An unknown location gives an empty result instead of an exception. The package name becomes
	 * a path, e.g. java.util turns into java/util, and each element appends its matches in order
	 * to one shared collector.
	 */
	public Iterable<JavaFileObject> list(javax.tools.JavaFileManager.Location aLocation, String aPackageName, java.util.Set<JavaFileObject.Kind> aKinds, boolean aRecurse) throws java.io.IOException{
		ArrayList<JavaFileObject> collector = new ArrayList<JavaFileObject>();
		Iterable<? extends Jsr199ClasspathElement> allElements = getLocation(aLocation);

		if( allElements != null )
		{
			String normalizedPackageName = normalizeDelimitersToSlash( aPackageName );
			for( Jsr199ClasspathElement file : allElements ){
				file.collectAllMatchingFiles( normalizedPackageName, aKinds, aRecurse, collector );
			}
		}
		return collector;
	}

	/**
	 * Derives the binary name from the file object's name. For example, /com/x/Foo.class becomes
	 * com/x/Foo, is confirmed through getJavaFileForInput, and comes back as com.x.Foo. Yields
	 * null when the file is not found at the location, when the location is unknown, or when the
	 * kind is neither CLASS nor SOURCE.
	 */
	public String inferBinaryName(javax.tools.JavaFileManager.Location aLocation, JavaFileObject aFile){
		String name = aFile.getName();
		JavaFileObject javaFileObject = null;
		int index = name.lastIndexOf('.');
		if (index != -1) {
			name = name.substring(0, index);
		}
		if (name.startsWith("/")) {
			name = name.substring(1);
		}
		try {
			javaFileObject = getJavaFileForInput(aLocation, name, aFile.getKind());
		} catch (IOException e) {

		} catch(IllegalArgumentException iae){
			return null;
		}
		if (javaFileObject == null) {
			return null;
		}
		return normalizeDelimitersToDot(name);
	}

	/**
	 * Always false, so the compiler never treats two file objects as the same file.
	 */
	public boolean isSameFile(javax.tools.FileObject aA, javax.tools.FileObject aB){return false;}

	public boolean handleOption(String aCurrent, Iterator<String> aRemaining){return false;}

	/**
	 * The in-memory sources of a compile stand on its source path.
	 */
	public boolean contains(javax.tools.JavaFileManager.Location aLocation, FileObject aFile){
		return (aLocation == StandardLocation.SOURCE_PATH) && (aFile instanceof Jsr199JavaFileSource);
	}

	/**
	 * Any known location is reported as present except CLASS_OUTPUT, which counts only when its
	 * first element is not an output element; an empty output list also gives false.
	 */
	public boolean hasLocation(javax.tools.JavaFileManager.Location aLocation){
		Iterable<? extends Jsr199ClasspathElement> elements = getLocation(aLocation);
		boolean result = (elements != null);
		if( result && (aLocation == StandardLocation.CLASS_OUTPUT) ){
			boolean needFilesystemTree = false;
			for( Iterator<? extends Jsr199ClasspathElement> iterator = elements.iterator(); iterator.hasNext(); ){
				Jsr199ClasspathElement file = iterator.next();
				if( !(file instanceof Jsr199ClasspathOutput) ){
					needFilesystemTree = true;	// only report a file tree if the first element is not an output path
				}
				break;
			}
			result = needFilesystemTree;
		}
		return result;
	}

	/**
	 * Builds a slash-separated file name with the kind's extension, e.g. java.lang.String with
	 * CLASS gives java/lang/String.class, and returns the first element's match through getFile.
	 */
	public JavaFileObject getJavaFileForInput(javax.tools.JavaFileManager.Location aLocation, String aClassName, JavaFileObject.Kind aKind) throws java.io.IOException{
		if( (aKind != JavaFileObject.Kind.CLASS) && (aKind != JavaFileObject.Kind.SOURCE) )
			throw new IllegalArgumentException( "Invalid kind : " + aKind );
		Iterable<? extends Jsr199ClasspathElement> elements = getLocation( aLocation );
		if( elements == null )
			throw new IllegalArgumentException( "Unknown location : " + aLocation );
		String normalizedFileName = normalizeDelimitersToSlash(aClassName);
		normalizedFileName += aKind.extension;
		return getFile( elements, normalizedFileName, aKind );
	}


	/**
	 * Only the first element of the location is examined. An output element gets a new output file
	 * registered with it, anything else is refused, and an empty location is refused too.
	 */
	public JavaFileObject getJavaFileForOutput(javax.tools.JavaFileManager.Location aLocation, String aClassName, JavaFileObject.Kind aKind, javax.tools.FileObject aSibling) throws java.io.IOException{
		if( (aKind != JavaFileObject.Kind.CLASS) && (aKind != JavaFileObject.Kind.SOURCE) ){
			throw new IllegalArgumentException( "Invalid kind : " + aKind );
		}
		Iterable<? extends Jsr199ClasspathElement> files = getLocation(aLocation);
		String normalizedFileName;
		if (files == null) {
			throw new IllegalArgumentException("Unknown location : " + aLocation);
		}
		for (Iterator<? extends Jsr199ClasspathElement> iterator = files.iterator(); iterator.hasNext();) {
			Jsr199ClasspathElement file = iterator.next();

			if (file instanceof Jsr199ClasspathOutput) {
				String normalizedClassName = normalizeDelimitersToDot(aClassName);
				normalizedFileName = normalizeDelimitersToSlash(aClassName);
				normalizedClassName += aKind.extension;
				normalizedFileName += aKind.extension;

				// The name keeps dots while the URI takes slashes: com.x.Foo with CLASS gives the
				// name com.x.Foo.class and the URI file:/com/x/Foo.class.
				Jsr199JavaFileOutput outfile = new Jsr199JavaFileOutput(normalizedClassName, URI.create("file:/" + normalizedFileName), aKind );

				((Jsr199ClasspathOutput) file).addFile(outfile);
				return outfile;
			} else {
				throw new IllegalArgumentException("location not supported for output : " + aLocation);	// only support writing to a single location
			}
		}
		throw new IllegalArgumentException("location is empty : " + aLocation);
	}


	/**
	 * Joins the package path and the relative name, e.g. com.x and res\a.txt give com/x/res/a.txt
	 * with kind OTHER, then searches the location's elements in order.
	 */
	public FileObject getFileForInput(javax.tools.JavaFileManager.Location aLocation, String aPackageName, String aRelativeName) throws java.io.IOException{
		Iterable<? extends Jsr199ClasspathElement> elements = getLocation( aLocation );
		if( elements == null )
			throw new IllegalArgumentException( "Unknown location : " + aLocation );
		String normalizedFileName = normalizeDelimitersToSlash(aPackageName) + '/' + aRelativeName.replace('\\', '/');	// package name and file name
		return getFile( elements, normalizedFileName, getKind(normalizedFileName) );
	}


	/**
	 * Like getJavaFileForOutput, this needs an output element first. Here the returned file object
	 * is not added to that element, and its URI comes from a File, so it resolves against the
	 * working directory.
	 */
	public FileObject getFileForOutput(javax.tools.JavaFileManager.Location aLocation, String aPackageName, String aRelativeName, FileObject aSibling) throws java.io.IOException{
		String normalizedFileName;
		File f;
		Iterable<? extends Jsr199ClasspathElement> files = getLocation(aLocation);
		if (files == null) {
			throw new IllegalArgumentException("Unknown location : " + aLocation);
		}

		for (Iterator<? extends Jsr199ClasspathElement> iterator = files.iterator(); iterator.hasNext();) {
			Jsr199ClasspathElement file = iterator.next();
			if (file instanceof Jsr199ClasspathOutput) {
				normalizedFileName = normalizeDelimitersToSlash(aPackageName) + '/' + aRelativeName.replace('\\', '/');	// package name and file name
				f = new File(normalizedFileName);
				return new Jsr199JavaFileOutput( normalizedFileName, f.toURI(), getKind( normalizedFileName ) );
			} else {
				throw new IllegalArgumentException("location not supported for output : " + aLocation);	// only support writing to a single location
			}
		}
		throw new IllegalArgumentException("location is empty : " + aLocation);
	}


	/**
	 * Classifies by the text from the last dot onward: Foo.class gives CLASS, a/b.html gives HTML,
	 * and README or a.txt give OTHER.
	 */
	protected static JavaFileObject.Kind getKind(String name)
	{
		int index = name.lastIndexOf('.');
		if( index == -1 ){
			return JavaFileObject.Kind.OTHER;	// we don't know what file extension this is
		}
		String extension = name.substring(index);
		if( JavaFileObject.Kind.CLASS.extension.equals(extension) ){
			return JavaFileObject.Kind.CLASS;
		}
		else if( JavaFileObject.Kind.SOURCE.extension.equals(extension) ){
			return JavaFileObject.Kind.SOURCE;
		}
		else if( JavaFileObject.Kind.HTML.extension.equals(extension) ){
			return JavaFileObject.Kind.HTML;
		}
		return JavaFileObject.Kind.OTHER;
	}

	/**
	 * Nothing is buffered or held open per manager; cached elements are closed only by shutdown.
	 */
	public void flush() throws java.io.IOException{}

	public void close() throws java.io.IOException{}

	/**
	 * Resolves one path entry to a classpath element and appends it to aPathList unless aPathsUsed
	 * already holds it. Strings are treated as file or virtual-file-system paths and URLs as JDBC
	 * elements; any other object leaves pathName empty.
	 */
	private static void addClasspathElement( List<Jsr199ClasspathElement> aPathList, Set<Jsr199ClasspathElement> aPathsUsed, Object pathElement, URL aPathJDBCEngine )
	{

		// if a path is in pathCache, it is reused. Otherwise, it gets created and entered into pathCache.
		Jsr199ClasspathElement result = null;
		String pathName = "";
		URL pathJDBC = null;
		boolean allowPRPrivate = false;

		if( pathElement instanceof String ){
			pathName = (String)pathElement;
		}
		else if( pathElement instanceof URL ){
			pathJDBC = (URL)pathElement;
			pathName = pathJDBC.toString();
			// See whether this JDBC URL can write files based on the JDBC protocol
			boolean writable = false;
			// Only this one URL protocol is probed, and its connection's output flag marks the
			// path as writable.
			if( "pegajdbc".equals( pathJDBC.getProtocol() ) )
			{
				try
				{
					URLConnection conn = pathJDBC.openConnection();
					writable = conn.getDoOutput();
				}
				catch( java.io.IOException atRuntime )
				{
				}
			}
	 		// use any non-writable pathJDBC as the URL to do canonical naming (prprivate.jar) and as the context for the "prprivate.jar in jdbc" name
			if( aPathJDBCEngine == null && !writable )
				aPathJDBCEngine = pathJDBC;
		}

		// handle special paths like "<<prprivate.jar in jdbc>>" and prprivate.jar
		if( aPathJDBCEngine != null && (pathName.indexOf( "prprivate.jar" ) >= 0
				|| pathName.indexOf("prenginext.jar") >= 0
				|| pathName.indexOf("printegrext.jar") >= 0
				|| pathName.indexOf("printegrint.jar") >= 0) )
		{
			// Once a JDBC engine URL is known, any of the four engine jar names maps to the marker
			// key and to a URL resolved against the engine URL. If that URL is malformed, the
			// engine URL itself is used instead.
			allowPRPrivate = true;
			pathName = gPRPrivateJarMarker;		// everybody that requests this gets the same handle to the only ClassPathJDBC doing PRPrivate
			try {
				pathJDBC = new URL( aPathJDBCEngine, gPRPrivateJarMarker );
			} catch( MalformedURLException e ){
				pathJDBC = aPathJDBCEngine;	// total failure. Just use root URL
			}
		}

		// JDBC elements are cached under the URL text or the marker and built on first use.
		if( pathJDBC != null )
		{
			result = pathCache.get( pathName );
			if( result == null )
			{
				result = new Jsr199ClasspathJDBC( pathJDBC, allowPRPrivate );
				pathCache.put( pathName, result );
			}
		}
		else
		{
            // Virtual-file-system paths are cached under their own text. An existing directory
            // becomes a directory element, cached only when its content is not dynamic. A
            // non-directory goes to the jar factory, and a null result from it is neither cached
            // nor added.
            if( FileStorageManager.isVFSPath(pathName) )
			{
				result = pathCache.get( pathName );
				if( result == null )
				{
					PRFile file = new PRFileInternal( pathName );
					if ( file.isDirectory() ) {
						if(file.exists()){
							result = new Jsr199ClasspathDirectory(file);
							if( !result.isContentDynamic() ){
								// Don't cache directories when content is not static
								pathCache.put( pathName, result );
							}
						}
					} else {
						result = Jsr199ClasspathJar.getInstanceFor(file);
						if ( result != null )
							pathCache.put( pathName, result );
					}
				}
			}
			else
			{
				// use canonical type of pathname
				String theKey = convertPathSeparators(pathName);

				// Local paths are looked up under the separator-normalized key.
				result = pathCache.get(theKey);
				if( result == null )
				{
					File file = new File( theKey );
					if ( file.isDirectory() )
					{
						if(file.exists()){
							result = new Jsr199ClasspathDirectory(file);
							if( !result.isContentDynamic() ){
								// Don't cache directories when content is not static
								pathCache.put( pathName, result );
							}
						}
					}
					else
					{
						result = Jsr199ClasspathJar.getInstanceFor(file);
						if ( result != null )
							pathCache.put( theKey, result );
					}
				}
			}
		}
		// Checking identity in aPathsUsed keeps one cached element from appearing twice across the
		// lists built with the same set.
		if( result != null && !aPathsUsed.contains(result)){
			aPathsUsed.add(result);
			aPathList.add(result);
		}
	}


	/**
	 * Returns the first non-null match from the elements. A PRBootstrapRuntimeException from any
	 * element prints its cause and ends the whole search with null.
	 */
	private JavaFileObject getFile( Iterable<? extends Jsr199ClasspathElement> aElements, String aNormalizedFileName, JavaFileObject.Kind aKind ) throws IOException
	{
		JavaFileObject answer = null;
		CpuTimer ioStart = null;
		try
		{
			// only time the lookup when debug logging is on
			if( oLog.isDebugEnabled() )
				ioStart = CpuTimerFactory.acquire();
			for( Jsr199ClasspathElement element : aElements ){
				try{
					answer = element.getFile(aNormalizedFileName, aKind);
					if( answer != null ){
						return answer;
					}
				}
				catch(PRBootstrapRuntimeException e){
					e.getCause().printStackTrace();
					return null;
				}
			}
		}
		finally
		{
			if( ioStart != null )
			{
				// Elapsed time is added to the find-class timer only while stats exist; the start
				// timer is released either way.
				if( oLog.isDebugEnabled() && mStats != null )
				{
					// get the end viewpoint (returned stamp) and accumulate
					CpuTimer ioEnd = CpuTimerFactory.acquire();
					mStats.findClassTimer.accumulate( ioEnd, ioStart );
					CpuTimerFactory.release( ioEnd );
				}
				CpuTimerFactory.release( ioStart );
			}
		}

		return answer;
	}


	/**
	 * Looks up by the location's name, so custom locations created by name match the same key;
	 * null means the location is unknown.
	 */
	private Iterable<? extends Jsr199ClasspathElement> getLocation(Location location)
	{
		if( mLocations == null )
			return null;
		return mLocations.get(location.getName());
	}

	/**
	 * Turns dots and backslashes into slashes, so java.lang.String becomes java/lang/String;
	 * existing slashes and all other characters stay as they are.
	 */
	protected static String normalizeDelimitersToSlash( String className )
	{
		char[] classNameChars = className.toCharArray();
		int max = classNameChars.length;
		for( int i = 0; i < max; i++ )
		{
			switch( classNameChars[i] )
			{
				case '.':	classNameChars[i] = '/';	break;
				case '\\':	classNameChars[i] = '/';	break;
			}
		}

		return new String( classNameChars );
	}

	/**
	 * The reverse mapping: com/x\Foo becomes com.x.Foo.
	 */
	protected static String normalizeDelimitersToDot( String className )
	{
		char[] classNameChars = className.toCharArray();
		int max = classNameChars.length;
		for( int i = 0; i < max; i++ )
		{
			switch( classNameChars[i] )
			{
				case '/':	classNameChars[i] = '.';	break;
				case '\\':	classNameChars[i] = '.';	break;
			}
		}

		return new String( classNameChars );
	}

	// An output location may only have one path
	protected void setLocation(javax.tools.JavaFileManager.Location location, Iterable<? extends Jsr199ClasspathElement> path) throws IOException
	{
		// A null path is ignored and leaves any earlier entry for the location in place.
		if( path != null )
		{
			if( location.isOutputLocation() )
			{
				int count = 0;
				for( Iterator<? extends Jsr199ClasspathElement> iterator = path.iterator(); iterator.hasNext(); )
				{
					iterator.next();
					++count;
				}
				if( count != 1 )
					throw new IllegalArgumentException( "output location can only have one path" );
			}
			mLocations.put(location.getName(), path);
		}
	}

	/**
	 * True as soon as one element claims the package. An element that fails with
	 * PRBootstrapRuntimeException is reported and skipped, so the result rests on the remaining
	 * elements.
	 */
	public boolean isPackage(javax.tools.JavaFileManager.Location aLocation, String aQualifiedPackageName)
	{
		Iterable<? extends Jsr199ClasspathElement> elements = getLocation( aLocation );
		if( elements == null )
			throw new IllegalArgumentException( "Unknown location : " + aLocation );

		boolean result = false;

		for( Jsr199ClasspathElement element : elements )
		{
			try
			{
				result = element.isPackage( aQualifiedPackageName );
				if( result ){
					break;
				}
				else{
					continue;
				}

			}
			catch(PRBootstrapRuntimeException e)
			{
				e.getCause().printStackTrace();
				continue;
			}
		}

		return result;
	}
	
	/**
	 * Custom location created by name; the constructor maps it to an empty list, so it is known
	 * but holds nothing.
	 */
	static private final Location gPegaFMLocation = StandardLocation.locationFor("PEGAFM");
	static private final JavaFileObject gDummyFileObject;
	static {
		URI uri = URI.create("file:///dummy_file_marker_for_ispackage.class");
		gDummyFileObject = new Jsr199JavaFileSource(uri, null);
	}
	
	/**
	 * Computed on first use from the newest source version this compiler knows; anything later
	 * than RELEASE_8 counts as Java 9 or higher.
	 */
	private static Boolean isJava9OrHigher = null;
	public static boolean isJava9OrHigher(){
		if (isJava9OrHigher == null){
			isJava9OrHigher = javax.lang.model.SourceVersion.latest().compareTo(SourceVersion.RELEASE_8)>0;
		}

		return isJava9OrHigher;
	}
	
	/**
	 * Maps class-file names such as java/lang/Foo.class to a byte transform that drops the class,
	 * narrows named public methods, or passes the bytes through. Names with no entry pass through
	 * unchanged.
	 */
	public static final class Filter implements BiFunction<String, byte[], byte[]> {

		Map< String, Function< byte[], byte[] > > inaccessibleElements = new HashMap<>();

		Filter( AnnotatedElement[] inaccessibleElements ) {

			// Method names are gathered per class file, so one rewriter covers all listed methods
			// of that class.
			Map< String, Collection< String > > inaccessibleElementCollectors = new HashMap<>();

			for (AnnotatedElement object : inaccessibleElements) {

				String className = AccessibleElementFunctions.CLASS_NAME.apply(object);
				// Elements whose class name comes back empty are skipped.
				if (!className.isEmpty()) {

					// Get file name by class name
					className = className.replace('.', '/') + ".class";

					Collection<String> collector = inaccessibleElementCollectors.computeIfAbsent(className, it -> new HashSet<>());
					addToPredicate(object, collector);

					// Only the first element seen for a class file picks its handler. A method
					// handler reads the shared collector when it runs, so methods listed later for
					// the same class are still narrowed.
					this.inaccessibleElements.computeIfAbsent(className, it -> createHandlerFunction(object, collector));
				}
			}
		}

		private static byte[] doNothing(byte[] byteArray)
		{
			return byteArray;
		}

		/**
		 * Returning null makes the class look absent to getClassBytes.
		 */
		private static byte[] empty(byte[] byteArray)
		{
			return null;
		}

		private static void addToPredicate( AnnotatedElement object, Collection<String> elements )
		{
			if ( object instanceof Method)
			{
				elements.add(((Method) object).getName());
			}
		}

		/**
		 * Method elements get an ASM rewrite, Class elements hide the whole class, and anything
		 * else leaves the bytes alone.
		 */
		private static Function<byte[], byte[]> createHandlerFunction(AnnotatedElement object, Collection<String> elements) {

			if (object instanceof Method) {
				return byteArr -> {
					ClassReader reader = new ClassReader(byteArr);
					// Passing the reader lets the writer copy unchanged parts of the class
					// directly. Flag 0 means no frames or maxima are recomputed, and only access
					// flags change.
					ClassWriter writer = new ClassWriter(reader, 0);
					reader.accept(new RestrictAccessToMethodVisitor(methodName -> elements.contains(methodName), writer), 0);
					return writer.toByteArray();
				};
			} else if (object instanceof Class) {
				return Filter::empty;
			} else {
				return Filter::doNothing;
			}
		}

		/**
		 * Rewrites the access flags of every method whose name the predicate accepts, including
		 * all overloads of that name.
		 */
		private static final class RestrictAccessToMethodVisitor extends ClassVisitor {

			final Predicate methodNameToHide;

			RestrictAccessToMethodVisitor( Predicate<String> predicate, ClassVisitor cv ) {

				super(Opcodes.ASM7, cv);
				this.methodNameToHide = predicate;
			}

			@Override
			public MethodVisitor visitMethod(int access, String name,
					String desc, String signature, String[] exceptions)
			{
				// Only public methods change: public static (0x0009) becomes protected static
				// (0x000C), while private, package and already-protected methods pass through as
				// they are.
				if (this.methodNameToHide.test(name)){
					// make protected
					if ((access & Opcodes.ACC_PUBLIC) != 0)
						access = (access & ~Opcodes.ACC_PUBLIC) | Opcodes.ACC_PROTECTED;
				}

				// Every method, changed or not, is forwarded, so the class keeps all its members.
				return cv.visitMethod(access, name, desc, signature, exceptions);
			}
		}

		@Override
		public byte[] apply( String className, byte[] byteArray ) {

			// Names that are not listed fall back to doNothing.
			return this.inaccessibleElements.getOrDefault(className, Filter::doNothing).apply(byteArray);
		}
	}
}
