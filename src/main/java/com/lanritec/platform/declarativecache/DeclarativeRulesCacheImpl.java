/*
 * Builds the rules, expressions and change-record queries for one class or for every class, then
 * hands them to DeclarativeQueryExecutor to get a DeclarativeRulesProvider.
 * DeclarativeQueriesFactory picks the query set from the class name. The injected column lists and
 * the multi-tenant flag decide which fields are selected.
 */
package com.lanritec.platform.declarativecache;

import com.lanritec.belvarex.data.external.sqlgeneration.ISQLSelectQueryCreator;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.MultiTenantSystemDetector;
import com.lanritec.belvarex.priv.database.SQLListSpecCreator;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Responsible for fetching declarative rules and related meta data.
 */
public class DeclarativeRulesCacheImpl implements DeclarativeRulesCache {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static LogHelper oLog = new LogHelper(DeclarativeRulesCache.class);

    /**
     * Columns selected from System-Declare-Changes, each added as its own select field.
     */
    private final Set<String> systemDeclareChangesColumns;
    /**
     * Extra properties appended after the fixed rule columns, in both the rules and the
     * expressions query.
     */
    private final String[] propertiesForRuleResolution;
    private final SQLListSpecCreator sqlListSpecCreator;
    private final MultiTenantSystemDetector multiTenantSystemDetector;

    @Inject
    public DeclarativeRulesCacheImpl(
            @Named("GDCPropertiesForRuleResolution") String[] propertiesForRuleResolution,
            @Named("SystemDeclareChangesColumns") Set<String> systemDeclareChangesColumns,
            SQLListSpecCreator sqlListSpecCreator,
            MultiTenantSystemDetector multiTenantSystemDetector) {
        this.propertiesForRuleResolution = propertiesForRuleResolution;
        this.systemDeclareChangesColumns = systemDeclareChangesColumns;
        this.sqlListSpecCreator = sqlListSpecCreator;
        this.multiTenantSystemDetector = multiTenantSystemDetector;
    }

    /**
     * Returns the declarative data iterators for the provided class name or all classes if className is LOAD_ALL.
     * The inference engine is disabled while the data is fetched.
     *
     * @param className Class name.
     * @return DeclarativeRulesProvider Iterators over the retrieved declarative rules data.
     */
    @Override
    public DeclarativeRulesProvider getDeclarativeRulesProvider(String className, IPRThread aThread) {
        final DeclarativeQueries declarativeQueries = DeclarativeQueriesFactory.create(className);
        // The earlier setting is captured before it is switched off. The finally block then
        // restores it, whether it was on or off, even if the fetch throws.
        final boolean initialState = aThread.getInferenceEngineEnabled();
        try {
            aThread.setInferenceEngineEnabled(false);
            return fetchDeclarativeData(declarativeQueries, aThread);
        } finally {
            aThread.setInferenceEngineEnabled(initialState);
        }
    }

    private DeclarativeRulesProvider fetchDeclarativeData(DeclarativeQueries declarativeQueries, IPRThread aThread) {
        // isMTSystem is asked separately for each rule query. When it is true, both rule queries
        // also select pzTenantId.
        ISQLSelectQueryCreator rulesDataQuery = declarativeQueries.getDeclareRulesQuery(propertiesForRuleResolution, multiTenantSystemDetector.isMTSystem());
        ISQLSelectQueryCreator expressionsDataQuery = declarativeQueries.getDeclareExpressionRulesQuery(propertiesForRuleResolution, multiTenantSystemDetector.isMTSystem());
        // The change query takes the thread but not the multi-tenant flag, and it selects only the
        // injected columns.
        ISQLSelectQueryCreator declareChangesDataQuery = declarativeQueries.getDeclareChangesQuery(aThread, systemDeclareChangesColumns);
        return DeclarativeQueryExecutor.getInstance().execute(aThread, sqlListSpecCreator, rulesDataQuery, expressionsDataQuery, declareChangesDataQuery);
    }
}
