package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * List specification for SQL queries, supplying the packagers
 * for their results.
 */

public interface SQLListSpecification extends ListSpecification
{
  public static final String VERSION = ModuleVersion.register("$Id: SQLListSpecification.java 0 2019-10-10 14:59:42Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2013  Acme Software Corp.";

  /**
   * The result set packager serves to package of the 
   * returned result data set of a SQL query into a client
   * data structure 
   */
  public ResultSetPackager getResultSetPackager();

  /**
   * The rowset packager serves to package of the 
   * returned result RowSet of a SQL query into a client
   * RowSetIterator. 
   */
  public RowSetPackager getRowSetPackager();
  
  /**
   * Packager for results delivered through a result iterator.
   */
  public ResultIteratorResultPackager getResultIteratorResultPackager();
  
  /**
   * The ResultPackager used for providing the results of a page
   */
  public ResultPackager getSQLListPageResultPackager() throws DatabaseException, BadClassDefinitionException;
}
