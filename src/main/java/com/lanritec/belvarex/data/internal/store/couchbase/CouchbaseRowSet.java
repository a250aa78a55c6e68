package com.lanritec.belvarex.data.internal.store.couchbase;

import com.lanritec.belvarex.data.internal.store.DataStoreRowSet;

/**
 * Container for Couchbase Results
 */
public final class CouchbaseRowSet implements DataStoreRowSet
{
  /**************************************************************
   * Version info for this class
   */
  private static final String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
  private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register( "$Id: moduleID.java 98662 2014-07-22 13:35:09Z devuser $" );

  /**
   * Resultset containing the rows
   */
  private final CouchbaseResultSet results;

  /**
   * Construct via ResultSet
   */
  CouchbaseRowSet(CouchbaseResultSet aResults )
  {
    results = aResults;
  }

  /**
   * Delegates to the wrapped result set, so for a single-instance set this is 1 even when it holds
   * no document.
   */
  @Override
  public int size()
  {
    return results.getSize();
  }
}
