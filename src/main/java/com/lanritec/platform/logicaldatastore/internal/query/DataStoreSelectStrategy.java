/*
 * Defines the test that decides whether a physical query executor may serve a query.
 */
package com.lanritec.platform.logicaldatastore.internal.query;

import com.lanritec.platform.datastore.query.PhysicalQueryExecutor;

@FunctionalInterface
interface DataStoreSelectStrategy
{

  boolean accept(PhysicalQueryExecutor physicalQueryExecutor);

}
