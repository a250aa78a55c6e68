/*
 * Declares row-size checks: validating a table's maximum row size given as a String, and two int
 * row-size thresholds that may throw DatabaseException.
 */
package com.lanritec.belvarex.priv.database.schema;

import com.lanritec.belvarex.pub.database.DatabaseException;

public interface PegaSchemaValidationUtil
{

	boolean validateGivenTableMaxRowSize( String aStrTableName, String aStrMaxRowSize );

	int calculateThresholdRowSizeForWarning() throws DatabaseException;

	int getPGDBRowSizeThreshold() throws DatabaseException;

}
