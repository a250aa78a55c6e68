package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Wrapper for ResultSetIterator returned by the result packaging returned by list functions
 * Allows us to clean up and ensure resultsets are not already closed on cleanup
 */
public interface ResultSetIterator
{
  static final String VERSION =
      ModuleVersion.register("$Id: ResultSetIterator.java 69724 2013-09-24 19:19:02Z BrianHolt $");

  /**
   * Check this before next(); the behaviour of next() after the end is not defined here.
   */
  public boolean
  hasNext();

  public
  StringMap
  next() throws DatabaseException;
  
  /**
   * Positions the cursor at the given index and returns that row; whether indexing starts at 0 or
   * 1 is set by the implementation.
   */
  public 
  StringMap
  absolute(int index) throws DatabaseException;

  /**
   * Declares no checked exception, so it can be called in cleanup code.
   */
  public void close();
}
