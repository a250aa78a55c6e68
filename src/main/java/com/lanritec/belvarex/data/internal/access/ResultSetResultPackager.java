/*
 * Result packager that also exposes the raw database result set of the list statement, and whose
 * close() may throw DatabaseException.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultPackager;
import com.lanritec.belvarex.pub.database.DatabaseException;

public interface ResultSetResultPackager extends ResultPackager
{
   static final String VERSION = ModuleVersion.register ("$Id: ResultIteratorResultPackager.java 28678 2012-06-04 11:27:29Z devuser4 $");

              /**  Gets the database result set of the list statement
               */
              public DatabaseResultSet getDatabaseResultSet () throws DatabaseException;

   @Override
   void close () throws DatabaseException;
}
