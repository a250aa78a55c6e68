/*
 * Streams the content blob of one stored file out of the database, looked up by its absolute name.
 * The constructor rejects multi-tenant environments, borrows a connection from the storage, turns
 * off auto-commit and runs a select. The blob's binary stream then serves each read. The
 * statement, result set, blob and connection stay open until close or a failed read, when
 * releaseResources frees them in reverse order of acquisition and hands the connection back to the
 * storage.
 */
package com.lanritec.belvarex.data.internal.file;

import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStorePreparedStatement;
import com.lanritec.belvarex.data.internal.store.DataStoreResultSet;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class DataStoreInputStream extends InputStream implements AutoCloseable
{

  private final static String VERSION = ModuleVersion.register("$Id:$");

  private final static LogHelper oLog = new LogHelper(DataStoreInputStream.class);

  /**
   * The %s receives the fully qualified table name at open time; the single parameter is the
   * file's absolute name.
   */
  private final static String SQL_CONTENT = "select pzContent from %s where pxAbsoluteName = ?";

  private final DataStoreConnection conn;

  protected DataStorePreparedStatement pstmt = null;
  protected DataStoreResultSet rs = null;
  protected Blob pzContent = null;
  protected java.io.InputStream is = null;
  /**
   * Set by close or by a failed read; it guards later reads and makes a second close a no-op, so
   * the connection is not handed back twice.
   */
  protected boolean isClosed = false;
  private final DataStoreStorage storage;

  public DataStoreInputStream(DataStoreStorage aStorage, String aPath) throws IOException
  {
    DataStoreUtils.validateMT();

    try
    {
      this.storage = aStorage;
      this.conn = aStorage.getConnection();
      this.conn.setAutoCommit(false);
      this.openInputStream(aStorage, aPath);
    }
    catch (Exception e)
    {
      oLog.error("Error opening the input stream " + aPath, e);
      // If getConnection or the query fails part-way, this frees whatever was already opened; each
      // resource is null-checked, so a connection that was never obtained is skipped.
      this.releaseResources();
      throw new IOException("Error opening the input stream", e);
    }
  }

  private void openInputStream(DataStoreStorage aStorage, String aPath) throws DatabaseException, SQLException, IOException
  {
    final String sql = String.format(SQL_CONTENT, this.storage.getTable().getFullyQualifiedTableName());
    this.pstmt = this.conn.prepareDataStoreStatement(sql, aStorage.getPegaClass(), DatabasePreparedStatementImpl.sSQLSelect, aStorage.getTable()
        .getTableName(), null);
    this.pstmt.setString(1, aPath);
    this.rs = this.pstmt.executeDataStoreQuery();

    // Only the first matching row is read; with no row the IOException lands in the constructor's
    // catch, which releases everything and wraps it.
    if (this.rs.next())
    {
      this.pzContent = this.rs.getBlob(1);
      this.is = this.pzContent.getBinaryStream();
    }
    else
    {
      throw new IOException("No such a file " + aPath);
    }
  }

  @Override
  public void close()
  {
    if (!this.isClosed)
    {
      this.isClosed = true;
      this.releaseResources();
    }
  }

  @Override
  public int read() throws IOException
  {
    // Only the single-byte read is overridden, so InputStream's default bulk reads call this once
    // per byte and also hit the closed check.
    if (!this.isClosed)
    {
      try
      {
        return this.is.read();
      }
      catch (IOException e)
      {
        oLog.error("DataStoreInputStream read failed", e);
        // A read failure releases the connection at once and marks the stream closed, so later
        // reads fail and close does not return the connection again.
        this.isClosed = true;
        this.releaseResources();
        throw e;
      }
    }
    else
    {
      throw new IOException("This DataStoreInputStream has been already closed");
    }
  }

  private void releaseResources()
  {
    // close all allocated resources
    try
    {
      if (this.is != null)
      {
        try
        {
          this.is.close();
        }
        catch (IOException e)
        {
          oLog.error("Error closing the input stream", e);
        }
        finally
        {
          this.is = null;
        }
      }

      if (this.pzContent != null)
      {
        try
        {
          this.pzContent.free();
        }
        catch (SQLException e)
        {
          oLog.error("Error releasing the blob resources", e);
        }
        finally
        {
          this.pzContent = null;
        }
      }

      if (this.rs != null)
      {
        try
        {
          this.rs.close();
        }
        catch (SQLException e)
        {
          oLog.error("Error closing the result set", e);
        }
        finally
        {
          this.rs = null;
        }
      }

      if (this.pstmt != null)
      {
        try
        {
          this.pstmt.close();
        }
        catch (SQLException e)
        {
          oLog.error("Error closing the prepared statement", e);
        }
        finally
        {
          this.pstmt = null;
        }
      }

      if (this.conn != null)
      {
        try
        {
          try
          {
            // The commit ends the transaction begun by setAutoCommit(false); auto-commit is
            // restored and the connection returned even if the commit throws.
            this.conn.commit();
          }
          finally
          {
            this.conn.setAutoCommit(true);
            this.storage.returnConnection(this.conn);
          }
        }
        catch (DatabaseException | SQLException e)
        {
          oLog.error("Error closing the connection", e);
        }
      }
    }
    catch (Throwable e)
    {
      // Any other throwable raised while releasing, including runtime errors, propagates unchanged
      // through the unchecked rethrow.
      JAVA_7_RETHROW(e);
    }
  }

  /**
   * The caller's T is inferred as an unchecked type and the cast is erased at run time, so checked
   * exceptions leave without being declared.
   */
  private static <T extends Throwable> RuntimeException JAVA_7_RETHROW(Throwable t) throws T
  {
    throw (T) t;
  }
}
