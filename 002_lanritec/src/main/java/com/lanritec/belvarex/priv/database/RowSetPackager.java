/*
 * Same shape as ResultSetPackager, but getResults returns a RowSetIterator, which can also step
 * back and remove rows.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

public interface RowSetPackager extends ResultPackager {
   String VERSION = ModuleVersion.register("$Id: RowSetPackager.java 0 2019-10-10 14:59:42Z - $");
   String COPYRIGHT = "Copyright (c) 2003  Acme Software";

   int getUpdateCount();

   RowSetIterator getResults() throws DatabaseException;
}
