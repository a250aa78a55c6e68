package com.lanritec.belvarex.priv.database.schema;

import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * This API defines the methods to implement a custom object validation during schema design refresh
 * 
 */

public interface PegaSchemaValidationUtil {

  /**
   * Declares no DatabaseException, unlike the two threshold methods below, so failures have to be
   * handled inside the implementation.
   */
  public abstract boolean validateGivenTableMaxRowSize(String tableName, String appliesToClass) ;

  /**
   * The threshold is an int row size compared against table rows to decide when to warn.
   */
  public int calculateThresholdRowSizeForWarning() throws DatabaseException;

  public int getPGDBRowSizeThreshold() throws DatabaseException;

  public static final String COPYRIGHT = "Copyright (c) 2013 Pegasystems Inc.";
}
