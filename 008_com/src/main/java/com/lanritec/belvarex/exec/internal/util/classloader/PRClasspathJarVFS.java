/*
 * Indexes a jar archive, read as a PRFile, once at construction and then serves class and resource
 * lookups by rescanning it. The constructor walks every entry, records each non-directory entry
 * name in mClassNameCache and each ancestor directory path in mPackageCache, then registers that
 * cache under the archive's absolute path. findResource uses the name cache to reject unknown
 * names before opening the archive, then streams forward to the matching entry and copies its
 * bytes. augmentResourceList scans the same way without consulting the cache. Entry URLs come from
 * getURI, which builds them inside a privileged block.
 */
package com.lanritec.belvarex.exec.internal.util.classloader;

import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;
import com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs.PRClasspathCache;
import com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs.PRClasspathElement;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.storage.PRFileInternalURLHandler;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PRClasspathJarVFS extends PRClasspathElement {

  private static final String VERSION = ModuleVersion.register("$Id: PRClasspathJarVFS.java 121924 2015-01-27 06:43:39Z JordanBlake $");

  private static final LogHelper oLog = new LogHelper(PRClasspathJarVFS.class);
  
  private PRClasspathCache mCache;
  
  private PRFile mZipReference;
  
  private URL mCachedURL;
  
  /**
   * used as the stream handler for each URL we create for each entry in the 
   * Jar
   */
  protected final URLStreamHandler mURLHandler=PRFileInternalURLHandler.getInstance();

  /** used to locate the Jar from the connection to it. */
  protected final String mPath;
  /**
   * Load the caches.
   * @param aName the name to give this node - its root.
   * @param aPRFile a handle to the jar file associated with this element.
   */
  public PRClasspathJarVFS(String aName, PRFile aPRFile) {
   super(aName);
   mZipReference = aPRFile;
   try {
    mCachedURL = mZipReference.toURL();
   } catch (MalformedURLException e) {
      oLog.error("Problem creating URLS for resource", e);
   }
   
   // The absolute path is both the key under which the cache is registered and the value entry
   // URLs are located by.
   mPath = mZipReference.getAbsolutePath();

   // Initial capacities are sizing hints only; both maps grow as entries are added.
   mCache = new PRClasspathCache();
   mCache.mPackageCache = new HashMap(41);
   mCache.mClassNameCache = new HashMap(100);

   ZipInputStream zisScanPackages = null;
   try {
    zisScanPackages = new ZipInputStream(new PRInputStream(mZipReference));
    ZipEntry zeFile = null;
    while ((zeFile = zisScanPackages.getNextEntry()) != null) {
     String sName = zeFile.getName();
     // Example: for "com/x/Y.class" i is 5, so the full name is cached and the loop below adds
     // "com/x" and then "com". For "com/x/" i is 5, the last index, so it is treated as a
     // directory, not cached as a name, but its parents still go into the package cache.
     int i = sName.lastIndexOf('/');
     // an entry ending with / is a directory entry; other entries, including those at the root,
     // are cached by their full name.
     if (i != (sName.length() - 1)) {
      // enter the class name itself in as well.
      mCache.mClassNameCache.put(sName, sName);
     }
     
     // Walks up the path one segment at a time; once a package is already present its ancestors
     // were added with it, so i is set to -1 to stop early.
     while (i > 0) {
      String sPackageName = sName.substring(0, i);
      if (mCache.mPackageCache.containsKey(sPackageName)) {
       i = -1;
      } else {
       mCache.mPackageCache.put(sPackageName, sPackageName);
       i = sPackageName.lastIndexOf('/');
      }
     }
    } 
   } catch (FileNotFoundException e) {

   } catch (IOException e) {

   } finally {
    // Read errors during the scan leave a partial index; the stream is still closed and the cache
    // is registered with whatever was found.
    try {
     if (zisScanPackages != null) {
      zisScanPackages.close();
     }
    } catch (IOException e) {

    }
   }
   // Registered only after the scan so the shared cache holds every entry read.
   PRClasspathCache.registerCache(mPath, mCache);
  }

  /**
   * @see com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs.PRClasspathElement#cleanup()
   */
  @Override
  public void cleanup() {
   mCache=null;
   mZipReference=null;
  }
  /**
   * @see com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs.PRClasspathElement#findResource(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public ResourceEntry findResource(String aPackageName, String aName, String aFSName) {
   // Names not recorded in the constructor's scan return null without reopening the archive.
   if (!mCache.mClassNameCache.containsKey(aName)) {
    return null;
   }
   ResourceEntry entry = null;
   try {
    ZipInputStream zisFindClass = null;
    try {
     // ZipInputStream only reads forward, so each lookup reopens the archive and scans from the
     // first entry.
     zisFindClass = new ZipInputStream(new PRInputStream(mZipReference));
     ZipEntry zeClass = null;
     ByteArrayOutputStream baosClassContent = null;
     while ((zeClass = zisFindClass.getNextEntry()) != null) {
      if (zeClass.getName().equals(aName)) {
       baosClassContent = new ByteArrayOutputStream();
       int nReadSize = -1;
       byte[] bBuffer = new byte[2048];
       // read returns -1 at the end of the current entry, so copying stops at the entry boundary,
       // not at the end of the archive.
       while ((nReadSize = zisFindClass.read(bBuffer)) != -1) {
        baosClassContent.write(bBuffer, 0, nReadSize);
       }
       break;
      } 
     } 

     // Still null when the name was cached but no entry matched during this scan, in which case
     // null is returned.
     if (baosClassContent != null) {
      entry = new ResourceEntry();
      try {
       entry.codeBase = mCachedURL;
       entry.source = getURI(aName); 
       // zeClass still refers to the matched entry because the loop was left by break;
       // ZipEntry.getTime gives -1 when no time is stored.
       entry.lastModified = zeClass.getTime();
       entry.binaryContent = baosClassContent.toByteArray();
      } catch (MalformedURLException ignore) {
       entry = null;
      }
     
     }

    } finally {
     if (zisFindClass != null) {
      try {
       zisFindClass.close();
      } catch (Exception ignore) {
      }
     }
    }
   } catch (Exception ignore) {
    entry = null;
   }
   return entry;
  }

  /**
   * @see com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs.PRClasspathElement#augmentResourceList(java.util.Vector, java.lang.String)
   */
  @Override
  public void augmentResourceList(Vector aResources, String aName) {
   // Adds at most one URL, for the first entry whose name equals aName; any error leaves the
   // vector as it was.
   try {
    ZipInputStream zisFindClass = null;
    try {
     zisFindClass = new ZipInputStream(new PRInputStream(mZipReference));
     for (ZipEntry zeClass = null; (zeClass = zisFindClass.getNextEntry()) != null;) {
      if (zeClass.getName().equals(aName)) {
       aResources.addElement(getURI(aName));
       break;
      }
     }
    } finally {
     if (zisFindClass != null) {
      try {
       zisFindClass.close();
      } catch (Exception ignore) {
      }
     }
    }
   } catch (Exception ignore) {
    //ignore
   }
  }

  @Override
  public URL getURL() throws MalformedURLException{
   // May be null if the constructor could not build the archive URL.
   return mCachedURL;
  }
  
  
  /**
   * Builds the URL of a jar entry inside a privileged block.
   */
  protected URL getURI(String aName) throws MalformedURLException {
    URL entryref = null;
    try {
     // The URL is built by the closure with this class's own permissions; a checked failure comes
     // back wrapped in PrivilegedActionException and is unwrapped below, rethrowing
     // MalformedURLException or RuntimeException as is.
     entryref=(URL) AccessController.doPrivileged(new PRClasspathJarVFSClosure(this, aName));     
    } catch (PrivilegedActionException e) {
     Throwable t=e.getCause();
     if (t instanceof MalformedURLException) {
      throw (MalformedURLException) t;
     } else if (t instanceof RuntimeException) {
      throw (RuntimeException) t;
     }
    }
    return entryref;
  }
}
