package com.lanritec.belvarex.data.internal.file;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.storage.FileStorageException;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A file or directory stored as a row of the storage table, addressed by a '/'-delimited path
 * under a URL prefix; directories report an absolute URL ending in '/'.
 */
public class DataStoreFileImpl implements IFile
{
  /**
   * Version String for VCS
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Our logging access
   */
  private static final LogHelper oLog = new LogHelper(DataStoreFileImpl.class);

  /**
   * The handle into the storage library that runs this class
   */
  private DataStoreStorage mStorageHandle = null;

  /**
   * The absolute URL storage prefix for all files - Remember that our file separators inside files are all '/' delimited, but that
   * calling classes need the prefix that identifies this content as from the storage library.
   */
  private String mURLPrefix = null;

  /**
   * The absolute path within the system, such as /files/image.jpg
   */
  private String mRelativePath = null;

  /**
   * The absolute path for this file, made of both the URL prefix and the relative path
   */
  private String mAbsoluteURL = null;

  /**
   * Constructor for the DataStoreFileImpl file; a leading '/' is added to the path when missing
   * 
   * @param aStorageHandle
   * @param aURLPrefix
   * @param aPath
   */
  DataStoreFileImpl(DataStoreStorage aStorageHandle, String aURLPrefix, String aPath)
  {
    super();

    this.mStorageHandle = aStorageHandle;
    this.mURLPrefix = aURLPrefix;

    // Every stored path starts with '/', so "a/b" and "/a/b" name the same entry.
    if(!aPath.startsWith("/"))
    {
      aPath = "/" + aPath;
    }
    this.mRelativePath = aPath;
    this.mAbsoluteURL = aURLPrefix + this.mRelativePath;

    try
    {
      // Directories get a trailing '/' on the absolute URL; this lookup runs once here, and
      // isDirectory, mkdir and mkdirs add the slash later if the entry becomes a directory.
      if (this.mStorageHandle.isDirectory(aPath))
      {
        if (!this.mAbsoluteURL.endsWith("/"))
        {
          this.mAbsoluteURL += "/";
        }
      }
    }
    catch (FileStorageException fsEx)
    {
      // A failed lookup is only logged, so the object is still built, just without the trailing
      // '/' on a directory URL.
      oLog.debug("Error accessing database to check for directory existance", fsEx);
    }
  }

  /**
   * Check to see if you can read this file; always true here
   * 
   * @return boolean - true if readable, false otherwise
   */
  public boolean canRead()
  {
    return true;
  }

  /**
   * Check to see if you can write to this file; always true here
   * 
   * @return boolean - true if writable, false otherwise
   */
  public boolean canWrite()
  {
    return true;
  }

  /**
   * Delete a file or directory - Returns false if you can't delete as you can't delete populated directories.
   * 
   * @return boolean - true if the directory was deleted, false otherwise
   */
  @Override
  public synchronized boolean delete()
  {
    // Only an empty directory may be deleted; a null or empty listing lets the delete go ahead.
    if (this.isDirectory())
    {
      String[] sEntries = this.list();
      if (sEntries != null && sEntries.length != 0)
      {
        return false;
      }
    }
    try
    {
      return this.mStorageHandle.deleteFile(this.mRelativePath);
    }
    catch (FileStorageException fsEx)
    {
      oLog.error("Error deleting " + this.mRelativePath, fsEx);
      throw new PRRuntimeException("Error deleting " + this.mRelativePath, fsEx);
    }
  }

  /**
   * Checks if a file or directory exists
   * 
   * @return boolean - true if the directory/file exists, false otherwise
   */
  @Override
  public synchronized boolean exists()
  {
    String sLookup = this.mRelativePath;
    // The lookup drops one trailing '/', so "/docs/" is checked as "/docs".
    if (sLookup.endsWith("/"))
    {
      sLookup = sLookup.substring(0, sLookup.length() - 1);
    }
    try
    {
      return this.mStorageHandle.fileExists(sLookup) ? Boolean.TRUE : Boolean.FALSE;
    }
    catch (FileStorageException fsEx)
    {
      oLog.error("Error checking for the existance of " + this.mRelativePath, fsEx);
      throw new PRRuntimeException("Error checking for the existance of " + this.mRelativePath);
    }
  }

  /**
   * This method is part of the IFile interface.
   * 
   * @return a reference to this object.
   */
  @Override
  public synchronized IFile getAbsoluteFile()
  {
    return this;
  }

  /**
   * This method is part of the IFile interface.
   * 
   * @return the absolute URL of this file
   */
  @Override
  public synchronized String getAbsolutePath()
  {
    return this.mAbsoluteURL;
  }

  /**
   * This method is part of the IFile interface.
   * 
   * @return a canonical file representation of this object
   */
  @Override
  public synchronized IFile getCanonicalFile()
  {
    return this;
  }

  /**
   * This method is part of the IFile interface.
   * 
   * @return the absolute URL of this file
   */
  @Override
  public synchronized String getCanonicalPath()
  {
    return this.mAbsoluteURL;
  }

  /**
   * Returns a user friendly name of this file or directory
   */
  @Override
  public synchronized String getName()
  {
    // Examples: "/a/b.txt" gives "b.txt", "/a/b/" gives "b", and "" gives "/".
    int nLastSlash = this.mRelativePath.lastIndexOf('/');
    if (nLastSlash == -1)
    {
      if (this.mRelativePath.length() != 0)
      {
        return this.mRelativePath;
      }
      else
      {
        return "/";
      }
    }
    else if (nLastSlash + 1 == this.mRelativePath.length())
    {
      // For a trailing '/', the name is the segment between the last two slashes; for "/" itself
      // both indexes reach the start and the result is "".
      int nBeforeLastSlash = this.mRelativePath.lastIndexOf('/', nLastSlash - 1);
      return this.mRelativePath.substring(nBeforeLastSlash + 1, nLastSlash);
    }
    return this.mRelativePath.substring(nLastSlash + 1);
  }

  /**
   * This method is part of the IFile interface.
   * 
   * @return the URL prefix followed by the parent path
   */
  @Override
  public synchronized String getParent()
  {
    // Root and paths without '/' have the bare URL prefix as parent.
    if (this.mRelativePath.equals("/") || this.mRelativePath.indexOf('/') == -1)
      return this.mURLPrefix;

    int nLastSlash = this.mRelativePath.lastIndexOf('/');
    // A trailing '/' is skipped so "/a/b/" has parent prefix + "/a", the same as "/a/b".
    if (nLastSlash == (this.mRelativePath.length() - 1))
    {
      nLastSlash = this.mRelativePath.lastIndexOf('/', nLastSlash - 1);
    }
    return this.mURLPrefix + this.mRelativePath.substring(0, nLastSlash);
  }

  /**
   * This method is part of the IFile interface.
   * 
   * @return a DataStoreFileImpl entry.
   */
  @Override
  public synchronized IFile getParentFile()
  {
    if (this.mRelativePath.equals("/") || this.mRelativePath.indexOf('/') == -1)
    {
      return DataStoreFileImplCache.getFileImpl(this.mStorageHandle, this.mURLPrefix, "/");
    }
    else
    {
      int nLastSlash = this.mRelativePath.lastIndexOf('/');
      if (nLastSlash == (this.mRelativePath.length() - 1))
      {
        nLastSlash = this.mRelativePath.lastIndexOf('/', nLastSlash - 1);
      }
      // Unlike getParent, the parent path keeps its trailing '/', e.g. "/a/b" gives "/a/".
      return DataStoreFileImplCache.getFileImpl(this.mStorageHandle, this.mURLPrefix, this.mRelativePath.substring(0, nLastSlash + 1));
    }
  }

  /**
   * Returns true if the file is a directory
   */
  @Override
  public synchronized boolean isDirectory()
  {
    try
    {
      boolean bResult = this.mStorageHandle.isDirectory(this.mRelativePath);
      // Each directory check also keeps the absolute URL's trailing '/' in step with the storage.
      if (bResult && !this.mAbsoluteURL.endsWith("/"))
      {
        this.mAbsoluteURL += "/";
      }
      return bResult;
    }
    catch (FileStorageException fsEx)
    {
      throw new PRRuntimeException("Unable to validate that " + this.mRelativePath + " is a directory");
    }
  }

  /**
   * Returns true if the file is a file
   */
  @Override
  public synchronized boolean isFile()
  {
    // Not being a directory is not enough: the entry must also exist.
    return !this.isDirectory() && this.exists();
  }

  /**
   * Returns the time of last modification or 0 if none available
   * 
   * @return long - the epoch-time of the last-modification
   */
  @Override
  public synchronized long lastModified()
  {
    try
    {
      Date dtResult = this.mStorageHandle.getLastUpdatedDateTime(this.mRelativePath);

      // A missing timestamp is reported as 0, matching java.io.File.
      return (dtResult != null) ? dtResult.getTime() : 0;
    }
    catch (FileStorageException fsEx)
    {
      oLog.error("Error checking last-modified timestamp of " + this.mRelativePath, fsEx);
      throw new PRRuntimeException("Error checking last-modified timestamp of " + this.mRelativePath);
    }
  }

  /**
   * Sets the time of last modification
   * 
   * @param time - the epoch-time to set
   * @return the result reported by the storage
   */
  @Override
  public synchronized boolean setLastModified(long time)
  {
    try
    {
      return this.mStorageHandle.setLastUpdatedDateTime(this.mRelativePath, time);
    }
    catch (FileStorageException fsEx)
    {
      oLog.error("Error checking last-modified timestamp of " + this.mRelativePath, fsEx);
      throw new PRRuntimeException("Error checking last-modified timestamp of " + this.mRelativePath);
    }
  }

  /**
   * Returns the size of the file as reported by the storage
   * 
   * @return long - the file size
   */
  @Override
  public synchronized long length()
  {
    try
    {
      return this.mStorageHandle.getFileSize(this.mRelativePath);
    }
    catch (FileStorageException fsEx)
    {
      oLog.error("Error checking length of " + this.mRelativePath, fsEx);
      throw new PRRuntimeException("Error checking length of " + this.mRelativePath);
    }
  }

  /**
   * Return the list of files inside a directory, null if the file is not a directory
   */
  @Override
  public synchronized String[] list()
  {
    if (!this.isDirectory())
    {
      return null;
    }

    try
    {
      return this.mStorageHandle.list(this.mRelativePath);
    }
    catch (FileStorageException fsEx)
    {
      oLog.error("Error running list of " + this.mRelativePath, fsEx);
      throw new PRRuntimeException("Error running list of " + this.mRelativePath);
    }
  }

  /**
   * Returns the list of IFile classes that represent each file in this directory, null if the file is not a directory.
   * 
   */
  @Override
  public synchronized IFile[] listFiles()
  {
    if (!this.isDirectory())
    {
      return null;
    }

    String[] matches = null;
    try
    {
      matches = this.mStorageHandle.list(this.mRelativePath);
    }
    catch (FileStorageException fsEx)
    {
      oLog.error("Error running list of " + this.mRelativePath, fsEx);
      throw new PRRuntimeException("Error running list of " + this.mRelativePath);
    }

    // Children are built from the names the storage returns, so they take this file's prefix but
    // not its path.
    DataStoreFileImpl[] dfiResults = new DataStoreFileImpl[matches.length];

    for (int i = 0; i < matches.length; i++)
    {
      dfiResults[i] = DataStoreFileImplCache.getFileImpl(this.mStorageHandle, this.mURLPrefix, matches[i]);
    }

    return dfiResults;
  }

  /**
   * Makes a directory if the parent directory exists, returns true if the directory was made
   */
  @Override
  public synchronized boolean mkdir()
  {
    if (this.isDirectory())
    {
      return true;
    }

    // Only a single level is created; a missing parent gives false instead of creating it.
    if (this.getParentFile().isDirectory())
    {
      boolean bResult = this.mStorageHandle.createDirectory(this.mRelativePath);
      if (bResult && !this.mAbsoluteURL.endsWith("/"))
      {
        this.mAbsoluteURL += "/";
      }
      return bResult;
    }

    return false;
  }

  /**
   * Makes a directory, including any parents that need to be made, returns true if the directory existed (or was made)
   */
  @Override
  public synchronized boolean mkdirs()
  {
    if (this.isDirectory())
    {
      return true;
    }

    boolean bFoundBase = false;
    List<DataStoreFileImpl> alCreateThese = new ArrayList<DataStoreFileImpl>();

    // Walks upward, collecting missing levels until an existing directory is found; a plain file
    // anywhere on the way stops with false.
    DataStoreFileImpl jfiCurrent = this;
    while (!bFoundBase)
    {
      if (jfiCurrent.isDirectory())
      {
        bFoundBase = true;
        continue;
      }
      else if (jfiCurrent.isFile())
      {
        return false;
      }
      else
      {
        alCreateThese.add(jfiCurrent);
      }
      jfiCurrent = (DataStoreFileImpl) jfiCurrent.getParentFile();
    }

    // Creates from the outermost missing level inward, so each parent exists before its child. A
    // failure leaves the levels already made in place.
    while (alCreateThese.size() != 0)
    {
      jfiCurrent = alCreateThese.remove(alCreateThese.size() - 1);
      String sCurrentRelativePath;

      // The path is read under the child's own lock, since that object may be shared with other
      // threads.
      synchronized (jfiCurrent)
      {
        sCurrentRelativePath = jfiCurrent.mRelativePath;
      }

      boolean bResult = this.mStorageHandle.createDirectory(sCurrentRelativePath);
      if (!bResult)
      {
        return false;
      }
    }

    if (!this.mAbsoluteURL.endsWith("/"))
    {
      this.mAbsoluteURL += "/";
    }
    return true;
  }

  /**
   * Rename or move a file. This will return false if there is a file with the same name in the destination.
   * 
   * @param aDest
   * @return true if the method renamed the file, false otherwise
   */
  @Override
  public boolean renameTo(IFile aDest)
  {
    String sDestRelativePath;
    String sDestAbsoluteURL;
    String sDestURLPrefix;

    // Checks and the copy of the destination's fields run under separate locks, one at a time, so
    // two renames never hold both locks at once.
    synchronized (this)
    {
      if (!this.exists() || aDest.exists())
      {
        return false;
      }
      if (!(aDest instanceof DataStoreFileImpl))
      {
        return false;
      }
    }

    // Gather info from the peer
    DataStoreFileImpl jfiDest = (DataStoreFileImpl) aDest;

    synchronized (jfiDest)
    {
      sDestRelativePath = jfiDest.mRelativePath;
      sDestAbsoluteURL = jfiDest.mAbsoluteURL;
      sDestURLPrefix = jfiDest.mURLPrefix;
    }

    // Now let's do the rename
    synchronized (this)
    {
      // After the move this object stands for the destination, taking over its path, URL and
      // prefix.
      this.mStorageHandle.renameFile(this.mRelativePath, sDestRelativePath);
      this.mAbsoluteURL = sDestAbsoluteURL;
      this.mRelativePath = sDestRelativePath;
      this.mURLPrefix = sDestURLPrefix;
    }

    return true;
  }

  /**
   * Clear the value of any cached variables -- Derived must implement if they need this
   */
  protected synchronized void clearCachedContent()
  {
    return;
  }

  @Override
  public int getLockCode()
  {
    // Equal relative paths give equal lock codes; the URL prefix is not part of it.
    return this.mRelativePath.hashCode();
  }

}
