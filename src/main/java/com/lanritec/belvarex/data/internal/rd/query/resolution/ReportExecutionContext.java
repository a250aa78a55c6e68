package com.lanritec.belvarex.data.internal.rd.query.resolution;

import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.logicalqueryservice.datastores.QueryResolutionContext;
import com.lanritec.platform.pegasearch.indexer.ClassIndexStructure;

/**
 * Context for {@link ReportQueryDefinition} resolution.
 */
public interface ReportExecutionContext<T extends ResolvedQuery> extends QueryResolutionContext<T> {

    /**
     * This is redeclared here to pin the parameter type to T for report resolution.
     */
    @Override
    void setResolvedQuery(T resolvedQuery);

    /**
     * @return {@link ReportQueryDefinition} object, associated with this context
     */
    ReportQueryDefinition getDefinition();

    /**
     * Mutator method for the report definition.
     * @param definition {@link ReportQueryDefinition}
     */
    void setReportQueryDefinition(ReportQueryDefinition definition);

    /**
     * @return Legacy structure of the {@link ReportQueryDefinition}
     */
    ReportContent getReportContent();

    /**
     * @return Name of the class for this report
     */
    String getClassName();

    /**
     * @return Class index structure for the class of this report
     */
    ClassIndexStructure getClassIndexStructure();

    /**
     * Sets the index structure for the class of the report
     */
    void setClassIndexStructure(ClassIndexStructure classIndexStructure);

    /**
     * Returns executable thread associated with the report context
     * @return Executable thread
     */
    PRThread getPRThread();
}
