package com.lanritec.belvarex.priv.document.workbook;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class is an interface for all sorts of cell range address lists
 */
public interface PRCellRangeAddressList {
  /**
   * The copyright to express for this class.
   */
  public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Inc.";

  /**
   * Marker type with no members; implementations carry the actual ranges.
   */
  public static final String VERSION = ModuleVersion.register("$Id: PRCellRangeAddressList.java 0 2019-10-10 14:59:45Z - $");

}
