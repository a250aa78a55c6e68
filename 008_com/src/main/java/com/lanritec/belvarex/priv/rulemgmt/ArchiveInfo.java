/*
 * Describes an archive's metadata through read-only accessors, with synchronizability as the only
 * settable flag and a method that writes the details to a stream.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import java.io.OutputStream;
import java.util.TreeSet;

public interface ArchiveInfo
{

  abstract String getCreateDate();

  abstract String getInstallActivity();

  abstract boolean isSynchronizable();

  abstract void setSynchronizable(boolean synchronize);

  abstract String getProductKey();

  abstract String getProductName();

  abstract String getProductVersion();

  abstract String getReadMe();

  /**
   * The raw TreeSet leaves the element type open, so callers cast each element.
   */
  abstract TreeSet getRuleSetPrerequisites();

  abstract void dumpInfo(OutputStream stream);
}
