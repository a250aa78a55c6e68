package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This interface mixes a constant with an abstract method, so an implementer must supply
 * getBaseDBName while the constant is shared by all of them.
 */
public interface ConnectionManagerConstants
{
  /**
   * Registered with ModuleVersion when the interface is initialized.
   */
  public static final String VERSION = ModuleVersion.register("$Id: ConnectionManagerConstants.java 28680 2012-06-04 11:39:03Z DevC $"); //$NON-NLS-1$

  // The short name of the base database
   public String getBaseDBName();

  // return the strings for empty base dbs
  public static final String BASE_TABLE_EMPTY = "Base table is empty"; //$NON-NLS-1$

}
