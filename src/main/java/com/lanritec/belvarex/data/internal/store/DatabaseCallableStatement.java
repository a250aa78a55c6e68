package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

/**
 * Wrapper around java.sql.CallableStatement.
 */
public class DatabaseCallableStatement extends DatabasePreparedStatementImpl 
{
	private static final String VERSION = ModuleVersion.register("$Id: DatabaseCallableStatement.java 191208 2016-05-05 15:33:37Z DevUserOne $");

	/**
	 * Value stored by setInsert for a registered out parameter.
	 */
	protected static final String sInsertOut = "<out>"; // Marks an out parameter

	/**
	 * When null, results come from the statement itself. When set, each entry is a parameter index
	 * whose value is returned as a result set.
	 */
	private List<Integer> mResultSetIndexes = null;
	/**
	 * Stays -1 until indexes are set, and then starts at 0.
	 */
	private int mNextResultSetToReturn = -1;

	public DatabaseCallableStatement(CallableStatement aCallableStmt,
									 String aSQL,
									 String aSQLOperation,
									 String aTableName,
									 DatabaseConnectionImpl aConnection,
									 IPRThread aThread)
	{
		super(aCallableStmt, aSQL, null, aSQLOperation, aTableName, aConnection, aThread);
	}

	public Object getObject(int aParamIndex) throws SQLException
	{
		return ((CallableStatement)mPreparedStmt).getObject(aParamIndex);
	}

	public int getInt(int aParamIndex) throws SQLException
	{
		return ((CallableStatement)mPreparedStmt).getInt(aParamIndex);
	}

	/**
	 * Retrieves the designated parameter as a <code>Timestamp</code> object.
	 *
	 * @return the parameter value. If the value is SQL <code>NULL</code>, the result is <code>null</code>.
	 */
	public Timestamp getTimestamp(int aParamIndex) throws SQLException
	{
		return ((CallableStatement)mPreparedStmt).getTimestamp(aParamIndex);
	}

	/**
	 * Retrieves the designated parameter as a <code>String</code> object.
	 *
	 * @return the parameter value. If the value is SQL <code>NULL</code>, the result is <code>null</code>.
	 */

	public String getString(int aParamIdx) throws SQLException
	{
		return ((CallableStatement)mPreparedStmt).getString(aParamIdx);
	}

	/**
	 * Retrieves the designated parameter as a <code>String</code> object.
	 *
	 * @return the parameter value. If the value is SQL <code>NULL</code>, the result is <code>null</code>.
	 */
	public String getNString(int aParamIdx) throws SQLException
	{
		// Read through getObject and toString so a value the driver returns as a non-String object
		// still becomes text; SQL NULL gives null.
		Object stringObject = ((CallableStatement)mPreparedStmt).getObject(aParamIdx);
		if (null != stringObject) {
			return stringObject.toString();
		}
		return null;
	}

	/**
	 * Sets the designated parameter to the given Java <code>int</code> value.
	 */
	@Override
	public void setInt(int aParamIndex, int aValue) throws SQLException
	{
		((CallableStatement)mPreparedStmt).setInt(aParamIndex, aValue);
	}

	/**
	 * Sets the designated parameter to the given Java <code>Object</code>.
	 */
	public void setObject(int aParamIndex, Object aValue) throws SQLException
	{
		((CallableStatement)mPreparedStmt).setObject(aParamIndex, aValue);
	}

	// Provide the indexes of all the result set output parameters.
	public void setResultSetIndexes(List<Integer> resultSetIndexes)
	{
		// Resets to the first index, so every call starts the sequence again.
		mResultSetIndexes = resultSetIndexes;
		mNextResultSetToReturn = 0;
	}

	/**
	 * If the underlying output parameters were passed into setResultSetIndexes 
	 * then use them to get the result set, otherwise use the statement's own 
	 * result set. 
	 */
	@Override
	protected ResultSet getResultSetFromStatement() throws SQLException
	{
		if (null != mResultSetIndexes) {
			CallableStatement stmt = (CallableStatement)mPreparedStmt;
			// The cursor is not range-checked. Calling this after getMoreResults has returned
			// false throws IndexOutOfBoundsException.
			int resultSetIndex = mResultSetIndexes.get(mNextResultSetToReturn);
			return (ResultSet)stmt.getObject(resultSetIndex);
		}
		return mPreparedStmt.getResultSet();
	}

	/**
	 * If the underlying output parameters were passed into setResultSetIndexes 
	 * then emulate the getMoreResults method, otherwise delegate to the 
	 * statement. 
	 */
	@Override
	public boolean getMoreResults() throws SQLException
	{
		if (null != mResultSetIndexes) {
			// Advances first, then reports whether a result set is left. For example, with two
			// indexes the first call moves to 1 and returns true, and the second moves to 2 and
			// returns false.
			mNextResultSetToReturn++;
			return mResultSetIndexes.size() > mNextResultSetToReturn;
		}
		return mPreparedStmt.getMoreResults();
	}

	// -----------------------------------------------------------------------------------
	// ---------------- Parameter registration for CallableStatement -----------------
	// -----------------------------------------------------------------------------------
	public void registerOutParameter(int aParameterIndex, int aSQLType) throws SQLException
	{
		// Record the parameter as an out parameter.
		setInsert(aParameterIndex, sInsertOut);
		((CallableStatement)mPreparedStmt).registerOutParameter(aParameterIndex, aSQLType);
	}
}
