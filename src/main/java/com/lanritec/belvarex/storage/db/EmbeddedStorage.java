/*
 * Builds a JDBC-backed file store over an embedded Derby database, and sets the Derby home
 * directory only on the first call. The shared oEmbeddedInit instance serves two purposes: its
 * monitor serializes createInstance, and its mInitialized flag records that the home has been
 * settled; later calls only compare the home and warn. Each call configures a new
 * EmbeddedDataSource that creates the database if it is absent, then hands it to JDBCStorage.
 * onMissingTable creates the table and two indexes using Derby syntax.
 */
package com.lanritec.belvarex.storage.db;

import com.lanritec.org.apache.derby.PegaEmbeddedHome;
import org.apache.derby.jdbc.EmbeddedDataSource;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.storage.FileStorageException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

public class EmbeddedStorage extends JDBCStorage
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: EmbeddedStorage.java,v 1.5 2006/04/26 21:05:51 devuser Exp $");

	private static final LogHelper oLog = new LogHelper(EmbeddedStorage.embeddedStorageClass == null ? (EmbeddedStorage.embeddedStorageClass = lookupClass("com.lanritec.belvarex.storage.db.EmbeddedStorage")) : EmbeddedStorage.embeddedStorageClass);
	/**
	 * This is built during static initialization after oLog, and it holds no storage state of its
	 * own.
	 */
	private static final EmbeddedStorage oEmbeddedInit = new EmbeddedStorage();

	private boolean mInitialized = false;

	static Class embeddedStorageClass;

	// used only as the lock and flag holder for one-time initialization
	private EmbeddedStorage()
	{
	}

	// =====================================
	// Factory Method

	public static EmbeddedStorage createInstance(String aURLPrefix, String aTempPath, String aDerbyHome) throws FileStorageException
	{
		synchronized (oEmbeddedInit)
		{
			if (!oEmbeddedInit.mInitialized)
			{
				// A home that is already set wins: the caller's value is dropped, with a warning
				// only when a home was passed explicitly.
				String sDerbyHome = PegaEmbeddedHome.getDerbyHome();

				if (sDerbyHome != null)
				{
					// it's already set-- this is weird
					if (aDerbyHome != null)
						oLog.warnForced("Embedded Database Home is already set to " + sDerbyHome);
				}
				else
				{
					// An explicit home takes precedence over the temp path; for example, when
					// aDerbyHome is null and aTempPath is set, the temp path becomes the home.
					sDerbyHome = aDerbyHome != null ? aDerbyHome : aTempPath;

					PegaEmbeddedHome.setDerbyHome(sDerbyHome);
				}

				oEmbeddedInit.mInitialized = true;
			}
			else
			{
				String sDerbyHome = PegaEmbeddedHome.getDerbyHome();

				// Later calls compare the current home against the same explicit-or-temp choice;
				// on a mismatch the home stays as it was first set and only a warning is logged.
				if (!sDerbyHome.equals(aDerbyHome != null ? aDerbyHome : aTempPath))
				{
					oLog.warnForced("Embedded Database Home already set; value is currently set to " + sDerbyHome);
				}
			}
		}

		EmbeddedDataSource edsConfig = new EmbeddedDataSource();

		edsConfig.setDatabaseName("PRFileStore");
		// Asks Derby to create the PRFileStore database on first connection if it does not exist.
		edsConfig.setCreateDatabase("create");
		edsConfig.setUser("rules");
		edsConfig.setPassword("rules");

		// The credentials are set on the data source itself, so null user and password go to the
		// base constructor.
		return new EmbeddedStorage(aURLPrefix, edsConfig, null, null);
	}

	private EmbeddedStorage(String aURLPrefix, DataSource aDataSource, String aUserName, String aPassword) throws FileStorageException
	{
		super(aURLPrefix, aDataSource, aUserName, aPassword);
	}

	// =====================================
	// Failure handling

	protected void onMissingTable(Connection aConnection) throws FileStorageException
	{
		try
		{
			oLog.infoForced("Attempting to create table PR_FILE_STORE");

			Statement createTableStmt = aConnection.createStatement();

			// This matches the Derby DDL used in DataSourceStorage; both indexes are created after
			// the table they refer to.
			createTableStmt.executeUpdate("create table pr_file_store( pzAbsoluteName varchar(900) not null constraint pzPath_PK primary key, pzPath varchar(900) not null, pzName varchar(128) not null, pzUpdateDateTime timestamp not null, pzIsDir varchar(5) not null, pzSize bigint not null, pzContent blob(25M))");
			createTableStmt.executeUpdate("create index absnameindex on PR_FILE_STORE (pzAbsoluteName asc)");
			createTableStmt.executeUpdate("create index pathindex on PR_FILE_STORE (pzPath asc)");

			createTableStmt.close();
		}
		catch (SQLException sqlEx)
		{
			// A failure in any of the three statements is rethrown with its cause, and nothing
			// logs success in that case.
			throw new FileStorageException("Unable to create table for embedded store", sqlEx);
		}
	}

	/**
	 * Converts ClassNotFoundException into NoClassDefFoundError, so the static logger initializer
	 * needs no checked-exception handling.
	 */
	static Class lookupClass (String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
