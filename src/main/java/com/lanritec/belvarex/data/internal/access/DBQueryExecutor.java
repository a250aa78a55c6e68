/*
 * Runs database reads for the engine. executeRDB builds a list specification from either a
 * SQL-generation object or a raw SQL string, then lists rows onto a clipboard page through Lister
 * and a result packager. It can also resolve rules over the results, and it returns the result
 * count read back from the page. executeStoredProc builds a JDBC call escape with output
 * placeholders first and input placeholders after, binds each parameter by the class of its map
 * value, executes, and returns the output values keyed by position. Connection failures are
 * rethrown, SQL failures are wrapped in engine database exceptions, and executeRDB records a
 * security event once the list page has been accepted.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.ThreadConnectionStore;
import com.lanritec.belvarex.data.external.sqlgeneration.ISQLSelectQueryCreator;
import com.lanritec.belvarex.data.internal.store.DatabaseCallableStatement;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.monitor.external.database.Reporter;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ISecurityEventLogger;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.ConnectionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.NotSupportedException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Holds only static helpers, and the logger is the only shared state, so calls do not depend on
 * each other's order.
 */
final class DBQueryExecutor {
    private static final String VERSION = ModuleVersion.register("$Id: DBQueryExecutor.java 201052 2016-06-28 19:29:47Z devuser $");

    /**
     * Name of the list-page property that holds SQL prepared values; executeRDB removes it before
     * listing unless pre/post SQL visibility is on.
     */
    private static final String PY_PREPARED_VALUES = "pyPreparedValues";

    /**
     * Boolean list-page property; when it is true, executeRDB resolves rules over the listed
     * results after listing.
     */
    private static final String PYRULE_RESOLVE_RESULTS = "pyRuleResolveResults";

    /**
     * Compared with getClass().getName() as an exact match, so a subclass of Timestamp falls
     * through to the generic OTHER/setObject/getObject branch.
     */
    private static final String SJAVA_STRING = "java.lang.String";

    private static final String SJAVA_INTEGER = "java.lang.Integer";

    private static final String SJAVA_TIMESTAMP = "java.sql.Timestamp";

    private static final LogHelper oLog=new LogHelper(DBQueryExecutor.class);

    /**
     * Runs with runAsReadOnly false and no database name, so on the raw-SQL path row level
     * security stays enabled.
     */
    static int executeRDB(DatabaseImpl aDatabase, String aSQL, ClipboardPage aListPage, String aHandlerFlow, boolean aRollbackOnError, boolean disableMT, ISQLSelectQueryCreator aSQLObject)
            throws BadInputException, ConfigurationException, BadInstanceDataException, BadClassDefinitionException, DatabaseException
    {
        return executeRDB(aDatabase,aSQL,aListPage,aHandlerFlow,aRollbackOnError, disableMT, aSQLObject, false, null);
    }

    static int executeRDB(DatabaseImpl aDatabase, String aSQL, ClipboardPage aListPage, String aHandlerFlow, 
                          boolean aRollbackOnError, boolean disableMT,ISQLSelectQueryCreator aSQLObject, boolean runAsReadOnly,String aDBName)
            throws BadInputException, ConfigurationException, BadInstanceDataException, BadClassDefinitionException, DatabaseException
    {
        // The check comes before the reporter push, so a null page leaves nothing on the reporter
        // stack and logs no security event.
        if (aListPage == null) {
            throw new BadInputException("List Page for executeRDB cannot be null");
        }
        // Stays "Failure" unless listing and any rule resolution finish; the finally block passes
        // it to the security log.
        String outcome = "Failure";
        // Every exit after this point pops this reporter in the finally block, which keeps the
        // stack balanced.
        Reporter reporter = aDatabase.getReporterStack().push("execute RDB");

        DatabaseSchemaUtils.warnIfDDLChange(aSQL, aSQLObject, oLog);

        InternalResultPackager packager = null;
        try{
            ReportDefinitionListSpecification listSpec = null;
            // When a SQL object is supplied, aSQL is not used to build the spec; it is still used
            // for the DDL warning and the security log.
            if (aSQLObject != null){
                listSpec = new SQLListSpecImpl(aListPage,aDatabase,aSQLObject);

            } else {

				// disable row level security when an explicit database name is given
	   			boolean disableRowLevelSecurity = !StringUtils.isBlank(aDBName);

               	listSpec = new  RDBListSpecificationImpl(aSQL,aListPage,aDatabase,disableMT,disableRowLevelSecurity);
            }
            // Remove SQL prepared values from the list page unless pre/post SQL visibility is enabled.
            boolean showPreparedValues = aDatabase.getPrePostSQLVisibility();
            if (!showPreparedValues) {
                ClipboardProperty preparedValue = aListPage.getProperty(PY_PREPARED_VALUES);
                if(preparedValue != null) {
                    aListPage.remove(PY_PREPARED_VALUES);
                }
            }
            // The packager is closed in finally; a close failure is only logged, so it cannot
            // replace an exception already propagating.
            packager = listSpec.getRDBPageResultPackager();
            new Lister(aDatabase).list(listSpec, packager, aRollbackOnError,runAsReadOnly, aDBName);
            if (aListPage.getBoolean(PYRULE_RESOLVE_RESULTS)) {
                RuleResolver.resolveResultsOnListPage(aListPage, aDatabase.getThread(), aDatabase);
            }
		    outcome = "Success";
            // The count is read back from the page that Lister filled, not taken from the
            // packager.
            return Integer.parseInt(aListPage.getString("pxResultCount"));
        }
        catch (ConnectionException ex) {
            // The handler flow is attached only to connection failures; every other exception
            // propagates unchanged.
            ex.setHandler(aHandlerFlow);
            throw ex;
        }
        finally{

            try{

                if (packager != null) {
                    packager.close();
                }
                packager = null;
            } catch (DatabaseException ex){
                oLog.error("Unable to close the packager.",ex);
            }
            aDatabase.getReporterStack().pop(reporter);
			// The event records the page's pyObjClass and the raw aSQL, which may be null when a
			// SQL object drives the query.
			logSecurityEvent(aListPage.getString("pyObjClass"), aSQL, outcome, aDatabase);
        }
    }

    /**
     * Both maps must be keyed by Integer positions 0..size-1, and a missing key gives a
     * NullPointerException at getClass. Output placeholders come before inputs, so the procedure's
     * OUT parameters must come first. A supplied connection is used as is; otherwise one is
     * borrowed from the thread's store and returned afterwards.
     */
    static Hashtable executeStoredProc(EngineDatabase aDbimpl,DatabaseConnectionImpl aConnection,String aDBName,String aStoredProcedure,Hashtable hshInputs, Hashtable hshOutObjs)
            throws DatabaseException, NotSupportedException 
    {
        DatabaseConnectionImpl connection = null;     // connection to use with this operation
        ThreadConnectionStore tcsRef = aDbimpl.getConnectionStore();

        // Declared outside the try so the SQLException handler can include the built call text.
        String sSQLRequest="";
        try {
            if (aConnection != null) {
                connection = aConnection;
            } else {
                connection = (DatabaseConnectionImpl)tcsRef.getConnection(aDBName);
            }
            try{
                DatabaseCallableStatement csStmt = null;
                try{
                    Hashtable hshReturn;
                    int size = 0;
                    int nTypeValue;
                    String sTypeName;
                    if (hshOutObjs != null) 
                    {
                        size = hshOutObjs.size();
                        for (int i=0;i<size;i++){
                            // Three outputs, for example, give "?,?,?".
                            sSQLRequest = sSQLRequest.concat("?");

                            if ((i+1) != size) {
                                sSQLRequest = sSQLRequest.concat(",");
                            }
                        }
                    }
                    if (hshInputs != null){ 
                        // The separator between the output and input groups is added only when
                        // output placeholders were already written and inputs follow, so inputs
                        // alone give "?,?" rather than ",?,?".
                        if (size != 0 && !hshInputs.isEmpty()) {
                            sSQLRequest = sSQLRequest.concat(",");
                        }
                        size = hshInputs.size();

                        for (int i=0;i<size;i++){
                            sSQLRequest = sSQLRequest.concat("?");

                            if ((i+1) != size) {
                                sSQLRequest = sSQLRequest.concat(",");
                            }
                        }
                    }
                    // A procedure P with 2 outputs and 1 input yields "{call P(?,?,?)}".
                    sSQLRequest = StringUtils.concat(0, "{call " , aStoredProcedure , "(" , sSQLRequest , ")}");

                    debugLog("[executeStoredProc] Unbound Query: " + sSQLRequest);

                    csStmt  = connection.prepareCall(sSQLRequest, null, null);
                    // The index carries on from outputs into inputs: with 2 outputs and 1 input,
                    // the outputs are registered at 1 and 2 and the input is bound at 3.
                    int nParam = 1;
                    if (hshOutObjs != null)
                    {

                        size = hshOutObjs.size();
                        for (int i=0;i<size;i++)
                        {
                            // Output map values act only as type samples; their class decides the
                            // registered SQL type, and their values are never sent.
                            sTypeName = hshOutObjs.get(IntegerPool.get(i)).getClass().getName();
                            if(oLog.isDebugEnabled())
                                oLog.debug("[executeStoredProc] Binding Output Param " + nParam + " as " + sTypeName);
                            if(SJAVA_STRING.equals(sTypeName)){
                                nTypeValue = Types.VARCHAR;
                            } else if (SJAVA_INTEGER.equals(sTypeName)) {
                                nTypeValue = Types.INTEGER;
                            } else if (SJAVA_TIMESTAMP.equals(sTypeName)) {
                                nTypeValue = Types.TIMESTAMP;
                            } else {
                                nTypeValue = Types.OTHER;
                            }
                            csStmt.registerOutParameter(nParam,nTypeValue);
                            nParam++;
                        }
                    }

                    if (hshInputs != null)
                    {
                        size = hshInputs.size();
                        Object objTemp;
                        for (int i=0;i<size;i++)
                        {
                            // A null value at a key present in the map also fails at getClass, so
                            // inputs cannot be bound as SQL NULL here.
                            objTemp = hshInputs.get(IntegerPool.get(i));
                            sTypeName = objTemp.getClass().getName();
                            if(oLog.isDebugEnabled())
                                oLog.debug("[executeStoredProc] Binding Input Param " + nParam + " as " + sTypeName);
                            if(SJAVA_STRING.equals(sTypeName))
                                csStmt.setString(nParam,(String)objTemp);
                            else if (SJAVA_INTEGER.equals(sTypeName))
                                csStmt.setInt(nParam,((Integer)objTemp).intValue());
                            else if (SJAVA_TIMESTAMP.equals(sTypeName))
                                csStmt.setTimestamp(nParam,(Timestamp)objTemp);
                            else
                                csStmt.setObject(nParam, objTemp);

                            nParam++;
                        }
                    }
                    csStmt.execute();

                    // Stays null when no output map was given, so callers must handle a null
                    // return.
                    hshReturn=null;
                    if (hshOutObjs != null){
                        size = hshOutObjs.size();
                        hshReturn = new Hashtable();
                        for (int i=0;i<size;i++){
                            sTypeName=hshOutObjs.get(IntegerPool.get(i)).getClass().getName();
                            if(SJAVA_STRING.equals(sTypeName)){
                                // Output i sits at JDBC index i+1 because the outputs occupy the
                                // first placeholders.
                                hshReturn.put(IntegerPool.get(i),csStmt.getString(i+1));
                            } else if (SJAVA_INTEGER.equals(sTypeName)) {
                                hshReturn.put(IntegerPool.get(i),IntegerPool.get(csStmt.getInt(i+1)));
                            } else if (SJAVA_TIMESTAMP.equals(sTypeName)) {
                                hshReturn.put(IntegerPool.get(i),csStmt.getTimestamp(i+1));
                            } else {
                                hshReturn.put(IntegerPool.get(i),csStmt.getObject(i+1));
                            }
                        }
                    }
                    return hshReturn;

                }
                finally{
                    if(csStmt!=null){
                        csStmt.close();
                    }
                }
            }
            finally {
                // Only a connection borrowed from the store is returned; a caller-supplied
                // connection stays with the caller.
                if (aConnection == null) {
                    tcsRef.returnConnection(connection,aDBName);
                }
            }
        }
        catch (ConnectionException dbex) {
            // Connection failures from borrowing or executing are logged at info and rethrown
            // unchanged.
            if (oLog.isInfoEnabled()) {
                oLog.info("Connection problem encountered executing a stored procedure on database " + dbex.getDBName() + "; retrying operation");
            }
            throw dbex;
        }
        catch (SQLException sqlex) {
            // The SQLException is wrapped with the unbound call text; the factory can yield a
            // ConnectionException, which also gets an info log before being thrown.
            DatabaseException dbex = ExceptionInformation.createExceptionDueToDBFailure(sqlex,30,"Problem encountered executing a stored procedure",aDBName,sSQLRequest,null);
            if (dbex instanceof ConnectionException && oLog.isInfoEnabled()) {
                oLog.info("Connection problem encountered executing a stored procedure on database " + aDBName + "; retrying operation");
            }
            throw dbex;
        }

    }
    /**
     * Skips the debug call when debug is off, but the caller has already built the message string.
     */
    private static void debugLog(String s)
    {
    	if (oLog.isDebugEnabled())
    	{
    		oLog.debug(s);
    	}
    }

    private static void logSecurityEvent(String className, String query, final String outcome, final DatabaseImpl dbImpl) {
        // The pattern is compiled on every call and matches case-sensitively, with any whitespace
        // between tokens, so queries that filter on the security event configuration class are not
        // logged.
        Pattern pat = Pattern.compile("(WHERE\\s+pxObjClass\\s+=\\s+'Data-Admin-Security-SecurityEventConfig')"); // queries on the security event configuration are not logged
        // A null query is still logged, with a null sqlQuery entry.
        if (null == query || !pat.matcher(query).find()) {

		final ISecurityEventLogger logger = PREngineProvider.getSession().getSecurityEventLogger();
		// Tools is null when there is no database or thread; it is passed through as is to the
		// logger.
		final PublicAPI tools = (null == dbImpl || null == dbImpl.getThread()) ? null : dbImpl.getThread().getPublicAPI();
		// The event map is built only when the logger reports the event as loggable.
		if(logger.isEventLoggable(tools, "Database query has executed", null)) {
			Map<String,String> map = new HashMap<>();
			map.put("className", className);
			map.put("sqlQuery", query);	

			logger.logDataAccessEvent(
	                tools,
	                "Database query has executed",
	                outcome,
	                "executeRDB invoked", 
	                map);
		}
	}
    }
}
