/*
 * Indexer exception for database failures, built either from a message alone or together with the
 * database exception that caused it.
 */
package com.lanritec.platform.indexer.engine.error.exception;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

public class DatabaseIndexingException extends IndexerException {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public DatabaseIndexingException(final String aMessage) {
    super(aMessage);
  }

  /**
   * The cause is typed as DatabaseException, so this constructor only wraps database errors.
   */
  public DatabaseIndexingException(final String aMessage, final DatabaseException aCause) {
    super(aMessage, aCause);
  }

}
