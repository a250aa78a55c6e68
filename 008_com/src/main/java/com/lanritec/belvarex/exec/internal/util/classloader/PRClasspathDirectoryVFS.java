package com.lanritec.belvarex.exec.internal.util.classloader;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;
import com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs.PRClasspathDirectory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.storage.FileStorageUtils;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/** an extension of PRClasspathDirectory class file to support VFS operation */
public class PRClasspathDirectoryVFS extends PRClasspathDirectory {

  private static final String VERSION = ModuleVersion.register("$Id: PRClasspathDirectoryVFS.java 121924 2015-01-27 06:43:39Z JordanBlake $");
  
  private static final LogHelper oLog = new LogHelper(PRClasspathDirectoryVFS.class);
  
  private static final String[] gMissingPackageHolder = new String[1];

  /**
   * This cache is cleared and nulled by cleanup, and nothing in this class reads it.
   */
  private Map mDirectoryCache;
  private PRFile mDirectory;
  private URL mCodeBase;

  /**
   * Set up the directory node.
   * @param aName  name of directory node
   * @param aDirectory   the directory for this node.
   */
  public PRClasspathDirectoryVFS(String aName, PRFile aDirectory) {
    super(aName);
    
    mDirectory = aDirectory;

    // mPath must end with a separator because findResource builds file paths by plain
    // concatenation of mPath and the resource name.
    mPath = aDirectory.getAbsolutePath();
    // Make sure the path ends with File.separator.
    if (!mPath.endsWith(File.separator)) {
      mPath = mPath + File.separator;
    }

    // If this fails, mCodeBase stays null and every entry built later carries a null codeBase.
    try {
      mCodeBase = mDirectory.toURL();
    } catch (MalformedURLException e) {
      oLog.error("Problem creating URLS for resource", e);
    }
   

    mDirectoryCache = new HashMap();

    // If the content of this classloader is going to change on the fly ...
    // This code ends up checking for the path to contain "PRGenClasses"
    mIsContentDynamic = mPath.indexOf("PRGenClasses") >= 0;    
  }

  /***
   * cleanup
   */
  @Override
  public void cleanup()  {
    // After cleanup, mPath and mInterestingPackages are null, so findResource would fail with a
    // NullPointerException.
    mPath = null;
    if (mDirectoryCache != null) {
      mDirectoryCache.clear();
      mDirectoryCache = null;
    }

    if (mInterestingPackages != null) {
      mInterestingPackages.clear();
      mInterestingPackages = null;
    }
  }

  /**
   * See if the resource represented by aName exists on this tree, and if so return it, otherwise return null
   * @param aName resource name
   */
  @Override
  public ResourceEntry findResource(String aPackageName, String aName, String aFSName) {

     // For dynamic content, only generated, PegaCORBA and prpcwrapper packages
     // or packages already known to this directory are looked up.
     ResourceEntry entry = null;
     // In a dynamic directory, a package outside these three groups is looked up only if it is
     // already in mInterestingPackages. Static directories always check the disk.
     if(mIsContentDynamic 
          && (!(aPackageName.startsWith("com/belvarex/generated") 
              || aPackageName.startsWith("PegaCORBA")
              || aPackageName.contains("prpcwrapper")))) {
          if (!mInterestingPackages.contains(aPackageName)) return null;
     }
 
    PRFile file = new PRFileInternal(mPath + aName);    
    FileStorageUtils refFSUtils = PREngineProvider.getExec().getFileStorageUtils(); 
 
     try {
       // The lock is held across the exists check and the read, so that size and content come from
       // one consistent state. The finally block always unlocks it.
       refFSUtils.lock(file);
       if (file.exists()) {
         entry = new ResourceEntry();

         entry.codeBase = mCodeBase;
         entry.lastModified = file.lastModified();

         entry.source = getURI(file);

         if (file.isFile()) {
           // Files of 2 GB or more overflow this int cast.
           int len = (int) file.length();
           entry.binaryContent = new byte[len];
           InputStream is = new PRInputStream(file); 
           // A single read call can return fewer bytes than asked for, so this loop keeps reading
           // until the buffer is full. If the file shrinks, read returns -1 and off moves
           // backward.
           for (int off = 0; off < len;) {
             off += is.read(entry.binaryContent, off, len - off);
           }
           // When reading fails, the stream is not closed here. Any exception makes findResource
           // return null.
           is.close();
         }
       }
     } catch (Exception e) {
        oLog.debug("Problem reading resource.", e);
       
       entry = null;
     } finally {
       refFSUtils.unlock(file);
     }
     return entry;
  }

  /**
   * Look for the named file and if found append to the vector aResources.
   * @param aResources
   * @param aName
   */
  @Override
    public void augmentResourceList(Vector aResources, String aName) {
      PRFile theClass = new PRFileInternal(mPath + aName);
      if (theClass.exists()) {
        try {
         aResources.add(getURI(theClass));
        } catch (MalformedURLException ignore) {
        }
      }
    }
  
  /**
   * @see com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs.PRClasspathElement#getURL()
   */
  @Override
  public URL getURL() throws MalformedURLException {
   return mCodeBase;
  }

  /**
   * Return the File representing this path node.
   * @return always null for this node.
   */
  @Override
  public File getFile() {
    // Contents live in VFS storage and not on the local file system, so there is no java.io.File
    // to return.
    return null;
  }

  /**
   * @return pr file
   */
  public PRFile getPRFile() {
    return mDirectory;
  }

  protected URL getURL(PRFile file, boolean encoded) throws MalformedURLException {
   return file.toURL();
  }

  protected URL getURI(PRFile file) throws MalformedURLException {
   return file.toURL();
  }
}
