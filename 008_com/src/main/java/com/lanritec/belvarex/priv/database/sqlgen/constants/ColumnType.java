/*
 * Maps column type names to java.sql.Types codes, and tags each name with the database family it
 * belongs to. One lookup goes from a JDBC code plus a database name to the first constant, in
 * declaration order, whose family fits. The other parses a column type string into a constant
 * after stripping identity and timestamp-precision decorations. Declaration order therefore
 * decides which constant a JDBC code resolves to, so reordering constants changes lookup results.
 */
package com.lanritec.belvarex.priv.database.sqlgen.constants;

import java.sql.Types;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum ColumnType {
	CHAR("All_DBS", "CHAR", Types.CHAR),
	VARCHAR2("ORACLE", "VARCHAR2", Types.VARCHAR),
	VARCHAR("All_DBS", "VARCHAR", Types.VARCHAR),
	DATE("All_DBS", "DATE", Types.DATE),
	DATETIME("SQLSERVER", "DATETIME", Types.TIMESTAMP),
	TIMESTAMP("All_DBS", "TIMESTAMP", Types.TIMESTAMP),
	INT4("POSTGRESQL", "INT4", Types.INTEGER),
	INTEGER("All_DBS", "INTEGER", Types.INTEGER),
	NUMBER("ORACLE", "NUMBER", Types.DECIMAL),
	DECIMAL("All_DBS", "DECIMAL", Types.DECIMAL),
	DOUBLE("All_DBS", "DOUBLE", Types.DOUBLE),
	NUMERIC("All_DBS", "NUMERIC", Types.NUMERIC),
	TEXT("POSTGRESQL", "TEXT", Types.CLOB),
	CLOB("All_DBS", "CLOB", Types.CLOB),
	BYTEA("POSTGRESQL", "BYTEA", Types.BLOB),
	NTEXT("SQLSERVER", "NTEXT", Types.LONGNVARCHAR),
	NCHAR("All_DBS", "NCHAR", Types.NCHAR),
	NVARCHAR2("ORACLE", "NVARCHAR2", Types.NVARCHAR),
	NVARCHAR("All_DBS", "NVARCHAR", Types.NVARCHAR),
	LONGNVARCHAR("All_DBS", "LONGNVARCHAR", Types.LONGNVARCHAR),
	LONG_VARCHAR("All_DBS", "LONG VARCHAR", Types.LONGVARCHAR),
	FLOAT("All_DBS", "FLOAT", Types.FLOAT),
	BIT("All_DBS", "BIT", Types.BIT),
	TINYINT("All_DBS", "TINYINT", Types.TINYINT),
	SMALLINT("All_DBS", "SMALLINT", Types.SMALLINT),
	INT8("POSTGRESQL", "BIGINT", Types.BIGINT),
	BIGINT("All_DBS", "BIGINT", Types.BIGINT),
	REAL("All_DBS", "REAL", Types.REAL),
	BPCHAR("All_DBS", "CHAR", Types.CHAR),
	INT("All_DBS", "INT", Types.INTEGER),
	INT2("All_DBS", "SMALLINT", Types.SMALLINT),
	MONEY("All_DBS", "MONEY", Types.DECIMAL),
	DATETIME2("All_DBS", "DATETIME", Types.TIMESTAMP),
	FLOAT4("All_DBS", "REAL", Types.REAL),
	FLOAT8("All_DBS", "FLOAT8", Types.REAL);
	private static final String VERSION = ModuleVersion.register("$Id: ColumnType.java 200580 2016-06-27 09:56:06Z asmith $");

	/**
	 * Either "All_DBS", which matches every database in enumOf(int, String), or a single database
	 * name that must match exactly.
	 */
	private final String dbType;
	/**
	 * SQL spelling returned by asString; several constants share one, such as INT8 and BIGINT both
	 * giving "BIGINT".
	 */
	private final String type;
	private final int sqlType;

	ColumnType(String dbType, String type, int sqlType) {
		this.type = type;
		this.dbType = dbType;
		this.sqlType = sqlType;
	}

	public String asString() {
		return type;
	}

	public boolean isClob() {
		// Decided by constant rather than by sqlType: NVARCHAR is included while LONGNVARCHAR,
		// which has a different JDBC code, is not.
		return this == CLOB || this == TEXT || this == NTEXT || this == NVARCHAR;
	}

	public int getSQLType() {
		return sqlType;
	}

	public static ColumnType enumOf(int sqlType, String dbType) {
		for (ColumnType cType : values()) {
			// The first match wins: Types.INTEGER with "POSTGRESQL" returns INT4, while any other
			// database passes INT4 and reaches INTEGER; likewise Types.VARCHAR with "ORACLE"
			// returns VARCHAR2 before VARCHAR.
			if ((("All_DBS".equals(cType.dbType) || cType.dbType.equals(dbType)) && cType.sqlType == sqlType)) {
				return cType;
			}
		}
		// When nothing matches, valueOf receives the code as a string of digits; no constant has
		// such a name, so an IllegalArgumentException results.
		return valueOf("" + sqlType);
	}

	public static ColumnType enumOf(String propertyType) {
		String columnType = propertyType.toUpperCase();
		if (columnType.endsWith("IDENTITY")) {
			// keep only the base type name in front of "()" or the first space
			int index = columnType.indexOf("()");
			// For "BIGINT() IDENTITY" the "()" sits at index 6, giving "BIGINT"; for "INT
			// IDENTITY" there is no "()", so the cut is at the space, giving "INT"; with neither,
			// indexOf returns -1 and substring throws.
			columnType = columnType.substring(0, index > 1 ? index : columnType.indexOf(" "));
		} else if (columnType.startsWith("TIMESTAMP(")) {
			// Drops a precision such as "TIMESTAMP(6)" so the plain TIMESTAMP constant is found.
			columnType = "TIMESTAMP";
		} else if (columnType.equals("LONG VARCHAR")) {
			// The name contains a space, which valueOf cannot match against the constant
			// LONG_VARCHAR, so it is returned directly.
			return LONG_VARCHAR;
		}
		// Any other string must equal a constant name after upper-casing, so "varchar2" gives
		// VARCHAR2 and unknown names throw IllegalArgumentException.
		return valueOf(columnType);
	}
}
