/*
 * Describes one database table or view by its database, catalog, schema and table names, built
 * either from a clipboard definition page or from explicit names, and carries a state token and a
 * table type. Each constructor sets the name fields first and then derives the dot-joined
 * qualified name once, so the getters only return stored values. Equality and hashing use the four
 * names only, not the token or the type. getJavaTypeName is a separate static lookup from JDBC
 * type codes to labels.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.DatabaseStateToken;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.Types;

public final class DatabaseTableImpl implements DatabaseTable {
	public static final String COPYRIGHT = "Copyright (c) 2003  " + "Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: DatabaseTableImpl.java,v 1.2 2006/04/26 21:10:29 jdoe Exp $");

/* PRIVATE MEMBERS */
	private final String mDBName;
	private final String mTableName;
	private final String mCatalogName;
	private final String mSchemaName;

	private final String mFullyQualifiedTableName;
	/**
	 * Only handed back through getBelvaRexToken; it takes no part in equals or hashCode.
	 */
	private final DatabaseStateToken mBelvaRexStateToken;

	/**
	 * Set to TABLE by the first two constructors and to the caller's value by the third; isTable
	 * and isView compare it against exactly the upper-case strings TABLE and VIEW.
	 */
	private final String mTableType;	

// The constructors
	DatabaseTableImpl(ClipboardPage aDBDefPage, DatabaseStateToken aBelvaRexToken) {
		mDBName = aDBDefPage.getString("pyDatabaseName");

		// getIfPresent lets a definition page omit the catalog or schema property; an absent
		// property becomes null, the same as a blank one.
		ClipboardProperty catalogProperty = aDBDefPage.getIfPresent("pyCatalogName");
		ClipboardProperty schemaProperty = aDBDefPage.getIfPresent("pySchemaName");
		mTableName = aDBDefPage.getString("pyTableName");

		if (catalogProperty == null) {
			mCatalogName = null;
		} else {
			String val = catalogProperty.getStringValue();
			// The catalog value is not trimmed, so only an exactly empty string becomes null; a
			// value made of spaces is kept as the catalog.
			mCatalogName = (val.length() == 0) ? null : val;
		}
		if (schemaProperty == null) {
			mSchemaName = null;
		} else {
			// The schema is trimmed first, so a value of only spaces also counts as no schema and
			// is stored as null.
			String val = schemaProperty.getStringValue().trim();
			mSchemaName = (val.length() == 0) ? null : val;
		}
		// Must come after the catalog, schema and table fields are assigned, because
		// formFullyQualifiedTableName reads them; the result is final and never recomputed.
		mFullyQualifiedTableName = formFullyQualifiedTableName();
		mBelvaRexStateToken = aBelvaRexToken;
		mTableType = "TABLE";
	}

	DatabaseTableImpl(String aDBName, String aCatalogName, String aSchemaName, String aTableName,
	                  DatabaseStateToken aBelvaRexToken) {
		mDBName = aDBName;
		mCatalogName = aCatalogName;
		mSchemaName = aSchemaName;
		mTableName = aTableName;

		mFullyQualifiedTableName = formFullyQualifiedTableName();
		mBelvaRexStateToken = aBelvaRexToken;
		mTableType = "TABLE";
	}

	DatabaseTableImpl(String aDBName, String aCatalogName, String aSchemaName, String aTableName,
	                  DatabaseStateToken aBelvaRexToken, String aTableType) {
		mDBName = aDBName;
		mCatalogName = aCatalogName;
		mSchemaName = aSchemaName;
		mTableName = aTableName;

		mFullyQualifiedTableName = formFullyQualifiedTableName();
		mBelvaRexStateToken = aBelvaRexToken;
		mTableType = aTableType;
	}

	protected DatabaseStateToken getBelvaRexToken() {
		return mBelvaRexStateToken;
	}

	/**
	 * The catalog is used only together with a schema. For catalog C, schema S and table T the
	 * result is C.S.T; schema S alone gives S.T; catalog C with no schema gives just T.
	 */
	private String formFullyQualifiedTableName() {
		// Form the SQL name for this table.

		if (mSchemaName != null) {
			if (mCatalogName != null) {
				return StringUtils.concat(0, mCatalogName, ".", mSchemaName, ".", mTableName);
			} else {
				return StringUtils.concat(0, mSchemaName, ".", mTableName);
			}
		} else {
			// Without a schema the plain table name is used
			return mTableName;
		}

	}

	// Compare the tables for identity: the database name, table name,
	// catalog and schema must all match.
	public boolean equals(Object aStorage) {
		DatabaseTableImpl storage = (DatabaseTableImpl)aStorage;
		// Null catalogs or schemas match only each other, so a table with schema S never equals
		// the same table without a schema. The qualified name, token and table type are not
		// compared.
		return (mDBName.equals(storage.mDBName) && mTableName.equals(storage.mTableName) &&
		        ((mCatalogName == null && storage.mCatalogName == null) || ((mCatalogName != null) && mCatalogName.equals(storage.mCatalogName))) &&
		        ((mSchemaName == null && storage.mSchemaName == null) || ((mSchemaName != null) && mSchemaName.equals(storage.mSchemaName))));
	}

	// Derive a hash (for hashmaps)
	public int hashCode() {
		// Built from the same four names that equals compares, so two tables that are equal under
		// equals get the same hash.
		return StringUtils.concat(0, mDBName, mTableName, mCatalogName, mSchemaName).hashCode();
	}

// Getters
	public String getDBName() {
		return mDBName;
	}

	public String getTableName() {
		return mTableName;
	}

	public String getCatalogName() {
		return mCatalogName;
	}

	public String getSchemaName() {
		return mSchemaName;
	}

	public String getFullyQualifiedTableName() {
		return mFullyQualifiedTableName;
	}

	public String getTableType() {
		return mTableType;
	}

	public boolean isTable() {
		if (mTableType.equals("TABLE")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isView() {
		if (mTableType.equals("VIEW")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Maps a java.sql.Types code to a readable label, for example Types.VARCHAR gives Variable
	 * Char; any code not listed returns null, so callers must handle a null label.
	 */
	public static String getJavaTypeName(int aType) {
		switch (aType) {
		  case Types.NULL:
			return "Null";
		  case Types.CHAR:
			return "Char";
		  case Types.INTEGER:
			return "Integer";
		  case Types.VARCHAR:
			return "Variable Char";
		  case Types.BIGINT:
			return "Big Int";
		  case Types.DECIMAL:
			return "Decimal";
		  case Types.SMALLINT:
			return "Small Integer";
		  case Types.TINYINT:
			return "Tiny Integer";
		  case Types.REAL:
			return "Real";
		  case Types.LONGVARCHAR:
			return "Long Variable Char";
		  case Types.BIT:
			return "Bit";
		  case Types.DATE:
			return "Date";
		  case Types.TIME:
			return "Time";
		  case Types.TIMESTAMP:
			return "Timestamp";
		  case Types.VARBINARY:
			return "Variable Binary";
		  case Types.LONGVARBINARY:
			return "Long Variable Binary";
		  case Types.DOUBLE:
			return "Double";
		  case Types.BINARY:
			return "Binary";
		  case Types.FLOAT:
			return "Float";
		  case Types.NUMERIC:
			return "Numeric";
		  case Types.OTHER:
			return "Other";
		  case Types.JAVA_OBJECT:
			return "Java Object";
		  case Types.DISTINCT:
			return "Distinct";
		  case Types.STRUCT:
			return "Struct";
		  case Types.ARRAY:
			return "Array";
		  case Types.BLOB:
			return "Blob";
		  case Types.CLOB:
			return "Clob";
		  case Types.REF:
			return "Reference";
		  default:
			return null;
		}
	}
}
