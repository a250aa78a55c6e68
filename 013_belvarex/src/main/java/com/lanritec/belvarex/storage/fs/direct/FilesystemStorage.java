/*
 * FilesystemStorage maps string paths onto files below one root directory on the local disk. The
 * constructor checks the root once, creating it if needed. It keeps the root and the URL prefix in
 * final fields that every later call shares. getFile wraps a path in a FilesystemFileImpl, while
 * getInputStream and getOutputStream open streams only after _resolveFile confirms the canonical
 * path stays under the root. Each disk access runs directly when no SecurityManager is installed,
 * and otherwise inside AccessController.doPrivileged, with checked exceptions unwrapped from the
 * PrivilegedActionException.
 */
package com.lanritec.belvarex.storage.fs.direct;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.storage.FileStorage;
import com.lanritec.belvarex.priv.storage.FileStorageException;
import com.lanritec.belvarex.priv.storage.IFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class FilesystemStorage implements FileStorage
{
   private final static LogHelper oLog = new LogHelper(FilesystemStorage.class);

   public static final String COPYRIGHT = "Copyright (c) 2005  Example Vendor Ltd.";
   public static final String VERSION
         = ModuleVersion.register("$Id: FilesystemStorage.java,v 1.16 2006/04/26 21:05:51 devuser Exp $");

   /**
    * The root exactly as constructed from the given path, not canonicalized; _resolveFile
    * canonicalizes it again on every stream request.
    */
   protected final File mStorageRoot;
   private final String mURLPrefix;

   public FilesystemStorage( final String aURLPrefix, final String aRootPath )
         throws FileStorageException
   {
      try
      {
         // With a security manager the directory checks run under this class's own permissions, so
         // a caller whose code lacks file permissions can still create the storage.
         if ( System.getSecurityManager() == null )
         {
            mStorageRoot = _init_privact( aRootPath );
         }
         else
         {
            mStorageRoot =
                  (File)AccessController.doPrivileged( new PrivilegedExceptionAction()
                        {
                           public Object run() throws FileStorageException
                           {
                              return _init_privact( aRootPath );
                           }
                        } );
         }
         
         mURLPrefix = aURLPrefix;
         
      }
      catch ( PrivilegedActionException paEx )
      {
         // A FileStorageException thrown by _init_privact is rethrown unchanged so the caller sees
         // its specific message; any other checked cause is wrapped.
         if ( paEx.getCause() instanceof FileStorageException )
         {
            throw (FileStorageException)paEx.getCause();
         }

         throw new FileStorageException(
               "Unable to initialize FileSystem Storage due to insufficent priviledges",
               paEx );
      }
   }

   /**
    * Creates the root and any missing parents if it is absent, then requires it to be a readable
    * and writable directory; the first failed check throws FileStorageException.
    */
   protected static File _init_privact( final String aRootPath )
         throws FileStorageException
   {
      File fileStorageRoot = new File( aRootPath );

      if ( !fileStorageRoot.exists() )
      {
         if ( !fileStorageRoot.mkdirs() )
         {
            throw new FileStorageException("Root path " + fileStorageRoot.getAbsolutePath()
                  + " could not be created" );
         }
      }

      // An existing regular file at the root path skips the mkdirs branch and is rejected here.
      if ( !fileStorageRoot.isDirectory() )
      {
         throw new FileStorageException(
               "Specified Root Path is not a Directory" );
      }

      if ( !fileStorageRoot.canRead() )
      {
         throw new FileStorageException(
               "No read access to root path: "
                     + fileStorageRoot.getAbsolutePath() );
      }

      if ( !fileStorageRoot.canWrite() )
      {
         throw new FileStorageException(
               "No write access to root path: "
                     + fileStorageRoot.getAbsolutePath() );
      }

      return fileStorageRoot;
   }

   /* (non-Javadoc)
    * @see com.lanritec.belvarex.priv.storage.FileStorage#getFile(java.lang.String)
    */
   public IFile getFile( final String aPath )
   {
      return new FilesystemFileImpl( mURLPrefix, mStorageRoot, aPath );
   }

   /* (non-Javadoc)
    * @see com.lanritec.belvarex.priv.storage.FileStorage#getInputStream(java.lang.String)
    */
   public InputStream getInputStream( final String aPath )
         throws IOException
   {
      if ( System.getSecurityManager() == null )
      {
         return _getInputStream_privact(mStorageRoot, aPath);
      }

      try
      {
         return (InputStream)AccessController.doPrivileged( new PrivilegedExceptionAction()
               {
                  public Object run() throws FileNotFoundException
                  {
                     return _getInputStream_privact(mStorageRoot, aPath);
                  }
               } );
      }
      catch ( PrivilegedActionException paEx )
      {
         // FileNotFoundException is an IOException, so the outside-the-root rejection from
         // _resolveFile reaches the caller as is.
         if ( paEx.getCause() instanceof IOException )
         {
            throw (IOException)paEx.getCause();
         }
         
         oLog.error("Unhandled exception obtaining InputStreram", paEx );
         throw new IOException("Unhandled exception: " + paEx.getMessage() );
      }
   }

   protected static InputStream _getInputStream_privact(final File aStorageRoot,
         final String aPath ) throws FileNotFoundException
   {
      return new FileInputStream( _resolveFile( aStorageRoot, aPath ) );
   }

   /**
    * Returns the uncanonicalized File only if its canonical path is the root or lies below it.
    * With root "/data", "sub/a.txt" resolves to "/data/sub/a.txt" and passes, while "../etc/x"
    * resolves to "/etc/x" and throws.
    */
   private static File _resolveFile( final File aStorageRoot, final String aPath )
         throws FileNotFoundException
   {
      final File file = new File( aStorageRoot, aPath );
      String sRootPath;
      String sFilePath;

      try
      {
         sRootPath = aStorageRoot.getCanonicalPath();
         sFilePath = file.getCanonicalPath();
      }
      catch ( IOException ioEx )
      {
         throw new FileNotFoundException( "Unable to resolve path: " + ioEx.getMessage() );
      }

      // The trailing separator stops a sibling such as "/data2/x" from matching root "/data". A
      // root that already ends with one, like "/", is not given a second.
      final String sRootPrefix = sRootPath.endsWith( File.separator )
            ? sRootPath : sRootPath + File.separator;

      // the resolved path must be the root itself or lie below it
      if ( !sFilePath.equals( sRootPath ) && !sFilePath.startsWith( sRootPrefix ) )
      {
         throw new FileNotFoundException( "Path is outside the storage root: " + aPath );
      }

      return file;
   }

   /* (non-Javadoc)
    * @see com.lanritec.belvarex.priv.storage.FileStorage#getOutputStream(java.lang.String)
    */
   public OutputStream getOutputStream( final String aPath )
         throws IOException
   {
      if ( System.getSecurityManager() == null )
      {
         return _getOutputStream_privact(mStorageRoot, aPath);
      }

      try
      {
         return (OutputStream)AccessController.doPrivileged( new PrivilegedExceptionAction()
               {
                  public Object run() throws FileNotFoundException
                  {
                     return _getOutputStream_privact(mStorageRoot, aPath);
                  }
               } );
      }
      catch ( PrivilegedActionException paEx )
      {
         if ( paEx.getCause() instanceof IOException )
         {
            throw (IOException)paEx.getCause();
         }
         
         oLog.error("Unhandled exception obtaining OutputStreram", paEx );
         throw new IOException("Unhandled exception: " + paEx.getMessage() );
      }
   }

   protected static OutputStream _getOutputStream_privact(final File aStorageRoot,
         final String aPath ) throws FileNotFoundException
   {
      // FileOutputStream creates or truncates the file, and fails with FileNotFoundException when
      // its parent directory does not exist.
      return new FileOutputStream( _resolveFile( aStorageRoot, aPath ) );
   }
}
