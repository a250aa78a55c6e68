package com.lanritec.belvarex.data.internal.access;

import com.lanritec.jsr166backport.java.util.Arrays;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.bix.util.ExtractCommonUtils;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExtractImpl implements EngineRunnable, Runnable
{

  private static final LogHelper oLog = new LogHelper( ExtractImpl.class );
  private EngineDatabase mDbImpl=null;
  private String mTenantName=null;
  private ClipboardPage errPage = null;
  private boolean errBool = false;
  private static String schemaName = null;
  private static boolean isMT=false;
  private static String caseIdentifier ="MIXED";

  /**
   * Method checkIfColumnExists.
   * Check if given column is present in given table in given schema's
   * database.
   * @param aTableName String
   * @param aSchemaName String
   * @param aConnection DatabaseConnectionImpl
   * @param aColumnName String
   * @return boolean
   */
	boolean checkIfColumnExists(String aTableName , String aSchemaName , DatabaseConnectionImpl aConnection , String aColumnName) {
		SQLGenerator generator;
		List<Column> columnList;
		DatabaseInformationImpl dbInfo;

		// Names are converted to the database case using the static caseIdentifier before lookup,
		// so the comparison below sees the same casing the catalog returns.
		aTableName = ExtractCommonUtils.convertToDBCase(aTableName,caseIdentifier);
		aColumnName = ExtractCommonUtils.convertToDBCase(aColumnName,caseIdentifier);
		try {

			dbInfo = (DatabaseInformationImpl) mDbImpl.getDBInfo(aConnection.getDBName());
            // Without database information no generator can be chosen, so the column is reported
            // absent.
            if (dbInfo == null) {
					oLog.error("Error getting DBInfo, DBInfo returned null");
					return false;
			}

			generator = SQLSelector.getSQLGenerator(dbInfo);
			columnList = generator.getColumnList(aConnection, aTableName , aSchemaName,
					null, null, aColumnName);
			for (Column aColumn : columnList) {
				// The generator is given the column name as a filter, but its result is still
				// checked by case-insensitive name before reporting a match.
				if (aColumn.getName().equalsIgnoreCase(aColumnName)) {
					return true;
				}
			}
		} catch (DatabaseException e) {
			oLog.error("Error while getting DBInfo: ",e);
			return false;
		} catch (SQLException ex) {
			oLog.error("Error in getting the columns", ex);
			return false;
		}

		return false;
	}

	/**
	 * Method write Last Extract Update Time to the Databaes. Updates the
	 * existing row, inserts one if none was updated, and retries the insert
	 * if the update fails. Returns false if the last update time could not
	 * be written.
	 * 
	 * @param aParam
	 *            ExtractParameter
	 * @param aConnection
	 *            Connection
	 * @param aLastUpdate
	 *            Time
	 */
	boolean writeLastUpdateToDb(ExtractParameters aParam, DatabaseConnection aConnection, Timestamp aLastUpdate) {

		DatabasePreparedStatement _oPreparedStatementSet = null;
		DatabasePreparedStatement _oPreparedStatementIns = null;
		DatabasePreparedStatement _oPreparedStatementInsRetry = null;

		// Row key is the upper-cased class name and purpose joined by "!", e.g. class "Data-Foo"
		// and purpose "Bar" give "DATA-FOO!BAR".
		String tempVar = StringUtils.concat(0, StringUtils.toUpperCase(null, aParam.getClassName()),
				"!", StringUtils.toUpperCase(null, aParam.getPurpose()));
		Timestamp ruleCreationDate = aParam.getRuleCreateDate();
		// Mutates the Timestamp held by aParam: sub-second precision is dropped before it is
		// written as pxCreateDateTime.
		ruleCreationDate.setNanos(0);
		String insertQry;
		String updateQry;
		ArrayList<String> setColumnNames=new ArrayList<String>();
		// schemaName is static, so the first lookup is cached for every instance and later class
		// names; a null result is looked up again next call.
		if (schemaName == null) {
			schemaName = getSchemaNameForPegaExtractTime(aParam.getClassName());
		}
		// A null schema becomes an empty string before query generation.
		String querySchemaName = (schemaName == null ? "" : schemaName);
		

		// Column lists order the bind parameters: insert uses pyLastUpdateDate, pyInsName,
		// pxCreateDateTime and, when isMT, pzTenantId as 1 to 4.
		if (isMT) {
			setColumnNames.add("pyLastUpdateDate");
			setColumnNames.add("pyInsName");
			setColumnNames.add("pxCreateDateTime");
			setColumnNames.add("pzTenantId");
			insertQry = getInsertQuery("PR_EXTRACT_TIME", querySchemaName,
					setColumnNames,
					aConnection.getDBName());
			// The same list is reused for the UPDATE filter columns, so it is cleared after the
			// insert query is built.
			setColumnNames.clear();
			setColumnNames.add("pyInsName");
			setColumnNames.add("pzTenantId");
			updateQry = getUpdateQuery("PR_EXTRACT_TIME", querySchemaName,
					new ArrayList<String>(Arrays.asList(new String[]{"pyLastUpdateDate"})),
					setColumnNames, aConnection.getDBName());

		} else {
			setColumnNames.add("pyLastUpdateDate");
			setColumnNames.add("pyInsName");
			setColumnNames.add("pxCreateDateTime");
			insertQry = getInsertQuery("PR_EXTRACT_TIME", querySchemaName,
					setColumnNames,
					 aConnection.getDBName());
			setColumnNames.clear();
			setColumnNames.add("pyInsName");
			updateQry = getUpdateQuery("PR_EXTRACT_TIME", querySchemaName, new ArrayList<String>(
					Arrays.asList(new String[]{"pyLastUpdateDate"})),
					setColumnNames,aConnection.getDBName());
		}
		
		try {
			_oPreparedStatementSet = aConnection.prepareStatement(updateQry, null,
					DatabasePreparedStatementImpl.sSQLUpdate, null);
			// Parameter order must match the generated UPDATE: the set column pyLastUpdateDate is
			// 1, then the filter columns pyInsName and, when isMT, pzTenantId.
			_oPreparedStatementSet.setTimestamp(1, aLastUpdate);
			_oPreparedStatementSet.setString(2, tempVar);
			if (isMT) {
				_oPreparedStatementSet.setString(3, mTenantName);
			}
			int resultcount = _oPreparedStatementSet.executeUpdate();

			// No row matched the class/purpose key (and tenant when isMT), so a new row is
			// inserted; an existing row is only updated, never duplicated here.
			if (resultcount == 0) {
				_oPreparedStatementIns = aConnection.prepareStatement(insertQry, null,
						DatabasePreparedStatementImpl.sSQLInsert, null);
				_oPreparedStatementIns.setTimestamp(1, aLastUpdate);
				_oPreparedStatementIns.setString(2, tempVar);
				_oPreparedStatementIns.setTimestamp(3, ruleCreationDate);
				if (isMT) {
					_oPreparedStatementIns.setString(4, mTenantName);
				}

				_oPreparedStatementIns.executeUpdate();

			}
			return true;

		} catch (SQLException ex) {
			if (ExceptionInformation.exceptionHasSQLState(ex)&& ExceptionInformation.isConnectionException(ex))
		    {
				// The connection message is added to errPage only while errBool is false.
				if(!errBool)
				{	addErrMsg(errPage, "could not connect to source database "+ aConnection.getDBName(), null);}
				oLog.error("SQL Exception could not connect to source db");
		    }
			// Any SQLException from the update or first insert falls through to one more insert
			// attempt, even after a connection error has been recorded; only failure of this retry
			// makes the method return false.
			try {
				_oPreparedStatementInsRetry = aConnection.prepareStatement(insertQry, null,
						DatabasePreparedStatementImpl.sSQLInsert, null);
				_oPreparedStatementInsRetry.setTimestamp(1, aLastUpdate);
				_oPreparedStatementInsRetry.setString(2, tempVar);
				_oPreparedStatementInsRetry.setTimestamp(3, ruleCreationDate);
				if (isMT) {
					_oPreparedStatementInsRetry.setString(4, mTenantName);
				}
				_oPreparedStatementInsRetry.executeUpdate();
				return true;
			}
			catch (SQLException ex1) {
				oLog.error("SQL Exception could not set last update time", ex1);

				setMIsError();
				return false;
			}

		} finally {

			// All three statements are closed on every path; each may still be null if it was
			// never prepared.
			closePreparedStatement(_oPreparedStatementSet);
			closePreparedStatement(_oPreparedStatementIns);
			closePreparedStatement(_oPreparedStatementInsRetry);

		}

	}

	/**
	 * Generate INSERT query for the given table and columns.
	 * 
	 * @param tableName
	 *            table to insert into
	 * @param schemaName
	 *            schema of the table
	 * @param insColumnNames
	 *            columns to insert
	 * @param dbName
	 *            database name
	 * @return query
	 */
	String getInsertQuery(String tableName, String schemaName, List<String> insColumnNames, String dbName) {
		return ExtractCommonUtils.getInsertQuery(tableName, schemaName, insColumnNames, dbName);
	}

	/**
	 * Generate UPDATE query for the given table, set columns and filter columns.
	 * 
	 * @param aTableName
	 *            table to update
	 * @param schemaName
	 *            schema of the table
	 * @param setColumnNames
	 *            columns to set
	 * @param testColumnNames
	 *            columns used in the filter
	 * @param aDBName
	 *            database name
	 * @return query
	 */
	String getUpdateQuery(String aTableName, String schemaName, List<String> setColumnNames,
			List<String> testColumnNames, String aDBName) {
			return ExtractCommonUtils.getUpdateQuery(aTableName, schemaName, setColumnNames, testColumnNames,
					aDBName);
	}

}
