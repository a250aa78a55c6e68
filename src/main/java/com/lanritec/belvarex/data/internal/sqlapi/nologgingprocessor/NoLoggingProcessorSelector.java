/*
 * Chooses the NoLoggingProcessor to use for a class. The plain processor is returned when
 * isNologgingNotSupport finds any reason to keep logging. Otherwise a
 * TransactionalNoLoggingProcessor is returned for DB2UDB or DB2ZOS databases, and
 * NoLoggingProcessorImpl for all other databases. The not-supported checks take precedence over
 * the database type.
 */
package com.lanritec.belvarex.data.internal.sqlapi.nologgingprocessor;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.ConnectionManagerConstantsImpl;
import com.lanritec.belvarex.data.internal.access.DatabaseValidationUtilsImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

public class NoLoggingProcessorSelector {
    /**
     * The static Version string.
     */
    private static final String VERSION = ModuleVersion.register("$Id: NoLoggingProcessorSelector.java 202460 2016-07-08 08:57:48Z AlexMorgan $");
    /** Custom {@link LogHelper} instance */
    private static final LogHelper oLog = new LogHelper(NoLoggingProcessorSelector.class);

    private NoLoggingProcessorSelector() {
    }

    public static NoLoggingProcessor getNoLoggingProcessor(String aClassName, EngineDatabase aDb)
            throws DatabaseException {
        final ClassMap mClassMap = DataProviderBridge.get().getClassMap();
        String databaseName = mClassMap.getTableName(aClassName, aDb).getDBName();

        // The database information is read before the support checks, although only the DB2 branch
        // uses it.
        final DatabaseInformationImpl dbInfo = (DatabaseInformationImpl) aDb.getDBInfo(databaseName);
        if (isNologgingNotSupport(aClassName,aDb)) {
            return new NoLoggingNotSupportProcessorImpl();
        } else if (dbInfo.getDatabaseTypeAsEnum() == DatabaseInformationImpl.DBType.DB2UDB
                || dbInfo.getDatabaseTypeAsEnum() == DatabaseInformationImpl.DBType.DB2ZOS) {
            return new TransactionalNoLoggingProcessor();
        }
        return new NoLoggingProcessorImpl();
    }

    /**
     * Checks run in order; the first one that applies logs a warning and returns true. The checks
     * are: the override setting is not "true", the class lacks the no-logging privilege, the table
     * lives in the base database, or the table has a stream column.
     */
    private static boolean isNologgingNotSupport(String aClassName,EngineDatabase aDb) throws DatabaseException {

        // A missing setting defaults to "true" and case is ignored. For example "TRUE" lets
        // no-logging proceed, while "false" or "no" forces logging.
        if (!"true".equalsIgnoreCase(PREngineProvider.getExec().getSettings()
                .getSetting("identification/overrideEnableNoLogging", "true"))) {
            oLog.warn("Executing  with LOGGING mode : overrideEnableNoLogging flag  in prconfig is set as  false ");
            return true;
        }

        if (!DatabaseValidationUtilsImpl.getInstance().isNologgingModeForClassAllowed(aClassName)) {
            oLog.warn("Executing  with LOGGING mode : pyAllowNoLogging privilege not applied to the class"
                    + aClassName);
            return true;
        }

        // A class whose table is in the base database is always run with logging.
        if (DataProviderBridge.get().getClassMap().getTableName(aClassName, aDb).getDBName()
                .equals(ConnectionManagerConstantsImpl.getInstance().getBaseDBName())) {
            oLog.warn("Executing  with LOGGING mode : Table "
                    + DataProviderBridge.get().getClassMap().getTableName(aClassName, aDb)
                    + "is in BelvaRex Schema");
            return true;
        }

        // Tables reporting a stream column, which the warning describes as a blob column, are run
        // with logging.
        if (DataProviderBridge.get().getClassMap().getTableName(aClassName, aDb).hasStream()) {
            oLog.warn("Executing  with LOGGING mode : class " + aClassName + "has blob column");
            return true;
        }

        return false;
    }
}
