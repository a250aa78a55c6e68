/*
 * A list spec for relational queries that hands out each packager type: ResultSet, RowSet,
 * result-iterator and soft-page. The soft-page packager is bound to a result property, and getting
 * it can throw DatabaseException.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;

public interface RDBListSpecification extends ListSpecification {
   String VERSION = ModuleVersion.register("$Id: RDBListSpecification.java 0 2019-10-10 14:59:42Z - $");
   String COPYRIGHT = "Copyright (c) 2003  Acme Software";

   ResultSetPackager getResultSetPackager();

   RowSetPackager getRowSetPackager();

   ResultIteratorResultPackager getResultIteratorResultPackager();

   RDBSoftPageResultPackager getRDBSoftPageResultPackager(ClipboardProperty resultProperty) throws DatabaseException;
}
