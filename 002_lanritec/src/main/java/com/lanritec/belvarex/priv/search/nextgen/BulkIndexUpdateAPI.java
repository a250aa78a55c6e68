/*
 * Declares a contract for item-level index changes: addToIndex, deleteFromIndex and upsertIndex
 * each take the item page and its IndexDetails, while processBulkUpdate takes no arguments and is
 * a separate call.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface BulkIndexUpdateAPI
{
  public static final String COPYRIGHT = "Copyright (c) 2016 Example Vendor Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: BulkIndexUpdateAPI.java 0 2019-10-10 14:59:50Z - $");

  public void addToIndex(ClipboardPage itemPage, IndexDetails idxDetails);

  public void deleteFromIndex(ClipboardPage itemPage, IndexDetails idxDetails);

  public void upsertIndex(ClipboardPage itemPage, IndexDetails idxDetails);

  public void processBulkUpdate();

}
