/*
 * Adds to the internal list specification the calls that a native-SQL list needs: two result
 * packagers, a result-count limit and a fetch size.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.InternalListSpecification;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;

/**
 * <p>The ListSpecification for the listNativeSQL API.
 *
 */
public interface NativeSQLListSpecification extends InternalListSpecification
{
  final static String VERSION = ModuleVersion.register( "$Id: NativeSQLListSpecification.java 188291 2016-04-19 10:13:18Z JohnDoe $" );

  NativeSQLResultSetPackagerImpl getResultSetPackager();

  ResultIteratorResultPackager getResultIteratorResultPackager();

  int getMaxResultCount();

  /**
   * The implementation in NativeSQLListSpecificationImpl returns 0 when no fetch size was given.
   */
  int getFetchSize();

}
