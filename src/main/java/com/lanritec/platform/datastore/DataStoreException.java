/*
 * Unchecked base for data store errors. Its text is built on demand from a Message descriptor and
 * its inserts, with the SQL appended when one has been attached.
 */
package com.lanritec.platform.datastore;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.message.Message;

import java.io.Serializable;

public abstract class DataStoreException extends RuntimeException
{

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final long serialVersionUID = 1L;
  private final Message message;
  private final Serializable[] inserts;
  
  private String sql;

  protected DataStoreException(Message message, Serializable... inserts)
  {
    assert message != null;
    this.message = message;
    this.inserts = inserts;
  }

  protected DataStoreException(Throwable cause, Message message, Serializable... inserts)
  {
    super(cause);
    assert message != null;
    this.message = message;
    this.inserts = inserts;
  }

  /*
   * @see java.lang.Throwable#getMessage()
   */

  @Override
  public String getMessage()
  {
    // Formats anew on each call. For example, text "Query failed" with sql "select 1" gives "Query
    // failed, select 1".
    String messageString = message.text(inserts);
    if(sql != null){
      messageString = messageString + ", " + sql;
    }
    return messageString;
  }
  
  /**
   * May be called after construction, and passing null removes the SQL suffix.
   */
  public void setSql(String sql) {
    this.sql = sql;
  }

  /**
   * Returns the Message descriptor associated with this exception.
   */
  public Message messageDescriptor()
  {
    return message;
  }
}
