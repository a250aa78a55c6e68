package com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBaseLogger;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource;
import com.lanritec.belvarex.internal.bootstrap.phase2.PRBaseLoader;
import com.lanritec.belvarex.internal.bootstrap.phase2.PRBootstrapImpl;
import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;
import com.lanritec.belvarex.pub.PRBootstrapIOException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.AnnotatedElement;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * A PRClasspath is an abstraction of how a JVM finds classes and resources. Each
 * JVM will initially have a system class path and a list of extension class paths
 * that resources can be found in. Additionally a custom classloader can later 
 * add resource from other jars or directories to its local class path. This is
 * a common implementation so that PR's custom class loader can take advantage of
 * classpath abstractions.
 */
public class PRClasspath
{
	private static final String VERSION = "$Id: PRClasspath.java 203139 2016-07-12 21:04:50Z BWhite $";
	private static final AppServerBaseLogger	oLog		= new AppServerBaseLogger( PRClasspath.class );

  private PRClasspathElement[] mPathElements;
  private Map                  mPathCache;
  
  /** This property determines whether or not the PRPrivCommon jar is in the set of non-accessible or accessible jars in the compilation classpath. */
  public static final boolean ALLOW_PRPRIVCOMMON_DURING_RULE_COMPILATION = Boolean.valueOf(PRBootstrapDataSource.getBootstrapProperties().getProperty("com.lanritec.belvarex.bootstrap.PRClasspath.ALLOW_PRPRIVCOMMON_DURING_RULE_COMPILATION", "true"));

  /** This defines the list of jars that should not be accessed during rule compilation */
  private static final String[] inaccessibleRuleCompilationJars = {
	  "prprivate",
	  "prprivate-data",
	  "prprivate-deploy",
	  "prprivate-exec",
	  "prprivate-generation",
	  "prprivate-management",
	  "prprivate-monitor",
	  "prprivate-process",
	  "prprivate-search",
	  "prprivate-session",
	  "prprivate-updatemanager",
	  "prenginext",
	  "printegrext",
	  "printegrint",
	  "prinvokedyn",
	  "preplderived",
	  "prexprantlr4",
	  "pripricu2jdknvokedyn",
	  "prprivcommon",
	  "prsoapclient",
	  "prtyperesolver",
	  "prddl",
	  "prdirectstream",
	  "prresources",
	  "modules-bridge",
	  "core-assemblers",
	  "codegeneration"
  };
  
  /**
   * Filled once in the static block; stays empty if the lookups fail, so callers must accept a
   * zero-length array.
   */
  private static final AnnotatedElement[] inaccessibleJdkElements;
  static {
      AnnotatedElement[] jdkRestrictions = new AnnotatedElement[0];
      try {
          jdkRestrictions = new AnnotatedElement[]{
                  System.class.getMethod("exit", int.class),
                  Runtime.class.getMethod("exit", int.class)
          };
      } catch (NoSuchMethodException e) {
      }
       inaccessibleJdkElements = jdkRestrictions;
  }
  /**
   * Same names with ".jar" appended, for example "prddl" becomes "prddl.jar", used when callers
   * match full jar file names.
   */
  private static final String[] inaccessibleRuleCompilationJarsWithExt = Stream.of(inaccessibleRuleCompilationJars).map(s -> s + ".jar").toArray(String[]::new);
  
  /* ---------------------------------------------------------------------------- */
  /*                                Initialization                                */
  /* ---------------------------------------------------------------------------- */
  public PRClasspath()
  {
    mPathElements = new PRClasspathElement[0];
    mPathCache = new HashMap();
  }
  
  /* ---------------------------------------------------------------------------- */
  /*                                 Classpath Ops                                */
  /* ---------------------------------------------------------------------------- */
  /**
   * Add a path to the classpath by identifying it with a string. This method
   * allows us to add an entry to the path that that does not currently exist. This
   * might be the case if a bat-file executing java -cp <path> is creating the 
   * path entry for us. If such a path does not exist no additional error will be
   * report.
   */
  public PRClasspathElement
  addPath(String aName)
  {
    // May be null when the name is neither an existing directory nor a ".jar" file; the overload
    // below ignores null.
    PRClasspathElement cpelem = getClasspathElement(aName);
    addPath(cpelem);
    return cpelem;
  }
  
  /**
   * Add a path to the classpath. If the path has already been added as another entry 
   * in this classpath, then no additional entry will be created.
   */
  public void
  addPath(URL aBaseURL)
  {
    try
    {
      // Every URL added this way is treated as a database-backed element; a failure to read its
      // connection info is logged and the URL is skipped.
      PRClasspathElement cpelem = new PRClasspathJDBC(aBaseURL);
      addPath(cpelem);
    }
    catch(IOException ioe)
    {
      oLog.error("Problem getting JDBC connection info for classloading", ioe);
    }
  }
  
  
  /**
   * @param aJarName is not a path name nor a URL, it is only a jar name. If you're unsure what this means, then you probably don't
   *                 want to use this method.
   * @return the names of the classes found in that jar across all classpath elements
   */
  public Set<String>
  listClassesInJar(String aJarName){
	  // Union across all elements, so a class present in several elements appears once.
	  Set<String> tmpSet = new HashSet<String>();
	  for(PRClasspathElement element : mPathElements){
	    tmpSet.addAll(element.listClassesInJar(aJarName));
	  }
	  return tmpSet;
  }
  
  /**
   * Add a path to the classpath. If the path has already been added as another entry 
   * in this classpath, then no additional entry will be created.
   */
  public void
  addPath(PRClasspathElement cpelem)
  {
    if(cpelem == null) return;
    // Duplicate check relies on element equality, which compares names only, so two elements with
    // the same name are never both added.
    if(mPathCache.containsValue(cpelem))
    {
      return;
    }
    
    mPathCache.put(cpelem.getName(), cpelem);
    // The array is replaced rather than grown in place, so a reader iterating the old array keeps
    // a consistent snapshot.
    PRClasspathElement[] newElements = new PRClasspathElement[mPathElements.length+1];
    for(int i = 0; i < mPathElements.length; i++)
    {
      newElements[i] = mPathElements[i];
    }

    newElements[mPathElements.length] = cpelem;
    mPathElements = newElements;
  }
  
  /**
   * Returns a path element by identifying it with a String. 
   */
  public PRClasspathElement
  getExistingElement(String aName)
  {
    PRClasspathElement element = (PRClasspathElement)mPathCache.get(aName);
    if(element == null)
    {
      // Try with mixed separators
      String theKey = convertPathSeparators(aName);
      element = (PRClasspathElement)mPathCache.get(theKey);
    }
    return element;
  }
  
  /**
   * Returns the contents of the class path.
   */
  public List
  getElementList()
  {
    return Collections.unmodifiableList(Arrays.asList(mPathElements));
  }

  /* ---------------------------------------------------------------------------- */
  /*                              Candidate loading                               */
  /* ---------------------------------------------------------------------------- */
  /**
   * Attempts to find a resource in this classpath by examining the classpath in order.
   * @param aName the name of the resource to find. (with / as the package separator)
   * @return the resource entry, or null if it was not found.
   * @throws PRBootstrapIOException 
   */
  public ResourceEntry
  findResource(String aName) throws PRBootstrapIOException
  {
    // Lookup type 3 is the default used by the two-argument form; its meaning is defined by the
    // database element.
    return findResource(aName, 3);
  }
  
  /**
   * Attempts to find a resource in this classpath by examining the classpath in order.
   * @param aName the name of the resource to find. (with / as the package separator)
   * @param aLookupType a value indicating the type of lookup to perform.
   * @return the resource entry, or null if it was not found.
   * @throws PRBootstrapIOException 
   */
  public ResourceEntry
  findResource(String aName, int aLookupType) throws PRBootstrapIOException
  {
    return findResource(aName, aLookupType, false);
  }
  
  /**
   * Attempts to find a resource in this classpath by examining the classpath in order.
   * @param aName the name of the resource to find. (with / as the package separator)
   * @param aLookupType a value indicating the type of lookup to perform.
   * @return the resource entry, or null if it was not found.
   * @throws PRBootstrapIOException 
   */
  public ResourceEntry
  findResource(String aName, int aLookupType, boolean aAvoidDBRead) throws PRBootstrapIOException
  {
    int idx = aName.lastIndexOf('/');
    // A name with no '/' belongs to the default package, represented by an empty string.
    String packageName = idx == -1 ? "" : aName.substring(0, idx);
    
    boolean skipForLibRuf = false;
    // Skipping applies only to names directly inside com/belvarex/generated/, not its
    // subpackages: the last '/' must be the prefix's own trailing slash.
    if(PRBaseLoader.POPULATE_LIBRARY_IN_DB && PRBootstrapImpl.getAssembledClassesBaseURL() != null){
      int last = aName.lastIndexOf('/');
      String pref = "com/belvarex/generated/";
      if( aName.startsWith(pref) && last == ( pref.length() - 1 )) {
        skipForLibRuf = true;
      }
    }
        
    // Jar and database elements use '/' names; only plain directory elements get the platform file
    // name.
    String fsName = File.separatorChar == '/' ? aName : aName.replace('/', File.separatorChar );
    for(int i = 0, length = mPathElements.length; i < length; i++)
    {
      PRClasspathElement element = mPathElements[i];
      ResourceEntry answer = null;
      
      // Jar elements are also skipped for such names, leaving the database element as the only
      // source for them.
      if ( element instanceof PRClasspathJar ) {
        if ( !skipForLibRuf ) answer = ((PRClasspathJar)element).findResource(packageName, aName, aName);
        if(answer != null) 
          if(oLog.isDebugEnabled() && aName.startsWith("com/belvarex/generated")) oLog.debug("Class " + aName + " loaded from jar");
      } else if (element instanceof PRClasspathJDBC ) {
        answer = ((PRClasspathJDBC)element).findResource(packageName, aName, aLookupType, aAvoidDBRead);
        if(answer != null) 
          if(oLog.isDebugEnabled() && aName.startsWith("com/belvarex/generated")) oLog.debug("Class " + aName + " loaded from db");
      } else if ( !skipForLibRuf ) {
          answer = element.findResource(packageName, aName, fsName);
      }

      // First hit in classpath order wins, so element order decides which copy of a duplicated
      // resource is loaded.
      if(answer != null) return answer;
    }
    return null;
  }
    
  /**
   * Adds an URL for each possible entry of the specified resource in the classpath.
   * (Note: This method does not bother checking whether or not the classes are located by
   * the same ClassLoader instance. This could be a problem if the resources were
   * compiled in different versions and a different resource gets used than that produced
   * by locating one resource first.)
   * @param aName the name of the resource to find. 
   */
  public void
  augmentResourceList(Vector aResources, String aName)
  {
    // Unlike findResource, every element contributes, so the vector may gain several URLs for one
    // name.
    augmentResourceList(aResources, aName, 3);
  }
  
  /**
   * Adds an URL for each possible entry of the specified resource in the classpath.
   * (Note: This method does not bother checking whether or not the classes are located by
   * the same ClassLoader instance. This could be a problem if the resources were
   * compiled in different versions and a different resource gets used than that produced
   * by locating one resource first.)
   * @param aName the name of the resource to find. 
   */
  public void
  augmentResourceList(Vector aResources, String aName, int aLookupType)
  {
    String fsName = File.separatorChar == '/' ? aName : aName.replace('/', File.separatorChar );
    for(int i = 0, length = mPathElements.length; i < length; i++)
    {
      PRClasspathElement element = mPathElements[i];
      if ( element instanceof PRClasspathJar )
        element.augmentResourceList(aResources, aName);
      else if ( element instanceof PRClasspathJDBC )
        ((PRClasspathJDBC)element).augmentResourceList(aResources, aName, aLookupType);
      else
        element.augmentResourceList(aResources, fsName);
    }
  }
  
  /* ---------------------------------------------------------------------------- */
  /*                             Path Element Support                             */
  /* ---------------------------------------------------------------------------- */
  /**
   * Returns a list of URLs for this classpath.
   */
  public List
  getURLs()
  throws MalformedURLException
  {
    List theURLs = new ArrayList(mPathElements.length);
    for(int i = 0, length = mPathElements.length; i < length; i++)
    {
      // Throws on the first element whose URL cannot be formed; no partial list is returned.
      theURLs.add(mPathElements[i].getURL());
    }
    return theURLs;
  }
  
  /**
   * Deletes the cached resources for this classpath.
   */
  public void
  cleanup()
  {
    // After cleanup both fields are null, so any further call on this classpath throws
    // NullPointerException.
    for(int i = 0, length = mPathElements.length; i < length; i++)
    {
      mPathElements[i].cleanup();
    }
    if(mPathCache != null)
    {
      mPathCache.clear();
      mPathCache = null;
    }
    mPathElements = null;
  }
  
  /* ---------------------------------------------------------------------------- */
  /*                                  Utilities                                   */
  /* ---------------------------------------------------------------------------- */
  /**
   * Create a classpath element based on file or directory. Return null if there is
   * no such file or directory.
   */
  private PRClasspathElement
  getClasspathElement(String aName)
  {
    PRClasspathElement result = null;
    
    try
    {
      // The cache is consulted before touching the file system, so a known path never creates a
      // second element.
      String theKey = convertPathSeparators(aName);
      result = (PRClasspathElement)mPathCache.get(theKey);
      if(result == null)
      {
        File file = new File(theKey);
        // New elements are keyed by absolute path, while the cache lookup above used the converted
        // name as given.
        theKey = file.getAbsolutePath();
        if(file.isDirectory())
        {
          if(file.exists())
          {
            result = new PRClasspathDirectory(theKey, file);
          }
        }
        else
        {
          // Anything that is neither a directory nor named ".jar" yields null; I/O errors opening
          // the jar also yield null.
          String lcName = aName.toLowerCase();
          if(lcName.endsWith(".jar"))
          {
            result = new PRClasspathJar(theKey, file, new JarFile(file));
          }
        }
      }
    }
    catch(IOException ignore)
    {
    
    }
    return result;
  }
  
  /**
   * To make a path name "compatible" between Windows and Unix.
   */
  private static String
  convertPathSeparators(String path)
  {
    return File.separatorChar =='/'?path.replace('\\', '/'):path.replace('/', '\\');
  }
  
  /**
   * A jar is not accessible if it exists in the set of non-accessible jars. However, whether or not we throw a warning/error depends upon the usage.
   * 
   * @param jarInfo the jar info
   * @param useJarSuffix need to append a ".jar" suffix to the names in the list when performing a check
   * @param showErrors Whether or not the caller wants us to emit an error if we encounter a non-accessible jar
   * @return true if it is non-accessible; false otherwise
   */
  public static boolean isNonAccessibleJarDuringRuleCompilation(String jarInfo, boolean useJarSuffix, boolean showErrors){
	  // Matching is by substring, so any path or name containing a listed jar name counts as
	  // inaccessible.
	  boolean isNonAccessibleJar = isNonAccessibleJarInCompileClasspath(jarInfo, useJarSuffix);
	  
	  // Logging
	  if(isNonAccessibleJar && showErrors){
		  oLog.error("A rule is attempting to use a non-accessible jar during compilation. " 
				  + "Please contact GCS to help remove dependencies on non-accessible jars. " 
				  + "Attempted to use '"
				  + jarInfo);
		  
		  // Emit stack trace
              StringWriter sw = new StringWriter();
              PrintWriter pw = new PrintWriter(sw);
              Exception e;
              // The exception is thrown and caught only to capture the current call stack for the
              // log.
              try {
                  throw new Exception("Attempted to use a non-accessible jar. Please see stacktrace below.");
              } catch (Exception ex) {
                  e = ex;
              }
              e.printStackTrace(pw);
	          oLog.error(sw.toString());
	  }
	  
	  return isNonAccessibleJar;
  }

  /**
   * Whether or not a jar is inaccessible in the compilation classpath. Whether or not it is allowed in the compilation classpath depends upon the calling context
   * 
   * @param jarInfo the jar info
   * @param needsFileExtension need to append a ".jar" suffix to the names in the list when performing a check
   * @return true if it is non-accessible; false otherwise
   */
  public static boolean isNonAccessibleJarInCompileClasspath(String jarInfo, boolean needsFileExtension) {
      boolean isNonAccessibleJar = false;
      if (needsFileExtension){
          for(String entry : inaccessibleRuleCompilationJarsWithExt){
              isNonAccessibleJar |= (jarInfo.indexOf(entry) >= 0);
          }
      } else {
          for(String entry : inaccessibleRuleCompilationJars){
              isNonAccessibleJar |= (jarInfo.indexOf(entry) >= 0);
          }
      }
      
      // With the property true (the default), prprivcommon is allowed even though it is in the
      // list above; this overrides any other match in the same string.
      if(PRClasspath.ALLOW_PRPRIVCOMMON_DURING_RULE_COMPILATION && jarInfo.indexOf("prprivcommon") >= 0){
          isNonAccessibleJar = false;
      }
      return isNonAccessibleJar;
  } 
  
  /**
   * Determines whether a given classname corresponds to a non-accessible class in non-Platform customer projects 
   * that will require usage of non-accessible classes during rule compilation.
   */
  public static boolean
  isNonAccessibleClass(String aFullyQualifiedName){
	// Matches slash-separated class file paths with an "internal" segment under com/lanritec/platform,
	// for example "com/lanritec/platform/a/internal/B.class".
	return aFullyQualifiedName.matches("com\\/pega\\/platform\\/[\\/\\w]*\\/internal\\/[\\/\\w]*\\.class");  
  }
  
  public static AnnotatedElement[] inaccessibleJdkElements() {
      return PRClasspath.inaccessibleJdkElements;
  }
}
