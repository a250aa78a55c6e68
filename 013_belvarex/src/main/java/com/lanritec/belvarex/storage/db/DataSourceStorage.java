/*
 * Builds a JDBC-backed file store over a DataSource found through JNDI, and creates that store's
 * table when asked. createInstance resolves the JNDI name, using a fixed default under
 * java:comp/env when the name is null. It looks the DataSource up in a new InitialContext and
 * passes it, with the URL prefix and credentials, to the JDBCStorage constructor. onMissingTable
 * reads the database product name from the connection metadata, picks the matching create-table
 * and index statements, and runs them on one Statement.
 */
package com.lanritec.belvarex.storage.db;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.storage.FileStorageException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DataSourceStorage extends JDBCStorage
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: DataSourceStorage.java,v 1.5 2006/04/26 21:05:51 devuser Exp $");

	/**
	 * The ternary stores the Class in dataSourceStorageClass, so lookupClass runs only while that
	 * field is still null; the field is declared below with no initializer, so it is null when
	 * this line runs.
	 */
	private static final LogHelper oLog = new LogHelper(DataSourceStorage.dataSourceStorageClass == null ? (DataSourceStorage.dataSourceStorageClass = lookupClass("com.lanritec.belvarex.storage.db.DataSourceStorage")) : DataSourceStorage.dataSourceStorageClass);

	static Class dataSourceStorageClass;

	// ===== static factory method

	/***
	 * Creates an intialized DataSourceStorage object based on the initialization data provided
	 * @param aDataSourceJNDIName DataSource Name on which to operate
	 * @param aUserName Username for connecting
	 * @param aPassword Password for connecting
	 * @return Initialized DataSourceStorage instance
	 * @throws FileStorageException
	 */
	public static DataSourceStorage createInstance(String aURLPrefix, String aDataSourceJNDIName, String aUserName, String aPassword) throws FileStorageException
	{
		// A null name selects the default JNDI entry; any other value is looked up exactly as
		// given.
		if (aDataSourceJNDIName == null)
		{
			aDataSourceJNDIName = "java:comp/env/jdbc/PRFileStore";
		}

		// we need to locate the DataSOurce
		DataSource dsFileStore = null;
		Context ctxJNDI;

		try
		{
			ctxJNDI = new InitialContext();
			dsFileStore = (DataSource) ctxJNDI.lookup(aDataSourceJNDIName);
		}
		catch (NamingException nEx)
		{
			// Naming failures, such as no configured initial context or an unbound name, are
			// rethrown as FileStorageException with the cause attached.
			throw new FileStorageException("Error looking up DataSource for file storage", nEx);
		}

		// A lookup that succeeds but yields null is reported on its own, with the name that was
		// searched.
		if (dsFileStore == null)
			throw new FileStorageException("No DataSource bound at: " + aDataSourceJNDIName);

		return new DataSourceStorage(aURLPrefix, dsFileStore, aUserName, aPassword);
	}

	/**
	 * Private so that instances come only from createInstance, which has already checked that the
	 * DataSource is not null.
	 */
	private DataSourceStorage(String aURLPrefix, DataSource aDataSource, String aUserName, String aPassword) throws FileStorageException
	{
		super(aURLPrefix, aDataSource, aUserName, aPassword);
	}

	// ===== failure handling

	protected void onMissingTable(Connection aConnection) throws FileStorageException
	{
		try
		{
			String sDatabaseProduct;

			oLog.error("No pr_file_store table defined; attempting to create");
			// The branches below test this name in order: all but the last use exact equals, and
			// only the DB2 branch matches on a prefix.
			sDatabaseProduct = aConnection.getMetaData().getDatabaseProductName();

			String sCreateTable = null;
			String sCreateAbsIndex = null;
			String sCreatePathIndex = null;

			oLog.infoForced("File Storage is running on database product: " + sDatabaseProduct);

			if (sDatabaseProduct.equals("Microsoft SQL Server"))
			{
				sCreateTable = "create table pr_file_store(" +
					"pzAbsoluteName varchar(900) not null, " +
					"pzPath varchar(900) not null, " +
					"pzName varchar(128) not null, " +
					"pzUpdateDateTime datetime not null, " +
					"pzIsDir varchar(5) not null, " +
					"pzSize bigint not null, " +
					"pzContent image, " +
					"constraint pzAbsName_PK primary key (pzAbsoluteName))";

				// Each branch sets all three strings, so none is null when they are used after the
				// if chain.
				sCreateAbsIndex  = "create index abs_index on pr_file_store (pzAbsoluteName asc)";
				sCreatePathIndex = "create index path_index on pr_file_store (pzPath asc)";
			}
			else if (sDatabaseProduct.equals("Apache Derby"))
			{
				// The Derby and db2j branches use the same DDL: the primary key is declared inline
				// on pzAbsoluteName, and the index statements name the table in upper case.
				sCreateTable = "create table pr_file_store(" +
					" pzAbsoluteName varchar(900) not null constraint pzPath_PK primary key, " +
					"pzPath varchar(900) not null, " +
					"pzName varchar(128) not null, " +
					"pzUpdateDateTime timestamp not null, " +
					"pzIsDir varchar(5) not null, " +
					"pzSize bigint not null, " +
					"pzContent blob(25M))";

				sCreateAbsIndex  = "create index absnameindex on PR_FILE_STORE (pzAbsoluteName asc)";
				sCreatePathIndex = "create index pathindex on PR_FILE_STORE (pzPath asc)";
			}
			else if (sDatabaseProduct.equals("DBMS:db2j"))
			{
				sCreateTable = "create table pr_file_store(" +
					" pzAbsoluteName varchar(900) not null constraint pzPath_PK primary key, " +
					"pzPath varchar(900) not null, " +
					"pzName varchar(128) not null, " +
					"pzUpdateDateTime timestamp not null, " +
					"pzIsDir varchar(5) not null, " +
					"pzSize bigint not null, " +
					"pzContent blob(25M))";

				sCreateAbsIndex  = "create index absnameindex on PR_FILE_STORE (pzAbsoluteName asc)";
				sCreatePathIndex = "create index pathindex on PR_FILE_STORE (pzPath asc)";
			}
			else if (sDatabaseProduct.equals("Oracle"))
			{
				sCreateTable = "create table pr_file_store(" +
					" pzAbsoluteName varchar2(900) not null, " +
					"pzPath varchar2(900) not null, " +
					"pzName varchar2(128) not null, " +
					"pzUpdateDateTime date not null, " +
					"pzIsDir varchar2(5) not null, " +
					"pzSize number(18) not null, " +
					"pzContent blob, " +
					"constraint pzAbsName_PK primary key (pzAbsoluteName))";

				// Oracle and DB2 leave the absolute-name index empty because pzAbsoluteName is
				// already the primary key; the empty string tells the steps below to skip that
				// statement.
				sCreateAbsIndex  = "";
				sCreatePathIndex = "create index path_index on pr_file_store (pzPath asc)";
			}
			else if (sDatabaseProduct.startsWith("DB2"))
			{
				sCreateTable = "create table pr_file_store(" +
					" pzAbsoluteName varchar(900) not null, " +
					"pzPath varchar(900) not null, " +
					"pzName varchar(128) not null, " +
					"pzUpdateDateTime timestamp not null, " +
					"pzIsDir varchar(5) not null, " +
					"pzSize bigint not null, " +
					"pzContent blob(25M), " +
					"constraint pzAbsName_PK primary key (pzAbsoluteName))";

				sCreateAbsIndex  = "";
				sCreatePathIndex = "create index path_index on pr_file_store (pzPath asc)";
			}
			else
			{
				// An unknown product throws before any statement is created, so nothing is changed
				// in the database.
				throw new FileStorageException("Unknown or unsupported file storage database; table could not be created");
			}

			Statement stmtCreateTable;

			// One Statement runs all the DDL, and the table comes first because both indexes refer
			// to it.
			stmtCreateTable = aConnection.createStatement();
			stmtCreateTable.executeUpdate(sCreateTable);

			// Only an empty string skips an index; the table statement always runs.
			if (!sCreateAbsIndex.equals(""))
				stmtCreateTable.executeUpdate(sCreateAbsIndex);

			if (!sCreatePathIndex.equals(""))
				stmtCreateTable.executeUpdate(sCreatePathIndex);

			stmtCreateTable.close();

			oLog.infoForced("pr_file_store has been created");
		}
		catch (SQLException sqlEx)
		{
			// Any SQLException, from the metadata call or from any DDL statement, is wrapped with
			// the cause attached.
			throw new FileStorageException("Error querying Database MetaData", sqlEx);
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked error, so that this method can be
	 * called from the static logger initializer.
	 */
	static Class lookupClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
