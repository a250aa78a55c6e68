package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>
 * This defines behavior of the indexing build operation as it relates to
 * "index all or index a subset".
 * </p>
 */
public enum IndexMode {

  /**
   * This implies all classes are indexed.
   */
  ALL,

  /**
   * This implies we only wish to INCLUDE classes of this type in the index
   * about to be built.
   */
  INCLUDE,

  /**
   * <p>
   * This implies that we are doing this on a list of class that we wish to
   * EXCLUDE from this indexing operation. It will be a subset of the overall
   * list of classes that we WOULD have indexed on ALL.
   * </p>
   * <p>
   * Example for ALL is IAC to index Rules Basic & Work (Embedded). However, on
   * 'Build Index' screen the user chooses to EXCLUDE Rules Support. So, the
   * total IAC for the index would be Rules Basic & Rules Support.
   * </p>
   */
  EXCLUDE;

  /** The version. */
  private static final String VERSION = ModuleVersion.register("$Id: IndexMode.java 104420 2014-09-11 05:17:54Z SamCarter $");
}
