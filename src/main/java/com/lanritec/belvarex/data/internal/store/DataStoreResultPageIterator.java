/*
 * Picks the page iterator that walks a query's results, choosing it by the runtime class of the
 * given result set. Callers call getResultPageIter once with the list spec, the results and the
 * database interface. Relational results get the full list spec along with the interface's date
 * format. Cassandra and Couchbase results get only the name of the spec's instance class.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.ReportDefinitionListSpecification;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraResultPageIterator;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraResultSet;
import com.lanritec.belvarex.data.internal.store.couchbase.CouchbaseResultPageIterator;
import com.lanritec.belvarex.data.internal.store.couchbase.CouchbaseResultSet;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.data.internal.store.rdbms.ResultPageIteratorImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;

public abstract class DataStoreResultPageIterator implements ResultPageIterator
{
	private final static String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
	private final static String VERSION = ModuleVersion.register("$Id: moduleID.java 98662 2014-07-22 13:35:09Z DevUserOne $");

	public static DataStoreResultPageIterator getResultPageIter(ReportDefinitionListSpecification aListSpec,
																DataStoreResultSet aResults,
																DatabaseImpl aDbInterface)
																throws SQLException, DatabaseException {
		if ( aResults instanceof DatabaseResultSet ) {
			// Also passes the spec's flag for skipping blob columns, so blob handling applies only
			// to relational results.
			return new ResultPageIteratorImpl(aListSpec, false, aResults, null, null, aDbInterface.getDateFormat(),
											  aDbInterface, aListSpec.isBlobColumnSkipped());
		} else if ( aResults instanceof CassandraResultSet ) {
			return new CassandraResultPageIterator(aListSpec.getInstanceClass().getName(), (CassandraResultSet) aResults, aDbInterface);
		} else {
			// Any result set that is neither relational nor Cassandra is cast to
			// CouchbaseResultSet, and a cast of any other kind throws ClassCastException.
			return new CouchbaseResultPageIterator(aListSpec.getInstanceClass().getName(), (CouchbaseResultSet) aResults);
		}
	}
}
