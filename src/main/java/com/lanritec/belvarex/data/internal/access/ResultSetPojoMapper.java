/*
 * Turns each row of a result set into a new instance of an output class marked with the platform
 * Class annotation. Each column is copied into the declared field whose Property annotation name
 * matches the column name, ignoring case. It returns an empty list when the result set is null or
 * the annotation is missing, and it reads the result set to its end.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.internal.store.DataStoreResultSetMetaData;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegaclass.Property;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class ResultSetPojoMapper
{
	private static final String VERSION = ModuleVersion.register ("$Id: ResultSetPojoMapper.java 207390 2016-08-08 18:26:08Z devuser3 $");
		
	private ResultSetPojoMapper(){
		
	}

	public static <T> List<T> mapResultSetToObject(DatabaseResultSetAPI resultSet, Class<T> outputClass) throws SQLException, IllegalAccessException, InstantiationException {
		
		List<T> resultList = new ArrayList<T>() ;
		
		if(null != resultSet && outputClass.isAnnotationPresent(com.lanritec.platform.pegaclass.Class.class)){
			// Assumes the result set is a DatabaseResultSet; any other implementation causes a
			// ClassCastException.
			DataStoreResultSetMetaData rsmd = ((DatabaseResultSet)resultSet).getDataStoreMetaData();
			Field[] declaredFields = outputClass.getDeclaredFields();
			
			while (resultSet.next()) {
				// Needs an accessible no-argument constructor; otherwise InstantiationException or
				// IllegalAccessException reaches the caller.
				T newInstance = outputClass.newInstance();
				for (int idx = 0; idx < rsmd.getColumnCount(); idx++) {
					String columnName = rsmd.getColumnName(idx + 1);
					Object columnValue = resultSet.getObject(idx + 1);
					/* set the first field whose Property name matches the column */
					for (Field field : declaredFields) {
						if (field.isAnnotationPresent(Property.class)) {
							field.setAccessible(true);
							Property column = field.getAnnotation(Property.class);
							if (column.name().equalsIgnoreCase(columnName) && null != columnName) {
								// A null column value leaves the field at its default, and the
								// search still stops at the matching field.
								if (null != columnValue) {
									field.set(newInstance, columnValue);
								}
								break;
							}
						}
					}
				}
				resultList.add(newInstance);
			}
		}
		
		return resultList;
	}
}
