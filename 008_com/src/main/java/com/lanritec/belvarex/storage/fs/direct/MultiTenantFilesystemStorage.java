/*
 * Resolves a per-tenant storage directory under the shared storage root and opens files and
 * streams relative to it. The current tenant comes from the thread context if one is set,
 * otherwise from TenantInformationContainer, otherwise a PRRuntimeException is thrown. Each
 * tenant's root is built once and cached in a concurrent map keyed by tenant hash. Requests
 * flagged internal skip tenant lookup and use the shared root directly. When a security manager is
 * installed, root creation and stream opening run through AccessController.doPrivileged with a
 * dedicated action object.
 */
package com.lanritec.belvarex.storage.fs.direct;

import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.storage.FileStorageException;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import com.lanritec.belvarex.storage.FileStorageUtilsImpl;
import com.lanritec.belvarex.storage.TenantInformationContainer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MultiTenantFilesystemStorage extends FilesystemStorage {
  private static final String VERSION = ModuleVersion.register(
      "$Id: MultiTenantFilesystemStorage.java 125306 2015-02-24 05:40:29Z DevUserOne $");

  /**
   * Maps tenant hash to that tenant's resolved root directory; the shown code only adds entries,
   * so a root stays cached for the life of this instance.
   */
  private ConcurrentMap<String, File> tenantRootMap = new ConcurrentHashMap<String, File>();

  public MultiTenantFilesystemStorage(String aURLPrefix, String aRootPath) throws FileStorageException {
    super(aURLPrefix, aRootPath);
  }

  /**
   * The thread context wins over TenantInformationContainer, so a thread carrying a requestor
   * never consults the container even if it also holds tenant information.
   */
  private TenantIdentifier getCurrentTenantIdentifier() {
    IPRThread thread = (IPRThread) ThreadContainer.get();
    //If there is a thread context avaliable use that else
    //get the tenant context from the TenantInformationContainer
    if (null != thread) {
      return thread.getRequestor().getTenantIdentifier();
    } else {
      final ITenantInformation tenantInfo = TenantInformationContainer.get();
      if (tenantInfo != null) {
        return new TenantIdentifier(tenantInfo.getTenantName());
      }
    }
    throw new PRRuntimeException("Unable to find tenant context to instantiate a PRFile");

  }

  /**
   * Hits are read from the map without locking. On a miss, the synchronized block does not
   * re-check the map, so two threads may both build the same root; putIfAbsent then keeps the
   * first stored value and the later thread adopts it. The lock is on this instance, so root
   * creation for different tenants is also serialized.
   */
  private File getOrCreateTenantRoot() {
    final String currentTenantHash = getCurrentTenantIdentifier().getTenantHash();
    File tenantRootFile = tenantRootMap.get(currentTenantHash);
    if (null == tenantRootFile) {
      synchronized (this) {
        final String tenantFolder = FileStorageUtilsImpl.getInstance().getTenantRoot(currentTenantHash);
        String tenantRoot = "";
        // An empty tenant folder name means the tenant's files live directly in the storage root;
        // otherwise the folder is appended with the platform separator, e.g. root /data and folder
        // t1 give /data/t1 on Unix.
        if (tenantFolder.length() == 0) {
          tenantRoot = mStorageRoot.toString();
        } else {
          tenantRoot = mStorageRoot.toString() + File.separator + tenantFolder;
        }
        //Try to init and get the file root of the newly created tenant folder
        try {
          if (System.getSecurityManager() == null) {
            tenantRootFile = _init_privact(tenantRoot);
          } else {
            MultiTenantFilesystemStorageClosure action = new MultiTenantFilesystemStorageClosure(this, tenantRoot);
            tenantRootFile = (File) AccessController.doPrivileged(action);
          }
        } catch (PrivilegedActionException paEx) {
          // Only a FileStorageException cause is rethrown here; the message reports insufficient
          // privileges.
          if (paEx.getCause() instanceof FileStorageException) {
            throw new PRRuntimeException("Unable to initialize FileSystem Storage due to insufficent priviledges", paEx.getCause());
          }
        } catch (FileStorageException fsEx) {
          throw new PRRuntimeException("Unable to initialize FileSystem Storage", fsEx);
        }
      }
      // Publishing with putIfAbsent rather than put keeps every caller for one tenant on the same
      // File instance even when creation raced.
      File previousValue = tenantRootMap.putIfAbsent(currentTenantHash, tenantRootFile);
      //If another thread already stored a root for this tenant, use that one
      if (null != previousValue) {
        tenantRootFile = previousValue;
      }
    }
    return tenantRootFile;
  }

  /* (non-Javadoc)
  * @see com.lanritec.belvarex.storage.fs.direct.FilesystemStorage#getFile(java.lang.String, boolean)
  */
  @Override
  public IFile getFile(String aPath, boolean aISInternal) {
    // Internal paths resolve against the shared root, so they need no tenant context and never
    // trigger root creation.
    File tenantRoot = aISInternal ? mStorageRoot : getOrCreateTenantRoot();
    return new FilesystemFileImpl(mURLPrefix, tenantRoot, aPath);
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.storage.fs.direct.FilesystemStorage#getInputStream(java.lang.String, boolean)
   */
  @Override
  public InputStream getInputStream(String aPath, boolean aISInternal) throws IOException {
    File tenantRoot = aISInternal ? mStorageRoot : getOrCreateTenantRoot();
    if (System.getSecurityManager() == null) {
      return _getInputStream_privact(tenantRoot, aPath);
    }
    try {
      final MultiTenantFilesystemStorageClosure2 action = new MultiTenantFilesystemStorageClosure2(this, tenantRoot, aPath);
      return (InputStream) AccessController.doPrivileged(action);
    } catch (PrivilegedActionException paEx) {
      // Unwrapping the cause lets callers see the original IOException type instead of the
      // privileged-action wrapper; any other cause is logged and reported as a new IOException
      // carrying only the message.
      if (paEx.getCause() instanceof IOException) {
        throw (IOException) paEx.getCause();
      }
      oLog.error("Unhandled exception obtaining InputStreram", paEx);
      throw new IOException("Unhandled exception: " + paEx.getMessage());
    }
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.storage.fs.direct.FilesystemStorage#getOutputStream(java.lang.String, boolean, boolean)
   */
  @Override
  public OutputStream getOutputStream(String aPath, boolean aAppend,
      boolean aISInternal) throws IOException {
    // Same root selection and privilege handling as getInputStream, with the append flag passed
    // through to the output-stream opener.
    File tenantRoot = aISInternal ? mStorageRoot : getOrCreateTenantRoot();
    if (System.getSecurityManager() == null) {
      return _getOutputStream_privact(tenantRoot, aPath, aAppend);
    }
    try {
      final MultiTenantFilesystemStorageClosure3 action = new MultiTenantFilesystemStorageClosure3(this, tenantRoot, aPath, aAppend);
      return (OutputStream) AccessController.doPrivileged(action);
    } catch (PrivilegedActionException paEx) {
      if (paEx.getCause() instanceof IOException) {
        throw (IOException) paEx.getCause();
      }
      oLog.error("Unhandled exception obtaining OutputStreram", paEx);
      throw new IOException("Unhandled exception: " + paEx.getMessage());
    }
  }
}
