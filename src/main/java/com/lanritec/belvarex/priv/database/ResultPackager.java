/*
 * Base packager type; close is its only method and may throw DatabaseException, and each of the
 * four packager subtypes here inherits it.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

public interface ResultPackager {
   String VERSION = ModuleVersion.register("$Id: ResultPackager.java 0 2019-10-10 14:59:42Z - $");
   String COPYRIGHT = "Copyright (c) 2003  Acme Software";

   void close() throws DatabaseException;
}
