package com.lanritec.jsr199;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.tools.JavaFileObject;

public class Jsr199ClasspathJar extends Jsr199ClasspathElement 
{
  static private final String VERSION = ModuleVersion.register("$Id: Jsr199ClasspathJar.java 107358 2014-10-03 19:03:28Z DevUserTwo $");
  
  private static final byte[] gEmptyBytes = new byte[0];

	private final String mFullName;
  
	private final File mFile;

  // Exactly one of these two fields will be set at any time
  private final PRFile mZipReference;
	private final ZipFile mZipFile;

	private final Jsr199ClasspathCache mCache;

	private char[] normalizedPath;

	/**
	 * Accepts a File or a PRFile; any other type, or a zip/IO error while opening, yields null
	 * instead of an exception.
	 */
	protected static Jsr199ClasspathJar getInstanceFor( Object aFile )  {
		
		Jsr199ClasspathJar result = null;
		
		// Use a temporary local, and only assign to mZipFile when we are happy it is valid
		JarFile jfile = null;
		JarInputStream jstream = null;
		
		try {
			// The JarFile stays open inside the instance and is closed by close(). Only the stream
			// used for PRFile is closed here.
			if (aFile instanceof File) {					
				jfile = new JarFile((File)aFile);
				result = new Jsr199ClasspathJar((File) aFile, jfile);
			} else if (aFile instanceof PRFile) {
				jstream = new JarInputStream(new PRInputStream((PRFile) aFile));
				result = new Jsr199ClasspathJar((PRFile) aFile, jstream);
			}
		} catch( ZipException zipex ) {
			// Ignore. 
		} catch( IOException e ) {
		  /*ignore*/
		} finally { // Really, just close the JarInputStream
			if( null != jstream ) {
			  try { jstream.close(); } 
			  catch (IOException e) { /*ignore*/ }
		  }
		}
		return result;
  }

	// Instances should ONLY be created by getInstanceFor
	private Jsr199ClasspathJar( File aFile, ZipFile aZipFile ) throws IOException {
		mFile = aFile;
    mZipFile = aZipFile;
    mZipReference = null;

    String name = null;
		try { name = mFile.getCanonicalPath(); }
		catch( IOException e ) { name = mFile.getAbsolutePath(); }

		mFullName = name.replace(File.separatorChar, '/');
    
    // Look for a cached classpath for this jar archive.
    Jsr199ClasspathCache cache = Jsr199ClasspathCache.getCache(mFullName);
    
    // The index is built fully in locals before registration, so a registered cache is always
    // complete.
    if (cache == null)
    {
      // If this is new jar, scan it for its content
      // Use a temporary classname & package caches, and only assign them to the registered cache 
      // when we are certain that they are fully populated.
      Hashtable<String, ArrayList<String>> packagesCache = new Hashtable<String, ArrayList<String>>();
      Set<String> classnameCache = new HashSet<String>();
      
      Enumeration<? extends ZipEntry> e = mZipFile.entries();
      while( e.hasMoreElements() ) {
        String fileName = e.nextElement().getName();
        String packageName;
        String typeName;
  
        int last = fileName.lastIndexOf('/');
        
        // An entry with no slash belongs to the default package "". A directory entry such as a/b/
        // has an empty type name and only registers package a/b.
        if( last < 0 ) {
          packageName = "";
          typeName = fileName;
        } else {
          packageName = fileName.substring(0,last);
          typeName = fileName.substring(last+1);
        }
        
        // Find or create a type list for the containing package, add the current type to it, if valid
        ArrayList<String> types = packagesCache.get(packageName);
        if(null == types) {
          types = new ArrayList<String>();
          packagesCache.put(packageName,types);
        }
        if( typeName.length() > 0 ) {
          types.add(typeName);
          classnameCache.add(fileName); // entire packagename for class names.
        }
        // Find or create each containing parent package level of the packageName
        last = packageName.lastIndexOf('/');
        // The loop condition > 0 means a name beginning with "/" never adds an empty top-level
        // package.
        while( last > 0 ) {
          packageName = fileName.substring(0,last); 
          if( packagesCache.containsKey(packageName) ) {
            break; // if we have already seen this packageName, then we have already visited all of the parents.
          }
          packagesCache.put(packageName, new ArrayList<String>(0)); // create an empty list of types for this package name
          last = packageName.lastIndexOf('/');
        }
      }
      
      cache = Jsr199ClasspathCache.registerCache(mFullName, packagesCache, classnameCache);
    }
      
    // at this point, cache should never be null
    mCache = cache;
	}

  /**
   * Same indexing as the File constructor, but read from a stream that this constructor consumes.
   * An IO error mid-scan still registers whatever was indexed so far.
   */
  private Jsr199ClasspathJar(PRFile aPRFile, ZipInputStream aStream) 
  {
    mFile = null;
    mZipFile = null;
    mZipReference = aPRFile;

    String name = null;
    try { name = mZipReference.getCanonicalPath(); }
    catch( IOException e ) { name = mZipReference.getAbsolutePath(); }

    mFullName = name.replace(File.separatorChar, '/');
    
    // Look for a cached classpath for this jar archive.
    Jsr199ClasspathCache cache = Jsr199ClasspathCache.getCache(mFullName);
    
    if (cache == null)
    {
      // If this is new jar, scan it for its content
      // Use a temporary classname & package caches, and only assign them to the registered cache 
      // when we are certain that they are fully populated.
      Hashtable<String, ArrayList<String>> packagesCache = new Hashtable<String, ArrayList<String>>();
      Set<String> classnameCache = new HashSet<String>();

      // The stream is consumed and closed here.
      ZipInputStream zisScanPackages = null;
      
      try 
      {
        zisScanPackages = aStream;
        
        ZipEntry zeFile = null;
        
        while( null != (zeFile = zisScanPackages.getNextEntry()) ) 
        {
          String fileName = zeFile.getName();
          String packageName;
          String typeName;
    
          int last = fileName.lastIndexOf('/');
          
          if( last < 0 ) {
            packageName = "";
            typeName = fileName;
          } else {
            packageName = fileName.substring(0,last);
            typeName = fileName.substring(last+1);
          }
          
          // Find or create a type list for the containing package, add the current type to it, if valid
          ArrayList<String> types = packagesCache.get(packageName);
          if(null == types) {
            types = new ArrayList<String>();
            packagesCache.put(packageName,types);
          }
          if( typeName.length() > 0 ) {
            types.add(typeName);
            classnameCache.add(fileName); // entire packagename for class names.
          }
          // Find or create each containing parent package level of the packageName
          last = packageName.lastIndexOf('/');
          while( last > 0 ) {
            packageName = fileName.substring(0,last); 
            if( packagesCache.containsKey(packageName) ) {
              break; // if we have already seen this packageName, then we have already visited all of the parents.
            }
            packagesCache.put(packageName, new ArrayList<String>(0)); // create an empty list of types for this package name
            last = packageName.lastIndexOf('/');
          }
        }
      } catch( FileNotFoundException e ) {
        // ignore
      } catch( IOException e ) {
        // ignore
      } finally { // Really, just close the JarInputStream
        if( null != zisScanPackages ) {
          try { zisScanPackages.close(); }
          catch (IOException e) { /*ignore*/ }
        }
      }

      cache = Jsr199ClasspathCache.registerCache(mFullName, packagesCache, classnameCache);
    }
      
    // at this point, cache should never be null
    mCache = cache;
  }
	
	public String toString() {
		return "Classpath for jar file " + mFullName;
	}
	
	public boolean isResourcePotentiallyOnPath( String aFullyQualifiedName )
	{
	  return mCache.mClassnameCache.contains( aFullyQualifiedName );
  }
	
	public JavaFileObject getFile(String aClassName, JavaFileObject.Kind aKind) throws IOException
	{
    if (!mCache.mClassnameCache.contains(aClassName))
    {
        return null;
    }
		
    return new Jsr199JavaFileClass(URI.create("file:///" + aClassName), aKind, this, aClassName);
  }

	/**
	 * Only names in the jar index are looked up; this avoids opening the archive for misses.
	 */
	public byte[] getByteContent( String aClassName )
	{
    if (!mCache.mClassnameCache.contains(aClassName))
    {
      return null;
    }
    byte[] content = null;
    // First, see if there's a cached version of this class that we can use, 
    // as long as the content caching is not disabled from the classpath.
    if (mCache.mBinaryContentCache != null && mCache.mBinaryContentCache.containsKey(aClassName))
    {
      content = mCache.mBinaryContentCache.get(aClassName);
      mCache.mCacheHits.incrementAndGet();
    }
    else
    {
      InputStream stream = null;
      ZipInputStream zipStream = null;
      
      try
      {
        // PRFile jars have no random access, so the whole archive is rescanned for each uncached
        // read. This content is not put in the binary cache.
        if( null != mZipReference ) {
          zipStream = new ZipInputStream(new PRInputStream(mZipReference));
  
          ZipEntry zeClass  = null;
          while( null != (zeClass = zipStream.getNextEntry()) ) {
            
            if( zeClass.getName().equals(aClassName) ) {
              // The entry size may be -1 when unknown; how that is handled is left to
              // getInputStreamAsByteArray.
              content = getInputStreamAsByteArray(zipStream, (int)zeClass.getSize());
            }
          }
          
        } else {
          ZipEntry ze = mZipFile.getEntry( aClassName );
          if( null != ze ) {
            stream = mZipFile.getInputStream( ze );
            if( null == stream ) { throw new IOException( "Invalid zip entry name : " + ze.getName() ); }
            content = getInputStreamAsByteArray(stream, (int)(ze.getSize()));
            // Then, cache the content if caching is enabled.
            if (mCache.mBinaryContentCache != null)
            {
              mCache.mBinaryContentCache.put(aClassName, content);
            }
          }
        }
      }
      catch (Exception e)
      {
        
      }
      finally
      {
        try
        {
          if( null != zipStream ) { zipStream.close(); }
          if( null != stream ) { stream.close(); }
        }
        catch (IOException e)
        {
          // ignore
        }
      }
    }
    
    return content;
	}

	public void close() {
		try {
      if( null != mZipFile )
        mZipFile.close();
		} catch( IOException e ) {
			// ignore
		}
	} 

	protected void collectAllMatchingFiles(
      String normalizedPackageName, 
      Set<JavaFileObject.Kind> kinds, boolean recurse,
      ArrayList<JavaFileObject> collector ) throws IOException {

    // When recursing, the given package and every package below it are included.
    if( recurse ) {
      for (String packageName : mCache.mPackagesCache.keySet()) {
        if (normalizedPackageName.length() == 0 || packageName.equals(normalizedPackageName)
            || packageName.startsWith(normalizedPackageName + "/")) {
          List<String> types = mCache.mPackagesCache.get(packageName);
          if (types != null) {
            for (String typeName : types) {
              JavaFileObject.Kind kind = Jsr199FileManager.getKind(typeName);
              if (kinds.contains(kind)) {
                collector.add(getFile(packageName.length() == 0 ? typeName : packageName + "/" + typeName,kind));
              }
            }
          }
        }
      }
    } else {
      List<String> types = mCache.mPackagesCache.get(normalizedPackageName);
      if (types != null) {
        for (String typeName : types) {
          JavaFileObject.Kind kind = Jsr199FileManager.getKind(typeName);
          if (kinds.contains(kind)) {
            collector.add(getFile(normalizedPackageName.length() == 0 ? typeName : normalizedPackageName + "/" + typeName,kind));
          }
        }
      }
    }
	}


	public boolean isPackage( String aQualifiedPackageName ) {
		return mCache.mPackagesCache.containsKey(aQualifiedPackageName);
	}
	
	public String getName()
	{
		return mFullName;
	}
	
	public boolean equals(Object aA)
	{
		if ((aA instanceof Jsr199ClasspathJar) &&
        (mFullName.equals((((Jsr199ClasspathJar)aA).getName()))))
		{
			return true;
		}
		else
		{
			return false;
		}
	} // equals

	public int hashCode()
	{
		return mFullName.hashCode();
	}
}
