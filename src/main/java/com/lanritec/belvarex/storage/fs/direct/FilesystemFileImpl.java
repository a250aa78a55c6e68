/*
 * FilesystemFileImpl is a handle to one disk file under a storage root, named by a URL built from
 * a prefix plus the root-relative path. The constructor resolves root plus path and canonicalizes
 * both. It rejects handles that fall outside the root, then derives mAbsoluteURL, adding a
 * trailing "/" for directories. The disk queries and changes delegate to the java.io.File in
 * mHandle through a static _..._privact helper. That helper is called directly without a
 * SecurityManager and inside doPrivileged with one. The path methods work only on the mAbsoluteURL
 * string. getParentFile and listFiles build new instances from mStorageRoot, and a successful
 * renameTo overwrites all four instance fields.
 */
package com.lanritec.belvarex.storage.fs.direct;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class FilesystemFileImpl implements IFile
{
   public static final String COPYRIGHT = "Copyright (c) 2005  Example Vendor Ltd.";
   public static final String VERSION
         = ModuleVersion.register("$Id: FilesystemFileImpl.java,v 1.12 2006/04/26 21:05:51 devuser Exp $");

   //
   //  Logger Instance for this class
   //
   private final static LogHelper oLog = new LogHelper(FilesystemFileImpl.class);

   /**
    * Not final because renameTo replaces it with the destination's handle.
    */
   protected File mHandle;

   /**
    * Prefix plus the canonical root-relative path using '/' separators; set in the constructor and
    * replaced only by renameTo.
    */
   private String mAbsoluteURL;
   private String mURLPrefix;
   /**
    * Absolute, not canonical, root path string; later used to rebuild the root File and to strip
    * the root from child paths in listFiles.
    */
   private String mStorageRoot;
   
   /**
    * Failures to resolve or contain the path surface as the unchecked IllegalArgumentException.
    */
   public FilesystemFileImpl( final String aURLPrefix,
                              final File aStorageRoot,
                              final String aPath )
   {
      // Constructing the File does not touch the disk; the path is only checked against the root
      // further down.
      if ( System.getSecurityManager() == null )
      {
         mHandle = _allocFile_privact( aStorageRoot, aPath );
      }
      else
      {
         mHandle =
               (File)AccessController.doPrivileged( new PrivilegedAction()
               {
                  public Object run()
                  {
                     return _allocFile_privact( aStorageRoot, aPath );
                  }
               } );
      }

      // The root and the handle are both compared in canonical form, so a root reached through a
      // symlink or with ".." segments still matches the prefix check below.
      String sRootAbsPath = null;
      String sHandleAbsPath = null;

      try
      {
         if ( System.getSecurityManager() == null )
         {
            sRootAbsPath = _getCanonicalPath_privact( aStorageRoot );
            sHandleAbsPath = _getCanonicalPath_privact( mHandle );
         }
         else
         {
            sRootAbsPath =
                  (String)AccessController.doPrivileged(
                        new PrivilegedExceptionAction()
                        {
                           public Object run() throws IOException
                           {
                              return _getCanonicalPath_privact( aStorageRoot );
                           }
                        } );
            sHandleAbsPath =
                  (String)AccessController.doPrivileged(
                        new PrivilegedExceptionAction()
                        {
                           public Object run() throws IOException
                           {
                              return _getCanonicalPath_privact( mHandle );
                           }
                        } );
         }
      }
      catch ( PrivilegedActionException paEx )
      {
         oLog.error( "Unable to resolve path due to exception", paEx );
         throw new IllegalArgumentException(
               "Unable to resolve path: " + paEx.getCause().toString() );
      }
      catch ( IOException ioEx )
      {
         oLog.error( "Unable to resolve path due to exception", ioEx );
         throw new IllegalArgumentException(
               "Unable to resolve path: " + ioEx.getMessage() );
      }
      
      // the resolved path must be the root itself or lie below it
      if ( !sHandleAbsPath.startsWith( sRootAbsPath )
            || ( sHandleAbsPath.length() > sRootAbsPath.length()
                  && !sRootAbsPath.endsWith( File.separator )
                  && sHandleAbsPath.charAt( sRootAbsPath.length() ) != File.separatorChar ) )
      {
         throw new IllegalArgumentException( "Unexpected canonical path prefix" );
      }
      
      // The relative part keeps its leading separator: root "/data" and handle "/data/sub/a.txt"
      // give "/sub/a.txt". Backslashes become '/'. The root itself gives "".
      String sRelativePath = sHandleAbsPath.substring( sRootAbsPath.length() )
                                           .replace( '\\', '/' );

      // isDirectory reads mHandle, which is already assigned; a path that does not exist yet
      // reports false and gets no trailing slash.
      if ( isDirectory() && !sRelativePath.endsWith( "/" ) )
      {
         sRelativePath = StringUtils.concat( 0, sRelativePath, "/" );
      }

      // For prefix "fs:" and relative "/sub/" the URL is "fs:/sub/".
      mAbsoluteURL = StringUtils.concat( 0, aURLPrefix, sRelativePath );
      mURLPrefix = aURLPrefix;
      mStorageRoot = aStorageRoot.getAbsolutePath();
   }

   protected static File _allocFile_privact( final File aStorageRoot,
                                             final String aPath )
   {
      return new File( aStorageRoot, aPath );
   }

   protected static String _getCanonicalPath_privact( final File aHandle )
      throws IOException
   {
      return aHandle.getCanonicalPath();
   }

   public boolean canRead()
   {
      if ( System.getSecurityManager() == null )
      {
         return _canRead_privact( mHandle );
      }
      // PrivilegedAction returns Object, so the boolean is boxed inside run and unboxed here; the
      // other boolean and long accessors follow the same pattern.
      return ( (Boolean)AccessController.doPrivileged( new PrivilegedAction()
            {
               public Object run()
               {
                  return new Boolean( _canRead_privact( mHandle ) );
               }
            } ) ).booleanValue();
   }

   protected static boolean _canRead_privact( final File aHandle )
   {
      return aHandle.canRead();
   }

   public boolean canWrite()
   {
      if ( System.getSecurityManager() == null )
      {
         return _canWrite_privact( mHandle );
      }
      return ( (Boolean)AccessController.doPrivileged( new PrivilegedAction()
            {
               public Object run()
               {
                  return new Boolean( _canWrite_privact( mHandle ) );
               }
            } ) ).booleanValue();
   }

   protected static boolean _canWrite_privact( final File aHandle )
   {
      return aHandle.canWrite();
   }

   public boolean delete()
   {
      if ( System.getSecurityManager() == null )
      {
         return _delete_privact( mHandle );
      }
      return ( (Boolean)AccessController.doPrivileged( new PrivilegedAction()
            {
               public Object run()
               {
                  return new Boolean( _delete_privact( mHandle ) );
               }
            } ) ).booleanValue();
   }

   protected static boolean _delete_privact( final File aHandle )
   {
      return aHandle.delete();
   }

   public boolean exists()
   {
      if ( System.getSecurityManager() == null )
      {
         return _exists_privact( mHandle );
      }
      return ( (Boolean)AccessController.doPrivileged( new PrivilegedAction()
            {
               public Object run()
               {
                  return new Boolean( _exists_privact( mHandle ) );
               }
            } ) ).booleanValue();
   }

   protected static boolean _exists_privact( final File aHandle )
   {
      return aHandle.exists();
   }

   /**
    * The handle is already built from the canonical path, so it stands for its own absolute and
    * canonical form.
    */
   public IFile getAbsoluteFile()
   {
      return this;
   }

   public String getAbsolutePath()
   {
      return mAbsoluteURL;
   }

   public IFile getCanonicalFile()
      throws IOException
   {
      return this;
   }

   public String getCanonicalPath()
      throws IOException
   {
      return mAbsoluteURL;
   }

   public String getName()
   {
      if ( System.getSecurityManager() == null )
      {
         return _getName_privact( mHandle );
      }
      return (String)AccessController.doPrivileged( new PrivilegedAction()
      {
         public Object run()
         {
            return _getName_privact( mHandle );
         }
      } );
   }

   protected static String _getName_privact( final File aHandle )
   {
      return aHandle.getName();
   }

   /**
    * Returns the URL up to and including the separator before the last name. For "fs:/a/b.txt" the
    * last '/' is at index 5, giving "fs:/a/". For "fs:/" the slash at index 3 is trailing, the
    * search from index 2 finds none, and the bare prefix "fs:" is returned.
    */
   public String getParent()
   {
      int nLastSep = mAbsoluteURL.lastIndexOf( '/' );

      if ( nLastSep == mAbsoluteURL.length() - 1)
      {
         nLastSep = mAbsoluteURL.lastIndexOf( '/', mAbsoluteURL.length() - 2);
      }
      
      if ( nLastSep == -1)
      {
         return mURLPrefix;
      }
      
      return mAbsoluteURL.substring( 0, nLastSep + 1 );
   }

   /**
    * As in getParent, a trailing slash is skipped, so for a directory URL "fs:/a/b/" this
    * rebuilds "/a/". The substring assumes mAbsoluteURL still starts with mURLPrefix.
    */
   public IFile getParentFile()
   {
      int nLastSep = mAbsoluteURL.lastIndexOf( '/' );

      if ( nLastSep == mAbsoluteURL.length() - 1)
      {
         nLastSep = mAbsoluteURL.lastIndexOf( '/', mAbsoluteURL.length() - 2);
      }

      // A separator at or before the prefix means the parent would be the root or above it, so the
      // root handle is returned. For "fs:/" the search gives -1, so the root's parent is the root
      // itself.
      if ( nLastSep < mURLPrefix.length() )
      {
         return new FilesystemFileImpl(mURLPrefix, new File(mStorageRoot) , "/");
      }
      
      return new FilesystemFileImpl( mURLPrefix, new File( mStorageRoot),
            mAbsoluteURL.substring(mURLPrefix.length(), nLastSep + 1) );
   }

   public boolean isDirectory()
   {
      if ( System.getSecurityManager() == null )
      {
         return _isDirectory_privact( mHandle );
      }
      return ( (Boolean)AccessController.doPrivileged( new PrivilegedAction()
            {
               public Object run()
               {
                  return new Boolean( _isDirectory_privact( mHandle ) );
               }
            } ) ).booleanValue();
   }

   protected static boolean _isDirectory_privact( final File aHandle )
   {
      return aHandle.isDirectory();
   }

   public boolean isFile()
   {
      if ( System.getSecurityManager() == null )
      {
         return _isFile_privact( mHandle );
      }
      return ( (Boolean)AccessController.doPrivileged( new PrivilegedAction()
            {
               public Object run()
               {
                  return new Boolean( _isFile_privact( mHandle ) );
               }
            } ) ).booleanValue();
   }

   protected static boolean _isFile_privact( final File aHandle )
   {
      return aHandle.isFile();
   }

   public long lastModified()
   {
      if ( System.getSecurityManager() == null )
      {
         return _lastModified_privact( mHandle );
      }
      return ( (Long)AccessController.doPrivileged( new PrivilegedAction()
            {
               public Object run()
               {
                  return new Long( _lastModified_privact( mHandle ) );
               }
            } ) ).longValue();
   }

   protected static long _lastModified_privact( final File aHandle )
   {
      return aHandle.lastModified();
   }

   public long length()
   {
      if ( System.getSecurityManager() == null )
      {
         return _length_privact( mHandle );
      }
      return ( (Long)AccessController.doPrivileged( new PrivilegedAction()
            {
               public Object run()
               {
                  return new Long( _length_privact( mHandle ) );
               }
            } ) ).longValue();
   }

   protected static long _length_privact( final File aHandle )
   {
      return aHandle.length();
   }

   public String[] list()
   {
      if ( System.getSecurityManager() == null )
      {
         return _list_privact( mHandle );
      }
      // File.list returns null when the handle is not a directory or cannot be read, and that null
      // is passed through.
      return (String[])AccessController.doPrivileged( new PrivilegedAction()
            {
               public Object run()
               {
                  return _list_privact( mHandle );
               }
            } );
   }

   protected static String[] _list_privact( final File aHandle )
   {
      return aHandle.list();
   }

   public IFile[] listFiles()
   {
      File[] fileHandleList = null;

      if ( System.getSecurityManager() == null )
      {
         fileHandleList = _listFiles_privact( mHandle );
      }
      else
      {
         fileHandleList = (File[])AccessController.doPrivileged(
               new PrivilegedAction()
               {
                  public Object run()
                  {
                     return _listFiles_privact( mHandle );
                  }
               } );
      }

      // A null listing is passed back as null rather than as an empty array.
      if ( fileHandleList == null )
         return null;
      
      final IFile[] fileReturnValue = new IFile[ fileHandleList.length ];

      for ( int i = 0; i < fileHandleList.length; i++ )
      {
         // Stripping mStorageRoot.length() characters assumes each child's absolute path begins
         // with the root's absolute path. Root "/data" and child "/data/sub/a.txt" give
         // "/sub/a.txt", which becomes "sub/a.txt". Each child then passes the constructor's
         // containment check again.
         String sAbsolutePath = fileHandleList[ i ].getAbsolutePath();
         String sRelativePath = sAbsolutePath.substring( 
               mStorageRoot.length() ).replace('\\', '/');

         if ( sRelativePath.charAt( 0 ) == '/' )
            sRelativePath = sRelativePath.substring( 1 );

         fileReturnValue[ i ] = new FilesystemFileImpl( mURLPrefix,
               new File( mStorageRoot), sRelativePath );
      }

      return fileReturnValue;
   }

   protected static File[] _listFiles_privact( final File aHandle )
   {
      return aHandle.listFiles();
   }

   public boolean mkdir()
   {
      if ( System.getSecurityManager() == null )
      {
         return _mkdir_privact( mHandle );
      }
      return ( (Boolean)AccessController.doPrivileged( new PrivilegedAction()
            {
               public Object run()
               {
                  return new Boolean( _mkdir_privact( mHandle ) );
               }
            } ) ).booleanValue();
   }

   protected static boolean _mkdir_privact( final File aHandle )
   {
      return aHandle.mkdir();
   }

   public boolean mkdirs()
   {
      if ( System.getSecurityManager() == null )
      {
         return _mkdirs_privact( mHandle );
      }
      return ( (Boolean)AccessController.doPrivileged( new PrivilegedAction()
            {
               public Object run()
               {
                  return new Boolean( _mkdirs_privact( mHandle ) );
               }
            } ) ).booleanValue();
   }

   protected static boolean _mkdirs_privact( final File aHandle )
   {
      return aHandle.mkdirs();
   }

   /**
    * Only another FilesystemFileImpl can be a destination; any other IFile returns false without
    * touching the disk.
    */
   public boolean renameTo( final IFile aDest )
   {
      if ( aDest instanceof FilesystemFileImpl )
      {
         final FilesystemFileImpl ffiDest = (FilesystemFileImpl)aDest;
         boolean bResult = false;
         
         if ( System.getSecurityManager() == null )
         {
            bResult = _renameTo_privact( mHandle, ffiDest.mHandle );
         }
         else
         {
            bResult = ( (Boolean)AccessController.doPrivileged(
                  new PrivilegedAction()
                  {
                     public Object run()
                     {
                        return new Boolean( _renameTo_privact( mHandle,
                                                               ffiDest.mHandle ));
                     }
                  } ) ).booleanValue();
         }

         // After a rename the handle, URL, prefix and root all take the destination's values, so
         // file operations use the new path.
         if ( bResult )
         {
            mHandle = ffiDest.mHandle;
            mURLPrefix = ffiDest.mURLPrefix;
            mStorageRoot = ffiDest.mStorageRoot;
            mAbsoluteURL = ffiDest.mAbsoluteURL;
            return true;
         }
      }

      return false;
   }

   protected static boolean _renameTo_privact( final File aHandle,
                                               final File aDest )
   {
      return aHandle.renameTo( aDest );
   }

   /**
    * Calls mHandle directly instead of through a static helper, but follows the same
    * security-manager split as the other methods.
    */
   public boolean setLastModified( final long aTime )
   {
      if ( System.getSecurityManager() == null )
      {
         return mHandle.setLastModified( aTime );
      }
      return ( (Boolean)AccessController.doPrivileged( new PrivilegedAction()
            {
               public Object run()
               {
                  return Boolean.valueOf( mHandle.setLastModified( aTime ) );
               }
            } ) ).booleanValue();
   }

   /**
    * Handles of the same file share a lock code.
    */
   public int getLockCode()
   {
      // Equal URLs give equal codes, but String.hashCode can collide, so equal codes do not prove
      // two handles name the same file. A successful renameTo changes the code.
      return mAbsoluteURL.hashCode();
   }

   /**
    * Returns the disk path of mHandle, unlike getAbsolutePath, which returns the URL form.
    */
   public String getRawAbsolutePath()
   {
      if ( System.getSecurityManager() == null )
      {
         return _getRawAbsolutePath_privact( mHandle );
      }
      return (String)AccessController.doPrivileged( new PrivilegedAction()
            {
               public Object run()
               {
                  return _getRawAbsolutePath_privact( mHandle );
               }
            } );
   }

   protected static String _getRawAbsolutePath_privact( final File aHandle )
   {
      return aHandle.getAbsolutePath();
   }
}
