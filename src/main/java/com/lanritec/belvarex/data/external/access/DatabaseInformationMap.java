package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.data.external.store.EngineDataStoreInformation;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaDatabaseNameReportDTO;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;

import java.io.PrintWriter;
import java.util.List;

/**
 * This is a mapping between a database connection and the database information
 * that was retrieved from the connection. This interface is used by {@link
 * DatabaseSubsystem} to manage the information as it comes in and disposes of
 * it. In general, clients are for the most part disconnected from the details 
 * of this map. This object is thread-safe.
 * <p>
 * This object will often be directly stored in the {@link EngineDatabase} or
 * {@link EngineDatabaseTable} objects.
 *  
 */
public interface DatabaseInformationMap
{
  /**
   * Registered with ModuleVersion when the interface is initialized.
   */
  public static final String VERSION = ModuleVersion.register("$Id: DatabaseInformationMap.java 28680 2012-06-04 11:39:03Z DevC $"); //$NON-NLS-1$

  /**
   * Display this object in a standard form. Will display in a standard way to
   * be easy to find in a dump file. Display method is intended primarily for
   * debugging purposes and will be in a form that is likely to change over time.
   */
  public void
  dump( PrintWriter out );

  /**
   * Get the corresponding database information for a given encounter with a
   * database connection.
   * <p>
   * It should be emphasized that this gets info for a specific pass. That is
   * different for every single connection AND every single time the database
   * is acknowledged to have changed. Any attempt to keep around the info real
   * long runs a high chance of causing very subtle bugs.
   * <p>
   * This call may execute outside database queries if non-existing information
   * is being sought.
   *
   * @param connection is a connection sought for information
   * @param database is the source of the connection
   * @return database information to match that
   * @throws DatabaseException upon informational problems being encountered
   */
  public DatabaseInformation
  get( 
    String dbName,
    DatabaseConnection connection,
    EngineDatabase database )
    throws DatabaseException;
  
  
  /**
   * Takes the same arguments as get, so the same rule applies: the result belongs to one
   * connection and one database state and should not be kept for long.
   */
  public EngineDataStoreInformation
  getDataStoreInfo( 
    String dbName,
    DatabaseConnection connection,
    EngineDatabase database )
    throws DatabaseException;
  
  /**
   * return a list of DTO objects that describe the information returned
   * by the database
   */
  public List< PegaDatabaseNameReportDTO > getDBNameReportList();
}
