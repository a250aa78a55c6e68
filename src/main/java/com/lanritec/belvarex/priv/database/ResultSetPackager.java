/*
 * A ResultPackager for query results: getResults hands out a ResultSetIterator and getUpdateCount
 * an int, alongside a fetch size getter and a holdability setter.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

public interface ResultSetPackager extends ResultPackager {
   String VERSION = ModuleVersion.register("$Id: ResultSetPackager.java 0 2019-10-10 14:59:42Z - $");
   String COPYRIGHT = "Copyright (c) 2003  Acme Software";

   int getUpdateCount();

   ResultSetIterator getResults() throws DatabaseException;

   int getFetchSize();

   void setHoldability(int holdability);
}
