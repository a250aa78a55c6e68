package com.lanritec.platform.executionengine.vtable.dao.query;

import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformationCache;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

/**
 * A rule specific implementations that provide additional behavior for the
 * creation of the query.
 * 
 */
@Deprecated
public interface RuleSpecificQueryTemplate
{
    /**
     * Marker constant carried by each interface in this file; the nested interfaces declare their
     * own copy, so it is not inherited from this one.
     */
    public static final String VERSION = "$Id:$";

    /**
     * Implementations write the FROM part straight into the caller's builder and return nothing,
     * so the order in which the select, from and where parts are appended is set by the caller.
     */
    @Deprecated
    @FunctionalInterface
    public interface VirtualTableFromClause
    {
        public static final String VERSION = "$Id:$";

        /**
         * Generates the '<tt>from</tt>' portion of the query
         * 
         * @param aType
         *            the process type of the currently processed Virtual Table
         *            candidate EA
         * @param aQuery
         *            the query in a string builder to generate the clause into
         */
        public void addFromClause(String aType, StringBuilder aQuery);

    }

    /**
     * Returns a function for generating the '<tt>from table</tt>' portion of
     * the query.
     * 
     * @return an {@link VirtualTableFromClause}, cannot be null
     */
    public VirtualTableFromClause fromClause();

    /**
     * Returns a function for generating the '<tt>select table</tt>' portion of
     * the query.
     * 
     * @return an {@link VirtualTableSelectClause}, cannot be null
     */
    public VirtualTableSelectClause selectClause();

    /**
     * Returns a function for retrieving the tables that need to be queried to
     * fetch the virtual table for all EAs
     * 
     * @return a {@link VirtualTableGetTableToQuery}
     */
    public VirtualTableGetTableToQuery tablesToQuery();

    /**
     * Returns a function for adding post-joining where clauses dynamically
     * 
     * @return a {@link VirtualTableWhereClauseAdditions}, cannot be null
     */
    public VirtualTableWhereClauseAdditions whereClauseAdditions(ParameterPage aParameterPage);

    /**
     * Returns a function for preparing the post-joining where clauses for query
     * 
     * @return a {@link VirtualTablePrepareWhereClauseAddition}, cannot be null
     */
    public VirtualTablePrepareWhereClauseAddition prepareWhereClauseAdditions();

    /**
     * Unlike the sibling interfaces, this VERSION goes through ModuleVersion.register, so loading
     * this interface runs that registration call.
     */
    @Deprecated
    @FunctionalInterface
    public interface VirtualTableSelectClause
    {
        static final String VERSION = ModuleVersion.register("$Id:$");

        /**
         * Generates the '<tt>select *</tt>' portion of the query
         * 
         * @param aQuery
         *            the query in a string builder to generate the clause into
         * @param isDelta
         *            delta flag.
         * @param aConfiguration
         *            the virtual table configuration
         */
        void prepareSelectClause(StringBuilder aQuery, boolean isDelta, VirtualTableConfig aConfiguration);
    }

    /**
     * The returned map groups table names by DatabaseTableKey; one key may cover several table
     * names through its Set value.
     */
    @Deprecated
    @FunctionalInterface
    public interface VirtualTableGetTableToQuery
    {
        public static final String VERSION = "$Id:$";

        /**
         * Gets a {@link Map} of {@link DatabaseTableKey}s mapped to their
         * tables designated to be queried to retrieve all virtual class rows.
         * 
         * @param aThread
         * @param aClassMap
         * @param aTenantCache
         * @param aVTHandlerForClause
         * @return a map
         */
        public Map<DatabaseTableKey, Set<String>> getTablesToQuery(IPRThread aThread, ClassMap aClassMap,
                ITenantInformationCache aTenantCache, VirtualTableHandle aVTHandlerForClause);
    }

    /**
     * Returning false tells the caller that the handled definition is not in the candidate's
     * reflexive hierarchy; handlers for non-candidate callers must always return true.
     */
    @Deprecated
    @FunctionalInterface
    public interface VirtualTableHandle
    {
        public static final String VERSION = "$Id:$";

        /**
         * Handles an {@link EngineClassDefinition.I} to possibly register it with
         * the queries or factory generating the query.
         * 
         * @param aThread
         *            the current thread
         * @param aDefinition
         *            the handled definition
         * @return return should be indicating whether or not the
         *         <tt>VirtualRuleCandidate</tt> has that handle form a member
         *         of its reflexive hierarchy (when handling
         *         <tt>VirtualRuleCandidates</tt> that are not candidates, this
         *         method must return <tt>true</tt>)
         * @throws FirstUseAssemblerException
         */
        public boolean handle(IPRThread aThread, EngineClassDefinition.I aDefinition)
                throws FirstUseAssemblerException;
    }

    /**
     * An implementation returns only the condition text without the WHERE keyword, and an empty
     * string rather than null when nothing is added, so the caller can append it without a null
     * check.
     */
    @Deprecated
    @FunctionalInterface
    public interface VirtualTableWhereClauseAdditions
    {
        public static final String VERSION = "$Id:$";

        /**
         * Gets any additional where clauses that need to be appended to the
         * virtual table query.
         * 
         * @return an SQL where clause, without the 'where' word included. Should
         *         return an empty string if there are no additional where clause
         *         conditions
         */
        public String getWhereClauseAdditions();
    }

    /**
     * Runs before getWhereClauseAdditions and receives the parameter page; it must also complete
     * when no extra condition applies, and may throw SQLException.
     */
    @Deprecated
    @FunctionalInterface
    public interface VirtualTablePrepareWhereClauseAddition
    {
        public static final String VERSION = "$Id:$";

        /**
         * Prepare adding any additional where clauses, code must handle cases
         * where
         * additional conditions are not imposed too.
         * 
         * @param aparameters
         * @throws SQLException
         */
        public void prepareWhereClauseAdditions(ParameterPage aparameters) throws SQLException;
    }
}
