/*
 * Data store exception for configuration problems. Both constructors pass the message descriptor
 * and its insert values up to DataStoreException, one of them also passing a cause.
 */
package com.lanritec.platform.datastore;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.message.Message;

import java.io.Serializable;

public class ConfigurationException extends DataStoreException
{

  private static final long serialVersionUID = 1L;
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public ConfigurationException(Message message, Serializable... inserts)
  {
    super(message, inserts);
    assert message != null;
  }

  public ConfigurationException(Throwable cause, Message message, Serializable... inserts)
  {
    super(cause, message, inserts);
    assert message != null;
  }

}
