/*
 * Signals a data store write refused for a duplicate unique key, as its own DataStoreException
 * subtype so callers can catch that case apart from other store failures.
 */
package com.lanritec.platform.datastore;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.message.Message;

import java.io.Serializable;

/**
 * A write was refused because a row with the same unique key is already stored.
 */
public class DuplicateKeyDataStoreException extends DataStoreException
{

  private static final long serialVersionUID = 1L;
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public DuplicateKeyDataStoreException(Throwable cause, Message message, Serializable... inserts)
  {
    super(cause, message, inserts);
  }

}
