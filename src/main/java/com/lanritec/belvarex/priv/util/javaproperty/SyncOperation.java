package com.lanritec.belvarex.priv.util.javaproperty;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This interface is used to marked generated UTIL_SYNC  Synchronized properties.  These marker instance are added
 * to the clipboard page with the operation to be performed at a later time.  One the ready method is called 
 * the property is synchronized with the ready method.
 * 
 */
public interface SyncOperation
{
  // Revision history
  /** The version. */
  public static final String VERSION = ModuleVersion.register("$Id: SyncOperation.java 0 2019-10-10 14:59:52Z - $");

  /**
   * Invoke operation on a particular object.
   * @param op operator
   * @param oargs the args for the op
   * @return the operation results
   * @throws Exception if an error occurs
   */
  public Object invoke(String op, Object... oargs) throws Exception;
}
