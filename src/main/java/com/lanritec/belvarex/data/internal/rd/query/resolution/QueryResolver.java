/*
 * Runs a fixed, ordered list of resolvers over one shared context to fill a resolved query for a
 * report definition, and returns that query. Each resolver must report success or resolution stops
 * with an IllegalStateException. On that or on a reference or resolve failure, the definition's
 * messages are copied onto the results page, created if needed, before the exception is rethrown.
 * Subclasses may override createContext to supply a different context.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.reference.InvalidReferenceException;
import com.lanritec.belvarex.data.internal.rd.resolve.UnexpectedResolveReportException;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;

import java.util.List;

public abstract class QueryResolver<T extends ResolvedQuery> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final T resolvedQuery;
    /**
     * Run in list order against the same context, so a later resolver can rely on what earlier
     * ones stored.
     */
    private final List<Resolver<T>> resolvers;

    protected QueryResolver(T resolvedQuery, List<Resolver<T>> resolvers) {
        this.resolvedQuery = resolvedQuery;
        this.resolvers = resolvers;
    }

    public T resolve(ReportQueryDefinition queryDefinition, ParameterPage parameters, PRThread thread) {
        try {
            BaseReportExecutionContext<T> context = createContext(queryDefinition, parameters, thread);
            // A resolver returning false, as ESDistinctResolver does for distinct rows, raises an
            // IllegalStateException naming its simple class name, and the remaining resolvers are
            // not run.
            resolvers.forEach(resolver -> Preconditions.checkState(resolver.resolve(context), resolver.getClass().getSimpleName() + " has failed."));
            // Returns the instance given at construction, not context.getResolvedQuery(), so a
            // resolver that replaces the context's query does not change this result.
            return resolvedQuery;
        } catch (InvalidReferenceException | IllegalStateException | UnexpectedResolveReportException e) { // results page messages
            String resultsPageName = queryDefinition.getLegacyStructure(ReportContent.class).getBasicInfo().getResultsPageName();
            ClipboardPage resultsPage = thread.getPublicAPI().findPage(resultsPageName);
            if (resultsPage == null) {
                resultsPage = thread.createPage("Code-Pega-List", resultsPageName);
            }
            queryDefinition.getLegacyStructure(ReportContent.class).getMessages().forEach(resultsPage::addMessage);
            throw e;
        }
    }

    /**
     * Overridable hook; the default context wraps the query held by this resolver.
     */
    protected BaseReportExecutionContext<T> createContext(ReportQueryDefinition queryDefinition, ParameterPage parameters, PRThread thread) {
        return new BaseReportExecutionContext<>(thread, resolvedQuery, queryDefinition, parameters);
    }
}
