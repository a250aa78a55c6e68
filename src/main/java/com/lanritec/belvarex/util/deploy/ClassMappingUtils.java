package com.lanritec.belvarex.util.deploy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ClassMappingUtils
{

	public static final String COPYRIGHT = "Copyright (c) 2014  Example Software Inc.";
	public static final String VERSION = "$Id: ClassMappingUtils.java 142366 2015-06-30 20:25:18Z SamRivera $";

	private static final String OTHER_TABLE = "pr_other";

	/**
	 * This method is used to get the class mapping for the specified class, using the existing DB Connection.
	 * If the class has no mapping, its parent classes are tried in turn, falling back to pr_other.
	 */
	public static String getClassMapping(String className, Connection conn, String baseTable) throws SQLException
	{
		// baseTable is concatenated into the SQL text; only the class name is bound as a
		// parameter.
		String query = "select pyTableName from " + baseTable + " where pxObjClass = 'Data-Admin-DB-Table' and pyClassName = ?";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = conn.prepareStatement(query);
			stmt.setString(1, className);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				// The first matching row wins if more than one row maps the class.
				return rs.getString(1);
			}
		}
		finally
		{
			if(rs != null)
			{
				rs.close();
			}
			if(stmt != null)
			{
				stmt.close();
			}
		}

		// Parents are found by trimming at dashes. For example, "Data-Admin-Foo" tries
		// "Data-Admin-" next, then "Data-Admin", then "Data-", then "Data", and finally falls back
		// to pr_other.
		int lastIndexOfDash = className.lastIndexOf('-');
		// A name with no dash ends the recursion, so every lookup ends at pr_other at the latest.
		if(lastIndexOfDash == -1)
		{
			return OTHER_TABLE;
		}

		String parent;
		if(lastIndexOfDash == className.length() - 1)
		{
			parent = className.substring(0, className.length() - 1);
		}
		else
		{
			parent = className.substring(0, lastIndexOfDash + 1);
		}

		return getClassMapping(parent, conn, baseTable);

	}


	/**
	 * Returns true if at least one table matches after each name is formatted for dbType by
	 * JDBCUtils.formatIdentifier.
	 */
	public static boolean doesTableExist(String schemaName, String tableName, Connection conn, String dbType) throws SQLException{
		String types[] = { "TABLE" };
		return conn.getMetaData().getTables(null, JDBCUtils.formatIdentifier(schemaName, dbType),
				JDBCUtils.formatIdentifier(tableName, dbType), types).next();
	}

}
