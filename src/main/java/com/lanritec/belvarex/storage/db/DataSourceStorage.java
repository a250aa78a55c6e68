package com.lanritec.belvarex.storage.db;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.storage.FileStorageException;
import com.lanritec.belvarex.priv.util.JNDIUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Provides a JDBC backing storage using a DataSource looked up through
 * JNDI.
 * <br>
 * If the pr_file_store table is missing, it is created using the DDL
 * for the connected database product (see StorageSchema). For DB2 the
 * table looks as follows:
 * <pre>
 * create table pr_file_store
 * (
 * 	  pzAbsoluteName varchar(900) not null,
 * 	  pzPath varchar(900) not null,
 * 	  pzName varchar(128) not null,
 * 	  pzUpdateDateTime timestamp not null,
 * 	  pzIsDir varchar(5) not null,
 * 	  pzSize bigint not null,
 * 	  pzContent blob(25M),
 * <p/>
 * 	  constraint pzAbsName_PK primary key (pzAbsoluteName)
 * )
 * <p/>
 * create index path_index on pr_file_store (pzPath asc)
 * </pre>
 * <p/>
 * For Oracle:
 * <pre>
 * create table pr_file_store
 * (
 *    pzAbsoluteName varchar2(900) not null,
 *    pzPath varchar2(900) not null,
 *    pzName varchar2(128) not null,
 *    pzUpdateDateTime date not null,
 *    pzIsDir varchar2(5)  not null,
 *    pzSize number(18) not null,
 *    pzContent blob,
 * <p/>
 *    constraint pzAbsName_PK primary key (pzAbsoluteName)
 * )
 * create index path_index on pr_file_store (pzPath asc)
 * </pre>
 */


public class DataSourceStorage extends JDBCStorage {


	/**
	 * Register the class with the versioning system.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION =
		ModuleVersion.register(
			"$Id: DataSourceStorage.java,v 1.6 2006/07/07 20:39:10 jdoe Exp $");

	/**
	 * Caches the Class object on first use so the logger's class is resolved only once; a missing
	 * class surfaces as NoClassDefFoundError from classForName.
	 */
	static Class dataSourceStorageClass;

	private static final LogHelper oLog =
		new LogHelper(
			(dataSourceStorageClass != null)
				? dataSourceStorageClass
				: (dataSourceStorageClass =
					classForName(
						"com.lanritec.belvarex.storage.db.DataSourceStorage")));

	/**
	 * Looks up the DataSource in JNDI and creates a storage instance on it.
	 * 
	 * @param aURLPrefix
	 *        The prefix that will be prepended to all path strings.
	 * @param aDataSourceJNDIName
	 *        The JNDI name of the DataSource connection; defaults to
	 *        java:comp/env/jdbc/PRFileStore when null
	 * @param aUserName
	 *        The username for the data source (depends on the JDBC Driver; may
	 *        be ignored)
	 * @param aPassword
	 *        The password for the data source (depends on the JDBC Driver; may
	 *        be ignored)
	 */
	public static DataSourceStorage createInstance(
		String aURLPrefix,
		String aDataSourceJNDIName,
		String aUserName,
		String aPassword)
		throws FileStorageException {
		// A null JNDI name falls back to the default name; an empty string is passed to the lookup
		// unchanged.
		if (aDataSourceJNDIName == null) {
			aDataSourceJNDIName = "java:comp/env/jdbc/PRFileStore";
		}

		DataSource dsFileStore = null;
		try {
			Context ctxJNDI = JNDIUtil.getInitialContext();
			// The cast fails with ClassCastException, not FileStorageException, if the bound
			// object is not a DataSource.
			dsFileStore = (DataSource) ctxJNDI.lookup(aDataSourceJNDIName);
		} catch (NamingException nEx) {
			throw new FileStorageException(
				"Error looking up DataSource for file storage",
				nEx);
		}

		// A lookup that succeeds but yields null is reported separately so the caller sees which
		// name had nothing bound.
		if (dsFileStore == null) {
			throw new FileStorageException(
				"No DataSource bound at: " + aDataSourceJNDIName);
		}
		return new DataSourceStorage(
			aURLPrefix,
			dsFileStore,
			aUserName,
			aPassword);

	}

	/**
	 * Private so instances come only through createInstance, which guarantees a non-null
	 * DataSource.
	 */
	private DataSourceStorage(
		String aURLPrefix,
		DataSource aDataSource,
		String aUserName,
		String aPassword)
		throws FileStorageException {
		super(aURLPrefix, aDataSource, aUserName, aPassword);

	}

	/**
	 * Called when the pr_file_store table is missing. Creates the table and
	 * its indexes using the DDL for the connected database product.
	 *
	 * @throws com.lanritec.belvarex.priv.storage.FileStorageException
	 */
	protected void onMissingTable(Connection aConnection)
		throws FileStorageException {
		try {

			oLog.error(
				"No pr_file_store table defined; attempting to create");
			// Dispatch is on the exact product name reported by the driver metadata; a driver
			// reporting a different spelling falls through to the unsupported branch.
			String sDatabaseProduct =
				aConnection.getMetaData().getDatabaseProductName();
			String sCreateTable = null;
			String sCreateAbsIndex = null;
			String sCreatePathIndex = null;

			oLog.infoForced(
				"File Storage is running on database product: "
					+ sDatabaseProduct);

			if (sDatabaseProduct.equals("Microsoft SQL Server")) {
				sCreateTable = StorageSchema.MicrosoftSQLServer.SQL_CREATE_TABLE;
				sCreateAbsIndex = StorageSchema.MicrosoftSQLServer.SQL_INDEX_ABSOLUTE;
				sCreatePathIndex = StorageSchema.MicrosoftSQLServer.SQL_INDEX_PATHINFO;
			} else if (sDatabaseProduct.equals("Apache Derby")) {
				sCreateTable = StorageSchema.ApacheDerby.SQL_CREATE_TABLE;
				sCreateAbsIndex = StorageSchema.ApacheDerby.SQL_INDEX_ABSOLUTE;
				sCreatePathIndex = StorageSchema.ApacheDerby.SQL_INDEX_PATHINFO;
			} else if (sDatabaseProduct.equals("DBMS:db2j")) {
				sCreateTable = StorageSchema.ApacheDerby.SQL_CREATE_TABLE;
				sCreateAbsIndex = StorageSchema.ApacheDerby.SQL_INDEX_ABSOLUTE;
				sCreatePathIndex = StorageSchema.ApacheDerby.SQL_INDEX_PATHINFO;

			} else if (sDatabaseProduct.equals("Oracle")) {
				sCreateTable = StorageSchema.Oracle.SQL_CREATE_TABLE;
				sCreateAbsIndex = StorageSchema.Oracle.SQL_INDEX_ABSOLUTE;
				sCreatePathIndex = StorageSchema.Oracle.SQL_INDEX_PATHINFO;
			} else if (sDatabaseProduct.startsWith("DB2")) {
				sCreateTable = StorageSchema.IBMDB2.SQL_CREATE_TABLE;
				sCreateAbsIndex = StorageSchema.IBMDB2.SQL_INDEX_ABSOLUTE;
				sCreatePathIndex = StorageSchema.IBMDB2.SQL_INDEX_PATHINFO;

			} else {
				// Any other database product is unsupported
				throw new FileStorageException("Unknown or unsupported file storage database; table could not be created");
			}

			// The table must be created before its indexes, since the index statements reference
			// it.
			Statement stmtCreateTable = aConnection.createStatement();
			stmtCreateTable.executeUpdate(sCreateTable);
			// An empty index string means no separate index is created for that product, so the
			// statement is skipped rather than sent as empty SQL.
			if (!sCreateAbsIndex.equals("")) {
				stmtCreateTable.executeUpdate(sCreateAbsIndex);
			}
			if (!sCreatePathIndex.equals("")) {
				stmtCreateTable.executeUpdate(sCreatePathIndex);
			}
			// Reached only when every statement succeeds; a failing executeUpdate jumps to the
			// catch without closing the statement.
			stmtCreateTable.close();

			oLog.infoForced("pr_file_store has been created");

		} catch (SQLException sqlEx) {
			// Any SQL failure here, including table or index creation, is reported with this
			// message.
			throw new FileStorageException(
				"Error querying Database MetaData",
				sqlEx);
		}

	}
	
    /**
     * Wraps Class.forName so a missing class becomes an Error usable inside a static initializer,
     * which cannot throw a checked exception.
     */
    static Class classForName(String className)    { 
       try
       {
         return Class.forName(className);
       }
       catch(ClassNotFoundException cnfEx)
       {
         throw new NoClassDefFoundError(cnfEx.getMessage());
       }
    }

}
