/*
 * Reports the column count, names and JDBC type codes of a driver result set's column definitions.
 * Callers pass 1-based column numbers, which are shifted to the driver's 0-based indices. Type
 * codes come from a fixed table of driver type names, and any type outside it fails instead of
 * getting a default code.
 */
package com.lanritec.belvarex.data.internal.store.cassandra;

import com.datastax.driver.core.DataType;
import com.datastax.driver.core.ResultSet;
import com.lanritec.belvarex.data.internal.store.DataStoreResultSetMetaData;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.SQLException;
import java.sql.Types;
import java.util.EnumMap;
import java.util.Map;

/**
 * Abstraction representation of a Cassandra ResultSet Metadata
 */
public class CassandraResultSetMetaData implements DataStoreResultSetMetaData
{

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper oLog = new LogHelper( CassandraResultSetMetaData.class );

	/**
	 * Keyed by driver type name; TEXT and VARCHAR both map to Types.VARCHAR.
	 */
	private static final Map<DataType.Name, Integer> sqlTypeMap = new EnumMap<>( DataType.Name.class);

	static
	{
		sqlTypeMap.put(DataType.Name.BIGINT, Types.BIGINT);
		sqlTypeMap.put(DataType.Name.BLOB, Types.BLOB);
		sqlTypeMap.put(DataType.Name.BOOLEAN, Types.BOOLEAN);
		sqlTypeMap.put(DataType.Name.DATE, Types.DATE);
		sqlTypeMap.put(DataType.Name.DECIMAL, Types.DECIMAL);
		sqlTypeMap.put(DataType.Name.DOUBLE, Types.DOUBLE);
		sqlTypeMap.put(DataType.Name.FLOAT, Types.FLOAT);
		sqlTypeMap.put(DataType.Name.INT, Types.INTEGER);
		sqlTypeMap.put(DataType.Name.SMALLINT, Types.SMALLINT);
		sqlTypeMap.put(DataType.Name.TEXT, Types.VARCHAR);
		sqlTypeMap.put(DataType.Name.TIME, Types.TIME);
		sqlTypeMap.put(DataType.Name.TIMESTAMP, Types.TIMESTAMP);
		sqlTypeMap.put(DataType.Name.TINYINT, Types.TINYINT);
		sqlTypeMap.put(DataType.Name.VARCHAR, Types.VARCHAR);
	}

	private ResultSet resultSet;

	public CassandraResultSetMetaData ( ResultSet aResult )
	{
		resultSet = aResult;
	}

	@Override
	public String getColumnName(int aColumn) throws SQLException
	{
		// Column 1 reads definition 0, so passing 0 asks the driver for index -1.
		return resultSet.getColumnDefinitions().getName(aColumn - 1);
	}

	@Override
	public int getColumnType(int aColumn) throws SQLException
	{
		DataType type = resultSet.getColumnDefinitions().getType(aColumn - 1);
		return convertDataTypeToSqlType(type);
	}

	private int convertDataTypeToSqlType( DataType aType)
	{
		// Only the type's name is looked up; for example, an INT column yields Types.INTEGER.
		Integer sqlType = sqlTypeMap.get(aType.getName());

		if ( sqlType != null )
		{
			return sqlType;
		}
		else
		{
			// Any type missing from the table, such as a collection or uuid column, stops
			// getColumnType with an IllegalArgumentException.
			throw new IllegalArgumentException ( "The DataType of type " + aType.getName() + " is not supported");
		}
	}

	@Override
	public int getColumnCount() throws SQLException
	{
		return resultSet.getColumnDefinitions().size();
	}

}
