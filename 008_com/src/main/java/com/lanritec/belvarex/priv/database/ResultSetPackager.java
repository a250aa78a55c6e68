/*
 * Extends the packager close contract with an update count, a fetch size, a holdability setting
 * and access to results through a ResultSetIterator.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

public interface ResultSetPackager extends ResultPackager
{
  static final String VERSION = ModuleVersion.register("$Id: ResultSetPackager.java 196725 2016-06-09 06:23:32Z EvanStone $");

  public int getUpdateCount();
  
  public ResultSetIterator getResults() throws DatabaseException;

  public int getFetchSize();
  
  public void setHoldability(int holdability);
  
}
