package com.lanritec.platform.clipboard.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * A query that takes a page as a parameter and returns another page found within that page.
 */
public interface PageQuery {
  public static final String COPYRIGHT
    = "Copyright (c) 2019  Pegasystems Inc.";  
  /**
   * The version string is registered with ModuleVersion when the interface is first initialized.
   */
  public static final String VERSION = ModuleVersion.register("$Id: PageQuery.java 0 2019-10-10 14:59:57Z - $");

  /**
   * Run the query, returning a clipboard page
   * @param page the page object to use as the base for the search
   * @param args the arguments for the query
   * @return the page result or null in the case that a page deep
   * within the structure was not found.
   */
    ClipboardPage resolve (ClipboardPage page, Object... args);
}
