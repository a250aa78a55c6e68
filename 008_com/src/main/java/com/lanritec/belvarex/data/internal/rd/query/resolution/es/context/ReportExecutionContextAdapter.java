/*
 * Presents a newer QueryResolutionContext through the legacy ReportExecutionContext interface.
 * Query definition, report content, class name, index structure and thread come from a
 * LegacyContextInfo service. Resolved query, parameters, alerts, services and issue code go
 * straight to the source context. Setters write into those shared objects, so other code holding
 * the same context sees the changes.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es.context;

import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.datastore.alert.QueryAlertObserver;
import com.lanritec.platform.datastore.query.ParameterBindings;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.logicalqueryservice.datastores.QueryResolutionContext;
import com.lanritec.platform.pegasearch.indexer.ClassIndexStructure;

import java.util.Objects;
import java.util.Optional;

/**
 * Adapter for the new {@link QueryResolutionContext} API to work with the old {@link ReportExecutionContext}.
 *
 */
public class ReportExecutionContextAdapter<T extends ResolvedQuery> implements ReportExecutionContext<T>
{
    /** Class version string */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** The new source context */
    private final QueryResolutionContext<T> sourceContext;

    /**
     * Registered services
     * Cached to avoid searching on each call
     */
    private final LegacyContextInfo legacyContextInfo;

    /**
     * Creates a new instance.
     *
     * @param sourceContext the new source context
     */
    public ReportExecutionContextAdapter(final QueryResolutionContext<T> sourceContext)
    {
        this.sourceContext = Objects.requireNonNull(sourceContext);
        // Optional.get() throws NoSuchElementException unless a LegacyContextInfo was registered
        // when the context was built, as LegacyResolutionContextTransformer does. It is looked up
        // once here, and later calls reuse this instance.
        this.legacyContextInfo = this.sourceContext.getService(LegacyContextInfo.class).get();
    }

    @Override
    public ReportQueryDefinition getDefinition()
    {
        return legacyContextInfo.getReportQueryDefinition();
    }

    @Override
    public void setReportQueryDefinition(final ReportQueryDefinition reportQueryDefinition)
    {
        // The value is stored in the shared LegacyContextInfo, not in this adapter, so every
        // adapter built over the same context sees it.
        legacyContextInfo.setReportQueryDefinition(reportQueryDefinition);
    }

    @Override
    public ReportContent getReportContent()
    {
        // LegacyContextInfo dereferences the stored definition, so this throws
        // NullPointerException until setReportQueryDefinition has been called with a non-null
        // value.
        return legacyContextInfo.getReportContent();
    }

    @Override
    public String getClassName()
    {
        // It has the same precondition as getReportContent: a definition must already be set.
        return legacyContextInfo.getClassName();
    }

    @Override
    public ClassIndexStructure getClassIndexStructure()
    {
        return legacyContextInfo.getClassIndexStructure();
    }

    @Override
    public void setClassIndexStructure(final ClassIndexStructure classIndexStructure)
    {
        legacyContextInfo.setClassIndexStructure(classIndexStructure);
    }

    @Override
    public PRThread getPRThread()
    {
        return legacyContextInfo.getPRThread();
    }

    @Override
    public T getResolvedQuery()
    {
        return sourceContext.getResolvedQuery();
    }

    @Override
    public void setResolvedQuery(final T resolvedQuery)
    {
        // The query is stored on the source context, so the newer API reads back the result that a
        // legacy resolver produced.
        sourceContext.setResolvedQuery(resolvedQuery);
    }

    @Override
    public ParameterBindings getParameterBindings()
    {
        return sourceContext.getParameterBindings();
    }

    @Override
    public ParameterPage getParameterPage()
    {
        return sourceContext.getParameterPage();
    }

    @Override
    public QueryAlertObserver getQueryAlertObserver()
    {
        return sourceContext.getQueryAlertObserver();
    }

    /**
     * This method's type parameter T shadows the class's T. It is chosen per call from clazz and
     * is unrelated to the resolved query type.
     */
    @Override
    public <T> Optional<T> getService(final Class<T> clazz)
    {
        return sourceContext.getService(clazz);
    }

    @Override
    public int getIssueCode()
    {
        return sourceContext.getIssueCode();
    }
}
