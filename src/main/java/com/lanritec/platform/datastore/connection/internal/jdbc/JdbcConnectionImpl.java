package com.lanritec.platform.datastore.connection.internal.jdbc;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.DataStoreRequest;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;
import com.lanritec.platform.datastore.connection.jdbc.JdbcDataStoreConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

/**
 * JDBC specific implementation of a Connection. This class delegates modifying
 * and accessing the connection and its data to a {@link Connection}. It also
 * keeps a reference to it's {@link DataSourceIdentity} as well as the
 * {@link JdbcConnectionManager} that created it. The constructor is
 * package-private so users will have to obtain a connection through the
 * ConnectionManager
 *
 */
public final class JdbcConnectionImpl implements JdbcDataStoreConnection {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /** The actual {@link Connection} instance wrapped by this Connection object. */
  private final Connection connection;

  /**
   * The {@link DataSourceIdentity} that indentifies the database of this
   * connection
   */
  private final DataSourceIdentity identity;

  private final JdbcConnectionManager connManager;

  private final long connectionId;

  private final DataStoreRequest request;
  

  /**
   * This is package protected to only make it callable through the builder
   *
   * @param aBuilder
   */
  JdbcConnectionImpl(JdbcConnectionBuilder aBuilder) {
    // Copies the builder fields as they stand; unset fields remain null, or 0 for the id.
    this.connection = aBuilder.connectionFromBuilder;
    this.identity = aBuilder.identityFromBuilder;
    this.connManager = aBuilder.connManagerFromBuilder;
    this.connectionId = aBuilder.connectionIdFromBuilder;
    this.request = aBuilder.requestFromBuilder;
  }

  public static JdbcConnectionBuilder builder() {
    return new JdbcConnectionBuilder();
  }

  public DataSourceIdentity dataSourceIdentity() {
    return identity;
  }

  /**
   * @see com.lanritec.platform.datastore.connection.jdbc.JdbcDataStoreConnection#rawConnection()
   */
  @Override
  public java.sql.Connection rawConnection() {
    return this.connection;
  }

  @Override
  public DataSourceIdentity getDataSourceIdentity() {
    return this.identity;
  }

  @Override
  public long getConnectionId() {
    return this.connectionId;
  }

  /**
   * The event is sent only after close succeeds; a failed close is wrapped with this identity and
   * no event goes out.
   */
  @Override
  public void close() {
    try {
      // Start and end times bracket only the raw close, so the event measures close latency.
      Date startTime = new Date();
      connection.close();
      Date endTime = new Date();
      ConnectionClosedEvent event = new ConnectionClosedEvent(startTime,
                                                              endTime,
                                                              null,
                                                              request,
                                                              connectionId);
      connManager.sendEventToListeners(event);
    } catch (SQLException ex) {
      throw (new ExceptionWrapper.Builder().sqlException(ex).identity(this.identity)).build()
                                                                                     .wrap();
    }
  }

  /**
   * Does nothing, so changes are not committed through this wrapper.
   */
  @Override
  public void commit() {
    // TODO Not supported yet.
  }

  /**
   * Provides access to default constructor and set methods for {@link JdbcDataStoreConnection}. The
   * build method uses the parameter constructor to make the object and return it.
   *
   */
  protected static final class JdbcConnectionBuilder {

    Connection connectionFromBuilder;

    DataSourceIdentity identityFromBuilder;

    JdbcConnectionManager connManagerFromBuilder;

    long connectionIdFromBuilder;

    DataStoreRequest requestFromBuilder;

    JdbcConnectionBuilder setConnection(Connection aConnection) {
      this.connectionFromBuilder = aConnection;
      return this;
    }

    JdbcConnectionBuilder setDataSourceIdenty(DataSourceIdentity aIdentity) {
      this.identityFromBuilder = aIdentity;
      return this;
    }

    JdbcConnectionBuilder setConnectionManager(JdbcConnectionManager aConnManager) {
      this.connManagerFromBuilder = aConnManager;
      return this;
    }

    JdbcConnectionBuilder setConnectionId(long aConnectionId) {
      this.connectionIdFromBuilder = aConnectionId;
      return this;
    }

    JdbcConnectionBuilder setRequest(DataStoreRequest aRequest) {
      this.requestFromBuilder = aRequest;
      return this;

    }

    JdbcConnectionImpl build() {
      return new JdbcConnectionImpl(this);
    }
  }
}
