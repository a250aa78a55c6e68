/*
 * A ResultPackager that exposes its output as a ResultPageIterator and inherits close from
 * ResultPackager.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ResultIteratorResultPackager extends ResultPackager {
   String VERSION = ModuleVersion.register("$Id: ResultIteratorResultPackager.java 0 2019-10-10 14:59:42Z - $");

   ResultPageIterator getResultIter();
}
