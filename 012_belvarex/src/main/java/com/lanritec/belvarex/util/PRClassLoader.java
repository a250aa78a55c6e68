package com.lanritec.belvarex.util;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.InitialConfiguration;
import com.lanritec.belvarex.priv.ConfigFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.DumpContextError;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.storage.FileStorageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Permissions;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A {@link java.lang.ClassLoader} implementation that loads classes from its own list of
 * directory and JAR repositories.
 * <p>
 * The class loader may be initialized without any parameters; repositories are added
 * afterwards with {@link #addRepository(String)}.
 * <p>
 * Features include:
 * <ul>
 * <li>Package lookups that skip repositories which cannot contain the requested package.
 * 
 * <li>Repositories that can be added at run time.
 * 
 * <li>Lazy resolution with support for inner classes.
 * 
 * <li>Optionally tracks class file changes, and can reload class files that were compiled, etc.
 * 
 * <li>Optionally handles cascading dependencies and reloads all inner classes. 
 *
 * </ul>
 */
public final class PRClassLoader
  extends ClassLoader
{
  /** CVS version string. */
  public static final String VERSION = ModuleVersion.register("$Id: PRClassLoader.java,v 1.34 2006/04/26 21:10:16 builder Exp $");
  /** Copyright notice. */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  protected final static LogHelper oLog = new LogHelper( PRClassLoader.class );

  /** classLoader debug flag: none. */
  private int mDebug = 0;
  /** classLoader debug flag: track reloaded class changes. */
  private final static int DEBUG_CHANGES    = 1;
  /** classLoader debug flag: track class selections. */
  private final static int DEBUG_SELECTION  = 2;
  /** classLoader debug flag: track class searches. */
  private final static int DEBUG_SEARCH     = 4;
  /** classLoader debug flag: track and compare class timestamps. */
  private final static int DEBUG_TIMESTAMPS = 8;

  /**
   * Macro to see if any Debug flag is set and that the log is of the correct debug level.
   * NOTE: needs this for all the extra method calls associated with debug messages.
   *       Unconditional debug messages will basically be writeLog calls on the optimized code.
   *
   * @param aMsgLevel the debug string being built will be used for this debug level
   */
  protected final boolean doLog( final int aMsgLevel ) { return (aMsgLevel & mDebug) != 0 && oLog.isDebugEnabled(); }

  /**
   * Macro to see if the appropriate Debug flag is set and issue string (only if log is debug level).
   *
   * @param aMsgLevel the debug string being built will be used for this debug level
   * @param aMessage the string being built
   */
  protected final void writeLog( final int aMsgLevel, final String aMessage )
  {
    if( (aMsgLevel & mDebug) != 0 ) oLog.debug(aMessage);
  }

  private final static int BUFFER_SIZE = 2048;

  protected HashMap mLoaderCache = null;
  Vector mRepositoryNames = null, mRepositories = null;
  protected Map mJarLoaders = null;
  int mNumRepositories = 0;

  Vector mExcludedPrefixes = null;
  int mNumExcludedPrefixes = 0;

  private boolean mDelegate = false;
  protected boolean mOptimizeDirectoryForGenClasses = true;
  protected boolean mAutoReloadIfFileChanges = false;
  protected String  mNoReloadInterface = null;

  ClassLoader mOurLoader = null;
  protected PRClassLoader mTopLoader = null;

  protected Permissions mPermissions = null;

  private HashMap pdcache = new HashMap(11);

  //number of classes and aggregated size of all current class files
  protected long mClassCountTotal       = 0;
  protected long mClassCountCurrent     = 0;
  protected long mClassCountInvalidated = 0;
  protected long mClassCountReload      = 0;
  protected long mClassSizeTotal        = 0;
  protected long mClassSizeCurrent      = 0;
  protected long mClassSizeInvalidated  = 0;
  protected long mClassSizeReload       = 0;

  protected HashSet mInterestingPackages = new HashSet();

  class Repository
  {
    String mName;
    File mFile;
    PRFile mPRFile;
    String mCanonicalName;
    URL mCodeBase = null;
    boolean mIsDirectory;
    boolean mIsValid = false;
    JarFile mJarFile = null;
    Hashtable mPackageCache = null;

    private Repository() {}

    Repository( String aName )
    {
      try
      {
        mName = aName;
        if (FileStorageManager.isVFSPath(mName))
        {
          // VFS file
          mPRFile = new PRFile( mName );
          mCanonicalName = mPRFile.getCanonicalPath();
          mIsDirectory = mPRFile.isDirectory();
          mCodeBase = new URL( mName );
        }
        else
        {
          // Regular file
          mFile = new File( mName );
          mCanonicalName = ConfigFinder.normalizeFile( mFile );
          mIsDirectory = mFile.isDirectory();
          mCodeBase = mFile.toURI().toURL();
        }
        
        // Handle a JAR file
        if( !mIsDirectory )
        {
          // A non-directory VFS path is rejected here. Only local files can be opened as JARs.
          if (FileStorageManager.isVFSPath(mName))
          {
            // JAR/ZIP archives are not supported in VFS paths
            throw new PRRuntimeError( "JAR/ZIP Archives in vfs paths may not be used in this classloader" );
          }
          else
          {
            mJarFile = new JarFile( mName );

            mPackageCache = new Hashtable(41);
            // The default package is a valid key, so classes at the JAR root still pass isPackage.
            mPackageCache.put("", ""); // this is a valid package name

            // run through the JAR file directory to build package cache
            String fileName = null, packageName = null;
            for( Enumeration e = mJarFile.entries(); e.hasMoreElements(); )
            {
              fileName = ((JarEntry)e.nextElement()).getName();
              // Walks up the package path from the deepest directory, recording each ancestor. It
              // stops at the first ancestor already cached, because all of that ancestor's parents
              // were recorded when it was first seen. For "a/b/C.class" it adds "a/b", then "a".
              // An entry with no '/' past index 0 adds nothing.
              for( int last = fileName.lastIndexOf('/'); last > 0; last = packageName.lastIndexOf('/') )
              {
                packageName = fileName.substring(0,last);

                if( mPackageCache.containsKey(packageName) ) break; // seen this one, so go to next JE
                mPackageCache.put( packageName, packageName );
              }
            }
          }
        }
        
        // Set only when no exception occurred above. Callers such as addRepository drop
        // repositories that are left invalid.
        mIsValid = true; // we made it this far, so this repository must be OK
      }
      catch( SecurityException se )
      {
        oLog.warnForced("SecurityException processing repository '"+mName+", "+se.getMessage());;
      }
      catch( IOException ioe )
      {
        oLog.warn("Error processing repository '"+mName+"'", ioe);
      }
    }

    /**
     * Searches one repository for a class file and returns a file handle to it.
     *
     * @param aPkgName Package path of the class. Package names must be in a directory format to match the TOC.
     * @param aFileName Fully qualified name in directory syntax. For example, "com/acme/myFoo.class" or "com\acme\foo.jar!com/acme/foo.class"
     * @param aNativeName Fully qualified name for the target platform. For example, "com\acme\myFoo.class" or "com/acme/foo.jar!com/acme/foo.class"
     *
     * @return File pointer to the class file, or <i>null</i> if no match is found.
     */
    FileWrapper findFile( String aPkgName, String aFileName, String aNativeName )
    {
      if( mIsDirectory )
      {
        if( mOptimizeDirectoryForGenClasses )
        {
          // Optimization: filter out "non-interesting" packages if this is the directory optimization
          // "non-interesting" means the package name does NOT start with com.belvarex.generated, PegaCORBA or having appeared as an invalidated class.
          // Package names are in directory syntax here, so com.belvarex.generated is compared as com/belvarex/generated
          if( !aPkgName.startsWith("com/belvarex/generated") &&
              !aPkgName.startsWith("PegaCORBA") &&
              !mInterestingPackages.contains(aPkgName) ) return( null );
        }
        /*-----------------------------------------------------------------*/
        /* This is a simple repository. So look for the file in it.        */
        /*-----------------------------------------------------------------*/
        if (mPRFile != null)
        {
          // VFS file
          PRFile theFile = new PRFile( mPRFile, aNativeName );
          if( !theFile.exists() ) return( null );
          return( new FileWrapper(aFileName, this, null, theFile) );
        }
        else
        {
          // Regular file
          File theFile = new File( mFile, aNativeName );
          if( !theFile.exists() ) return( null );
          return( new FileWrapper(aFileName, this, null, theFile) );
        }
      }
      else if( mJarFile != null )
      {
        /*-----------------------------------------------------------------*/
        /* This is a JAR repository. So look for the entry in it.          */
        /*-----------------------------------------------------------------*/
        if( !isPackage(aPkgName) ) return( null );
        // JAR entries are looked up by the '/'-separated name, never the native one.
        JarEntry je = mJarFile.getJarEntry(aFileName);
        if( je == null ) return( null );
        return( new FileWrapper(aFileName, this, je, (File)null) );
      }
      return( null );
    }

    private boolean isPackage( String aPkgName )
    {
      if( mPackageCache != null ) return( mPackageCache.containsKey(aPkgName) );
      return( false );
    }
  }

  class FileWrapper
  {
    File mFile = null;
    PRFile mPRFile = null;
    JarFile mJarFile = null;
    JarEntry mJarEntry = null;
    Loader mJarLoader = null;
    URL mCodeBase = null;
    String mCanonicalName = null;
    private String mJarName = "";

    private FileWrapper() {}

    FileWrapper( String aName, Repository aRep, JarEntry aJE, PRFile aFile )
    {
      if( aJE == null )
      {
        // a regular file
        mPRFile = aFile;
        // VFS files share one static code base, so every VFS class gets the same CodeSource
        // location.
        mCodeBase = PRClassLoader.oCodeBase;  // since PRFile does not support JAR Entries, we always just get this flat code base
      }
      else
      {
        // VFS file does not support JAR archives
        throw new Error( "PRFile API does not support JAR entries: "+aName );
      }
    }

    FileWrapper( String aName, Repository aRep, JarEntry aJE, File aFile )
    {
      if( aJE == null )
      {
        // a regular file
        mFile = aFile;
        mCodeBase = aRep.mCodeBase;
      }
      else
      {
        // A null mFile makes _getInputStream_privact fall through to the JarEntry branch.
        mFile = null; // force the InputStream to be obtained through the JarEntry
        mJarFile = aRep.mJarFile;
        mJarEntry = aJE;
        mCodeBase = aRep.mCodeBase;
        mJarName = aRep.mCanonicalName;

        StringBuffer sb = StringBufferFactory.acquire( mJarName.length() + aName.length() + 1 );
        // The name has the form "<jar canonical path>!<entry name>" and is used in log messages
        // and snapshots.
        mCanonicalName = StringBufferFactory.exchangeForString( sb.append(mJarName).append('!').append(aName) );
      }
    }

    String getCanonicalPath()
    {
      if( mCanonicalName == null )
      {
        if (mPRFile != null)
          mCanonicalName = mPRFile.getAbsolutePath();
        else if( mFile != null )
          mCanonicalName = ConfigFinder.normalizeFile( mFile );
        else
          mCanonicalName = "unknown";
      }
      return( mCanonicalName );
    }

    URL getCodeBase()
    {
      return( mCodeBase );
    }

    InputStream getInputStream()
      throws IOException
    {
      if (mPRFile != null)
      {
    	return (new PRInputStream(mPRFile));
      }
      
      // Without a security manager the read runs directly. With one, it runs privileged so the
      // caller's protection domain does not limit file access.
      if( System.getSecurityManager() == null ) return( _getInputStream_privact(mFile, mJarFile, mJarEntry) );
      try 
      {
	    return (InputStream) AccessController.doPrivileged( new PrivilegedExceptionAction()
	      { public Object run() throws IOException
		{ return( _getInputStream_privact(mFile, mJarFile, mJarEntry) ); } } );
      }
      catch( PrivilegedActionException pae )
      {
		final Throwable cause = pae.getCause();
        if( cause instanceof IOException )
        {
          // IO failures are rethrown unchanged. Any other cause is logged, and null is returned.
          throw (IOException)cause;
        }
        else
        {
          oLog.error("Exception while getting input stream", cause );
        }
      }
      return( null );
    }

    protected InputStream _getInputStream_privact( File aFileHandle, JarFile aJarHandle, JarEntry aEntryHandle )
      throws IOException
    {
      if( aFileHandle != null ) return( new FileInputStream( aFileHandle ) );
      else if( aJarHandle != null && aEntryHandle != null ) return( aJarHandle.getInputStream(aEntryHandle) );
      return( null );
    }

    long lastModified()
    {
      if (mPRFile != null)
      {
    	return (mPRFile.lastModified());
      }
      
      if( System.getSecurityManager() == null ) return( _lastModified_privact(mFile, mJarEntry) );
      return( ((Long)AccessController.doPrivileged( new PrivilegedAction()
	{ public Object run()
	  { return( new Long(_lastModified_privact(mFile, mJarEntry)) ); } } )) .longValue() );
    }

    protected long _lastModified_privact( File aFileHandle, JarEntry aJarEntryHandle )
    {
      if( aFileHandle != null ) return( aFileHandle.lastModified() );
      else if( aJarEntryHandle != null ) return( aJarEntryHandle.getTime() );
      // -1 means neither a file nor a JAR entry is present.
      return( -1L );
    }

    long length()
    {
      if (mPRFile != null)
    	  return (mPRFile.length());
      
      if( System.getSecurityManager() == null ) return( _length_privact(mFile, mJarEntry) );
      return( ((Long)AccessController.doPrivileged( new PrivilegedAction()
	{ public Object run()
	  { return( new Long(_length_privact(mFile, mJarEntry)) ); } } )) .longValue() );
    }

    protected long _length_privact( File aFileHandle, JarEntry aJarEntryHandle )
    {
      if( aFileHandle != null ) return( aFileHandle.length() );
      else if( aJarEntryHandle != null ) return( aJarEntryHandle.getSize() );
      return( -1L );
    }

    Loader getJarLoader( boolean aCreate )
    {
      // Only JAR-backed wrappers have a non-empty mJarName, so directory files always return null
      // here.
      if( mJarLoader == null && mJarName.length() > 0 )
      {
        // Every class from the same JAR shares one Loader, keyed by the JAR's canonical path in
        // mJarLoaders.
        mJarLoader = (Loader)mJarLoaders.get( mJarName );
        if( mJarLoader == null && aCreate )
        {
          StringBuffer sb = StringBufferFactory.acquire( mJarName.length() + 4 );
          sb.append("jar:").append(mJarName);
          // The shared JAR Loader gets its own ClassEntry named "jar:<path>". getCacheSnapshot
          // uses that prefix to leave these entries' inner lists out of the snapshot.
          final ClassEntry ce = new ClassEntry( StringBufferFactory.exchangeForString( sb ), this, null );
          mJarLoader = (Loader)AccessController.doPrivileged( new PrivilegedAction() { public Object run() { return( new Loader( PRClassLoader.this, ce ) ); } } );
          ce.mLoader = mJarLoader; // hook them together...
          ce.mNoReload = true; // the JarLoader ClassEntry will not want to be reload, ever!
          mJarLoaders.put( mJarName, mJarLoader );
        }
      }
      return( mJarLoader );
    }

    ClassEntry clearJarLoader()
    {
      ClassEntry ce = null;
      if( mJarLoader != null )
      {
        ce = mJarLoader.getClassEntry();
        // Detaching the entry and removing the map key makes the next getJarLoader(true) build a
        // fresh Loader for this JAR.
        mJarLoader.mEntry = null;
        mJarLoaders.remove( mJarName );
      }
      return( ce );
    }
  }

  static class Loader
   extends ClassLoader
  {
    private final PRClassLoader owner;
    protected ClassEntry mEntry = null;

    private Loader( PRClassLoader owner )
    {
      this.owner = owner;
    }

    Loader( PRClassLoader owner, ClassEntry aEntry )
    {
      this.owner = owner;
      mEntry = aEntry;
    }

    ClassEntry getClassEntry()
    {
      return( mEntry );
    }

    protected Class findClass( String aClassName )
      throws ClassNotFoundException
    {
      oLog.error("PRClassLoader.Loader.findClass (not implemented) for"+aClassName);
      throw( new ClassNotFoundException(aClassName) );
    }

    protected Class loadClass( String aClassName, boolean aResolve )
      throws ClassNotFoundException
    {
      ClassLoader cl = null;
      Class classObj = null;
      // Every Loader locks the top-level PRClassLoader, so all class loading across all Loaders is
      // serialized on one monitor. The top-level loadClass is synchronized on that same object.
      synchronized( owner.mTopLoader ) // only one thread per classLoader!!!
      {
        // check to see whether this is an inner class being delegated back to the outer class
        if( mEntry != null )
        {
          final String oldName = mEntry.mClassName;
          int oldLen = oldName.length();
          // simple name check... must be a subclass and an inner class
          if(aClassName.length() > oldLen && aClassName.startsWith(oldName) && aClassName.charAt(oldLen) == '$' )
          {
            if( oLog.isDebugEnabled() ) oLog.debug( "Detected inner class: "+aClassName );
            // we need to do something special here...
            classObj = mEntry.getInnerClass( aClassName ); // handles inner class nesting, etc.
            cl = this;
          }
        }
        if( classObj == null )
        {
          // Everything else goes back through the top-level loader, so the same name always
          // resolves to the same cached entry.
          classObj = owner.mTopLoader.loadClass( aClassName, aResolve );
          if( classObj != null )
          {
            final Class fco = classObj;
            cl = ( System.getSecurityManager() == null ) ? _getLoaderForClass_privact(fco) :
              (ClassLoader)AccessController.doPrivileged( new PRClassLoaderClosure5( this, fco ) );
            
            if( cl instanceof Loader )
            {
              final Loader prcl = (Loader)cl;
              // This records that the class being loaded by this Loader depends on the returned
              // class. When the returned class is later reloaded or invalidated,
              // reloadUsersOfThisClass also reloads the dependent.
              if( mEntry != null && prcl.mEntry != null )
              {
                if( prcl.mEntry.mDependentClasses == null )
                {
                  prcl.mEntry.mDependentClasses = new HashSet();
                }
                prcl.mEntry.mDependentClasses.add( mEntry );
              }
            }
          }
        }
      }
      if( classObj != null && owner.doLog(DEBUG_SELECTION) ) owner.writeLog( DEBUG_SELECTION, "("+this+")      returning: "+aClassName+" (by: "+cl+")" );
      return( classObj );
    }

    protected Class loadClassWithFile( ClassEntry aEntry )
      throws ClassNotFoundException
    {
      if( aEntry == null ) throw( new PRRuntimeError("PRClassLoader: Loader has aEntry == null") );
      if( aEntry.mClassFile == null ) throw( new PRRuntimeError("PRClassLoader: loadClassWithFile when mClassFile == null ("+ aEntry.mClassName +")" ) );
      final String name = aEntry.mClassFile.getCanonicalPath();
      Class classObj = null;

      SecurityManager s = System.getSecurityManager();
      if( s != null )
      {
        // Package access is checked only for classes that are in a package.
        int i = aEntry.mClassName.lastIndexOf('.');
        if( i >= 0 )
        {
          s.checkPackageAccess( aEntry.mClassName.substring(0,i) );
        }
      }

      if( owner.doLog(DEBUG_SEARCH) ) owner.writeLog( DEBUG_SEARCH, "("+this+")        located: "+name );

      InputStream in = null;
      try
      {
        in = aEntry.mClassFile.getInputStream();
      }
      catch( IOException fnfe )
      {
        oLog.error( "("+this+") file not found: "+name+"\n"+fnfe.getMessage() );
        throw( new ClassNotFoundException(name) );
      }

      byte[] data = null;
      // The whole class file is read into a buffer sized from the reported length, and the read
      // must match that length exactly or loading fails.
      final int expectedLength = (int)aEntry.mClassFile.length();

      data = ByteArrayFactory.acquire( expectedLength );
      try
      {
        byte[] buffer = null;
        int bytesRead = 0, bufferSize = 0, count = 0;

        try
        {
          bytesRead = in.read( data, 0, expectedLength );
          // A short first read falls back to reading in BUFFER_SIZE chunks until end of stream.
          // Any final byte count different from expectedLength is rejected just below.
          if( bytesRead != expectedLength && bytesRead != -1 )
          {
            buffer = ByteArrayFactory.acquire( BUFFER_SIZE );
    		bufferSize = buffer.length;
            while( (count = in.read(buffer, 0, bufferSize))!= -1 )
            {
              System.arraycopy( buffer, 0, data, bytesRead, count );
              bytesRead += count;
            }
          }

          if( bytesRead != expectedLength )
          {
            oLog.error( "("+this+") file length problem (got "+bytesRead+", expected "+expectedLength+"): "+name );
            throw( new ClassNotFoundException(name) );
          }
        }
        catch( IOException ioe )
        {
          oLog.error( "("+this+") file read error: "+name+"\n"+ioe.getMessage() );
          throw( new ClassNotFoundException(name) );
        }
        finally
        {
          if( buffer != null ) ByteArrayFactory.release( buffer );

          try { in.close(); }
          catch( IOException ioe )
          {
            oLog.error( "("+this+") file close error: "+name );
            throw( new ClassNotFoundException(name) );
          }
        }

        try
        {
          CodeSource cs = new CodeSource( aEntry.mClassFile.getCodeBase(), (java.security.cert.Certificate[])null );
          ProtectionDomain pd = owner.getProtectionDomain( cs ); // assume no cert
          // A null name lets the class file's own name define the class. defineClass uses
          // expectedLength, not data.length, because the pooled array may be larger.
          classObj = defineClass( null, data, 0, expectedLength, pd );
        }
        catch (ClassFormatError cfEx)
        {
          // Format errors are wrapped in DumpContextError instead of being turned into
          // ClassNotFoundException. The top-level loadClass rethrows that error.
          throw new DumpContextError(cfEx);
        }
        catch( Exception ex )
        {
          oLog.error( "("+this+") Exception in defineClass: "+name, ex );
          throw( new ClassNotFoundException(name) );
        }
        catch( Error cfe )
        {
    	  oLog.error( "("+this+") Error in defineClass: "+name, cfe );
    	  throw( new ClassNotFoundException(name) );
        }
      }
      finally
      {
        // The data array goes back to the pool even when defineClass fails.
        ByteArrayFactory.release( data );
      }

      resolveClass( classObj );

      // Only reached on success, so load counters and size totals count only classes that were
      // actually defined.
      aEntry.updateClassEntry( classObj );


      if( owner.doLog(DEBUG_SELECTION) ) owner.writeLog( DEBUG_SELECTION, "("+this+") load new class: "+aEntry.mClassName );

      return( classObj );
    }
  }

  protected static ClassLoader _getLoaderForClass_privact( Class aClass )
  {
    return( aClass.getClassLoader() );
  }

  class ClassEntry
  {
    long mClassStamp = 0;
    Class mClass = null;
    FileWrapper mClassFile = null;
    String mClassName = "";
    ClassEntry mOuterClass = null;
    /**
     * The auto-reload setting is copied when the entry is created. Changing setReloadable later
     * does not affect existing entries.
     */
    boolean mAutoReload = mAutoReloadIfFileChanges;
    boolean mNoReload = false;
    Date mUpdateDateTime = null;
    Loader mLoader = null;
    long mFileSize = 0;
    long mNumLoads = 0;
    long mNumPeeks = 0;
    long mNumInvalidate = 0;
    long mNumReload = 0;
    HashMap   mInnerClasses = null;
    HashSet mDependentClasses = null;

    private ClassEntry() {}

    ClassEntry( String aClassName, FileWrapper aClassFile, ClassEntry aOuterClass )
    {
      super();
      updateClassEntry( aClassName, aClassFile );
      mOuterClass = aOuterClass;
      // Top-level entries are registered in mLoaderCache, and inner entries in their outer entry's
      // map. The outer entry's mInnerClasses must already exist before an inner entry is
      // constructed.
      if( mOuterClass == null ) mLoaderCache.put( mClassName, this );
      else mOuterClass.mInnerClasses.put( mClassName, this );
    }

    final void updateClassEntry( String aClassName, FileWrapper aClassFile )
    {
      mClassName = (aClassName==null) ? "" : aClassName;
      mClassFile = aClassFile;
      mClass = null;
      if( aClassFile != null ) mClassStamp = aClassFile.lastModified();
    }

    final void updateClassEntry( Class aClass )
    {
      mClass = aClass;
      if( mClassFile != null )
      {
        mClassStamp = mClassFile.lastModified();
        mFileSize = mClassFile.length();
      }
      else
      {
        mClassStamp = 0;
        mFileSize = 0;
      }
      mNumLoads += 1;
      mClassCountTotal += 1;
      mClassCountCurrent += 1;
      mClassSizeTotal += mFileSize;
      mClassSizeCurrent += mFileSize;

      // A class implementing the configured interface is marked never reloadable once it has been
      // loaded.
      if( mNoReloadInterface != null )
      {
        final Class[] interfaces = aClass.getInterfaces();
        for( int i=0; i<interfaces.length; i++ )
        {
          final String intName = interfaces[i].getName();
          if( mNoReloadInterface.equals(intName) )
          {
			// for code that must be (re)loaded on first use only
            mNoReload = true;
            return;
          }
        }
      }
    }

    final void setUpdateDateTime( Date aUpdateDateTime )
    {
      mUpdateDateTime = aUpdateDateTime;
    }

    final Date getUpdateDateTime()
    {
      return( mUpdateDateTime );
    }

    final boolean isModified()
    {
      boolean changed = false;

      if( mAutoReload && !mNoReload )
      {
        final long fileStamp = mClassFile.lastModified();
        // A class counts as modified only when the file is strictly newer than the stamp taken at
        // load time.
        final boolean isMod = (fileStamp > mClassStamp);
        changed = isMod;
      }
      if( doLog(DEBUG_TIMESTAMPS) )
      {
        writeLog( DEBUG_TIMESTAMPS, "entry    : "+mClassName );
        writeLog( DEBUG_TIMESTAMPS, "file     : "+mClassFile.getCanonicalPath() );
        writeLog( DEBUG_TIMESTAMPS, "Stamp    : "+mClassStamp );
        writeLog( DEBUG_TIMESTAMPS, "modified : "+changed );
      }
      if( changed && doLog(DEBUG_CHANGES) )
      {
        final String loaderID = (mLoader == null) ? "new" : (mLoader.toString());
        writeLog( DEBUG_CHANGES, "("+loaderID+")    must reload: "+mClassName );
      }
      return( changed );
    }

    final void invalidate()
    {
      unloadClass( true );
    }

    final void reload()
    {
      unloadClass( false );
    }

    private final void unloadClass( boolean aInvalidate )
    {
      if( !mNoReload )
      {
        if( mLoader != null )
        {
          // handle the JAR Loader case
          ClassEntry jce = (mClassFile == null) ? null : mClassFile.clearJarLoader();
          if( jce != null )
          {
            jce.unloadClass( aInvalidate );
            return;
          }
  
          if( aInvalidate )
          {
            if( oLog.isInfoEnabled() ) oLog.info( "Invalidating: "+mClassName );
            mNumInvalidate += 1;
            mClassCountInvalidated += 1;
            mClassSizeInvalidated += mFileSize;
          }
          else
          {
            if( oLog.isInfoEnabled() ) oLog.info( "Marking for reload: "+mClassName );
            mNumReload += 1;
            mClassCountReload += 1;
            mClassSizeReload += mFileSize;
          }

          // Current totals are lowered only for entries that had a Loader, which keeps them paired
          // with the increments made in updateClassEntry(Class).
          mClassCountCurrent -= 1;
          mClassSizeCurrent -= mFileSize;

          if( mOuterClass == null )
          {
            // Clearing the old Loader's entry stops it from treating later '$' names as inner
            // classes of this entry.
            mLoader.mEntry = null;
          }
          else
          {
            mOuterClass = null;
          }
          mLoader = null;
          if( mInnerClasses != null )
          {
            for( final Iterator itr = mInnerClasses.values().iterator(); itr.hasNext(); )
            {
              ClassEntry ce = (ClassEntry)itr.next();
              if( aInvalidate ) { ce.invalidate(); }
              else { ce.reload(); }
            }
            mInnerClasses = null;
          }
          // Cascades to every class that resolved this one through a Loader. Inner dependents
          // reload their outer class instead.
          reloadUsersOfThisClass();
        } //end if (mLoader !=null)
        
        
        mClass = null;
        mDependentClasses = null;
        // Invalidate also forgets the file, so the next getClassForEntry searches the repositories
        // again. Reload keeps the file and loads it into a fresh Loader.
        if( aInvalidate )
        {
          mClassFile = null;
          mFileSize = 0;
          mClassStamp = 0;
          mUpdateDateTime = null;
        }
      }
    }

    private final void reloadUsersOfThisClass()
    {
      if( mDependentClasses != null )
      {
        for( Iterator itr = mDependentClasses.iterator(); itr.hasNext(); )
        {
          ClassEntry ce = (ClassEntry)itr.next();
          if( ce.mOuterClass == null )
          {
            ce.reload();
          }
          else
          {
            ce.mOuterClass.reload();
          }
        }
      }
    }

    final Class peekClass()
    {
      mNumPeeks += 1;
      if( mLoader == null && mClassFile != null ) getClassForEntry( null );
      return( mClass );
    }

    final Class getClassForEntry( Loader aUseLoader )
    {
      // Only top-level entries check timestamps. Inner classes are reloaded through their outer
      // class.
      if( mAutoReload && mClassFile != null && !mNoReload && mOuterClass == null && isModified() )
      {
        if( doLog(DEBUG_SELECTION) )
        {
          final String loaderID = (mLoader == null) ? "new" : (mLoader.toString());
          writeLog( DEBUG_SELECTION, "("+loaderID+")       modified: "+mClassName );
        }
        invalidate();
      }

      if( mLoader == null )
      {
        // For a JAR file this uses the shared JAR Loader and registers this entry as one of its
        // children. For a directory file, each top-level class gets its own new Loader, which is
        // what lets it be dropped and reloaded.
        mLoader = (mClassFile == null) ? null : mClassFile.getJarLoader(true);
        if( mLoader != null )
        {
          ClassEntry ce = mLoader.getClassEntry();
          if( ce != null )
          {
            if( ce.mInnerClasses == null ) ce.mInnerClasses = new HashMap();
            ce.mInnerClasses.put( mClassName, this ); // make sure the JAR Loader ClassEntry knows it is the parent
            mNoReload = true; // regular classes in a JAR will have a JAR Loader, so we mark non-reloadable here
          }
        }
        else if( aUseLoader == null )
        {
          final ClassEntry fThis = this;
          aUseLoader = (Loader)AccessController.doPrivileged( new PrivilegedAction() {
            public Object run() { return( new Loader( PRClassLoader.this, fThis ) ); } } );
        }
        // Inner classes receive the outer entry's Loader through aUseLoader, so they are defined
        // by the same loader as their outer class.
        if( mLoader == null ) mLoader = aUseLoader;
      }

      if( mClassFile == null )
      {
        // The entry has been invalidated, so locate the class file again.
        mClassFile = mTopLoader.locateClassFile( mClassName );
        mClass = null;
      }

      if( mClass != null )
      {
        if( doLog(DEBUG_SELECTION) )
        {
          final String loaderID = (mLoader == null) ? "new" : (mLoader.toString());
          writeLog( DEBUG_SELECTION, "("+loaderID+")   not modified: "+mClassName );
        }
      }
      else if( mClassFile != null )
      {
        try
        {
          mClass = mLoader.loadClassWithFile( this ); // sets ClassEntry through ClassEntry's public interface
        }
        catch( ClassNotFoundException ex )
        {
          mClass = null;
        }

        // A failed load clears the entry so the next request starts the search again.
        if( mClass == null ) invalidate();
      }
      return( mClass );
    }

    final Class getInnerClass( String aClassName )
      throws ClassNotFoundException
    {
      Class classObj = null;
      ClassEntry innerEntry = null;

      // Creates the map before the constructor below puts the new inner entry into it.
      if( mInnerClasses == null ) mInnerClasses = new HashMap();
      else innerEntry = (ClassEntry)mInnerClasses.get( aClassName );

      if( innerEntry != null )
      {
        classObj = innerEntry.getClassForEntry(mLoader);
      }
      else
      {
        FileWrapper classFile = locateClassFile(aClassName);
        if( classFile != null )
        {
          innerEntry = new ClassEntry( aClassName, classFile, this );
          classObj = innerEntry.getClassForEntry(mLoader);
        }
      }
      if( classObj == null )
      {
        oLog.error( "("+this+")  unknown class: "+aClassName );
        throw( new ClassNotFoundException(aClassName) );
      }
      return( classObj );
    }
  }

  /**
   * This "transfer object" class represents an exported subset of the class loaders cache entries.
   */
  static public class ClassInfoEntry
  {
    String mClassName;
    Date mUpdateDateTime;
    Date mFileModifyDateTime;
    String mFilePath;
    String mLoader;
    boolean mAutoReloadable;
    boolean mNoReload;
    long mNumLoads = 0;
    long mNumPeeks = 0;
    long mNumInvalidate = 0;
    long mNumReload = 0;
    long mFileSize = 0;
    List mDependentClasses;

    public String getClassName() { return mClassName; }
    public Date getUpdateDateTime() { return mUpdateDateTime; }
    public Date getFileDateTime() { return mFileModifyDateTime; }
    public String getFilePath() { return mFilePath; }
    public long getFileSize() { return mFileSize; }
    public String getLoaderID() { return mLoader; }
    public boolean isAutoReloadable() { return mAutoReloadable; }
    public boolean isNeverReloadable() { return mNoReload; }
    public long getNumLoads() { return mNumLoads; }
    public long getNumPeeks() { return mNumPeeks; }
    public long getNumInvalidate() { return mNumInvalidate; }
    public long getNumReload() { return mNumReload; }
    public List getDependentClasses() { return mDependentClasses; }
  }

  public static class ClassLoaderStatistics
  {
    long mClassCountTotal = 0;
    long mClassCountCurrent = 0;
    long mClassCountInvalidated = 0;
    long mClassCountReload = 0;
    long mClassSizeTotal = 0;
    long mClassSizeCurrent = 0;
    long mClassSizeInvalidated = 0;
    long mClassSizeReload = 0;

    public long getClassCountTotal() { return mClassCountTotal; }
    public long getClassCountCurrent() { return mClassCountCurrent; }
    public long getClassCountInvalidated() { return mClassCountInvalidated; }
    public long getClassCountReload() { return mClassCountReload; }
    public long getClassSizeTotal() { return mClassSizeTotal; }
    public long getClassSizeCurrent() { return mClassSizeCurrent; }
    public long getClassSizeInvalidated() { return mClassSizeInvalidated; }
    public long getClassSizeReload() { return mClassSizeReload; }
  }

  class CompareInfoEntry
    implements Comparator
  {
    public int compare( Object a1, Object a2 )
    {
      if( (a1 instanceof ClassInfoEntry) && (a2 instanceof ClassInfoEntry) )
      {
        return( ((ClassInfoEntry)a1).mClassName.compareTo(((ClassInfoEntry)a2).mClassName) );
      }
      else
      {
        // Entries of other types compare by toString.
        return( a1.toString().compareTo(a2.toString()) );
      }
    }
  }

  /**
   * This method closes all of the resources associated with JAR files.
   * It should really only be called from a dispose method (which has to be called from outside the PRClassLoader).
   */
  public synchronized void closeRepositories()
  {
    if( mRepositories != null )
    {
      Repository repository = null;
      for( int indx = 0; indx < mNumRepositories; indx++ )
      {
        repository = (Repository)mRepositories.get( indx );
        if( repository.mJarFile != null )
        {
          try { repository.mJarFile.close(); }
          catch( IOException ioe ) { }
          repository.mJarFile = null;
        }
        else
        {
          repository.mFile = null;
          repository.mPRFile = null;
        }

        if( repository.mPackageCache != null ) repository.mPackageCache.clear();
      }
      // The count is reset together with the vector, because search loops use mNumRepositories and
      // not the vector size.
      mNumRepositories = 0;
      mRepositories.clear();
      mRepositories = null;
    }
  }

  public List getRepositories()
  {
    return( Collections.unmodifiableList(mRepositoryNames) );
  }

  /**
   * Add a class-space repository for this PRClassLoader.
   * <p>
   * This method is used do define additional class-spaces for this class-loader
   * while it is running.
   * <p>
   * The repositories passed on via a call to this method are used to locate
   * class-sources, for existing classes that must be marked for reload, as well
   * as new (previously undefined) class names.
   *
   * @param aRepository filesystem-specific name to a *.{jar|zip} archive file
   *              containing class implementations, or an identifier referring
   *              to an entire class tree, as defined by a {@link FileStorageManager}.
   *
   * @return <b>true</b> if the new class-space is successfully attached, or<br>
   *         <b>false</b> for multiple specifications, or invalid repository
   *         references.
   *
   * @throws IOException if scanning the repository for packages fails.
   */
  public synchronized boolean addRepository( final String aRepository )
    throws IOException
  {
    boolean fRet = false;
    // Duplicate names and null are refused, and false is returned.
    if( aRepository!= null &&
        !mRepositoryNames.contains(aRepository) )
    {
      final Repository oneRep = new Repository( aRepository );
      if( oneRep.mIsValid )
      {
        mRepositoryNames.addElement(aRepository);
        mRepositories.addElement(oneRep);
        mNumRepositories += 1;
        // Directory packages are recorded so the generated-class optimization in findFile does not
        // filter them out.
        scanForInterestPackages( oneRep );
        fRet = true;
      }
    }
    return( fRet );
  }

  public synchronized boolean scanForInterestPackages( Repository aRepository )
    throws IOException
  {
    if( !aRepository.mIsDirectory ) return( false );
    if( aRepository.mPRFile != null )
      PRClassLoaderUtils.listSubDirectories(aRepository.mPRFile,"",mInterestingPackages);
    else
      PRClassLoaderUtils.listSubDirectories(aRepository.mFile, "", mInterestingPackages);
    
    return( true );
  }

  /**
   * Scans the directory related to a specific classSpace (that has been previously registered).
   * <p>
   * This method will absorb any new file changes from the filesystem, and updates the list of
   * relevant packages, so that the class-loader instance may correctly identify and resolve
   * changed class sources on the next {@link #loadClass(String,boolean)} call.
   *
   * @param aRepositoryPath String
   * @return boolean
   * @throws IOException
   */
  public synchronized boolean scanForInterestPackages( String aRepositoryPath )
    throws IOException
  {
    if( !(mRepositoryNames.contains(aRepositoryPath)) ) return( false );
    Repository curr = null;

    int size = mRepositories.size();

    for( int indx = 0; indx < size; indx++ )
    {
      curr = (Repository)mRepositories.get( indx );
      if( curr.mName.equals(aRepositoryPath) )
      {
        // got the match - read into interested packages
        return( scanForInterestPackages( curr ) );
      }
    }
    return( false );
  }

  public synchronized void rebuildInterestPackages()
    throws IOException
  {
    // The set is replaced, not cleared, so packages added only through invalidate(String) are
    // dropped.
    mInterestingPackages = new HashSet();

    for( int indx = 0; indx < mNumRepositories; indx++ )
    {
      Repository repository = (Repository)mRepositories.get( indx );
      if( repository.mIsDirectory ) scanForInterestPackages( repository );
    }
  }

  /**
   * Sets miscellaneous debug flags on class load debugging.
   */
  public void setDebugFlags( int aFlags )
  {
    mDebug = aFlags;
  }

  public int getDebugFlags()
  {
    return( mDebug );
  }

  public void setNoReloadInterface( String aInterfaceName )
  {
    mNoReloadInterface = aInterfaceName;
  }

  public String getNoReloadInterface()
  {
    return( mNoReloadInterface );
  }

  /**
   * Controls whether changed source files get reloaded during their access.
   *
   * @param aReloadable <b>true</b> if changed files should be reloaded
   */
  public void setReloadable( boolean aReloadable )
  {
    mAutoReloadIfFileChanges = aReloadable;
  }

  public boolean getReloadable()
  {
    return( mAutoReloadIfFileChanges );
  }

  public void setDelegate( boolean aDelegate )
  {
    mDelegate = aDelegate;
  }

  public boolean getDelegate()
  {
    return( mDelegate );
  }

  public void setOptimizeLookups( boolean aFlag )
  {
    mOptimizeDirectoryForGenClasses = aFlag;
  }

  public boolean getOptimizeLookups()
  {
    return( mOptimizeDirectoryForGenClasses );
  }

  public void addExcluded( String aPrefix )
  {
    mExcludedPrefixes.addElement(aPrefix);
    mNumExcludedPrefixes++;
  }

  public Vector getExcluded()
  {
    // return a copy so callers cannot modify the exclusion list
    return( new Vector(mExcludedPrefixes) );
  }

  public synchronized boolean invalidate( String aClassName )
  {
    ClassEntry ce = null;
    boolean success = false;

    // "*" invalidates every top-level entry. Inner entries follow through unloadClass.
    if( aClassName.equals("*") )
    {
      for( Iterator itr = mLoaderCache.values().iterator(); itr.hasNext(); )
      {
        ce = (ClassEntry)itr.next();
        if( ce.mClassName == null ) continue;
        ce.invalidate();
      }
      success = true;
    }
    else
    {
      ce = (ClassEntry)mLoaderCache.get( aClassName );
      if( ce != null )
      {
        ce.invalidate();
        success = true;
      }
      else
      {
        // add the new package name to the interested packages
        String packageName = PRClassLoaderUtils.packageFromQualifiedClassName(aClassName);
        mInterestingPackages.add( packageName );
        if( oLog.isDebugEnabled() ) oLog.info( "Adding '"+packageName+"' to set of interested packages." );
      }
    }
    return( success );
  }

  public synchronized boolean reload( String aClassName )
  {
    ClassEntry ce = null;
    boolean success = false;

    if( aClassName.equals("*") )
    {
      for( Iterator itr = mLoaderCache.values().iterator(); itr.hasNext(); )
      {
        ce = (ClassEntry)itr.next();
        if( ce.mClassName == null ) continue;
        ce.reload();
      }
      success = true;
    }
    else
    {
      ce = (ClassEntry)mLoaderCache.get( aClassName );
      if( ce != null )
      {
        ce.reload();
        success = true;
      }
    }
    return( success );
  }


  /**
   * Creates a new {@link PRClassLoader} instance.
   * <p>
   * NOTE: Configured with optimized directory lookups for generated code, but no
   * initial class-path repository references.
   */
  public PRClassLoader()
  {
    super();
    final PRClassLoader self = this;

    if( System.getSecurityManager() == null ) _init_privact(self);
    else AccessController.doPrivileged( new PrivilegedAction() { public Object run() { _init_privact(self); return( null ); } } );
  }

  protected static void _init_privact( PRClassLoader aTarget )
  {
    aTarget.mLoaderCache = new HashMap( 1024 );
    aTarget.mRepositories = new Vector( 10 );
    aTarget.mRepositoryNames = new Vector( 10 );
	aTarget.mJarLoaders = new HashMap();
    aTarget.mNumRepositories = 0;
    aTarget.mExcludedPrefixes = new Vector( 10 );
    aTarget.mNumExcludedPrefixes = 0;
    aTarget.mOurLoader = aTarget.getClass().getClassLoader();
    // Loaders created by this instance send non-inner lookups back here through mTopLoader.
    aTarget.mTopLoader = aTarget; // save the top-level loader

    // Classes defined by this loader get read, write and delete rights on everything under the
    // temp path and under java.io.tmpdir.
    final Permission tempDirPermissions = new FilePermission( Settings.getTempPath() + File.separator + "-", "read,write,delete" );
    // and now for java.io.tmpdir
    final String javatmp = ConfigFinder.normalizeFileSpec( System.getProperty("java.io.tmpdir") );
    final Permission javatmpDirPermissions = new FilePermission( javatmp + File.separator + "-", "read,write,delete" );
    
    aTarget.mPermissions = new Permissions();
    aTarget.mPermissions.add(tempDirPermissions);
    aTarget.mPermissions.add(javatmpDirPermissions);

    //add proper rights to runtime paths
    String [] sRuntimeLocations = InitialConfiguration.getRuntimeArchiveLocations();
    if(sRuntimeLocations != null)
    {
      for( int i=0; i<sRuntimeLocations.length; ++i )
      {
      	if (!sRuntimeLocations[i].endsWith(File.separator))
      	{
      		// A trailing separator is added so that the "-" permission below covers only entries
      		// beneath the directory. For example, "/opt/rt" becomes "/opt/rt/" and "/opt/rt/-".
      		sRuntimeLocations[i] += File.separator;
      	}
      	if( oLog.isDebugEnabled() ) oLog.debug("Adding policy entry: " + sRuntimeLocations[i] + "-");
      	aTarget.mPermissions.add(new FilePermission(sRuntimeLocations[i], "read"));
      	aTarget.mPermissions.add(new FilePermission(sRuntimeLocations[i] + "-", "read"));
      }
    }
    
    List lstRealPathsRequired = FileStorageManager.getLocalFSAccessPoints();
    for (int i=0; i<lstRealPathsRequired.size(); i++)
    {
      String sJustDir = (String)lstRealPathsRequired.get(i);
      if (sJustDir.endsWith(File.separator))
        sJustDir = sJustDir.substring(0, sJustDir.length()-1); // strip the trailing separator
      String sSubDirs = sJustDir+File.separator+"-";

      aTarget.mPermissions.add(new FilePermission(sJustDir, "read,write,delete"));
      aTarget.mPermissions.add(new FilePermission(sSubDirs, "read,write,delete"));
    }
  }

  public synchronized Class peekClass( String aClassName )
  {
    // Returns null for classes never requested through loadClass. It does not search the
    // repositories.
    ClassEntry ce = (ClassEntry)mLoaderCache.get( aClassName );
    if( ce == null ) return( null );
    return( ce.peekClass() );
  }

  public synchronized Date getUpdateDateTime( String aClassName )
  {
    Date theDate = null;
    ClassEntry ce = (ClassEntry)mLoaderCache.get( aClassName );
    if( ce != null ) theDate = ce.getUpdateDateTime();
    return( theDate );
  }

  public synchronized void setUpdateDateTime( String aClassName, Date aUpdateDateTime )
  {
    ClassEntry ce = (ClassEntry)mLoaderCache.get( aClassName );
    if( ce != null ) ce.setUpdateDateTime( aUpdateDateTime );
  }



  /* *************************************
   * ** My classloader implementation. *
   * ************************************
   */
  protected Class findClass( String aClassName )
    throws ClassNotFoundException
  {
    oLog.error("PRClassLoader.findClass (not implemented) for"+aClassName);
    throw( new ClassNotFoundException(aClassName) );
  }

  protected synchronized Class loadClass( String aClassName, boolean aResolve )
    throws ClassNotFoundException
  {
    Class classObj = null;
    ClassEntry theEntry = null;
    FileWrapper classFile = null;
	String which = null;

    // Lookup order for a class: the cached entry, then the repositories (unless delegating), then
    // the parent loader, then the system class, then the repositories last when delegating.
    theEntry = (ClassEntry)mLoaderCache.get( aClassName );

    if( theEntry != null )
    {
      /*-----------------------------------------------------------------*/
      /* We already have instantiated a load of this class before. So    */
      /* reuse that classloader instance.                                */
      /*-----------------------------------------------------------------*/
      classObj = theEntry.getClassForEntry( null );
      if( (mDebug & DEBUG_SEARCH) != 0 )
      {
        which = "    use cached: ";
      }
    }
    else
    {
      /*-----------------------------------------------------------------*/
      /* This is the first time a class load is being attempted for this */
      /* class. Locate it, then use it.                                  */
      /*-----------------------------------------------------------------*/
      if( !(mDelegate) ) classFile = locateClassFile( aClassName );
      if( classFile == null )
      {
        /*-------------------------------------------------------------*/
        /* We didn't find the file in the list, so maybe the ancestors */
        /* can find it.                                                */
        /*-------------------------------------------------------------*/
        try
        {
          if( (mDebug & DEBUG_SEARCH) != 0 )
          {
            which = "delegate class: ";
          }
          classObj = mOurLoader.loadClass(aClassName);
        }
        catch( Exception e ) { classObj = null; }
        catch( DumpContextError dcErr ) { throw dcErr; }
        catch( Error e )
        {
          oLog.error( "("+this+") parent delegation error: "+aClassName, e );
          classObj = null;
        }
        if( classObj == null )
        {
          try
          {
            if( (mDebug & DEBUG_SEARCH) != 0 )
            {
              which = "  system class: ";
            }
            classObj = findSystemClass( aClassName );
          }
          catch( Exception e ) { classObj = null; }
          catch( Error e )
          {
            oLog.error( "("+this+") findSystemClass error: "+aClassName, e );
            classObj = null;
          }
        }

        if( mDelegate && classObj == null )
        {
          classFile = locateClassFile( aClassName );
        }
      }
      if( classFile != null ) {
        /*-----------------------------------------------------------------*/
        /* We have found the file and all supporting classes. So use it.   */
        /*-----------------------------------------------------------------*/
	    theEntry = new ClassEntry( aClassName, classFile, null );
        classObj = theEntry.getClassForEntry( null );
        if( classObj != null ) if( (mDebug & DEBUG_SEARCH) != 0 ) which = "       use new: ";
      }
    }

    if( classObj == null )
    {
      if( oLog.isInfoEnabled() ) oLog.info( "("+this+")  unknown class: "+aClassName );
      throw( new ClassNotFoundException(aClassName) );
    }
    else
    {
      if( doLog(DEBUG_SEARCH) )
      {
        final Class fco = classObj;
        ClassLoader cl = null;
        cl = ( System.getSecurityManager() == null ) ? _getLoaderForClass_privact(fco) :
          (ClassLoader)AccessController.doPrivileged( new PrivilegedAction() { public Object run() { return( _getLoaderForClass_privact(fco) ); } } );

        writeLog( DEBUG_SEARCH, StringUtils.concat( 0, "(",this,") ",which,aClassName," (by: ",cl,")" ) );
      }
    }
    return( classObj );
  }

  /* ***************************************************
   * ** Default classloader implementation extended. *
   * **************************************************
   */
  final protected FileWrapper locateClassFile( String aClassName )
  {
    String targetName = null, nativeName = null;
    FileWrapper clsTarget = null;

    StringBuffer sb = StringBufferFactory.acquire( aClassName.length() + 10 );
    sb.append(aClassName);

    // "a.b.C" becomes "a/b/C.class", and the native form uses the platform separator for directory
    // lookups.
    StringUtils.replace(sb, '.', '/');
    sb.append(".class");
    targetName = sb.substring(0, sb.length());

    if( File.separatorChar == '/' ) nativeName = targetName;
    else
    {
      StringUtils.replace(sb, '/', File.separatorChar);
      nativeName = sb.substring(0, sb.length());
    }
    StringBufferFactory.release( sb );

    /*--------------------------------------------------------------*/
    /* Make sure we won't load this class from our loader.          */
    /*--------------------------------------------------------------*/
    for( int i=0 ; i<mNumExcludedPrefixes ; i++ )
    {
      // Excluded prefixes are matched against the '/' form, so they must be written like
      // "com/acme/".
      if( targetName.startsWith((String) mExcludedPrefixes.get(i)) )
      {
        return( null );
      }
    }

    String packageName = "";

    /*--------------------------------------------------------------*/
    /* Check the list of files.                                     */
    /*--------------------------------------------------------------*/
    final int last = targetName.lastIndexOf('/');
    if( last >= 0 )
    {
      packageName = targetName.substring( 0, last );
    }
    else
    {
      // This can only apply to a class name that already contained '\\', since dots were turned
      // into '/'.
      int last2 = targetName.lastIndexOf('\\');
      if( last2 >= 0 ) packageName = targetName.substring( 0, last2 );
    }

    final String fTargetName = targetName;
    final String fPackageName = packageName;
    final String fNativeName = nativeName;
    final PRClassLoader self = this;

    if( System.getSecurityManager() == null ) clsTarget = _searchForClass_privact(self, fTargetName, fPackageName, fNativeName);
    else clsTarget = (FileWrapper)AccessController.doPrivileged( new PrivilegedAction()
    {
      public Object run()
      { return( _searchForClass_privact(self, fTargetName, fPackageName, fNativeName) ); }
    } );
    return( clsTarget );
  }

  static protected FileWrapper _searchForClass_privact( PRClassLoader aContext, String aTargetName, String aPackageName, String aNativeName )
  {
    FileWrapper clsTarget = null;
    Repository repository = null;

    for( int i=0 ; i<aContext.mNumRepositories ; i++ )
    {
      repository = (Repository)aContext.mRepositories.elementAt(i);
      if( aContext.doLog(DEBUG_SEARCH) ) aContext.writeLog(DEBUG_SEARCH,StringUtils.concat(0,"checking: \"",aContext.mRepositoryNames.elementAt(i),"\" for \"",aTargetName,"\""));
      if( repository.mIsDirectory ) clsTarget = repository.findFile( aPackageName, aTargetName, aNativeName );
      else clsTarget = repository.findFile( aPackageName, aTargetName, aTargetName );

      // The first repository in insertion order that holds the file wins.
      if( clsTarget != null ) break;
    }
    return( clsTarget );
  }

  /**
   * Constructs an appropriate {@link java.security.ProtectionDomain} instance based on the provided
   * {@link java.security.CodeSource}.
   */
  protected ProtectionDomain getProtectionDomain( CodeSource cs )
  {
    if( cs == null ) return( null );
    ProtectionDomain pd = null;
    synchronized( pdcache )
    {
	  Object oKey = cs;
      // For VFS code sources, the location string is the cache key, so one ProtectionDomain is
      // shared per location.
      if (FileStorageManager.isVFSPath(cs.getLocation().toString()))
        oKey = cs.getLocation().toString(); // use the location as the key for VFS files
      
      pd = (ProtectionDomain)pdcache.get( oKey );
      if( pd == null )
      {
        pd = new ProtectionDomain( cs, mPermissions, this, null );
        if( pd != null ) pdcache.put( oKey, pd );
      }
    }
    return( pd );
  }


  public synchronized List getCacheSnapshot()
  {
    List snapshot = null;
    ClassLoaderStatistics cs = new ClassLoaderStatistics();

    snapshot = new ArrayList( mLoaderCache.size()+1 );

    for( final Iterator itr = mLoaderCache.values().iterator(); itr.hasNext(); )
    {
      ClassEntry ce = (ClassEntry)itr.next();
      ClassInfoEntry ci = fillOneEntry( ce );
      snapshot.add( ci );
      
      // add inner classes, except if a JAR Loader
      if( ce.mInnerClasses != null && !ce.mClassName.startsWith("jar:") )
      {
        for( final Iterator iitr = ce.mInnerClasses.values().iterator(); iitr.hasNext(); )
        {
          ce = (ClassEntry)iitr.next();
          ci = fillOneEntry( ce );
          snapshot.add( ci );
        }
      }
    }

    cs.mClassCountTotal = mClassCountTotal;
    cs.mClassCountCurrent = mClassCountCurrent;
    cs.mClassCountInvalidated = mClassCountInvalidated;
    cs.mClassCountReload = mClassCountReload;
    cs.mClassSizeTotal = mClassSizeTotal;
    cs.mClassSizeCurrent = mClassSizeCurrent;
    cs.mClassSizeInvalidated = mClassSizeInvalidated;
    cs.mClassSizeReload = mClassSizeReload;

    CompareInfoEntry comp = new CompareInfoEntry();

    Collections.sort( snapshot, comp );
    // The statistics object goes first, ahead of the entries sorted by class name, so readers must
    // handle index 0 as a different type.
    snapshot.add( 0, cs );

    return( snapshot );
  }

  private ClassInfoEntry fillOneEntry( ClassEntry ce )
  {
    ClassInfoEntry ci = new ClassInfoEntry();

    ci.mClassName = ce.mClassName;
    ci.mFileModifyDateTime = (ce.mClassStamp == 0) ? null : (new Date(ce.mClassStamp));
    ci.mAutoReloadable = ce.mAutoReload;
    ci.mNoReload = ce.mNoReload;
    ci.mUpdateDateTime = ce.mUpdateDateTime;

    ci.mNumLoads = ce.mNumLoads;
    ci.mNumPeeks = ce.mNumPeeks;
    ci.mNumInvalidate = ce.mNumInvalidate;
    ci.mNumReload = ce.mNumReload;

    ci.mFileSize = ce.mFileSize;
 
    if( ce.mDependentClasses == null )
    {
      ci.mDependentClasses = null;
    }
    else
    {
      ci.mDependentClasses = new ArrayList( ce.mDependentClasses.size() );
      for( final Iterator ditr = ce.mDependentClasses.iterator(); ditr.hasNext(); )
      {
        ClassEntry ceOne = (ClassEntry)ditr.next();
        ci.mDependentClasses.add( ceOne.mClassName );
      }
    }

    if( ce.mLoader == null )
    {
      ci.mLoader = null;
    }
    else
    {
      ci.mLoader = ce.mLoader.toString();
      int idx = ci.mLoader.indexOf('@');
      // Only the part after '@' is kept, which is usually the identity hash.
      if( idx > -1 ) ci.mLoader = ci.mLoader.substring( idx+1 );
    }
    ci.mFilePath = (ce.mClassFile == null) ? "" : ce.mClassFile.getCanonicalPath();
    return( ci );
  }
  

  /** Code base used for classes loaded from VFS files. */
  static protected final URL oCodeBase;
  
  static
  {
    try
    {
      // This runs at class initialization. A temp path that cannot become a URL stops the class
      // from loading at all.
      oCodeBase = new File(com.lanritec.belvarex.config.Settings.getTempPath()).toURL();
    }
    catch (MalformedURLException muEx)
    {
      throw(new PRRuntimeException("Unable to get URL for file: " + com.lanritec.belvarex.config.Settings.getTempPath(), muEx));
    }
  }
}
