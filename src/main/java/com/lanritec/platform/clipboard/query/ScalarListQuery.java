package com.lanritec.platform.clipboard.query;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * A query that takes a page as a parameter and returns a property for a scalar list
 *   within that page.
 */
public interface ScalarListQuery {
  public static final String COPYRIGHT
    = "Copyright (c) 2019  Pegasystems Inc.";
  /**
   * Unlike the registered query interfaces, this version string is a plain constant.
   */
  public static final String VERSION = "$Id: ScalarListQuery.java 0 2019-10-10 14:59:57Z - $";

  /**
   * Run the query, returning a list property or null
   * @param page the page object to use as the base for the search
   * @param args the arguments for the query
   * @return the property result or null in the case that a property deep
   * within the structure was not found.
   */
    ClipboardProperty resolve (ClipboardPage page, Object... args);
}
