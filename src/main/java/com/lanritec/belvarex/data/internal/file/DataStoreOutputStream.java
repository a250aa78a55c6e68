/*
 * Writes a stored file's content blob in place through an updatable, locking select on its row.
 * The constructor rejects multi-tenant environments, takes a connection with auto-commit off,
 * selects the row (creating it first when missing) and opens a stream on the blob, either after
 * truncating it or at its end when appending. close finishes the stream, stores size and
 * timestamps on the same row and commits. releaseResources rolls back before returning the
 * connection, so bytes are kept only when close reaches its commit.
 */
package com.lanritec.belvarex.data.internal.file;

import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStorePreparedStatement;
import com.lanritec.belvarex.data.internal.store.DataStoreResultSet;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.storage.FileStorageException;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class DataStoreOutputStream extends OutputStream
{

  private final static String VERSION = ModuleVersion.register("$Id:$");

  private final static LogHelper oLog = new LogHelper(DataStoreOutputStream.class);

  /**
   * The for update clause locks the row until commit or rollback; the sixth column is pzContent,
   * which openOutputStream reads by index.
   */
  private final static String SQL_SELECT_FOR_UPDATE = "select pzInsKey,pxAbsoluteName,pxUpdateDateTime,pxSaveDateTime,pxCommitDateTime,pzContent,pxSize from %s where pxAbsoluteName = ? for update";

  private final DataStoreConnection conn;

  protected DataStorePreparedStatement pstmt = null;
  protected DataStoreResultSet rs = null;
  protected Blob pxContent = null;
  protected java.io.OutputStream os;
  protected boolean isClosed = false;
  protected String filePath = null;
  private final DataStoreStorage storage;

  public DataStoreOutputStream(DataStoreStorage aStorage, String aPath) throws IOException
  {
    this(aStorage, aPath, false);
  }

  public DataStoreOutputStream(DataStoreStorage aStorage, String aPath, boolean aAppend) throws IOException
  {
    DataStoreUtils.validateMT();

    try
    {
      this.storage = aStorage;
      this.conn = aStorage.getConnection();
      this.conn.setAutoCommit(false);
      this.openOutputStream(aStorage, aPath, aAppend);
      this.filePath = aPath;
    }
    catch (Exception e)
    {
      oLog.error("Error opening the output stream " + aPath, e);
      this.releaseResources();
      throw new IOException("Error opening the output stream", e);
    }
  }

  private void openOutputStream(DataStoreStorage aStorage, String aPath, boolean aAppend) throws SQLException, FileStorageException, DatabaseException
  {
    try
    {
      final String sql = String.format(SQL_SELECT_FOR_UPDATE, this.storage.getTable().getFullyQualifiedTableName());
      // CONCUR_UPDATABLE lets close change the row through this result set instead of a separate
      // update statement.
      this.pstmt = this.conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE, this.storage.getPegaClass(),
          DatabasePreparedStatementImpl.sSQLSelect, this.storage.getTable().getTableName());
      this.pstmt.setString(1, aPath);
      this.rs = this.pstmt.executeDataStoreQuery();

      if (this.rs.next())
      {
        this.pxContent = this.rs.getBlob(6);
        if (!aAppend)
        {
          this.pxContent.truncate(0);
        }
        // Blob positions start at 1: appending to a 10-byte blob writes from position 11,
        // otherwise writing starts at 1 after the truncate.
        this.os = this.pxContent.setBinaryStream(aAppend ? this.pxContent.length() + 1 : 1);
      }
      else
      {
        // no row yet: create the file, then open it again
        this.rs.close();
        this.pstmt.close();
        aStorage.createFile(aPath);
        // The retry reassigns pstmt and rs, which is why the first pair is closed just before it.
        this.openOutputStream(aStorage, aPath, aAppend);
      }
    }
    catch (Throwable e)
    {
      // Checked SQL, storage and database exceptions leave through the unchecked rethrow, and the
      // constructor then wraps them in an IOException.
      JAVA_7_RETHROW(e);
    }
  }

  @Override
  public void close() throws IOException
  {
    if (this.isClosed)
    {
      // Unlike the input stream, a second close, or a close after a failed write, is an error
      // rather than a no-op.
      throw new IOException("This stream has been already closed");
    }

    this.isClosed = true;

    try
    {
      // The blob stream is closed first so every written byte is in the blob before its length is
      // read into pxSize.
      this.os.close();
      this.os = null;

      DatabaseResultSet dbRs = (DatabaseResultSet) this.rs;

      // update the size and timestamps; MSSQL and DB2 also need the blob written back
      final Timestamp timestamp = new Timestamp(System.currentTimeMillis());
      // All three timestamps get the same instant taken just above.
      dbRs.updateLong("pxSize", this.pxContent.length());
      dbRs.updateTimestamp("pxUpdateDateTime", timestamp);
      dbRs.updateTimestamp("pxSaveDateTime", timestamp);
      dbRs.updateTimestamp("pxCommitDateTime", timestamp);
      if (this.isMSSQL() || this.isDB2())
      {
        dbRs.updateBlob("pzContent", this.pxContent);
      }
      // Committing after updateRow ends the locking transaction; the rollback later in
      // releaseResources then has nothing left to undo.
      dbRs.updateRow();

      // final commit
      this.conn.commit();
    }
    catch (SQLException e)
    {
      oLog.error("Error occurred while saving data to database", e);
      throw new IOException("Error occurred while saving data to database", e);
    }
    finally
    {
      // Runs on success and failure alike; when the save fails, the rollback there discards the
      // partial content.
      this.releaseResources();
    }
  }

  private boolean isMSSQL()
  {
    final String product = this.getDbProductName();
    return "Microsoft SQL Server".equals(product);
  }

  private boolean isDB2()
  {
    final String product = this.getDbProductName();
    // The null check matters because getDbProductName returns null when the product is unknown; in
    // isMSSQL the constant-first equals already handles null.
    return product != null && product.startsWith("DB2");
  }

  private String getDbProductName()
  {
    try
    {
      // A connection of another type raises a ClassCastException, caught below, so neither product
      // check matches and updateBlob is skipped.
      final DatabaseConnectionImpl databaseConnection = (DatabaseConnectionImpl) this.conn;
      return databaseConnection.getMetaData(null).getDatabaseProductName();
    }
    catch (SQLException | ClassCastException e)
    {
      return null;
    }
  }

  @Override
  public void write(int b) throws IOException
  {
    if (this.isClosed)
    {
      throw new IOException("This stream has been already closed");
    }

    try
    {
      this.os.write(b);
    }
    catch (IOException e)
    {
      oLog.error("JDBCOutputStream write failed", e);
      // A failed write ends the stream: resources are released with a rollback, so nothing written
      // is saved and a later close throws.
      this.isClosed = true;
      this.releaseResources();
      throw e;
    }
  }

  @Override
  public void flush() throws IOException
  {
    this.os.flush();
  }

  private void releaseResources()
  {
    try
    {
      if (this.os != null)
      {
        try
        {
          this.os.close();
        }
        catch (IOException e)
        {
          oLog.error("Error closing the output stream", e);
        }
        finally
        {
          this.os = null;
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
            // Roll back first: on the error paths, content that was not committed is not saved.
            try
            {
              this.conn.rollback();
            }
            finally
            {
              this.conn.setAutoCommit(true);
            }
          }
          finally
          {
            // Returned in a finally so the connection goes back to the storage even if rollback or
            // restoring auto-commit throws.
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
      JAVA_7_RETHROW(e);
    }
  }

  /**
   * Same unchecked rethrow as in DataStoreInputStream, used by openOutputStream and
   * releaseResources.
   */
  private static <T extends Throwable> RuntimeException JAVA_7_RETHROW(Throwable t) throws T
  {
    throw (T) t;
  }
}
