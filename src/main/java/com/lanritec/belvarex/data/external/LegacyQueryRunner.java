/*
 * Contract for running SQL against a target described by two untyped objects, properties and
 * dbdef, with positional varargs parameters; every method throws DatabaseException.
 */
package com.lanritec.belvarex.data.external;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.List;

public interface LegacyQueryRunner {
	String VERSION = ModuleVersion.register("$Id:$");

	public boolean runExecute(Object properties, Object dbdef, String sql,
			Object... params) throws DatabaseException;

	public int runUpdateQuery(Object properties, Object dbdef, String query,
			Object... params) throws DatabaseException;

	/**
	 * Rows come back as a List<T>, with clazz fixing T at runtime.
	 */
	public <T> List<T> runQueryWithResults(Object properties, Object dbdef,
			String sql, Class<T> clazz, Object... params)
			throws DatabaseException;

}
