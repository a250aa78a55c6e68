/*
 * Translates each presence query operation one to one into the matching filter operator of the SQL
 * generator, for presence queried from the database. It covers the same six operations that the
 * Hazelcast engine evaluates in memory.
 */
package com.lanritec.platform.presence.query;

import com.lanritec.belvarex.data.external.sqlgeneration.SQLConstants;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.presence.OperationType;

/**
 * Maps the operations of presence queries onto the filter operators of the SQL generator, for the
 * database presence grid.
 */
public final class PresenceQueryOperationHelper {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private PresenceQueryOperationHelper() {
  }

  public static SQLConstants.FILTEROPERATORS convertOperationToSQlConstant(OperationType aOperation) {
    switch (aOperation) {
    case EQUALS:
      return SQLConstants.FILTEROPERATORS.EQUAL;
    case NOT_EQUALS:
      return SQLConstants.FILTEROPERATORS.NOT_EQUAL;
    case CONTAINS:
      return SQLConstants.FILTEROPERATORS.CONTAINS;
    case NOT_CONTAINS:
      // The negated contains has its own constant name on the SQL side.
      return SQLConstants.FILTEROPERATORS.DOESNOT_CONTAIN;
    case IN:
      return SQLConstants.FILTEROPERATORS.IN;
    case NOT_IN:
      return SQLConstants.FILTEROPERATORS.NOT_IN;
    default:
      // Operations outside the six fail with IllegalArgumentException, and a null operation fails
      // with NullPointerException in the switch itself.
      throw new IllegalArgumentException("Unsupported presence query operation: " + aOperation);
    }
  }
}
