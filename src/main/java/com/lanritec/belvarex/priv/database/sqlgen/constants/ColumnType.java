/*
 * Maps SQL column types to constants that carry a database tag, an emitted type name and a
 * java.sql.Types code. Lookup by code scans the constants in declaration order, so an earlier
 * database-specific constant wins over a later common one with the same code, and reordering
 * constants changes results. Lookup by text first trims IDENTITY and TIMESTAMP precision forms.
 */
package com.lanritec.belvarex.priv.database.sqlgen.constants;

import java.sql.Types;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum ColumnType
{
  // internal type of char
  CHAR(DBNAMES.All_DBS, "CHAR", Types.CHAR),

  // ORACLE specific column types
  VARCHAR2(DBNAMES.ORACLE, "VARCHAR2", Types.VARCHAR),

  // common Column types
  VARCHAR(DBNAMES.All_DBS, "VARCHAR", Types.VARCHAR),

  DATE(DBNAMES.All_DBS, "DATE", Types.DATE),

  DATETIME(DBNAMES.SQLSERVER, "DATETIME", Types.TIMESTAMP),

  TIMESTAMP(DBNAMES.All_DBS, "TIMESTAMP", Types.TIMESTAMP),

  // numbers
  // Postgres specific
  INT4(DBNAMES.POSTGRESQL, "INT4", Types.INTEGER),

  // common
  INTEGER(DBNAMES.All_DBS, "INTEGER", Types.INTEGER),

  // Oracle specific
  NUMBER(DBNAMES.ORACLE, "NUMBER", Types.DECIMAL),

  // Common
  DECIMAL(DBNAMES.All_DBS, "DECIMAL", Types.DECIMAL),

  DOUBLE(DBNAMES.All_DBS, "DOUBLE", Types.DOUBLE),

  NUMERIC(DBNAMES.All_DBS, "NUMERIC", Types.NUMERIC),

  // CLOB types
  // postgres specific
  TEXT(DBNAMES.POSTGRESQL, "TEXT", Types.CLOB),

  // Common
  CLOB(DBNAMES.All_DBS, "CLOB", Types.CLOB),

  // Postgres specific
  BYTEA(DBNAMES.POSTGRESQL, "BYTEA", Types.BLOB),

  // SQL Server specific
  NTEXT(DBNAMES.SQLSERVER, "NTEXT", Types.LONGNVARCHAR),

  NCHAR(DBNAMES.All_DBS, "NCHAR", Types.NCHAR),

  // Oracle specific
  NVARCHAR2(DBNAMES.ORACLE, "NVARCHAR2", Types.NVARCHAR),

  NVARCHAR(DBNAMES.All_DBS, "NVARCHAR", Types.NVARCHAR),

  LONGNVARCHAR(DBNAMES.All_DBS, "LONGNVARCHAR", Types.LONGNVARCHAR),

  LONG_VARCHAR(DBNAMES.All_DBS, "LONG VARCHAR", Types.LONGVARCHAR),

  FLOAT(DBNAMES.All_DBS, "FLOAT", Types.FLOAT),

  BIT(DBNAMES.All_DBS, "BIT", Types.BIT),

  TINYINT(DBNAMES.All_DBS, "TINYINT", Types.TINYINT),

  SMALLINT(DBNAMES.All_DBS, "SMALLINT", Types.SMALLINT),

  INT8(DBNAMES.POSTGRESQL, "BIGINT", Types.BIGINT),

  BIGINT(DBNAMES.All_DBS, "BIGINT", Types.BIGINT),

  REAL(DBNAMES.All_DBS, "REAL", Types.REAL),

  BPCHAR(DBNAMES.All_DBS, "CHAR", Types.CHAR),

  INT(DBNAMES.All_DBS, "INT", Types.INTEGER),

  INT2(DBNAMES.All_DBS, "SMALLINT", Types.SMALLINT),

  MONEY(DBNAMES.All_DBS, "MONEY", Types.DECIMAL),

  DATETIME2(DBNAMES.All_DBS, "DATETIME", Types.TIMESTAMP),

  FLOAT4(DBNAMES.All_DBS, "REAL", Types.REAL),
  
  /**
   * FLOAT8 reports Types.DOUBLE; DOUBLE is declared first, so a lookup by SQL type code never reaches it.
   */
  FLOAT8(DBNAMES.All_DBS, "FLOAT8", Types.DOUBLE);


  private static class DBNAMES
  {
    public static final String All_DBS = "All_DBS";

    public static final String ORACLE = "ORACLE";

    public static final String POSTGRESQL = "POSTGRESQL";

    public static final String SQLSERVER = "SQLSERVER";
  }

  
  public static final String COPYRIGHT = "Copyright (c) 2013 Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: ColumnType.java 0 2019-10-10 14:59:42Z - $");

  /**
   * A constant tagged All_DBS matches a code lookup for any database; any other constant matches
   * only its own tag.
   */
  private final String dbType;

  /**
   * Emitted name, which can differ from the constant name: INT8 and DATETIME2 give BIGINT and
   * DATETIME.
   */
  private final String type;

  private final int sqlType;

  ColumnType(String dbType, String type, int sqlType)
  {
    this.type = type;
    this.dbType = dbType;
    this.sqlType = sqlType;
  }

  public String asString()
  {
    return type;
  }

  /**
   * Decided by identity, not by SQL code, so NVARCHAR counts while NCHAR and LONGNVARCHAR do not.
   */
  public boolean isClob()
  {
    return (this == CLOB || this == TEXT || this == NTEXT || this == NVARCHAR);
  }

  /**
   * @return int
   */
  public int getSQLType()
  {
    return sqlType;
  }

  /**
   * First match in declaration order wins. Types.INTEGER with POSTGRESQL gives INT4, while with
   * ORACLE the scan skips INT4 and gives INTEGER; Types.VARCHAR with ORACLE gives VARCHAR2. A null
   * dbType matches only All_DBS constants.
   */
  public static ColumnType enumOf(int sqlType, String dbType)
  {
	for (ColumnType cType : values()) 
	{
		if(("All_DBS".equals(cType.dbType) || cType.dbType.equals(dbType)) && cType.sqlType ==sqlType) 
		{
			return cType;
		}
	}
    // With no match, the code's decimal text goes to valueOf, which throws
    // IllegalArgumentException unless a constant has that name.
    return valueOf(""+sqlType);
  }
  
  public static ColumnType enumOf(String propertyType)
  {
	  String columnType = propertyType.toUpperCase();
	  // Keeps the name before "()" when that starts past position 1, else the text before the
	  // first space: "BIGINT() IDENTITY" gives BIGINT and "int identity" gives INT.
	  if (columnType.endsWith("IDENTITY"))
	  {
		  int index = columnType.indexOf("()");
		  columnType = columnType.substring(0, index > 1 ? index : columnType.indexOf(" ")); // keep the type name before "()" or the first space
	  }
	  else if (columnType.startsWith("TIMESTAMP("))
	  {
		  columnType = "TIMESTAMP";
	  }
	  else if (columnType.equals("LONG VARCHAR"))
	  {
		  // The text has a space where the constant name has an underscore, so valueOf alone would
		  // not find it.
		  return LONG_VARCHAR; 
	  }
	  
	  return valueOf(columnType);
  }
}
