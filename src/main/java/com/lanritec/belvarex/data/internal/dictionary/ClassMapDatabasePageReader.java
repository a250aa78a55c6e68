/*
 * Loads the class group and class definition rows from the base table, turns each row's stream
 * column into a page, and hands both lists to ClassMapDataUtils, which builds the condensed maps
 * held by a ClassMapData. loadClassMapData sets mIsMultiTenantEnv before calling the two readers,
 * which use it to select the extra pzTenantId column and to tag each page; groups are read before
 * classes. Both readers build the same parameterized query with a different pxObjClass value, skip
 * rows whose stream cannot be parsed, and close the result set and statement in finally. The class
 * reader also fails when no Rule-Obj-Class definition was read.
 */
package com.lanritec.belvarex.data.internal.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.DatabaseTableImpl;
import com.lanritec.belvarex.data.internal.access.ExceptionInformation;
import com.lanritec.belvarex.data.internal.access.PageDatabaseMapperImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class ClassMapDatabasePageReader extends ClassMapPageReader {
	/**
	 * Read once when the class loads, defaulting to false; it only gates the progress logging in
	 * checkDefinitionReadCount.
	 */
	private static final boolean gShowClassMapInitializationProgress = PREngineProvider.getExec().getSettings().getAsBoolean(
			"/initialization/ShowClassMapInitializationProgress", false);
	/**
	 * Initial list capacities only; the lists still grow past these sizes.
	 */
	private static final int GUESSTIMATE_MIN_GROUP_COUNT = 32;
	private static final int GUESSTIMATE_MIN_CLASS_COUNT = 4 * 1024;
	
	private static final String VERSION = ModuleVersion.register("$Id: ClassMapDatabasePageReader.java 191442 2016-05-06 13:18:56Z jsmith $");

	/** Log helper for class ClassMapDatabasePageReader */
	public static final LogHelper oLog = new LogHelper(ClassMapDatabasePageReader.class);
	
	/** Return class definitions by reading from the database table. */
	@Override
	public List<ClipboardPage> readClassDefinitions(DatabaseConnection aConnection, ConnectionManager aConnectionManager, TableInformation aBaseTableInfo) throws DatabaseException {
		List<ClipboardPage> definitions = new ArrayList<ClipboardPage>(GUESSTIMATE_MIN_CLASS_COUNT);
		// Taken from a shared pool and handed back in finally, so the builder must not be used
		// after that point.
		StringBuilder query = StringBuilderFactory.acquire(512);
		
		query.append("select pzPVStream");
		// The optional second column is read with getString(2) below, so the select order must
		// stay stream first, tenant second.
		if (mIsMultiTenantEnv) {
			query.append(", pzTenantId");
		}
		query.append(" from ");
		query.append(aConnectionManager.getFullyQualifiedBaseTableName());
		query.append(" where pxObjClass = ?");

		// Parameter 2 is bound only when this clause is appended, so the two hasDeletedColumn
		// checks must stay in step; rows with a null pzDeleted count as not deleted.
		if (aBaseTableInfo.hasDeletedColumn())
			query.append(" and (pzDeleted is null or pzDeleted = ?)");

		DatabasePreparedStatement stmt = null;
		DatabaseResultSet resultSet = null;
		try {
			// Set only when a parsed page's pyClassName is exactly Rule-Obj-Class.
			boolean foundClassDefinitionClass = false;   // Make sure we have minimally acceptable policy objects

			stmt = aConnection.prepareStatement(query.substring(0, query.length()), "Rule-Obj-Class",
					DatabasePreparedStatementImpl.sSQLSelect, aConnectionManager.getFullyQualifiedBaseTableName());

			stmt.setString(1, "Rule-Obj-Class");
			if (aBaseTableInfo.hasDeletedColumn())
				stmt.setBoolean(2, false); // pzDeleted == false

			if (oLog.isDebugEnabled())
				oLog.debug("Running following query to get class definitions: " + query.toString());

			oLog.infoForced("Reading the class definitions");
			resultSet = (DatabaseResultSet) stmt.executeQuery();
			// The stream column's SQL type is looked up once and reused for every row.
			int streamType = resultSet.getMetaData().getColumnType(1);
			
			ClipboardPage classPage;
			int classDefCount = 0;

			// fill class definition list
			while (resultSet.next()) {
				// Post-increment passes 0 on the first row, which logs the start message; rows
				// that later fail to parse are still counted, so the total logged at 515 includes
				// skipped rows.
				checkDefinitionReadCount("Rule-Obj-Class", classDefCount++);
				try {
					// A row whose stream cannot be parsed throws BadInstanceDataException, is
					// logged, and is left out of the list.
					classPage = (ClipboardPage) PageDatabaseMapperImpl.getInstance().populateReduxPageFromStreamColumn(resultSet, 1, streamType, true,
							"Rule-Obj-Class");
					String className = classPage.getString("pyClassName");
					
					if (mIsMultiTenantEnv)
					{
						classPage.putString("pzTenantId", resultSet.getString(2));
					}
					else
					{
						// Outside multi-tenant mode, class pages get an empty tenant id, while
						// group pages at 591 get no pzTenantId at all.
						classPage.putString("pzTenantId", "");
					}
					definitions.add(classPage);
					if (className.equals("Rule-Obj-Class"))
						foundClassDefinitionClass = true;
				}
				catch (BadInstanceDataException invalidStream) {
					oLog.warn("There was a problem reading a class definition--the defintion will be ignored: "
							+ invalidStream.getMessage(), invalidStream);
				}
			}
			
			oLog.infoForced("Read " + classDefCount + " class definitions");

			// Thrown after every row is read, including when the table holds no class rows.
			if (!foundClassDefinitionClass)
				throw new ConfigurationException("Database does not have minimally acceptable class definitions--there is no definition for Rule-Obj-Class.");
		}
		catch (SQLException ex) {
			// The SQL failure is wrapped with the query text and the bound values; stmt is null
			// when preparing the statement itself failed.
			throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30,
					"Problem reading class definitions", aConnection.getDBName(), query.toString(), stmt == null ? null : stmt.getInserts());
		}
		finally {
			StringBuilderFactory.release(query);
			// The result set is closed only when a statement exists, and close failures are logged
			// rather than thrown, so they do not replace an exception already in flight.
			if (stmt != null) {
				if (resultSet != null) {
					try {
						resultSet.close();
					}
					catch (SQLException ex) {
						oLog.warn("Problem closing a result set: " + ex.getMessage(), ex);
					}
				}
				try {
					stmt.close();
				}
				catch (SQLException ex) {
					oLog.warn("Problem closing a statement after reading class definitions: " + ex.getMessage(), ex);
				}
			}
		}
		
		return definitions;
	}

	/** Return class group definitions by reading from the database table. */
	@Override
	public List<ClipboardPage> readClassGroupDefinitions(DatabaseConnection aConnection, ConnectionManager aConnectionManager, TableInformation aBaseTableInfo)
			throws DatabaseException {
		List<ClipboardPage> definitions = new ArrayList<ClipboardPage>(GUESSTIMATE_MIN_GROUP_COUNT);
		StringBuilder query = StringBuilderFactory.acquire(512);

		query.append("select pzPVStream");
		if (mIsMultiTenantEnv) {
			query.append(", pzTenantId");
		}
		query.append(" from ");
		query.append(aConnectionManager.getFullyQualifiedBaseTableName());
		query.append(" where pxObjClass = ?");

		if (aBaseTableInfo.hasDeletedColumn())
			query.append(" and (pzDeleted is null or pzDeleted = ?)");

		DatabasePreparedStatement stmt = null;
		DatabaseResultSet resultSet = null;
		try {
			stmt = aConnection.prepareStatement(query.substring(0, query.length()), "Data-Admin-DB-ClassGroup",
					DatabasePreparedStatementImpl.sSQLSelect, aConnectionManager.getFullyQualifiedBaseTableName());

			stmt.setString(1, "Data-Admin-DB-ClassGroup");
			if (aBaseTableInfo.hasDeletedColumn())
				stmt.setBoolean(2, false); // pzDeleted == false

			if (oLog.isDebugEnabled())
				oLog.debug("Running following query to get class group definitions: " + query.toString());

			oLog.infoForced("Reading the class group definitions");
			resultSet = (DatabaseResultSet) stmt.executeQuery();
			int streamType = resultSet.getMetaData().getColumnType(1);
			ClipboardPage classGroupPage;
			int classGroupCount = 0;

			// Fill group definition list
			while (resultSet.next()) {
				// Same counting as the class reader: the first row passes 0 and unparsable rows
				// are included in the logged total.
				checkDefinitionReadCount("Data-Admin-DB-ClassGroup", classGroupCount++);
				try {
					classGroupPage = (ClipboardPage) PageDatabaseMapperImpl.getInstance().populateReduxPageFromStreamColumn(resultSet, 1,
							streamType, true, "Data-Admin-DB-ClassGroup");

					if (mIsMultiTenantEnv)
					{
						// Group keys get a ":" plus tenant suffix only in multi-tenant mode, so
						// single-tenant pages need no tenant value.
						classGroupPage.putString("pzTenantId", resultSet.getString(2));
					}
					definitions.add(classGroupPage);
				}
				catch (BadInstanceDataException invalidStream) {
					oLog.warn("There was a problem reading a class group definition--the defintion will be ignored: "
							+ invalidStream.getMessage(), invalidStream);
				}
			}

			oLog.infoForced("Read " + classGroupCount + " class group definitions");
		}
		catch (SQLException ex) {
			throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30,
					"Problem reading class group definitions", aConnection.getDBName(), query.toString(), stmt == null ? null : stmt.getInserts());
		}
		finally {
			StringBuilderFactory.release(query);
			if (stmt != null) {
				if (resultSet != null) {
					try {
						resultSet.close();
					}
					catch (SQLException ex) {
						oLog.warn("Problem closing a result set: " + ex.getMessage(), ex);
					}
				}
				try {
					stmt.close();
				}
				catch (SQLException ex) {
					oLog.warn("Problem closing a statement after reading class groups: " + ex.getMessage(), ex);
				}
			}
		}
		
		return definitions;
	}

	/**
	 * Initialize requires data base access to be available.
	 */
	@Override
	public ClassMapData loadClassMapData(@Nullable IPRThread aThread) throws DatabaseException {
		// This manager is bound to the given thread; the base database name below comes from a
		// manager fetched with a null thread.
		ConnectionManager mConnectionManager = DataProviderBridge.get().getConnectionManager(true, true, aThread);

		// Describes the base table so its metadata, such as whether it has a pzDeleted column, can
		// be looked up.
		DatabaseTableImpl table = new DatabaseTableImpl(
				DataProviderBridge.get().getConnectionManager(true, true, null).getBaseDBName(),
				mConnectionManager.getBaseReportDBName(),
				mConnectionManager.getBaseTableCatalog(),
				mConnectionManager.getBaseTableSchema(),
				mConnectionManager.getBaseTableName(),
				null);
		DatabaseConnectionImpl connection = null;
		try {
			// Overwrites any value given to init and must run before the reads, which consult it
			// when building queries and tagging pages.
			mIsMultiTenantEnv = DataProviderBridge.get().isMultiTenantEnvironment();
			oLog.infoForced("ClassMap using multi-tenant environment: " + mIsMultiTenantEnv);

			connection = (DatabaseConnectionImpl) mConnectionManager.getConnection(
					DataProviderBridge.get().getConnectionManager(true, true, null).getBaseDBName(), aThread, true);
			DatabaseTableKey tableKey = new DatabaseTableKey(table);
			// Supplies hasDeletedColumn to both readers and is kept in the returned ClassMapData.
			TableInformation mBaseTableInfo = (TableInformation) TableInformationMapImpl.getDBTableMap().getDataStoreTableInfo(tableKey, null, connection);

			List<ClipboardPage> mClassGroupMap = readClassGroupDefinitions(connection, mConnectionManager, mBaseTableInfo);

			// The database byte governor is switched off only for the class definition read; the
			// group read above runs under the normal governor.
			if (aThread != null)
				aThread.setIgnoreDBByteGovernor(true);

			List<ClipboardPage> mClassDefMap = readClassDefinitions(connection, mConnectionManager, mBaseTableInfo);

			// The thread's database input byte counter is cleared after loading, so the bytes read
			// for the class map are not charged to the thread, and the governor is switched back
			// on.
			if (aThread != null) {
				IPAL pal = (IPAL) aThread.getPAL();
				PALCount bytes = (PALCount) pal.getStatVal(PREngineProvider.getMon().getPALStatFinder().getDBInteractionBytesInput());
				bytes.clear();
				aThread.setIgnoreDBByteGovernor(false);
			}

			// Groups are keyed by group name and classes by upper-cased class name, each followed
			// by ":" and the tenant id in multi-tenant mode.
			return new ClassMapData(
					ClassMapDataUtils.makeClassGroupMap(mIsMultiTenantEnv, mClassGroupMap),
					ClassMapDataUtils.makeClassDefMap(mIsMultiTenantEnv, mClassDefMap),
					mBaseTableInfo,
					mIsMultiTenantEnv);
		}
		finally {
			// The connection goes back to its manager on every path, including when a read throws.
			if (connection != null)
				mConnectionManager.returnConnection(connection);
		}
	}

	/**
	 * With the setting on, count 0 logs the start message, and counts such as 500 and 1000 log
	 * progress; count 250 logs nothing.
	 */
	private void checkDefinitionReadCount(String aClassName, int aCount) {
		if (gShowClassMapInitializationProgress) {
			if (aCount == 0)
				oLog.infoForced("Loading all " + aClassName + " definitions into ClassMap.");
			else if (aCount % 500 == 0)
				oLog.infoForced(aCount + " definitions loaded.");
		}
	}	
}
