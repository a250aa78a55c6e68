/*
 * Row iteration like ResultSetIterator, with a backward step prev, absoluteString returning a row
 * as a String array instead of a StringMap, and remove(row), which can throw DatabaseException.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

public interface RowSetIterator {
   String VERSION = ModuleVersion.register("$Id: RowSetIterator.java 0 2019-10-10 14:59:42Z - $");
   String COPYRIGHT = "Copyright (c) 2003  Acme Software";

   boolean hasNext();

   StringMap next() throws DatabaseException;

   StringMap prev() throws DatabaseException;

   StringMap absolute(int row) throws DatabaseException;

   String[] absoluteString(int row) throws DatabaseException;

   void close();

   void remove(int row) throws DatabaseException;
}
