/*
 * Rewrites file paths so each tenant's files sit under its own root, and hands path resolution,
 * locking and stream creation for PRFile objects to FileStorageManager. The one-argument
 * convertToTenantRoot takes the tenant hash from the calling thread's requestor and delegates to
 * the two-argument form, which splices in the root from getTenantRoot. Locks are keyed on the real
 * path from getRealPathForFile, so lock and unlock must be given files that resolve to the same
 * path.
 */
package com.lanritec.belvarex.storage;

import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.KeybasedLock;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileStorageUtilsImpl implements FileStorageUtils {
  public static final String VERSION = ModuleVersion.register("$Id: FileStorageUtilsImpl.java 0 2019-10-10 14:59:04Z - $");
  private static FileStorageUtilsImpl gInstance = new FileStorageUtilsImpl();
  /**
   * Static, so every caller shares one lock table keyed by real path strings.
   */
  private static final KeybasedLock readWriteLock = new KeybasedLock();

  private FileStorageUtilsImpl() {
  }

  public static FileStorageUtilsImpl getInstance() {
    return gInstance;
  }

  public String convertToTenantRoot(String afilePath) {
    IPRThread currThread = (IPRThread) ThreadContainer.get();
    if (currThread != null) {
      String currentTenantHash = currThread.getRequestor().getTenantIdentifier().getTenantHash();
      return this.convertToTenantRoot(afilePath, currentTenantHash);
    } else {
      throw new IllegalArgumentException("A PRThread is needed to complete processing");
    }
  }

  public String convertToTenantRoot(String afilePath, String aTenantHash) {
    // insert the tenant root right after the last ":/" of the path
    String tenantizedFilePath = afilePath.substring(0, afilePath.lastIndexOf(":/") + 2) + this.getTenantRoot(aTenantHash) + afilePath.substring(afilePath.lastIndexOf(":/") + 2);
    return tenantizedFilePath;
  }

  private boolean isFilePathLLC(String afilePath) {
    String strRoot = afilePath.substring(0, afilePath.lastIndexOf(":/") + 2);
    String strRootLLc = "file://llc:/LLC/";
    return strRootLLc.substring(0, strRootLLc.lastIndexOf(":/") + 2).equals(strRoot);
  }

  public PRFile getCompressedPRFileInternal(String aFilePath, String aCompressedExtension) {
    if (aFilePath != null && aFilePath.length() != 0) {
      String aCompressedPath = null;
      // A null or empty extension leaves the path as given; otherwise the extension is appended,
      // so "a/b.log" and ".gz" give "a/b.log.gz".
      if (aCompressedExtension != null && aCompressedExtension.length() != 0) {
        aCompressedPath = StringUtils.concat(0, new Object[]{aFilePath, aCompressedExtension});
      } else {
        aCompressedPath = aFilePath;
      }

      return new PRFileInternal(aCompressedPath);
    } else {
      throw new IllegalArgumentException("File path cannot be null or blank");
    }
  }

  @Override
  public String getTenantRoot(String aTenantHash) {
    // The default shared tenant gets an empty root so its paths stay unchanged, and any other hash
    // becomes a directory prefix such as "t1/".
    return TenantIdentifier.oDefaultShared.getTenantHash().equals(aTenantHash) ? "" : aTenantHash + "/";
  }

  @Override
  public void lock(PRFile file) {
    readWriteLock.lock(this.getRealPathForFile(file));
  }

  @Override
  public void unlock(PRFile file) {
    readWriteLock.unlock(this.getRealPathForFile(file));
  }

  public String getRealPathForFile(PRFile file) {
    // PRFileInternal instances pass true and any other PRFile passes false, and both stream
    // methods below make the same split.
    if (file instanceof PRFileInternal) {
      return FileStorageManager.getRealPathForFile(file.getAbsolutePath(), true);
    } else {
      return FileStorageManager.getRealPathForFile(file.getAbsolutePath(), false);
    }
  }

  public static InputStream getInputStream(PRFile aFile) throws IOException {
    if (aFile instanceof PRFileInternal) {
      return FileStorageManager.getInputStream(aFile.getAbsolutePath(), true);
    } else {
      return FileStorageManager.getInputStream(aFile.getAbsolutePath(), false);
    }
  }

  public static OutputStream getOutputStream(PRFile aFile, boolean aAppend) throws IOException {
    if (aFile instanceof PRFileInternal) {
      return FileStorageManager.getOutputStream(aFile.getAbsolutePath(), aAppend, true);
    } else {
      return FileStorageManager.getOutputStream(aFile.getAbsolutePath(), aAppend, false);
    }
  }
}
