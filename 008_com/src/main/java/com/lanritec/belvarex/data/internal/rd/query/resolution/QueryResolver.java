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

/**
 * Provides a base functionality for specific query resolvers
 */
public abstract class QueryResolver<T extends ResolvedQuery> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The same instance is handed to every context and returned from resolve, so resolvers fill it
     * in place rather than producing a new result.
     */
    private final T resolvedQuery;
    private final List<Resolver<T>> resolvers;

    protected QueryResolver(T resolvedQuery, List<Resolver<T>> resolvers) {
        this.resolvedQuery = resolvedQuery;
        this.resolvers = resolvers;
    }

    /**
     * Entry point into the resolution system.
     * If any of the resolvers returns false or any errors are encountered, the report messages are attached
     * to the results page and the exception is rethrown.
     *
     * @param definition the definition of the report
     * @param inputParams the parameter page
     * @param thread the executing thread
     * @return the resolved query
     */
    public T resolve(ReportQueryDefinition definition, ParameterPage inputParams, PRThread thread) {
        try {
            BaseReportExecutionContext<T> context = createContext(definition, inputParams, thread);
            // Resolvers run in list order and stop at the first one that returns false; that false
            // becomes an IllegalStateException naming the resolver's class, which the catch below
            // handles.
            resolvers.forEach(resolver -> Preconditions.checkState(resolver.resolve(context), resolver.getClass().getSimpleName() + " has failed."));
            return resolvedQuery;

        } catch (InvalidReferenceException | IllegalStateException | UnexpectedResolveReportException e) {
            // On failure the report messages go to the results page named in the definition, so a
            // caller can read them after the exception propagates.
            final String name = definition.getLegacyStructure(ReportContent.class).getBasicInfo().getResultsPageName();

            ClipboardPage page = thread.getPublicAPI().findPage(name);

            // If no results page exists yet, a Code-Pega-List page is created under that name so
            // the messages still have somewhere to go.
            if(page == null){
                page = thread.createPage("Code-Pega-List", name);
            }

            definition.getLegacyStructure(ReportContent.class).getMessages().forEach(page::addMessage);
            // The original exception is rethrown unchanged after the messages are attached; any
            // other exception type skips the message handling entirely.
            throw(e);
        }
    }

    /**
     * Subclasses may override this to supply a richer context; the default wraps the shared
     * resolved query.
     */
    protected BaseReportExecutionContext<T> createContext(ReportQueryDefinition definition, ParameterPage inputParams,
                                                          PRThread thread) {
        return new BaseReportExecutionContext<>(thread, resolvedQuery, definition, inputParams);
    }
}
