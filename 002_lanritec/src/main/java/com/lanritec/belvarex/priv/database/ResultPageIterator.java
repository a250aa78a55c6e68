/*
 * Forward-only iteration with just hasNext and next; next may throw DatabaseException and returns
 * an untyped Object that callers must cast.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

public interface ResultPageIterator {
   String VERSION = ModuleVersion.register("$Id: ResultPageIterator.java 0 2019-10-10 14:59:42Z - $");

   boolean hasNext();

   Object next() throws DatabaseException;
}
