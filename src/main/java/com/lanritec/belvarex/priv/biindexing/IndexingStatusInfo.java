/*
 * Status record for one entity, adding its database class name and category.
 */
package com.lanritec.belvarex.priv.biindexing;

public interface IndexingStatusInfo extends StatusInfo {
	String getDbClassName();

	String getCategory();
}
