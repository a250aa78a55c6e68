package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.deploy.internal.util.PRIOUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ImportableBundle;

import java.io.Serializable;

/**
 * Allows any object to defer the closing of an ImportableBundle
 */
public class OuterArchiveCloser implements Serializable {
  private static final long serialVersionUID = -7094881478110253959L;

  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @SuppressWarnings("unused")
  private static final LogHelper oLog = new LogHelper(OuterArchiveCloser.class);

  private volatile ImportableBundle outerArchive;
  /**
   * Volatile so that a deferral set on one thread is seen by closeIfNotDeferred on another.
   */
  private volatile boolean deferClose = false;

  /**
   * Simple constructor
   * 
   * @param bundle
   */
  public OuterArchiveCloser(ImportableBundle bundle) {
    outerArchive = bundle;
  }

  /**
   * Prevents {@link #closeIfNotDeferred()} from closing the archive
   */
  public void setDeferred() {
    deferClose = true;
  }

  /**
   * Closes the closeable if {@link #setDeferred()} was not called
   */
  public void closeIfNotDeferred() {
    // Once deferred, the archive stays open until close() is called explicitly; nothing resets the
    // flag.
    if (!deferClose) close();
  }

  /**
   * Closes the closeable regardless of if {@link #setDeferred()} was called
   */
  public void close() {
    synchronized (this) {
      PRIOUtils.finish(outerArchive);
      // Nulling the reference after finishing means a second close passes null to
      // PRIOUtils.finish.
      outerArchive = null;
    }
  }

  ImportableBundle getOuterArchive() {
    return outerArchive;
  }
}
