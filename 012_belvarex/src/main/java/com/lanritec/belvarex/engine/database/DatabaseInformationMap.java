package com.lanritec.belvarex.engine.database;

import com.lanritec.oswego.concurrent.ReadWriteLock;
import com.lanritec.belvarex.priv.IRegisteredInstance;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.pub.PRInterruptedException;
import com.lanritec.belvarex.pub.database.ConnectionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.concurrent.ReentrantWriterPreferenceReadWriteLock;

import java.io.PrintWriter;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Table of {@link DatabaseInformation} instances. The DatabaseInformation provides
 * information about a certain database. Lookups are permitted at the same time with
 * the striped-for-read / striped-for-write locking strategy.
 */
public final class DatabaseInformationMap implements IRegisteredInstance
{

  /** Basic copyright statement. */
  public static final String COPYRIGHT
    = "Copyright (c) 2003  Pegasystems Inc.";

  /** CVS source control version info. */
  public static final String VERSION
    = ModuleVersion.register("$Id: DatabaseInformationMap.java,v 1.14 2006/04/26 21:10:32 devuser Exp $");

  private static final LogHelper oLog = new LogHelper(DatabaseInformationMap.class);

  /**
   * The database info map is a singleton.
   */
  private static DatabaseInformationMap oDBMap = new DatabaseInformationMap();

  /**
   * Lock for the map. Lookups and updates of the map are protected by acquisition
   * of this lock.
   */
  private ReadWriteLock mLock = new ReentrantWriterPreferenceReadWriteLock();

  /**
   * Map from a lower-cased database name to {@link DatabaseInformationImpl}. Entries
   * are filled on demand from the database metadata.
   */
  private Map mMap = new HashMap();

  /**
   * The connection manager given at initialization.
   */
  private ConnectionManager mConnectionManager;

  public static void pzInitializeSelf()
    {
    oDBMap = new DatabaseInformationMap();
    }

  public final void pzShutdown()
    {
    }

  public final void pzRemoveSelf()
    {
    if (mMap != null)
      {
      mMap.clear();
      mMap = null;
      }
    mLock = null;
    mConnectionManager = null;
    // After this call getDBInfoMap returns null until pzInitializeSelf creates a new instance.
    oDBMap = null;
    }

  /**
   * The constructor is private to ensure this class's status as a singleton.
   */
  private DatabaseInformationMap()
    {
    ShutdownHandlerRegistry.registerSingleton(this);
    }

  /**
   * Initialize the database info map.
   *
   * @param  aConnectionManager The connection manager.
   */
  void init(final ConnectionManager aConnectionManager)
    {
    mConnectionManager = aConnectionManager;
    }

  /**
   * Get the database map.
   *
   * @return The singleton database map.
   */
  static DatabaseInformationMap getDBInfoMap()
    {
    return oDBMap;
    }

  /**
   * Given the name of a database, return the corresponding DatabaseInformation
   * instance. Instances not yet in the map are looked up from the database
   * metadata and cached.
   *
   * This method protects against memory collisions through the use of "striped-for-
   * read/striped-for-write" locking. The outer lock is a readlock and the inner is a
   * write-lock.
   *
   * @param  aDBName the name of the target (registered) database
   * @param  aConnection the connection to be used for the metadata lookup; if null, one
   * will be acquired
   * @param  aDB the database whose connection store supplies a connection when none
   *             is given; may be null
   * @return The correspond DatabaseInformationImpl instance. Null is never returned.
   */
  DatabaseInformationImpl get(final String aDBName, 
                              final DatabaseConnection aConnection, 
                              final DatabaseImpl aDB)
    throws DatabaseException
    {
    DatabaseInformationImpl info;
    try
      {
      mLock.readLock().acquire();
      try
        {
        // Keys are lower-cased, so database names differing only in case share one entry.
        // noteDBChange must use the same key.
        String key = StringUtils.toLowerCase(null, aDBName);
        info = (DatabaseInformationImpl)mMap.get(key);
        if (info == null)
          {
          // Release the read-lock before acquiring the write-lock, since the
          // lookup below may go to the database and take a while; other readers
          // can proceed in the mean time.
          mLock.readLock().release();
          mLock.writeLock().acquire();
          try
            {
            // it is possible that someone else has put the value into the map in
            // between us releasing the lock above
            info = (DatabaseInformationImpl)mMap.get(key);
            if (info == null)
              {
              info = lookupDBInfo(key, aConnection, aDB);
              // A failed lookup throws before put, so nothing is cached and the next call tries
              // again.
              mMap.put(key, info);
              }
            }
          finally
            {
            // The read lock is taken again before the write lock is released, so the outer finally
            // always has a read lock to release. This also happens when lookupDBInfo throws.
            mLock.readLock().acquire();
            mLock.writeLock().release();
            }
          }
        }
      finally
        {
        try
          {
          mLock.readLock().release();
          }
        catch (Throwable t)
          {
          oLog.warn("Error when releasing a low-level lock: " + t.getMessage(), t);
          }
        }
      }
    catch (InterruptedException ex)
      {
      throw new PRInterruptedException(ex);
      }

    return info;
    }

  /**
   * Lookup the DatabaseInformationImpl for a given database name, using a given
   * connection if such is provided, otherwise a connection from the database's
   * connection store or from {@link ConnectionManager}. No locks are used by this method.
   *
   * Connection failures are retried when failover is enabled for the database,
   * no connection was given, and the database is not in a transaction; otherwise
   * the exception is thrown.
   *
   * @param  aDBName the database name
   * @param  aConnection if provided, then used as the database connection to get the metatdata
   * @param  aDB the database whose connection store supplies a connection when none
   * is given; may be null
   * @return The DatabaseInformationImpl for the provided database name.
   */
  private DatabaseInformationImpl lookupDBInfo(final String aDBName,
                            final DatabaseConnection aConnection,
                            final DatabaseImpl aDB)
    throws DatabaseException
    {
    // The loop exits only by returning or throwing. It repeats only for connection failures on a
    // failover-enabled database when the connection was not supplied by the caller and no
    // transaction is open. Nothing limits the number of attempts.
    while (true)
      {
      try
        {
        ConnectionManager connectionManager = null;
        DatabaseConnection connection = aConnection;

        if (connection == null)
          {
          // Without a given connection, take one from the database's connection
          // store if there is a database, otherwise from the connection manager.
          if (aDB != null)
            {
            connection = aDB.getConnectionStore().getConnection(aDBName);
            }
          else
            {
            connectionManager = ConnectionManager.getInstance();
            connection = connectionManager.getConnection(aDBName, null, false);
            }
          }
        
        try
          {
          DatabaseMetaData dbInfo = connection.getMetaData();

          boolean upperCaseIdentifiers = dbInfo.storesUpperCaseIdentifiers();
          String dbProductName = dbInfo.getDatabaseProductName();
          String dbProductVersion = dbInfo.getDatabaseProductVersion();
          String driverName = dbInfo.getDriverName();
          String driverVersion = dbInfo.getDriverVersion();
          int driverMajorVersion = dbInfo.getDriverMajorVersion();
          int driverMinorVersion = dbInfo.getDriverMinorVersion();

          // Now for stored procedures, collected from the database metadata.
          Set storedProcedures = null;
          if (dbInfo.supportsStoredProcedures())
            {
            storedProcedures = new HashSet();
            String catalogName = connection.getCatalog();
            String schemaName = "%";
            ResultSet storedProcedureResults
                    = dbInfo.getProcedures(catalogName, "%", "%");
            try
              {
              while (storedProcedureResults.next())
                {
                String name
                        = stripStoredProcedureVersion(storedProcedureResults.getString(3));
                storedProcedures.add(upperCaseIdentifiers
                                             ? StringUtils.toUpperCase(null, name)
                                             : name);
                }
              }
            finally
              {
              storedProcedureResults.close();
              }
            }
          else
            {
            // Only the base database gets a forced warning; other databases warn only when
            // warnings are enabled.
            if (aDBName.equals(ConnectionManager.getBaseDBName()))
              {
              oLog.warnForced("The main BelvaRex database does not support stored procedures");
              }
            else
              {
              if (oLog.isWarnEnabled())
                {
                oLog.warn("Database " + aDBName + " does not support stored procedures");
                }
              }
            }

          DatabaseInformationImpl
                  info = new DatabaseInformationImpl(aDBName, upperCaseIdentifiers,
                                                     storedProcedures, dbProductName,
                                                     dbProductVersion, driverName,
                                                     driverVersion,
                                                     driverMajorVersion,
                                                     driverMinorVersion);
          return info;
          }
        finally // clean up connection
          {
          // Only a connection acquired here is returned. A caller's connection is left open, and
          // it is returned to the same source it came from.
          if (aConnection == null) // if using a connection provided as an argument, no cleanup is needed
          {
          if (aDB != null) // return the connection to the database's connection store
            {
              aDB.getConnectionStore().returnConnection(connection, aDBName);
            }
           else if (connectionManager != null) // return the connection to the connection manager
            {
              connectionManager.returnConnection(connection, aDBName);
            }
           }
           }
          }
        catch (SQLException ex)
          {
          DatabaseException
            dbEx = ExceptionInformation
              .createExceptionDueToDBFailure(ex,
                                             30,
                                             "Problem retrieving database information "
                                             + "for database "
                                             + aDBName,
                                             aDBName,
                                             null,
                                             null);
          // Only a ConnectionException may be retried; any other SQL failure is thrown at once.
          if (dbEx instanceof ConnectionException)
            {      
            // see if failover is enabled for this error
            if (ConnectionManager
                .isFailoverEnabledForDB(((ConnectionException)dbEx).getDBName()))
              {
              if (aConnection != null)
                {  
                // the connection was supplied by the caller; don't retry
                throw dbEx;
                }
              else
                {
                if ((aDB != null) && (aDB.getConnectionStore().isInTransaction()))
                  {
                  // a new connection can't be used within a transaction
                  throw dbEx;
                  }
                else
                  {
                  // retry with a fresh connection
                  }
                }
              }
            else
              {
              // exception relates to a database where failover is not turned on,
              // throw exception.
              throw dbEx;
              }
            }
          else
            {
            // exception is not a connection failure; just throw it.
            throw dbEx;
            }
          }
        catch (ConnectionException connEx)
          {
            // see if failover is enabled for this error
          if (ConnectionManager.isFailoverEnabledForDB(connEx.getDBName()))
            {
            if (aConnection != null)
              {  
              // the connection was supplied by the caller; don't retry
              throw connEx;
              }
            else
              {
              if ((aDB != null) && (aDB.getConnectionStore().isInTransaction()))
                {
                // a new connection can't be used within a transaction
                throw connEx;
                }
              else
                {
                // retry with a fresh connection
                }
              }
            }
          else
            {
            // exception relates to a database where failover is not turned on,
            // throw exception.
            throw connEx;
            }
          }
        }
      }

    /**
      * Strip the stored procedure name to remove versions.
      * @param aStoredProcedure The stored procedure to be stripped.
      * @return The name without anything from the last semi-colon on.
      */
    static String stripStoredProcedureVersion(final String aStoredProcedure)
      {
      // Everything from the last ';' is removed, for example "P;1" becomes "P". A name without ';'
      // is returned unchanged.
      int strippoint = aStoredProcedure.lastIndexOf(';');
      if (strippoint >= 0)
        {
        return aStoredProcedure.substring(0, strippoint);
        }
      else
        {
        return aStoredProcedure;
        }
      }

    /**
     * Note a change in a database so that
     * the cached DatabaseInformationImpl is dropped from the map.
     *
     * @param aDBName the database name.
     */
    void noteDBChange(final String aDBName)
      {
      try
        {
        mLock.writeLock().acquire();
        try
          {
          String key = StringUtils.toLowerCase(null, aDBName);
          // Removing the entry forces the next get to read the metadata again.
          mMap.remove(key);
          }
        finally
          {
          mLock.writeLock().release();
          }
        }
      catch (InterruptedException ex)
        {
        throw new PRInterruptedException(ex);
        }
      }

    /**
     * Write a CSV representation of this database information
     * map to the writer that is passed in.
     *
     * @param aWriter the PrintWriter to write to
     */
    void dump(final PrintWriter aWriter)
      {
      aWriter
        .println("Database,Product Name,Product Version,Driver Name,Driver Version,Driver Major Version,Driver Minor Version,Stores Identifiers in Upper Case?,Supports Stored Procedures?,Stored Procedures");
      try
        {
        mLock.readLock().acquire();
        try
          {
          // The read lock keeps the map from changing during iteration. Rows are written in
          // HashMap order.
          Iterator entryIter = mMap.entrySet().iterator();
          while (entryIter.hasNext())
            {
            Map.Entry entry = (Map.Entry)entryIter.next();
            String name = (String)entry.getKey();
            DatabaseInformationImpl info = (DatabaseInformationImpl)entry.getValue();
            dumpDBInfo(aWriter, name, info);
            }
          }
        finally
          {
          mLock.readLock().release();
          }
        }
      catch (InterruptedException ex)
        {
        throw new PRInterruptedException(ex);
        }
      }

    /**
     * Write a CSV representation of this database information
     * map entry to the writer that is passed in.
     *
     * @param aWriter the PrintWriter to write to
     * @param aName The name of the map entry.
     * @param aInfo The value of the map entry.
     */
    private void dumpDBInfo(final PrintWriter aWriter,
                            final String aName,
                            final DatabaseInformationImpl aInfo)
      {
      aWriter.print(aName);
      aWriter.print(",");

      StringUtils.writeEscapedCSVEntry(aInfo.getProductName(), aWriter);
      aWriter.print(",");
      StringUtils.writeEscapedCSVEntry(aInfo.getProductVersion(), aWriter);
      aWriter.print(",");
      StringUtils.writeEscapedCSVEntry(aInfo.getDriverName(), aWriter);
      aWriter.print(",");
      StringUtils.writeEscapedCSVEntry(aInfo.getDriverVersion(), aWriter);
      aWriter.print(",");
      aWriter.print(aInfo.getDriverMajorVersion());
      aWriter.print(",");
      aWriter.print(aInfo.getDriverMinorVersion());
      aWriter.print(",");

      aWriter.print(aInfo.storedIdentifiersInUpperCase());
      aWriter.print(",");
      aWriter.print(aInfo.supportsStoredProcedures());
      aWriter.print(",");

      // List all the stored procedures in one field, separated by spaces.
      Set storedProcedures = aInfo.getStoredProcedures();
      if (storedProcedures != null)
        {
        Iterator procedureIter = storedProcedures.iterator();
        while (procedureIter.hasNext())
          {
          // Procedure names are written unescaped and separated by spaces, so a name containing a
          // comma or space would break the CSV field.
          aWriter.print(procedureIter.next());
          aWriter.print(" ");
          }

        }
      aWriter.println();
      }
    }
