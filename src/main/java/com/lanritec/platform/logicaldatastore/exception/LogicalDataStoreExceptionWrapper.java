/*
 * Holds the message, the inserts and the optional DatabaseException that a Builder collected, then
 * builds the matching data store exception on request. Message and inserts are required by the
 * Builder constructor, while the database exception is set afterwards and may be left out. The
 * wrapper is never thrown itself: callers call wrapLegacyToDataStoreException and throw what it
 * returns.
 */
package com.lanritec.platform.logicaldatastore.exception;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DuplicateKeyException;
import com.lanritec.platform.datastore.DataStoreException;
import com.lanritec.platform.datastore.DuplicateKeyDataStoreException;
import com.lanritec.platform.message.Message;

import java.io.Serializable;

/**
 * Carries a checked DatabaseException of the legacy database layer over into the unchecked data
 * store exceptions of the logical data store: the given message and inserts describe the failed
 * operation, the DatabaseException stays the cause and its SQL is appended to the message. A
 * legacy duplicate key stays a duplicate key.
 */
public final class LogicalDataStoreExceptionWrapper
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Message message;
  private final Serializable[] inserts;
  private final DatabaseException databaseException;

  private LogicalDataStoreExceptionWrapper(Builder aBuilder)
  {
    this.message = aBuilder.message;
    // The inserts array is kept by reference, so the exception built later sees whatever the array
    // holds at that time.
    this.inserts = aBuilder.inserts;
    this.databaseException = aBuilder.databaseException;
  }

  /**
   * Every call creates a new exception; nothing is cached between calls.
   */
  public DataStoreException wrapLegacyToDataStoreException()
  {
    DataStoreException ex;
    // instanceof is false for null, so a wrapper built without a database exception gives a
    // LogicalDataStoreException with a null cause.
    if (databaseException instanceof DuplicateKeyException)
    {
      ex = new DuplicateKeyDataStoreException(databaseException, message, inserts);
    }
    else
    {
      ex = new LogicalDataStoreException(databaseException, message, inserts);
    }
    // Without a database exception there is no SQL to copy, and the exception carries none.
    if (databaseException != null)
    {
      ex.setSql(databaseException.getSQL());
    }
    return ex;
  }

  public static final class Builder
  {
    private final Message message;
    private final Serializable[] inserts;
    /**
     * Not final because databaseException(...) sets it after construction; it stays null if that
     * method is never called.
     */
    private DatabaseException databaseException;

    public Builder(Message aMessage, Serializable[] aInserts)
    {
      this.message = aMessage;
      this.inserts = aInserts;
    }

    public Builder databaseException(DatabaseException aDatabaseException)
    {
      this.databaseException = aDatabaseException;
      return this;
    }

    public LogicalDataStoreExceptionWrapper build()
    {
      return new LogicalDataStoreExceptionWrapper(this);
    }
  }

  /** A failure of the legacy database layer met by the logical data store. */
  static final class LogicalDataStoreException extends DataStoreException
  {
    private static final long serialVersionUID = 1L;

    LogicalDataStoreException(Throwable cause, Message message, Serializable... inserts)
    {
      super(cause, message, inserts);
    }
  }
}
