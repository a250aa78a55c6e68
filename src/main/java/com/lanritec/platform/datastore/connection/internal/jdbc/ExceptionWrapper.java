/*
 * Builds, rather than throws, a data store exception for an SQLException. A Builder collects the
 * exception and identity, build() copies them into an immutable wrapper, and wrap() picks the
 * message and the exception type. Both messages are looked up under the same base class key and
 * get the identity's text as their one insert.
 */
package com.lanritec.platform.datastore.connection.internal.jdbc;

import com.lanritec.belvarex.data.internal.access.ExceptionInformation;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.DataStoreException;
import com.lanritec.platform.datastore.DuplicateKeyDataStoreException;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;
import com.lanritec.platform.datastore.internal.DataStoreImpl;
import com.lanritec.platform.message.Message;
import com.lanritec.platform.message.MessageKey;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Turns an SQLException met on a JDBC data source into the unchecked data store exception that
 * names the data source: a duplicate key becomes a {@link DuplicateKeyDataStoreException}, any
 * other failure a data store exception with the bad-connection message.
 */
final class ExceptionWrapper
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final SQLException sqlException;
  private final DataSourceIdentity identity;

  private ExceptionWrapper(Builder aBuilder)
  {
    this.sqlException = aBuilder.sqlException;
    this.identity = aBuilder.identity;
  }

  DataStoreException wrap()
  {
    // String.valueOf turns a null identity into "null", so the insert is never null.
    Serializable insert = String.valueOf(identity);
    // A null SQLException skips the duplicate-key test and becomes a JdbcDataStoreException with a
    // null cause.
    if (sqlException != null && ExceptionInformation.isDuplicateKeyException(sqlException))
    {
      return new DuplicateKeyDataStoreException(sqlException, message(DataStoreImpl.MSG_DATABASE_DUPKEY), insert);
    }
    return new JdbcDataStoreException(sqlException, message(DataStoreImpl.MSG_DATABASE_BADCONNECTION), insert);
  }

  private static Message message(String aName)
  {
    // The message is fetched anew on each wrap.
    return DataStoreImpl.messageFinder().get(new MessageKey(DataStoreImpl.CLASS_BASECLASS, aName));
  }

  static final class Builder
  {
    private SQLException sqlException;
    private DataSourceIdentity identity;

    /**
     * Builder fields that are never set stay null, and build() does not check them.
     */
    Builder sqlException(SQLException aSqlException)
    {
      this.sqlException = aSqlException;
      return this;
    }

    Builder identity(DataSourceIdentity aIdentity)
    {
      this.identity = aIdentity;
      return this;
    }

    ExceptionWrapper build()
    {
      // Copies the current values, so changing the builder afterwards does not affect wrappers
      // already built.
      return new ExceptionWrapper(this);
    }
  }

  /** A JDBC failure of the data source that is not a duplicate key. */
  static final class JdbcDataStoreException extends DataStoreException
  {
    private static final long serialVersionUID = 1L;

    JdbcDataStoreException(Throwable cause, Message message, Serializable... inserts)
    {
      super(cause, message, inserts);
    }
  }
}
