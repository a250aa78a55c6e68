package com.lanritec.belvarex.storage.db;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.storage.FileStorageException;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Provides a file implementation backed by a JDBC database table, accessed
 * through a JDBCStorage handle. Existence and directory state are cached
 * per instance.
 */
public class JDBCFileImpl implements IFile {

/**
 Register the class with the versioning system.
*/
public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
public static final String VERSION = ModuleVersion.register("$Id: JDBCFileImpl.java,v 1.4 2006/09/06 17:10:42 asmith Exp $");

static Class jdbcFileImplClass;

private static final LogHelper oLog = new LogHelper((jdbcFileImplClass!=null ? jdbcFileImplClass : (jdbcFileImplClass=classForName("com.lanritec.belvarex.storage.db.JDBCFileImpl"))));



private JDBCStorage mStorageHandle;
private String mURLPrefix;
private String mRelativePath;
private String mAbsoluteURL;

/**
 * Null means not yet looked up; the caches are cleared on delete, rename and clearCachedContent,
 * and never refreshed from other instances.
 */
private Boolean mCachedExists = null;
private Boolean mCachedIsDirectory = null;



/**
 * Basic constructor.
 */
public JDBCFileImpl(JDBCStorage aStorageHandle, String aURLPrefix, String aPath)
{
  mStorageHandle = aStorageHandle;

  mURLPrefix = aURLPrefix;
  // Relative paths are always kept with a leading slash, so "a/b" and "/a/b" name the same entry.
  if(aPath.startsWith("/") == false)
  {
    aPath = "/" + aPath;
  }
  mRelativePath = aPath;
  mAbsoluteURL = mURLPrefix + mRelativePath;


  try
  {
    // Directories get a trailing slash on the absolute URL; the result is not cached here, and a
    // storage error just leaves the URL without the slash.
    if(mStorageHandle.isDirectory(aPath) == true)
    {
      if(mAbsoluteURL.endsWith("/") == false)
      {
        mAbsoluteURL+="/";
      }
    }
  }
  catch(FileStorageException fsEx)
  {
    oLog.debug("Error accessing database to check for directory existance",fsEx);
  }

}


/**
 * Returns an indication of whether or not the file can be accessed.
 * For the JDBC files, the answer is always true.
 *
 * @return Boolean indicating if the file can be read.
 */

public boolean canRead()
{
  return true;
}



/**
 * Returns an indication of whether or not writes may be performed on
 * the file. For the JDBC version of the class, there is no distinction
 * between read-only and read-write files; the answer is always true.
 *
 * @return Boolean indicating if the file can be written to by the current
 * user.
 */

public boolean canWrite()
{
  return true;
}



/**
 * Deletes the specified entry. A directory is only deleted when it is
 * empty.
 *
 * @return Boolean showing if the delete was successful.
 */

public synchronized boolean delete()
{
  // A non-empty directory is refused so delete never removes entries beneath it.
  if(isDirectory())
  {
    String[] sEntries = list();
    if((sEntries != null) && (sEntries.length != 0))
    {
      return false;
    }
  }

  try
  {
    // Caches are cleared before the storage call so a failed delete does not leave a stale
    // existence answer.
    mCachedExists = null;
    mCachedIsDirectory = null;
    JDBCFileImplCache.removeEntry(mAbsoluteURL);
    return mStorageHandle.deleteFile(mRelativePath);
  }
  catch(FileStorageException fsEx)
  {
    oLog.error("Error checking for the existance of " + mRelativePath, fsEx);
    throw new PRRuntimeException("Error checking for the existance of " + mRelativePath);
  }

}


/**
 * Tests to see if the data exists in the database. If no record exists
 * for the file, the file does not exist.
 *
 * @return Boolean indicating if the file exists.
 */

public synchronized boolean exists()
{
  if(mCachedExists != null)
  {
    return mCachedExists.booleanValue();
  }

  String sLookup = mRelativePath;
  // A trailing slash is stripped before lookup, e.g. "/dir/" is checked as "/dir".
  if(sLookup.endsWith("/"))
  {
    sLookup = sLookup.substring(0,sLookup.length()-1);
  }

  try
  {
    mCachedExists = mStorageHandle.fileExists(sLookup) ? Boolean.TRUE : Boolean.FALSE;
    return mCachedExists.booleanValue();
  }
  catch(FileStorageException fsEx)
  {
    oLog.error("Error checking for the existance of " + mRelativePath, fsEx);
    throw new PRRuntimeException("Error checking for the existance of " + mRelativePath);
  }

}


/**
 * With a JDBC-based file system there is no distinction between the
 * absolute and the current file, so this method returns the current
 * object.
 *
 * @return The current JDBCFile.
 */

public synchronized IFile getAbsoluteFile()
{
  return this;
}



/**
 * Returns the absolute URL of the entry (prefix plus relative path).
 *
 * @return The current path.
 */

public synchronized String getAbsolutePath()
{
  return mAbsoluteURL;
}



/**
 * With a JDBC-based file system there is no distinction between the
 * canonical and the current file, so this method returns the current
 * object.
 *
 * @return The current JDBCFile.
 *
 * @exception IOException Never thrown.
 */

public synchronized IFile getCanonicalFile() throws IOException
{
  return this;
}



/**
 * Returns the absolute URL of the entry (prefix plus relative path).
 *
 * @return The current path.
 */

public synchronized String getCanonicalPath() throws IOException
{
  return mAbsoluteURL;
}



/**
 * Returns the name of entry in the database without any path information.
 *
 * @return The partial path of the database entry (excluding directory
 * information)
 */

public synchronized String getName()
{
  // For a trailing slash the name is the last segment before it, e.g. "/a/b/" gives "b"; "/" gives
  // an empty string.
  int nLastSlash = mRelativePath.lastIndexOf('/');
  // Unreachable after construction, since the constructor always adds a leading slash; kept for an
  // empty path, which returns "/".
  if(nLastSlash == -1)
  {
    if(mRelativePath.length() != 0)
    {
      return mRelativePath;
    }
    else
    {
      return "/";
    }
  }
  else if((nLastSlash + 1) == mRelativePath.length())
  {
    int nBeforeLastSlash = mRelativePath.lastIndexOf('/',nLastSlash - 1);
    return mRelativePath.substring(nBeforeLastSlash + 1,nLastSlash);
  }

  return mRelativePath.substring(nLastSlash + 1);
}



/**
 * Returns the string representation of the parent path. If there is no
 * parent (i.e., it is the top-most directory in this storage system)
 * the class&apos; initial prefix is returned.
 */

public synchronized String getParent()
{
  // The root returns the bare prefix, e.g. prefix "db:" and path "/" give "db:".
  if((mRelativePath.equals("/") == true) || (mRelativePath.indexOf('/') == -1))
  {
    return mURLPrefix;
  }

  int nLastSlash = mRelativePath.lastIndexOf('/');
  // A trailing slash is skipped so "/a/b/" yields parent "/a", the same as "/a/b".
  if(nLastSlash == (mRelativePath.length() - 1))
  {
    nLastSlash = mRelativePath.lastIndexOf('/',nLastSlash - 1);
  }
  // The result has no trailing slash, e.g. "/a/b" gives prefix plus "/a"; a top-level path "/a"
  // gives the prefix alone.
  return mURLPrefix + mRelativePath.substring(0,nLastSlash);
}



/**
 * Returns a JDBCFile object representing the parent file. If there is
 * no higher directory in the storage system, a parent file of "/" will
 * be returned. This allows the outside world to always have a parent
 * that can be used for addressing purposes while maintaining the same
 * interface.
 */

public synchronized IFile getParentFile()
{
  if((mRelativePath.equals("/") == true) || (mRelativePath.indexOf('/') == -1))
  {
    return JDBCFileImplCache.getFileImpl(mStorageHandle,mURLPrefix,"/");
  }

  int nLastSlash = mRelativePath.lastIndexOf('/');
  if(nLastSlash == (mRelativePath.length() - 1))
  {
    nLastSlash = mRelativePath.lastIndexOf('/',nLastSlash - 1);
  }
  // Unlike getParent, the path here keeps the trailing slash, e.g. "/a/b" gives "/a/"; instances
  // come from the shared cache.
  return JDBCFileImplCache.getFileImpl(mStorageHandle,mURLPrefix,mRelativePath.substring(0,nLastSlash+1));
}



/**
 * Indicates if the database representation is a directory, or a
 * file.
 *
 * @return Boolean indicating true if the file is a directory. For all
 * other cases (non-existent, primitive data), a false is returned.
 */

public synchronized boolean isDirectory()
{
  if(mCachedIsDirectory!=null)
  {
    return mCachedIsDirectory.booleanValue();
  }
  try
  {
    boolean bResult = mStorageHandle.isDirectory(mRelativePath);
    if(bResult == true)
    {
      // Once known to be a directory, the absolute URL gains a trailing slash, so getAbsolutePath
      // can change after this call.
      if(mAbsoluteURL.endsWith("/") == false)
      {
        mAbsoluteURL+="/";
      }
    }
    mCachedIsDirectory = bResult ? Boolean.TRUE : Boolean.FALSE;
    return bResult;
  }
  catch(FileStorageException fsEx)
  {
    throw new PRRuntimeException("Unable to validate that " + mRelativePath + " is a directory");
  }
}



/**
 * Indicates if the database representation is a file (i.e., it contains
 * data).
 *
 * @return Boolean indicating true if the file contains data. For all
 * other cases (non-existent, directory type), a false is returned.
 */

public synchronized boolean isFile()
{
  // Both calls may hit the database on first use; afterwards both answers come from the
  // per-instance caches.
  return ((!this.isDirectory() && this.exists()));
}



/**
 * Returns the last modification time of the entry by getting the modified
 * timestamp on the record in the database.
 *
 * @return Either the milliseconds since the epoch, or 0 if no timestamp
 * is available.
 */

public synchronized long lastModified()
{
  try
  {
    Date dtResult = mStorageHandle.getLastUpdatedDateTime(mRelativePath);
    // A missing timestamp is reported as 0 rather than as an error.
    return (dtResult != null) ? dtResult.getTime() : 0;
  }
  catch(FileStorageException fsEx)
  {
    oLog.error("Error checking last-modified timestamp of " + mRelativePath, fsEx);
    throw new PRRuntimeException("Error checking last-modified timestamp of " + mRelativePath);
  }
}



/**
 * Sets the update timestamp of the entry in the database.
 *
 * @return false if no entry of this name is stored.
 */

public synchronized boolean setLastModified(long aTime)
{
  try
  {
    return mStorageHandle.setLastUpdatedDateTime(mRelativePath, aTime);
  }
  catch(FileStorageException fsEx)
  {
    oLog.error("Error setting last-modified timestamp of " + mRelativePath, fsEx);
    throw new PRRuntimeException("Error setting last-modified timestamp of " + mRelativePath);
  }
}

/**
 * Entries of the same relative path share a lock code.
 */

public int getLockCode()
{
  return mRelativePath.hashCode();
}



/**
 * Returns the size of the contained item in the database.
 *
 * @return The size reported by the storage for the entry.
 */

public synchronized long length()
{
  try
  {
    return mStorageHandle.getFileSize(mRelativePath);
  }
  catch(FileStorageException fsEx)
  {
    oLog.error("Error checking length of " + mRelativePath, fsEx);
    throw new PRRuntimeException("Error checking length of " + mRelativePath);
  }
}



/**
 * If a directory, the method provides a list of all files and directories
 * contained within it that are stored in the file table.
 *
 * @return A list of the items within the directory; if the entry is not
 * a directory, the returned value will be null.
 */

public synchronized String[] list()
{
  if(this.isDirectory() == false)
  {
    return null;
  }

  String[] sMatches = null;
  try
  {
    // Entry names come back in whatever form the storage returns; they are not prefixed here.
    sMatches = mStorageHandle.list(mRelativePath);
  }
  catch(FileStorageException fsEx)
  {
    oLog.error("Error running list of " + mRelativePath, fsEx);
    throw new PRRuntimeException("Error running list of " + mRelativePath);
  }

  return sMatches;

}



/**
 * Does the same thing as the list() method, but returns a file instance
 * for each listed entry.
 *
 * @return A file array built from the items returned by the storage
 * listing, or null if the entry is not a directory.
 */

public synchronized IFile[] listFiles()
{
  if(this.isDirectory() == false)
  {
    return null;
  }

  String[] sMatches = null;
  JDBCFileImpl[] dfiResults = null;

  try
  {
    sMatches = mStorageHandle.list(mRelativePath);
  }
  catch(FileStorageException fsEx)
  {
    oLog.error("Error running list of " + mRelativePath, fsEx);
    throw new PRRuntimeException("Error running list of " + mRelativePath);
  }

  if(sMatches != null)
  {
    dfiResults = new JDBCFileImpl[sMatches.length];

    for(int i=0;i<sMatches.length;i++)
    {
      // Each listed name is resolved through the shared cache, so repeated listings reuse
      // instances.
      dfiResults[i] = JDBCFileImplCache.getFileImpl(mStorageHandle,mURLPrefix,sMatches[i]);
    }

  }


  return dfiResults;
}



/**
 * Accesses the database to create a record representing a directory in
 * the table, via a directory indicator (as opposed to file data).
 * <br>
 * If the entry already is a directory, the method returns true; if the
 * parent is not a directory, it returns false.
 *
 * @return Boolean indicating if the directory exists after the call.
 */

public synchronized boolean mkdir()
{
  if(this.isDirectory() == true)
  {
    // Already a directory
    return true;
  }
  else if(this.getParentFile().isDirectory() == true)
  {
    // Parent exists, so create ourselves
    try
    {
      boolean bResult = mStorageHandle.createDirectory(mRelativePath);
      if(bResult == true)
      {
        if(mAbsoluteURL.endsWith("/") == false)
        {
          mAbsoluteURL+="/";
        }
      }
      mCachedIsDirectory = bResult ? Boolean.TRUE : Boolean.FALSE;
      // On failure, existence is left unknown rather than false, since the entry may exist as a
      // file.
      mCachedExists = bResult ? Boolean.TRUE : null;
      return bResult;
    }
    catch(FileStorageException fsEx)
    {
      throw new PRRuntimeException("Unable to create directory",fsEx);
    }
  }
  else
  {
    // Parent is either data (file) or does not exist
    return false;
  }
}



/**
 * Accesses the database to create a record (or set of records) representing
 * a directory/file structure in the table, via a directory indicator (as
 * opposed to file data). Missing parent directories are created as well.
 * This method will not create the path if any of the parent entries are
 * actually file data.
 * <br>
 * If the directory already exists, the method will return a value of true.
 *
 * @return Boolean indicating if all of the new directories were made.
 */

public synchronized boolean mkdirs()
{
  if(this.isDirectory())
  {
    // Already a directory
    return true;
  }

  // Start at this file and work back until an existing directory is found
  boolean bFoundBase = false;
  ArrayList alCreateThese = new ArrayList();
  JDBCFileImpl jfiCurrent = this;

  // Walks up until a directory is found; this ends because getParentFile of the root returns the
  // root, which must be a directory, or a file is found.
  while(bFoundBase == false)
  {
    if(jfiCurrent.isDirectory())
    {
      bFoundBase = true;
    }
    else if(jfiCurrent.isFile())
    {
      // This is a _FILE_, so bail
      return false;
    }
    else
    {
      // Save the data
      alCreateThese.add(jfiCurrent);
      jfiCurrent = (JDBCFileImpl)jfiCurrent.getParentFile();
    }
  }

  // At this point, we've now collected _ALL_of our parents in the arraylist.
  // So we need to go back down each point and create the directories that're
  // needed.

  while(alCreateThese.size() != 0)
  {
    // Entries are taken from the end of the list, so directories are created from the top down and
    // every parent exists before its child.
    jfiCurrent = (JDBCFileImpl)alCreateThese.remove(alCreateThese.size() - 1);

    try
    {
      String sCurrentRelativePath = null;

      // Other instances are locked only briefly to read or write their fields, never across the
      // database call, to limit lock holding across instances.
      synchronized (jfiCurrent)
      {
        sCurrentRelativePath = jfiCurrent.mRelativePath;
      }

      boolean bResult = mStorageHandle.createDirectory(sCurrentRelativePath);

      synchronized(jfiCurrent)
      {
        jfiCurrent.mCachedIsDirectory = bResult ? Boolean.TRUE : Boolean.FALSE;
        jfiCurrent.mCachedExists = bResult ? Boolean.TRUE : null;
      }

      // A failed create stops the walk; directories already created above stay in place.
      if(bResult == false)
      {
        // Abort directory creation, something has gone wrong
        return false;
      }
    }
    catch(FileStorageException fsEx)
    {
      throw new PRRuntimeException("Unable to create directory",fsEx);
    }
  }

  // Done creating stuff, just need to update the internals and everything will be set
  if(mAbsoluteURL.endsWith("/") == false)
  {
    mAbsoluteURL+="/";
  }
  return true;

}



/**
 * Renames the current database handle to the new name. Other instances
 * referring to the old path are not updated.
 * <br>
 * If a rename of the file was unsuccessful, the file handle is left unchanged.
 * Reasons for failure are:
 * <ol>
 * <li>New file already exists.</li>
 * <li>The current file no longer exists.</li>
 * <li>The destination is not a JDBC file.</li>
 * </ol>
 *
 * @param aDest
 *   The destination entry; its path becomes the new path of this file.
 *
 * @return Boolean indicating whether or not the file renaming proceeded
 * successfully.
 */

public boolean renameTo(IFile aDest)
{
  synchronized(this)
  {
    // Checking both ends first means the rename never overwrites an existing destination.
    if((this.exists() == false) || (aDest.exists() == true))
    {
      return false;
    }

    if(!(aDest instanceof JDBCFileImpl))
    {
      return false;
    }
  }

  JDBCFileImpl jfiDest = (JDBCFileImpl)aDest;

  try
  {
    String sDestRelativePath = null;
    String sDestAbsoluteURL = null;
    String sDestURLPrefix = null;

    // The destination's fields are copied under its own lock, then this lock is taken separately,
    // so the two instances are never locked together.
    synchronized(jfiDest)
    {
      sDestRelativePath = jfiDest.mRelativePath;
      sDestAbsoluteURL = jfiDest.mAbsoluteURL;
      sDestURLPrefix = jfiDest.mURLPrefix;
    }

    synchronized(this)
    {
      mStorageHandle.renameFile(mRelativePath,sDestRelativePath);
      // The cache entry is removed by relative path here, while delete removes it by absolute URL.
      JDBCFileImplCache.removeEntry(mRelativePath);

      mAbsoluteURL = sDestAbsoluteURL;
      mCachedExists = null;
      mCachedIsDirectory = null;
      mRelativePath = sDestRelativePath;
      mURLPrefix = sDestURLPrefix;
    }
    // The destination's cached answer from the check above no longer holds.
    jfiDest.clearCachedContent();

    return true;
  }
  catch(FileStorageException fsEx)
  {
    throw new PRRuntimeException("Failure renaming file",fsEx);
  }

}



/**
 * Used internally to eliminate file content and existance caching.
 */

protected synchronized void clearCachedContent()
{
  mCachedExists = null;
  mCachedIsDirectory = null;
}

static Class classForName(String className)
{
  try
  {
    return Class.forName(className);
  }
  catch(ClassNotFoundException cnfEx)
  {
    throw new NoClassDefFoundError(cnfEx.getMessage());
  }
}

}
