package com.lanritec.jsr199;

import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.PegaJdbcURLConnection;
import com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs.PRClasspath;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRBootstrapIOException;
import com.lanritec.belvarex.pub.PRBootstrapRuntimeException;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.tools.JavaFileObject;

/**
   Implement a classpath location for a Pega database Resources table.
*/
public class Jsr199ClasspathJDBC extends Jsr199ClasspathElement 
{
  static private final String VERSION = ModuleVersion.register("$Id: Jsr199ClasspathJDBC.java 192066 2016-05-10 19:27:12Z DevUserOne $");
  
  static private final Object missingPackageHolder = new Object();
  
  private final String mFullName;

  // This is the underlying low-level mediator for reading resource entries.
  final private PegaJdbcURLConnection mMediator;
  
  /**
   This is used to keep track of the folders that aren't available on this path, so that we can optimize away other requests. 
   Type is Hashtable<String, Object>, with only missingPackageHolder constants retained in the Hashtable.
  */
  private final Hashtable<String, Object> mDirectoryCache;
  
  private final boolean mAllowPRPrivate;

  /* Flag for whether this classpath is writable, i.e. holds generated classes */
  private final boolean mIsPRGenClasses;
  
  /**
   Special cache for classes that are disallowed on this path.  An example is when 
   attempting to load a protected Pega visible class from a rule assembly. 
  */
  private final Hashtable<String, Object> mDisallowedClasses;

  private final Jsr199ClasspathCache mCache;
  
  /**
   * Builds a classpath element over a JDBC resource URL; the element holds generated classes only
   * when the connection reports output enabled.
   */
  public Jsr199ClasspathJDBC(URL aURL, boolean aAllowPRPrivate)
  {
    mFullName = aURL.toString();
    mAllowPRPrivate = aAllowPRPrivate;
    boolean writable = false;
    PegaJdbcURLConnection mediator = null;
    try
    {
      // Any URL given here must open to a PegaJdbcURLConnection, or the cast throws. On
      // IOException the mediator stays null and the element is read-only.
      mediator = (PegaJdbcURLConnection) aURL.openConnection();
      if( mediator.getDoOutput() ) { writable = true; }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    mMediator = mediator;
    // Look for a cached classpath for this location.
    Jsr199ClasspathCache cache = Jsr199ClasspathCache.getCache(mFullName);
    
    // If this is our first time here, then this entry hasn't been cached yet.
    // Register this JDBC URL with the cache, but leave the caches themselves null.
    if (cache == null)
    {
      // The JDBC location is registered with null package and classname caches, so code here never
      // reads those two caches.
      cache = Jsr199ClasspathCache.registerCache(mFullName, null, null);
    }
    
    mCache = cache;
    mIsPRGenClasses = writable;
    mDirectoryCache = new Hashtable<String, Object>();
    mDisallowedClasses = new Hashtable<String, Object>();
  }  // Jsr199ClasspathJDBC 
  
  public void close()
  {
    mDirectoryCache.clear();
  }
  
  public String toString()
  {
    return "Classpath " + (mAllowPRPrivate ? "(with prprivate.jar) " : "") + "for jdbc " +  mFullName;
  }
  
  /**
   * Delegates entirely to the mediator; no local cache is consulted.
   */
  public boolean isResourcePotentiallyOnPath( String aFullyQualifiedName )
  {
    return mMediator != null && mMediator.isResourcePotentiallyOnPath(aFullyQualifiedName);
  }
  
  /**
   * Returns the class bytes for a slash-separated resource name, or null when the name is filtered
   * out, not found, or disallowed.
   */
  public byte[] getByteContent( String aFullyQualifiedName ) 
  {
    // A writable (generated classes) path only serves names under com/belvarex/generated/ that
    // contain an underscore. For example, com/belvarex/generated/Foo is rejected before any
    // database read.
    if( mIsPRGenClasses ) {
      if( !aFullyQualifiedName.startsWith("com/belvarex/generated/") ) {
        return null;
      }
      if( aFullyQualifiedName.indexOf('_') == -1 ) {
        return null;
      }
    } else {
      // Names found earlier to come from a non-accessible jar are rejected without another read,
      // unless private access is allowed.
      if( ! mAllowPRPrivate && mDisallowedClasses.containsKey(aFullyQualifiedName) ) { return null; }
    }
    byte[] content = null;
    // First, see if there's a cached version of this class that we can use, 
    // as long as the content caching is not disabled from the classpath.
    if (mCache.mBinaryContentCache != null && mCache.mBinaryContentCache.containsKey(aFullyQualifiedName))
    {
      content = mCache.mBinaryContentCache.get(aFullyQualifiedName);
      mCache.mCacheHits.incrementAndGet();
    }
    else
    { 
      if( null == mMediator ) { return null; }
      ResourceEntry entry = null;
      try {
        entry = mMediator.readBestEntry(0,aFullyQualifiedName);
      } catch( PRBootstrapIOException ioe ) {
        // A read failure is rethrown unchecked, so callers see an exception rather than a null
        // "not found".
        throw new PRBootstrapRuntimeException(ioe); // rethrow as a runtime exception
      }
      if( null == entry ) { return null; } // the resource is not on the classpath
      String path = entry.source.getPath();
      // The disallowed verdict is remembered per name, so the path check runs once per class.
      if( ! mAllowPRPrivate && PRClasspath.isNonAccessibleJarDuringRuleCompilation(path,true,false) ) {
        mDisallowedClasses.put(aFullyQualifiedName, missingPackageHolder);
        return null;
      }
      content = entry.binaryContent;
      // Generated class content is not cached.
      if( ! mIsPRGenClasses ) {
        // Then, cache the content if caching is enabled.
        if (mCache.mBinaryContentCache != null && !mCache.mBinaryContentCache.containsKey(aFullyQualifiedName))
        {
          mCache.mBinaryContentCache.put(aFullyQualifiedName, content);
        }
      }
    }
    return content;
  }
     
  /**
   * Reads the full content only to test for existence. The returned file object reads the content
   * again later through getByteContent.
   */
  public JavaFileObject getFile(String aClassName, JavaFileObject.Kind aKind) throws IOException
  {
    byte[] content = getByteContent(aClassName);
    
    if (content != null)
    {
      return new Jsr199JavaFileClass(URI.create("file:///" + aClassName), aKind, this, aClassName);
    }
    
    return null;
  }
  
  // Lists the entries of the given package.  When the package has no entries
  // of its own, a recursive listing takes the entries of its subpackages.
  protected void collectAllMatchingFiles(
    String normalizedPackageName, Set<JavaFileObject.Kind> kinds, boolean recurse,
    ArrayList<JavaFileObject> collector ) throws IOException
  {
    try {
      if( null == mMediator ) { return; }
      List<URL> allEntries = mMediator.listEntries( null, normalizedPackageName );
      String under = null;
      if( null == allEntries && recurse ) {
        // every entry of the path (no package given), those below the package kept
        allEntries = mMediator.listEntries( null, null );
        under = normalizedPackageName.length() == 0 ? "" : normalizedPackageName + "/";
      }
      if( null != allEntries ) {
        for( URL u : allEntries ) {
          String path = u.getPath();
          int pos = path.indexOf("!/");
          if( pos >= 0 ) { path = path.substring(pos+2); }
          if( "".equals(path) ) { continue; } // no name
          if( under != null && !path.startsWith(under) ) { continue; }
          JavaFileObject.Kind kind = Jsr199FileManager.getKind(path);
          if( kinds.contains( kind ) ) {
            JavaFileObject file = getFile(path, kind);
            if( file != null ) { collector.add(file); }
          }
        }
      }
      // else: no list of files for the specified package name.
    } catch( PRBootstrapIOException e ) {
      throw new IOException(e);
    }
  }
    

  /**
   * For the writable path the answer comes from fixed name rules alone, with no database access.
   * Only com, com/belvarex, com/belvarex/generated and its lowercase-last-segment,
   * underscore-free subpackages count as packages.
   */
  public boolean isPackage( String qualifiedPackageName )
  {
    
    boolean ispresent = false;
    
    if( mIsPRGenClasses ) {
      
      // Pega generated classes.
      String dirQueue = qualifiedPackageName;
      if( dirQueue.equals("com") ) {
        ispresent = true;
      } else {
        if( dirQueue.equals("java") )  {
          ispresent = false;
        } else {
          if( dirQueue.equals("com/belvarex") ) {
            ispresent = true;
          } else {
            if( dirQueue.equals("com/belvarex/generated") ) {
              ispresent = true;
            } else {
              if( dirQueue.startsWith("java/") ) {
                ispresent = false;
              } else {
                if( ! dirQueue.startsWith("com/belvarex/generated/") ) {
                  ispresent = false;
                } else {
                  if( dirQueue.indexOf('_') != -1 ) {
                    ispresent = false; // packages would not contain _
                  } else {
                    // A last segment starting with an uppercase letter is taken as a class name.
                    // For example, com/belvarex/generated/Foo is not a package.
                    ispresent = true;
                    int pos = dirQueue.lastIndexOf('/');
                    if( pos >= 0 && pos+1 < dirQueue.length() ) {
                      char ch = dirQueue.charAt(pos+1);
                      if( Character.isUpperCase(ch) ) {
                        ispresent = false; // do not create packages for the classes.
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      return ispresent;
    } else {
      // A known-missing package skips the database query; only negative answers are ever cached.
      Object dirMarker = mDirectoryCache.get(qualifiedPackageName);
      if( dirMarker == missingPackageHolder || null == mMediator ) {
        ispresent = false;
      } else {
        try {
          ispresent = mMediator.isPackagePresent(qualifiedPackageName);
        } catch( PRBootstrapIOException ioex ) {
          ioex.printStackTrace();
          // A lookup failure reports "not a package" without caching that answer, so a later call
          // retries.
          return false;
        }
      }
    }
    if( false == ispresent ) {
      mDirectoryCache.put(qualifiedPackageName,missingPackageHolder);
    }
    return ispresent;
  }

  public String getName()
  {
    return mFullName;
  }
  
  /**
   * Two elements are equal only when the URL and the private-access flag both match, since the
   * flag changes which classes are served.
   */
  public boolean equals(Object aA)
  {
    if ((aA instanceof Jsr199ClasspathJDBC) &&
        (mFullName.equals((((Jsr199ClasspathJDBC)aA).getName()))) &&
        (mAllowPRPrivate == (((Jsr199ClasspathJDBC)aA).mAllowPRPrivate)))
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  public int hashCode()
  {
    // Adds the flag so the hash stays consistent with equals.
    return mFullName.hashCode() + (mAllowPRPrivate ? 1 : 0);
  }

}
