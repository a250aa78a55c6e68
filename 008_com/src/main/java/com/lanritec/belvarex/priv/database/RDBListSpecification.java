/*
 * Declares four accessors, each handing out a different kind of result packager for list results:
 * result-set, row-set, page-iterator and soft-page. Only the soft-page accessor takes an argument,
 * and only it may throw DatabaseException.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;

public interface RDBListSpecification extends ListSpecification
{
  static final String VERSION         =
    ModuleVersion.register("$Id: RDBListSpecification.java 69724 2013-09-24 19:19:02Z BrianHolt $");

  public
  ResultSetPackager
  getResultSetPackager();

  public
  RowSetPackager
  getRowSetPackager();
  
  public 
  ResultIteratorResultPackager
  getResultIteratorResultPackager();

  public
  RDBSoftPageResultPackager
  getRDBSoftPageResultPackager(ClipboardProperty prop) throws DatabaseException;

}
