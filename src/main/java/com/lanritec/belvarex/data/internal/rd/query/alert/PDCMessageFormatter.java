package com.lanritec.belvarex.data.internal.rd.query.alert;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.PhysicalQueryExecutor;

import java.text.MessageFormat;

public class PDCMessageFormatter {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final String MESSAGE_FORMAT = "Could not run query in optimal way, hints: {0}. Failed to execute query on {1} for {2} class, reason: {3}";
  private static final String HINTS = "Eventually_Consistent";

  /**
   * Formats fallback message in error code appropriate format
   * @param dataStoreID - datastore ID
   * @param className - applying class
   * @param reason - identified reason for change into DB
   * @return pluggable diagnostic center alert message
   */
  public String format(PhysicalQueryExecutor.DataStoreID dataStoreID, String className, String reason) {
    // MessageFormat treats single quotes in the pattern as escapes, so any apostrophe added to
    // MESSAGE_FORMAT must be doubled. The arguments fill {0} to {3} in order: hints, data store
    // name, class, reason.
    return MessageFormat.format(MESSAGE_FORMAT, HINTS, dataStoreID.name(), className, reason);
  }

}
