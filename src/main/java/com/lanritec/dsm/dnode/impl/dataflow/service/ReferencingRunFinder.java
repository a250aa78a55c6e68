/*
 * Finds the ids of managed real-time runs whose options name a given rule, or any data flow or
 * event strategy that refers to it directly or through other such rules. getReferencingRules walks
 * the references recursively: for each handle it runs a reference index activity and loads each
 * rule's definition, collecting class and name pairs into a set that stops repeat visits.
 * getReferencingRuns then turns those pairs into one native SQL query on the run options class,
 * using column names from a property-to-column map. Any failure during the walk is logged and
 * gives an empty result.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.lanritec.dsm.dnode.util.PropertyToColumnMap;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.internal.sqlapi.NativeSQLBuilderImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds all the runs from a given rule
 */
public class ReferencingRunFinder {

    static {
        // This block runs before the field declarations below; that is legal because it only
        // assigns the blank final VERSION and never reads it.
        VERSION = ModuleVersion.register("$Id: $");
    }

    private static final Logger log = LoggerFactory.getLogger(ReferencingRunFinder.class);

    private static final String VERSION;
    private static final String DATAFLOW_CLASS = "Rule-Decision-DDF";
    private static final String EVENT_STRATEGY_CLASS = "Rule-Decision-EventStrategy";
    private static final String RUN_OPTIONS_CLASS = "Data-Decision-DDF-RunOptions";
    private static final String REAL_TIME = "REAL_TIME";
    private static final String QUERY_RESULTS = "pyQueryResultPage";
    private static final String REFERENCE_INDEX_CLASS = "Index-Reference";
    private static final String REFERENCE_INDEX_ACTIVITY = "GetReferencingRules";
    private static final String HANDLE = "InsHandle";
    /**
     * Names the class and activity that doActivity runs to list the rules referring to a handle;
     * they are filled in once in the static block below.
     */
    private static final StringMap ACTIVITY_KEYS = new HashStringMap();

    static {
        ACTIVITY_KEYS.putString("pyClassName", REFERENCE_INDEX_CLASS);
        ACTIVITY_KEYS.putString("pyActivityName", REFERENCE_INDEX_ACTIVITY);
    }

    private final PropertyToColumnMap columnMap;

    /**
     * The column map is built for the run options class, which is the same class the query selects
     * from.
     */
    public ReferencingRunFinder(PublicAPI tools) {
        columnMap = PropertyToColumnMap.create(tools, RUN_OPTIONS_CLASS);
    }

    /**
     * Returns a list of all the runs that might be using the rule with the given rule handle.
     *
     * @param tools      the public API
     * @param ruleHandle handle of the rule that was updated
     * @return a list of all the runs using the updated rule, an empty list in case there are no runs or the referencing rules could not be tracked
     */
    List<String> getReferencingRuns(PublicAPI tools, String ruleHandle) {
        final Collection<ReferencingRule> rules = getReferencingRules(tools, ruleHandle);
        if (rules.isEmpty()) {
            return Collections.emptyList();
        }

        // Each rule gets a pair of aliases, A and B. With two rules the logic string becomes ((A0
        // AND B0) OR (A1 AND B1)) AND TYPE  AND MANAGED, and every alias in it needs a filter of
        // that name in the list.
        final StringBuilder filterLogic = new StringBuilder();
        final List<Filter> filters = new ArrayList<>();
        int i = 0;

        // (A0 AND B0) OR (A1 AND B1) ... matching applies-to class and rule name
        filterLogic.append("(");
        for (ReferencingRule rule : rules) {
            if (i > 0) {
                filterLogic.append(" OR ");
            }

            // The aliases use the loop position, so each pair is unique and the A and B filters of
            // one rule share the same number.
            final String classAlias = "A" + i;
            final String ruleNameAlias = "B" + i;

            filterLogic.append("(").append(classAlias).append(" AND ").append(ruleNameAlias).append(")");
            final Filter classFilter = NativeSQL.filter(classAlias, getColumnName(tools, "pyAppliesTo"),
                    OperatorType.EQ, rule.appliesTo, true);
            final Filter nameFilter = NativeSQL.filter(ruleNameAlias, getColumnName(tools, "pyRuleName"),
                    OperatorType.EQ, rule.ruleName, true);

            filters.add(classFilter);
            filters.add(nameFilter);

            i++;
        }

        filterLogic.append(")");

        // AND pyRunType = 'REAL_TIME'
        final Filter typeFilter = NativeSQL.filter("TYPE", getColumnName(tools, "pyRunType"),
                OperatorType.EQ, REAL_TIME, true);
        filterLogic.append(" AND TYPE ");
        filters.add(typeFilter);

        // AND pyIsManaged = 'true'
        final Filter managedFilter = NativeSQL.filter("MANAGED",
                getColumnName(tools, "pyIsManaged"),
                OperatorType.EQ, "true", true);

        filterLogic.append(" AND MANAGED");
        filters.add(managedFilter);

        // select PC0.pyWorkObjectID
        final INativeSQLBuilder where = NativeSQLBuilderImpl.getInstance();
        where.select(NativeSQL.field("PC0", getColumnName(tools, "pyWorkObjectID"), "pyWorkObjectID"))
                .from(RUN_OPTIONS_CLASS, "PC0")
                .where(filters.toArray(new Filter[]{}))
                .filterLogic(filterLogic.toString());

        final List<StringMap> listMaps = PREngineProvider.getData().executeNativeSQL(where, tools.getThread());
        // A null result list is treated the same as an empty one, meaning no matching runs.
        if (listMaps == null || listMaps.isEmpty()) {
            log.debug("No runs were found referencing this rule");
            return Collections.emptyList();
        }

        final List<String> results = new ArrayList<>();
        // Each row is read by the alias given in the select, pyWorkObjectID.
        for (StringMap record : listMaps) {
            results.add(record.getString("pyWorkObjectID"));
        }

        return results;
    }

    /**
     * Every filter and the select go through here, so all column names come from the run options
     * map.
     */
    private String getColumnName(PublicAPI tools, String propertyName) {
        return columnMap.getOrRefresh(tools, propertyName);
    }


    /**
     * Returns a collection of the given rule and all the data flows and event strategies that might use it.
     *
     * @param tools      the public API
     * @param ruleHandle handle of the rule that was updated
     * @return a collection of referencing rules, an empty list in case of error
     */
    private Collection<ReferencingRule> getReferencingRules(PublicAPI tools, String ruleHandle) {
        // The root rule is added first, so the result includes it even when nothing refers to it.
        // If its definition cannot be opened, addMe returns false but the walk still starts from
        // the handle. Any exception, including a DatabaseException from opening a definition, is
        // logged and replaced by an empty list, which makes getReferencingRuns return no runs.
        try {
            final Set<ReferencingRule> acc = new HashSet<>();
            addMe(tools, ruleHandle, acc);
            getReferencingRules(tools, ruleHandle, acc);
            return acc;
        } catch (Exception e) {
            log.error("Unable to track referencing runs for " + ruleHandle, e);
        }

        return Collections.emptyList();
    }

    /**
     * Depth-first walk over the reference activity's results. Only data flow and event strategy
     * rules are followed, and only when addMe reports a new entry, so a cycle such as A referring
     * to B referring to A stops at the second visit. Results of any other class are neither added
     * nor followed.
     */
    private void getReferencingRules(PublicAPI tools, String ruleHandle, Set<ReferencingRule> acc) throws Exception {
        final ParameterPage params = new ParameterPage();
        params.put(HANDLE, ruleHandle);
        // Each call creates a fresh primary page of the reference index class and passes the
        // handle as the InsHandle parameter.
        final ClipboardPage primaryPage = tools.createPage(REFERENCE_INDEX_CLASS, null);
        tools.doActivity(ACTIVITY_KEYS, primaryPage, params);

        // After the activity, the results are read from the page named by QUERY_RESULTS, and its
        // pxResults property is iterated as page values.
        final ClipboardPage queryResults = tools.findPage(QUERY_RESULTS);
        final ClipboardProperty results = queryResults.getProperty("pxResults");
        for (ClipboardProperty result : (Iterable<ClipboardProperty>) results) {
            final ClipboardPage referencingRule = result.getPageValue();

            final String refHandle = referencingRule.getString("pxInsIndexedKey");
            final String className = referencingRule.getString("pxInsIndexedClass");

            if (DATAFLOW_CLASS.equals(className) || EVENT_STRATEGY_CLASS.equals(className)) {
                if (addMe(tools, refHandle, acc)) {
                    getReferencingRules(tools, refHandle, acc);
                }
            }
        }
    }

    /**
     * The definition is opened by handle from the database. A null page is logged and counted as
     * not added, so that handle is not followed.
     */
    private boolean addMe(PublicAPI tools, String ruleHandle, Set<ReferencingRule> rules) throws DatabaseException {
        final ClipboardPage definition = tools.getDatabase().open(ruleHandle, false);

        if (definition == null) {
            log.warn("Rule with handle [{}] might have been deleted recently.", ruleHandle);
            return false;
        }

        return addMe(definition, rules);
    }

    /**
     * Returns true only when the set did not yet contain this class and name pair, which is what
     * keeps the recursive walk from revisiting a rule.
     */
    private boolean addMe(ClipboardPage definition, Set<ReferencingRule> rules) {
        final ReferencingRule rule = getFromDefinition(definition);

        if (rules.contains(rule)) {
            return false;
        }

        rules.add(rule);
        return true;
    }

    /**
     * A rule is identified by its pyClassName as the applies-to class and its pyPurpose as the
     * rule name; these are the values matched against pyAppliesTo and pyRuleName in the run query.
     */
    private ReferencingRule getFromDefinition(ClipboardPage definition) {
        final String appliesTo = definition.getString("pyClassName");
        final String ruleName = definition.getString("pyPurpose");
        return new ReferencingRule(appliesTo, ruleName);
    }
}
