/*
 * Indexer exception whose only constructor takes both a message and a cause.
 */
package com.lanritec.platform.indexer.engine.error.exception;

import com.lanritec.belvarex.priv.ModuleVersion;

public class QueueException extends IndexerException {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public QueueException(final String aMessage, final Throwable aCause) {
    super(aMessage, aCause);
  }
}
