/*
 * Serves classes and resources from one directory on disk. A non-dynamic lookup first checks a
 * per-package cache of directory listings, which directoryList fills lazily and in which misses
 * are stored as a sentinel. Only after that check is the file opened and read whole into a
 * ResourceEntry. A dynamic directory skips the listing check and admits only two fixed package
 * prefixes or the interesting packages. After cleanup, the path and cache are null and lookups
 * cannot be served.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBaseLogger;
import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * This implementation of a PRClasspath entry is needed so that our ClassLoader
 * can find classes in a directory. As a directory lookup is significantly more
 * expensive then a local cached data structure.
 */
public class PRClasspathDirectory extends PRClasspathElement
{
	private static final String VERSION = "$Id: PRClasspathDirectory.java 128996 2015-03-23 14:24:29Z CGreen $";
	private static final AppServerBaseLogger	oLog									= new AppServerBaseLogger( PRClasspathDirectory.class );
	/**
	 * This sentinel is stored in mDirectoryCache for packages known to be missing. It is compared
	 * by identity, which tells a cached miss apart from an uncached package, where get returns
	 * null.
	 */
	private static final String[]           gMissingPackageHolder = new String[1];
  /**
   * After the public constructor this always ends with a separator, so mPath plus a relative name
   * forms a full path.
   */
  protected String                        mPath;
  private File                            mFile;
  private URL                             mCodeBase;
  private Map                             mDirectoryCache;
  /**
   * When true, findResource checks the disk directly instead of the cached listings, which would
   * miss files created after they were taken.
   */
  protected boolean                       mIsContentDynamic;
  protected Set                           mInterestingPackages;

  /**
   * This constructor leaves the path, file, code base and directory cache null. Only the
   * interesting-package set is initialised.
   */
  protected
  PRClasspathDirectory( String aName )
  {
		super( aName );
		setInterestingPackages( null );
  }
    
  /**
   * Construct a new classpath entry for this directory.
   */
  public
	PRClasspathDirectory( String aName, File aDirectory )
	{
	  super( aName );
	  mFile = aDirectory;
	  mPath = aDirectory.getAbsolutePath();
	  // We want to use this cached version for path lookups, so go ahead and add the path separator to it
	  if ( !mPath.endsWith( File.separator ))
    	mPath += File.separator;
	  try
	  {
      // On failure the code base stays null, and every entry returned then carries a null
      // codeBase.
      mCodeBase = getURL( mFile, false );
		}
		catch(MalformedURLException e)
		{
			oLog.error("Problem creating URLS for resource", e);
		}
    mDirectoryCache = new HashMap();
    mIsContentDynamic = mPath.indexOf( "PRGenClasses" ) >= 0;
    setInterestingPackages( null );
	}
	
	/**
	 * Delete the cache of this directory.
	 */
	@Override
	public void
	cleanup()
	{
		mPath = null;
		mFile = null;
		if(mDirectoryCache != null)
		{
			mDirectoryCache.clear();
			mDirectoryCache = null;
		}
	}
    
  /* ------------------------------------------------------------------------ */
  /*                           Helper methods                                 */
  /* ------------------------------------------------------------------------ */  
  public Set
  getInterestingPackages()
  {
		return mInterestingPackages;
  }
  
  public void
  setInterestingPackages( Set aInterestingPackages )
  {
    // A null argument becomes an empty set, so the contains call in findResource never meets null.
    mInterestingPackages = aInterestingPackages == null ? new HashSet() : aInterestingPackages;
  }
    
  public boolean
  getIsContentDynamic()
  {
		return mIsContentDynamic;
  }
  
  public void
  setIsContentDynamic( boolean aValue )
  {
    // This is an OR-assignment: once the directory is dynamic, passing false cannot turn that off.
    mIsContentDynamic |= aValue;
  }  
  
  /* ------------------------------------------------------------------------ */
  /*                          Resource Loading                                */
  /* ------------------------------------------------------------------------ */
	@Override
	public ResourceEntry
	findResource( String aPackageName, String aName, String aFSName )
	{
    if ( mIsContentDynamic )
    {
  		if ( !aPackageName.startsWith( "com/belvarex/generated" ) && !aPackageName.startsWith( "PegaCORBA" ) && !mInterestingPackages.contains( aPackageName ))
  		  return null;
    }
	  else
	  {
  		if ( !isPackage( aPackageName ))
  			return null;
  	    int pkglen = aPackageName.length();
        // For example, package "a/b" and name "a/b/C.class" give pkglen 3 and substring(4), which
        // is "C.class". In the default package the whole name is used.
        String resNameOnly = aName.substring(pkglen == 0 ? 0 : pkglen + 1);
        boolean fileExists = doesFileExist(resNameOnly, aPackageName);
        if (!fileExists)
          return null;
	  }
		// aFSName already uses the platform separator, so it is appended to mPath unchanged.
		File theClass = new File( mPath + aFSName );
		if ( theClass.exists() )
		{
			try
			{
        ResourceEntry entry = new ResourceEntry();
        InputStream is = null;
        byte[] binaryContent = null;
        entry.source = getURI( theClass );
        entry.codeBase = mCodeBase;
        entry.lastModified = theClass.lastModified();

        // A directory yields an entry with its source and timestamp but no binary content.
        if(theClass.isDirectory()){   
          return entry;
        } else {
          // The buffer is sized from the length at this moment. The loop stops when the buffer is
          // full, because a zero-length read returns 0, or at end of stream.
          binaryContent = new byte[(int) theClass.length()];
          is = new FileInputStream(theClass);

          int pos = 0;
          while(true){
            int n = is.read(binaryContent,pos,binaryContent.length - pos);
            if(n <= 0)
                break;
            pos += n;
          }
          is.close();
        }
        entry.binaryContent = binaryContent;
				return entry; 
			}
			catch ( Exception e )
			{
				// Any failure while reading is printed and falls through to the null return.
				e.printStackTrace();
			}
		}
    return null;
	}

	@Override
	public void
	augmentResourceList( Vector aResources, String aName )
	{
      	// Unlike findResource, there is no package-listing check here, only a direct existence
      	// test, and malformed URLs are silently left out.
      	File theClass = new File( mPath + aName );
      	if( theClass.exists() )
        {
        	try
        	{
	        aResources.add( getURI( theClass ));
	      }
        catch( MalformedURLException e )
        {
        }
      }	
	}

	@Override
	public URL
	getURL() throws MalformedURLException
	{
		return getURL( mFile, true );
	}
    
  public File
  getFile()
  {
		return mFile;
  }

  private boolean
  isPackage( String qualifiedPackageName )
  {
    return directoryList( qualifiedPackageName ) != null;
  }
  
  private String[]
  directoryList( String qualifiedPackageName )
  {
    String[] dirList = null;
    // The lock covers only the map access, so two threads can list the same directory at once; the
    // later put wins.
    synchronized(this.mDirectoryCache)
    {
      dirList = (String[])mDirectoryCache.get( qualifiedPackageName );
    }
    if(dirList == gMissingPackageHolder)
    {
      return null;
    }
    if(dirList != null) return dirList;
    
    // The default entry is the miss sentinel, which is cached unless the directory exists and
    // passes the case check.
    String[] dirEntry = gMissingPackageHolder;
    File dir = new File( mPath + qualifiedPackageName );
    if( dir != null && dir.isDirectory() )
    {
      int index = qualifiedPackageName.length();
      int last = qualifiedPackageName.lastIndexOf( '/' );
      // This scans the last segment backwards for an upper-case letter. For "com/Foo", last is 3
      // and the scan stops at index 4 on 'F', so "Foo" must appear exactly in the listing of
      // "com". That string comparison makes case count even where the file system ignores it.
      // All-lower-case segments end with index equal to last and skip the check.
      while( --index > last && !Character.isUpperCase( qualifiedPackageName.charAt( index )))
        ; // do nothing
      // A last segment with an upper case letter must exist as an entry of its parent directory
      boolean exists = true;
      if ( index > last )
      {
        if(last == -1)
        {
          // A single-segment package has the directory root as its parent, which is listed under
          // the empty package name.
          exists = doesFileExist(qualifiedPackageName, "");
        }
        else
        {
          String packageName = qualifiedPackageName.substring( last+1 );
          String parentPackage = qualifiedPackageName.substring( 0, last );
          exists = doesFileExist(packageName, parentPackage);
        }
      }
          
      if(exists)
      {
        dirList = dir.list();
        // list() returns null on an I/O error. An empty array keeps the package recorded as
        // present but empty rather than missing.
        if(dirList == null) dirList = new String[0];
        dirEntry = dirList;
      }
    }
    synchronized(this.mDirectoryCache)
    {
      mDirectoryCache.put(qualifiedPackageName, dirEntry);
    }
    return dirList;
  }

  private boolean
  doesFileExist(String fileName, String qualifiedPackageName)
  {
    // This recurses through directoryList into the parent package for each upper-case segment.
    // Every level's result is cached.
    String[] dirList = directoryList(qualifiedPackageName);
    if(dirList == null)
    {
      return false;
    }
    // An empty name asks only whether the package directory itself exists.
    if(fileName.equals(""))
    {
      return true;
    }
    int i = dirList.length;
    while(--i >= 0)
    {
      if(fileName.equals(dirList[i]))
      {
        return true;
      }
    }
    return false;
  }
}
