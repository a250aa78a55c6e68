/*
 * Forward iteration over rows as StringMap values, plus absolute(row) to reach a row by number and
 * close to end the iteration.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

public interface ResultSetIterator {
   String VERSION = ModuleVersion.register("$Id: ResultSetIterator.java 0 2019-10-10 14:59:42Z - $");
   String COPYRIGHT = "Copyright (c) 2003  Acme Software";

   boolean hasNext();

   StringMap next() throws DatabaseException;

   StringMap absolute(int row) throws DatabaseException;

   void close();
}
