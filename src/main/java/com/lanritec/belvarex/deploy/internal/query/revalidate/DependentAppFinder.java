/*
 * Walks the application built-on index to collect applications related to a given name and
 * version, either those built on it or those it is built on, following each link transitively. The
 * two public entry points differ only in the direction flag; the recursive walker runs one query
 * per newly visited app and merges results in discovery order, sharing one visited set across all
 * branches of a single call.
 */
package com.lanritec.belvarex.deploy.internal.query.revalidate;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.LinkedHashSet;
import java.util.Set;

public class DependentAppFinder {
    private final static String VERSION = ModuleVersion.register("$Id$");

    private static final LogHelper oLog = new LogHelper(DependentAppFinder.class);

    /**
     * The result holds apps whose built-on name and version match the given pair, then apps built
     * on those, and so on; the given app itself appears only if a cycle leads back to it.
     */
    public Set<ApplicationNameAndVersion> getDependentApps(String appName, String appVersion) throws PRException {
        oLog.debug("Getting dependent apps for application : " + appName + " version : " + appVersion);
        var sourceAppAndVersion = new ApplicationNameAndVersion(appName, appVersion);
        return getRelatedApps(sourceAppAndVersion, true);
    }

    /**
     * Same walk in the other direction: the query filters on the app's own name and version and
     * reads its built-on pair, so the set holds the apps reached by following built-on links
     * upward.
     */
    public Set<ApplicationNameAndVersion> getBuiltOnApps(String appName, String appVersion) throws PRException {
        oLog.debug("Getting built-on apps for application : " + appName + " version : " + appVersion);
        var sourceAppAndVersion = new ApplicationNameAndVersion(appName, appVersion);
        return getRelatedApps(sourceAppAndVersion, false);
    }

    /**
     * Recurses once per related application, keeping a record of apps already visited so a cycle
     * in the built-on data ends; an app reached again is not queried a second time. A failure
     * below the first level is logged and that branch dropped, while a failure at the top level
     * still propagates.
     */
    private Set<ApplicationNameAndVersion> getRelatedApps(ApplicationNameAndVersion instance, Boolean isDependent) throws PRException {
        return getRelatedApps(instance, isDependent, new LinkedHashSet<>());
    }

    private Set<ApplicationNameAndVersion> getRelatedApps(ApplicationNameAndVersion instance, Boolean isDependent,
            Set<ApplicationNameAndVersion> visited) throws PRException {
        // For a cycle where A leads to B and B leads back to A, walking from A gives visited {A},
        // B's query returns A, and that recursion stops here with an empty set; the result is {B,
        // A}, so the start app can come back in the output.
        if (!visited.add(instance)) {
            return new LinkedHashSet<>();
        }
        oLog.debug("Getting related apps for application : " + instance.getApplicationName() + " version : "
                + instance.getApplicationVersion());

        Set<ApplicationNameAndVersion> baseResult = fetchRelatedApps(instance.getApplicationName(), instance.getApplicationVersion(),isDependent);
        // LinkedHashSet keeps discovery order and drops duplicates reached through more than one
        // path; an app already visited is not queried again.
        Set<ApplicationNameAndVersion> depResult = new LinkedHashSet<>();
        depResult.addAll(baseResult);
        // The failure is caught inside the lambda because a forEach Consumer cannot throw the
        // checked PRException; a failing branch adds nothing while its siblings still run.
        baseResult.forEach(a-> {
            try {
                depResult.addAll(getRelatedApps(a,isDependent,visited));
            } catch (PRException e) {
                oLog.error("Error while fetching related apps", e);
            }
        });
        return depResult;
    }

    /**
     * Runs one query for a single app and returns only its direct neighbours; it does not recurse.
     */
    private Set<ApplicationNameAndVersion> fetchRelatedApps(String appName, String appVersion, boolean isDependent) throws DatabaseException {
        oLog.debug("Running SQL query to fetch related apps for " + appName);
        Set<ApplicationNameAndVersion> dependentApps = new LinkedHashSet<>();

        String tableAlias = "PA";
        String filterColumnAlias = "A";
        String projectionColumn1 = "pzApplicationName";
        String projectionColumn2 = "pzApplicationVersion";
        String dependentFilterColumn1 = "PA.pzBuiltOnApplicationName";
        String dependentFilterColumn2 = "PA.pzbuiltonapplicationversion";
        String builtOnFilterColumn1 = "PA.pzApplicationName";
        String builtOnFilterColumn2 = "PA.pzApplicationVersion";
        String builtOnProjectionColumn1 = "pzBuiltOnApplicationName";
        String builtOnProjectionColumn2 = "pzbuiltonapplicationversion";
        ProjectionField[] dependentAppProjections = new ProjectionField[]{
                NativeSQL.field(tableAlias, projectionColumn1, projectionColumn1),
                NativeSQL.field(tableAlias, projectionColumn2, projectionColumn2)};

        // These read the built-on columns but alias them to pzApplicationName and
        // pzApplicationVersion, so the row-reading loop uses the same two names for either
        // direction.
        ProjectionField[] builtOnAppProjections = new ProjectionField[]{
                NativeSQL.field(tableAlias,builtOnProjectionColumn1,projectionColumn1),
                NativeSQL.field(tableAlias,builtOnProjectionColumn2,projectionColumn2)};

        // Each filter carries an alias, A for the name and B for the version, and filterLogic
        // joins those aliases with AND, so a row must match both.
        Filter[] dependentAppFilters = new Filter[]{
                NativeSQL.filter(filterColumnAlias, dependentFilterColumn1, OperatorType.EQ, appName, true),
                NativeSQL.filter("B", dependentFilterColumn2, OperatorType.EQ, appVersion, true)
        };
        Filter[] builtOnAppFilters = new Filter[]{
                NativeSQL.filter(filterColumnAlias, builtOnFilterColumn1, OperatorType.EQ, appName, true),
                NativeSQL.filter("B", builtOnFilterColumn2, OperatorType.EQ, appVersion, true)
        };

        String SELECT_FROM_SQL = "Index-ApplicationBuiltOn";

        NativeSQLBuilder nativeSQLBuilder = (NativeSQLBuilder) PREngineProvider.getData().getNativeSQLBuilder();
        nativeSQLBuilder
                .setSecurityEnabled(false)
                .select(isDependent?dependentAppProjections:builtOnAppProjections)
                .from(SELECT_FROM_SQL,tableAlias)
                .where(isDependent?dependentAppFilters:builtOnAppFilters)
                .filterLogic(filterColumnAlias+ " AND B");


        // The query runs outside the try block, so if it throws there is no packager to close.
        ResultSetPackager packager = PREngineProvider.getData().executeNativeSQLReturnResultSet(nativeSQLBuilder, ThreadContainer.get());

        try{
            var resultSetIterator = packager.getResults();
            while (resultSetIterator.hasNext()) {
                var item = resultSetIterator.next();
                dependentApps.add(new ApplicationNameAndVersion(item.getString(projectionColumn1), item.getString(projectionColumn2)));
            }
        } finally {
            // A close failure is logged and swallowed, so it neither hides an exception from
            // reading rows nor stops the collected set from being returned.
            try {
                packager.close();
            } catch (DatabaseException e) {
                oLog.error("Error closing the packager", e);
            }
        }

        return dependentApps;
    }
}
