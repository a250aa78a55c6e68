/*
 * Lists the four ways a data store can be reached.
 */
package com.lanritec.belvarex.data.internal.store;

public enum DataStoreType
{
	RDBMS_VIA_URL,
	RDBMS_VIA_DATA_SOURCE,
	COUCHBASE_VIA_URL,
	CASSANDRA_VIA_URL;
}
