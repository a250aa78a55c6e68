/*
 * Package-private contract for running a query string and passing its results to an
 * IPaaSQueryItemHandler, failing with class-definition or database exceptions.
 */
package com.lanritec.belvarex.data.external.access.paas;

import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;

interface StaticI
{
  public void performQuery(String aQuery, IPaaSQueryItemHandler aHandler) throws BadClassDefinitionException, DatabaseException;
}
