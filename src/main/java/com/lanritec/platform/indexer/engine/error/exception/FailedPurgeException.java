/*
 * Indexer exception built from a message only, adding no fields and no cause.
 */
package com.lanritec.platform.indexer.engine.error.exception;

import com.lanritec.belvarex.priv.ModuleVersion;

public class FailedPurgeException extends IndexerException {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public FailedPurgeException(final String aMessage) {
    super(aMessage);
  }
}
