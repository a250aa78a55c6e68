package com.lanritec.belvarex.storage;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.priv.storage.StorageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * The file storage as code reaches it that runs on behalf of a user (services, data uploads):
 * each access runs with the storage's own privileges, and locations as a user gives them (local
 * paths, with either separator) are turned into file specifications of the storage and back.
 */
public final class PrivilegedFileStorageManager
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(PrivilegedFileStorageManager.class);

  private static final String URL_PREFIX = "file://";
  private static final String URL_DEFAULT = "file://default:";

  private PrivilegedFileStorageManager()
  {
  }

  public static IFile getFile(final String aFileSpec)
  {
    return AccessController.doPrivileged(new PrivilegedAction<IFile>()
    {
      @Override
      public IFile run()
      {
        return FileStorageManager.getFile(aFileSpec);
      }
    });
  }

  /**
   * The entry of the given name in a directory of the storage.
   */
  public static IFile getFile(IFile aDirectory, String aName)
  {
    String sDirectory = aDirectory.getAbsolutePath();
    // A '/' is added only when the directory path lacks one, so "/a" and "/a/" both give
    // "/a/name".
    return getFile(sDirectory.endsWith("/") ? sDirectory + aName : sDirectory + "/" + aName);
  }

  public static InputStream getInputStream(final String aFileSpec, final boolean aISInternal) throws IOException
  {
    try
    {
      return AccessController.doPrivileged(new PrivilegedExceptionAction<InputStream>()
      {
        @Override
        public InputStream run() throws IOException
        {
          return FileStorageManager.getInputStream(aFileSpec, aISInternal);
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      // Only checked exceptions are wrapped in PrivilegedActionException, and run declares only
      // IOException, so this cast always holds.
      throw (IOException) e.getException();
    }
  }

  /**
   * The file specification of a location: a specification stays as it is; a path below the
   * default storage's root is taken relative to that root, any other path as a path in the
   * default storage (as the storage manager takes a specification without a storage prefix).
   */
  public static String normalizeLocationToFileSpec(String aLocation)
  {
    if (aLocation == null)
      throw new IllegalArgumentException("Null location");
    if (aLocation.startsWith(URL_PREFIX))
      return aLocation;

    // Backslashes become '/' so that backslash-separated paths compare with the normalized root.
    String sPath = aLocation.replace('\\', '/');
    String sRoot = getDefaultRoot();
    // The boundary test keeps a root of /data from claiming /database: the rest after the root
    // must be empty or start with '/'. The endsWith test covers the root "/".
    if (sRoot != null && sPath.startsWith(sRoot)
        && (sPath.length() == sRoot.length() || sRoot.endsWith("/") || sPath.charAt(sRoot.length()) == '/'))
      sPath = sPath.substring(sRoot.length());
    if (!sPath.startsWith("/"))
      sPath = "/" + sPath;
    return URL_DEFAULT + sPath;
  }

  /**
   * The location of a file specification: the local path of the file where the storage keeps its
   * files in a file system, else the path within the storage.
   */
  public static String denormalizeFileSpecToLocation(final String aFileSpec)
  {
    if (aFileSpec == null || !aFileSpec.startsWith(URL_PREFIX))
      return aFileSpec;
    String sReal = AccessController.doPrivileged(new PrivilegedAction<String>()
    {
      @Override
      public String run()
      {
        return FileStorageManager.getRealPathForFile(aFileSpec);
      }
    });
    // A null real path means the storage is not a file system, so the path part of the
    // specification is returned instead.
    return sReal != null ? sReal : StorageUtils.stripFileSpec(aFileSpec);
  }

  /**
   * The local root of the default storage with '/' separators and no trailing one, or null where
   * the default storage is no file system.
   */
  private static String getDefaultRoot()
  {
    String sRoot = AccessController.doPrivileged(new PrivilegedAction<String>()
    {
      @Override
      public String run()
      {
        return FileStorageManager.getRealPathForFile(URL_DEFAULT + "/");
      }
    });
    if (sRoot == null)
      return null;
    sRoot = sRoot.replace('\\', '/');
    // Trailing separators are trimmed, but a lone "/" is kept so that the root of the whole file
    // system still works in the prefix test.
    while (sRoot.length() > 1 && sRoot.endsWith("/"))
      sRoot = sRoot.substring(0, sRoot.length() - 1);
    if (oLog.isDebugEnabled())
      oLog.debug("Default storage root: " + sRoot);
    return sRoot;
  }
}
