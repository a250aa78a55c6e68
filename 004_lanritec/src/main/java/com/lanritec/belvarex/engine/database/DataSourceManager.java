package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.etier.context.EtierEnvironment;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Helper class for the management of the "JDBC DataSource" objects
 *
 */
public class DataSourceManager
{
    public static final String COPYRIGHT =
        "Copyright (c) 2005  Acme Software";

    /** version of the file as known to the source repository */
    public static final String VERSION =
        ModuleVersion.register("$Id: DataSourceManager.java,v 1.6 2006/10/02 18:01:56 jdoe Exp $");

    private static final LogHelper oLog =
        new LogHelper(DataSourceManager.DataSourceManagerClass==null ? (DataSourceManagerClass=classForName("com.lanritec.belvarex.engine.database.DataSourceManager")) : DataSourceManager.DataSourceManagerClass);

    // The sole instance of this class exists as a static member
    private static final DataSourceManager gInstance = new DataSourceManager();

    // Registered data source definitions, keyed by database name
    private final HashMap mDataSources;

    /**
     * Helper class - really a struct - for the representation of a data
     * source definition.
     *
     * mCacheDataSource flag is used to indicate whether the data source objects
     * should be cached or looked-up every time a new connection needs to be
     * established.
     */
    private class DataSourceEntry
    {
        protected boolean mCacheDataSource;
        protected String mBaseDataSourceName;
        protected DataSource mBaseDataSourceHandle;
        protected String mBaseUserName;
        protected String mBasePassword;
        protected String mXADataSourceName;
        protected DataSource mXADataSourceHandle;
        protected String mXAUserName;
        protected String mXAPassword;
    }

    /**
     * Constructor - no arguments needed.
     */
    private DataSourceManager()
    {
        mDataSources = new HashMap();
    }

    /**
     * This operation will return the sole DataSource Manager instance.
     *
     * @return DataSource Manager instance.
     */
    public static DataSourceManager getInstance()
    {
        return gInstance;
    }

    /**
     * This operation will register the database specify by the alias name with
     * the manager.
     *
     * @param aDBName Database alias name
     * @param aDataSourceName JNDI data source reference
     * @param aUserName User name for the connection, else null
     * @param aPassword Password for the connection, else null
     * @param aXADataSourceName Transactional capable data source
     * @return Indicator that the Data source has been successfully registered
     * @throws BadDatabaseDefinitionException
     */
    public boolean registerDatabase(String aDBName,
                                    String aDataSourceName,
                                    String aUserName,
                                    String aPassword,
                                    String aXADataSourceName,
                                    String aXAUserName,
                                    String aXAPassword,
                                    boolean aCacheDataSourceObjects)
        throws BadDatabaseDefinitionException
    {
        if (aDBName == null)
        {
            throw new IllegalArgumentException("The database name may not be null");
        }

        if (aDataSourceName == null)
        {
            throw new IllegalArgumentException("The JNDI Name for the DataSource may not be null");
        }

        // First - obtain the handles to the data sources, as the database definition at hand requires
        //   it
        Context ctxJNDI = null;
        Object oDSHandle = null;
        // When no local JNDI context is in the environment, the name is resolved through Settings
        // instead of a JNDI lookup.
        ctxJNDI = (Context)EtierEnvironment.getInstance().getEnvironmentObject("com.lanritec.jndi_local_context");

        if (ctxJNDI == null)
        {
            oDSHandle = Settings.getResource(aDataSourceName);
            if (oDSHandle == null)
            {
                oLog.error("Unable to obtain DataSource for " + aDBName);
                throw new BadDatabaseDefinitionException(aDBName, "Unable to obtain DataSource object");
            }
        }
        else
        {
            try
            {
                oDSHandle = ctxJNDI.lookup(aDataSourceName);
            }
            catch (NamingException nEx)
            {
                oLog.error("Unable to obtain DataSource for " + aDBName + "; " + nEx.toString());
                // This constructor is given the message first and the cause text second, whereas
                // the other throws here pass the database name first.
                throw new BadDatabaseDefinitionException("Unable to obtain DataSource object", nEx.toString());
            }

        }

        // A null handle from a JNDI lookup also fails this test, but then getClass() in the log
        // call throws NullPointerException rather than the definition exception.
        if (!(oDSHandle instanceof DataSource))
        {
            oLog.error("JNDI object for " + aDBName + " is not a DataSource, but a " + oDSHandle.getClass().getName());
            throw new BadDatabaseDefinitionException(aDBName,
                                                     "Unable to register " + aDataSourceName + "; object is not a datasource, but instead, a " + oDSHandle.getClass().getName());
        }

        // Likewise, obtain a handle to the XA data source, if one is named
        Object oXADSHandle = null;
        // The XA data source is optional; a null or blank name skips the lookup and leaves the XA
        // handle null.
        if (aXADataSourceName != null && !aXADataSourceName.trim().equals(""))
        {
            if (ctxJNDI == null)
            {
                oXADSHandle = Settings.getResource(aXADataSourceName);
                if (oXADSHandle == null)
                {
                    oLog.error("Unable to obtain XA DataSource for " + aDBName);
                    throw new BadDatabaseDefinitionException(aDBName, "Unable to obtain XA DataSource object");
                }
            }
            else
            {
                try
                {
                    oXADSHandle = ctxJNDI.lookup(aXADataSourceName);
                }
                catch (NamingException nEx)
                {
                    oLog.error("Unable to obtain XA DataSource for " + aDBName + "; " + nEx.toString());
                    throw new BadDatabaseDefinitionException("Unable to obtain XA DataSource object", nEx.toString());
                }
            }

            if (!(oXADSHandle instanceof DataSource))
            {
                oLog.error("JNDI object for " + aDBName + " is not a DataSource, but a " + oXADSHandle.getClass().getName());
                throw new BadDatabaseDefinitionException(aDBName,
                                                         "Unable to register " + aXADataSourceName + "; object is not a XA datasource, but instead, a " + oXADSHandle.getClass().getName());
            }
        }

        // Create the entry for this DS
        DataSourceEntry dsEntry = new DataSourceEntry();
        dsEntry.mCacheDataSource = aCacheDataSourceObjects;
        // The lookup above is done even when caching is off, so registration still fails early for
        // a bad name.
        dsEntry.mBaseDataSourceHandle = (aCacheDataSourceObjects)
                                            ? (DataSource)oDSHandle
                                            : null;
        dsEntry.mBaseDataSourceName = aDataSourceName;
        // A blank user name is stored as null, and getConnection then calls the no-credential
        // overload for it.
        dsEntry.mBaseUserName = (aUserName == null || aUserName.trim().equals(""))
                                    ? null
                                    : aUserName;
        dsEntry.mBasePassword = aPassword;
        dsEntry.mXADataSourceHandle = (aCacheDataSourceObjects)
                                            ? (DataSource)oXADSHandle
                                            : null;
        dsEntry.mXADataSourceName = aXADataSourceName;
        dsEntry.mXAUserName = (aXAUserName == null || aXAUserName.trim().equals(""))
                                    ? null
                                    : aXAUserName;
        dsEntry.mXAPassword = aXAPassword;

        synchronized (mDataSources)
        {
            // Registering an existing name replaces its entry; the previous handles are dropped.
            mDataSources.put(aDBName, dsEntry);
        }

        return true;
    }

    /**
     * This operation will refresh the registration of the database names aDBName
     * with its data source.
     *
     * @param aDBName Database name
     * @return  Indicator that the database has been refreshed
     */
    public boolean refreshDatabase(String aDBName)
        throws DatabaseException
    {
        // Obtain the desired element.
        DataSourceEntry dsEntry = null;
        if (aDBName == null)
        {
            throw new IllegalArgumentException("The Database Name may not be null");
        }

        synchronized (mDataSources)
        {
            dsEntry = (DataSourceEntry)mDataSources.get(aDBName);
        }

        if (dsEntry == null)
        {
            throw new IllegalArgumentException("No DataSource definition available for database " + aDBName);
        }

        // Now register the object, passing in the relevant values from the struct
        return registerDatabase(aDBName,
                                dsEntry.mBaseDataSourceName,
                                dsEntry.mBaseUserName,
                                dsEntry.mBasePassword,
                                dsEntry.mXADataSourceName,
                                dsEntry.mXAUserName,
                                dsEntry.mXAPassword,
                                dsEntry.mCacheDataSource);
    }

    /**
     * Returns the SQL data source connection for the specify given database.
     *
     * @param aDBName Database name
     * @param aMakeItXA Indicator if it is a XA capable Data Source
     * @return Connection
     */
    public Connection getConnection(String aDBName, boolean aMakeItXA)
        throws SQLException, DatabaseException
    {
        // Obtain the desired element.
        DataSourceEntry dsEntry = null;
        if (aDBName == null)
        {
            throw new IllegalArgumentException("The Database Name may not be null");
        }

        synchronized (mDataSources)
        {
            dsEntry = (DataSourceEntry)mDataSources.get(aDBName);
        }

        if (dsEntry == null)
        {
            throw new DatabaseException("No DataSource definition available for database " + aDBName);
        }

        // Now, obtain the connection
        Connection conn = null;
        if (dsEntry.mCacheDataSource)
        {

            // When caching is on and no XA data source was registered, a null connection is
            // returned rather than an exception.
            if (aMakeItXA)
            {
                if (dsEntry.mXADataSourceHandle != null)
                {
                    if (dsEntry.mXAUserName == null)
                    {
                        conn = dsEntry.mXADataSourceHandle.getConnection();
                    }
                    else
                    {
                        conn = dsEntry.mXADataSourceHandle.getConnection(dsEntry.mXAUserName, dsEntry.mXAPassword);
                    }
                }
                else
                {
                    conn = null;
                }
            }
            else
            {
                if (dsEntry.mBaseUserName == null)
                {
                    conn = dsEntry.mBaseDataSourceHandle.getConnection();
                }
                else
                {
                    conn = dsEntry.mBaseDataSourceHandle.getConnection(dsEntry.mBaseUserName, dsEntry.mBasePassword);
                }
            }
        }
        else
        {
            if (aMakeItXA)
            {
                // With caching off and no XA name stored, the overload below throws
                // IllegalArgumentException for the null name.
                conn = getConnection(dsEntry.mXADataSourceName, dsEntry.mXAUserName, dsEntry.mXAPassword);
            }
            else
            {
                conn = getConnection(dsEntry.mBaseDataSourceName, dsEntry.mBaseUserName, dsEntry.mBasePassword);
            }
        }

        return conn;
    }

    /**
     * Returns a data source connection.
     *
     * @param aDataSourceName JNDI data source reference
     * @param aUserName User name for the connection, else null
     * @param aPassword Password for the connection, else null
     */
    public Connection getConnection(String aDataSourceName,
                                    String aUserName,
                                    String aPassword)
        throws SQLException, DatabaseException
    {
        // Obtain the DataSource
        if (aDataSourceName == null)
        {
            throw new IllegalArgumentException("The JNDI Name of the DataSource may not be null");
        }

        Context ctxJNDI = null;
        Object oDSHandle = null;
        ctxJNDI = (Context)EtierEnvironment.getInstance().getEnvironmentObject("com.lanritec.jndi_local_context");

        if (ctxJNDI == null)
        {
            oDSHandle = Settings.getResource(aDataSourceName);

            if (oDSHandle == null)
            {
                oLog.error("Unable to obtain DataSource object");
                throw new DatabaseException("Unable to obtain DataSource object");
            }
        }
        else
        {
            try
            {
                oDSHandle = ctxJNDI.lookup(aDataSourceName);
            }
            catch (NamingException nEx)
            {
                oLog.error("Unable to obtain DataSource object", nEx);
                throw new DatabaseException(nEx, "Unable to obtain DataSource object");
            }
        }

        if (!(oDSHandle instanceof DataSource))
        {
            // This is thrown as SQLException here, while registerDatabase reports the same case as
            // BadDatabaseDefinitionException.
            throw new SQLException("Unable to register " + aDataSourceName + "; object is not a datasource, but instead, a " + oDSHandle.getClass().getName());
        }

        // Now obtain the connection from this data source.
        DataSource dsHandle = (DataSource)oDSHandle;

        Connection conn = null;

        // A null or blank user name uses the data source's default credentials; any password
        // passed with it is ignored.
        if (aUserName == null || aUserName.trim().equals(""))
        {
            conn = dsHandle.getConnection();
        }
        else
        {
            conn = dsHandle.getConnection(aUserName, aPassword);
        }

        return conn;
    }

    // Resolves a class by name, turning a missing class into a NoClassDefFoundError
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
    static Class DataSourceManagerClass;
}
