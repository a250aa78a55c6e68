package com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBaseLogger;
import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;
import com.lanritec.belvarex.pub.PRBootstrapIOException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlException;
import java.util.Collections;
import java.util.Set;
import java.util.Vector;

/**
 * This object is an abstract representation of a piece of classpath. Resources
 * can be retrieved from it. This entity provides a common abstraction so that
 * the ClassLoader implementation can handle different types of resources in a 
 * single way.
 */
public abstract class PRClasspathElement
{
	private static final String VERSION = "$Id: PRClasspathElement.java 128996 2015-03-23 14:24:29Z CGreen $";
	private static final AppServerBaseLogger oLog = new AppServerBaseLogger( PRClasspathElement.class );
	protected String mName;
	protected String mShortName;

  /*
   * Construct a new classpath entry with the given name.
   */
  public
  PRClasspathElement( String aName )
  {
  	mName = aName;
  	// Short name is the part after the last platform separator, used only by toString.
  	int idx = mName.lastIndexOf( File.separatorChar );
  	if(idx > -1)
    {
      mShortName = mName.substring(idx+1);
    }
    else
    {
      mShortName = mName;
    }
	}
  
  /*
   * Get the name for the classpath element 'entry'.
   */
  public String 
  getName() 
  {
  	return mName;
  }
	
	/**
	 * Return the URL that identifies this classpath entry.
	 * The port is typically null for file URLs.
	 */
	protected URL
	getURL( File file, boolean encoded ) 
  throws MalformedURLException		
	{
		File realFile = file;
		try
		{
			// Canonical form is best effort; on I/O failure the file is used as given.
			realFile = realFile.getCanonicalFile();
		}
		catch(IOException e) {/* Do nothing */}
		catch(AccessControlException ace)
		{
		  // Security denials are not swallowed like I/O errors but printed and rethrown.
		  ace.printStackTrace();
		  throw ace;
		}
    if(encoded)
    {
      return getURI( realFile );
    }
    return
			realFile.toURI().toURL();
	}
	
	/*
	 * Returns a list of class names contained in the named jar; empty by default.
	 */
	public Set<String>
	listClassesInJar(String aJarName){
	  // Only element types backed by jars override this; others contribute nothing to
	  // listClassesInJar.
	  return Collections.emptySet();
	}
	
	/*
	 * Return the URL to use to load the resources der our server.
	 * The port is typically null for file URLs.
	 */
	protected URL
	getURI( File file ) 
  throws MalformedURLException
	{
		File realFile = file;
		try
		{
			realFile = realFile.getCanonicalFile();
		}
		catch(IOException e) {/* Do nothing */}
		return 
			realFile.toURI().toURL();
	}

	public abstract ResourceEntry
	findResource( String aPackageName, String aName, String aFSName )
  throws PRBootstrapIOException;

	public abstract void
	augmentResourceList( Vector aResources, String aName );

	public abstract URL
	getURL() 
  throws MalformedURLException;

	public abstract void
	cleanup();
	
	/**
	 * Returns the short name of the classpath element for debugging.
	 */
	@Override
	public String 
  toString()
  {
		return "Classpath element: " + mShortName;
  }

	@Override
	public boolean 
	equals(Object anObject) 
	{
		if ( this == anObject )
      return true;
    if ( anObject instanceof PRClasspathElement ) 
    {
			// Equality and hashCode use the name only, which is what lets PRClasspath detect
			// duplicates in its cache.
			return mName.equals( ((PRClasspathElement)anObject).mName );
    }
		return false;
	}

	@Override
	public int 
	hashCode() 
	{
		return mName.hashCode();
	}
}
