/*
 * A result packager that hands out a ResultPageIterator; unlike close, getResultIter declares no
 * checked exception.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ResultIteratorResultPackager extends ResultPackager
{
  static final String VERSION         =
    ModuleVersion.register("$Id: ResultIteratorResultPackager.java 28678 2012-06-04 11:27:29Z GavinCross $");

  public
  ResultPageIterator
  getResultIter();
}
