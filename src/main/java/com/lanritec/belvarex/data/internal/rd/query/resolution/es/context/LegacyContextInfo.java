package com.lanritec.belvarex.data.internal.rd.query.resolution.es.context;

import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.pegasearch.indexer.ClassIndexStructure;

import java.util.Objects;

/**
 * Container for information specific to the legacy resolution context implementation. All parameters must be registered using
 * {@link com.lanritec.platform.datastore.query.def.ResolutionService ResolutionService} in the resolution context.
 * <p>
 * Other parameters like the {@link com.lanritec.platform.datastore.query.ParameterBindings parameter bindings} are also
 * registered, but they are part of the {@link ResolutionContext} model and thus can be obtained using context accessors.
 *
 */
public final class LegacyContextInfo
{
    /** Class version string */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** The definition of the query */
    private ReportQueryDefinition reportQueryDefinition;

    /** Storage of the indices tokens */
    private ClassIndexStructure classIndexStructure;

    /**
     * The current thread context
     */
    private PRThread prThread;

    /**
     * Creates an instance with the given thread instance.
     *
     * @param prThread the active thread in which the query is run
     */
    public LegacyContextInfo(final PRThread prThread)
    {
        // A null thread fails here at construction rather than later when a resolver asks for it;
        // the thread is the only field fixed at creation.
        this.prThread = Objects.requireNonNull(prThread);
    }

    /**
     * @return the definition of the query
     */
    public ReportQueryDefinition getReportQueryDefinition()
    {
        return reportQueryDefinition;
    }

    /**
     * Sets the definition of the query.
     *
     * @param reportQueryDefinition the input representation of the query
     */
    public void setReportQueryDefinition(final ReportQueryDefinition reportQueryDefinition)
    {
        this.reportQueryDefinition = reportQueryDefinition;
    }

    /**
     * @return the report content of the query definition
     */
    public ReportContent getReportContent()
    {
        // Throws NullPointerException if no definition has been set yet, so callers must set the
        // definition before reading the report content.
        return reportQueryDefinition.getLegacyStructure(ReportContent.class);
    }

    /**
     * @return token with the generated indices that should be used when querying
     */
    public ClassIndexStructure getClassIndexStructure()
    {
        return classIndexStructure;
    }

    /**
     * Sets the indices that should be used when querying.
     *
     * @param classIndexStructure token with the generated indices
     */
    public void setClassIndexStructure(final ClassIndexStructure classIndexStructure)
    {
        this.classIndexStructure = classIndexStructure;
    }

    /**
     * @return the class name associated with the input definition
     */
    public String getClassName()
    {
        // Like the report content, this needs the definition to be set first, or it throws
        // NullPointerException.
        return reportQueryDefinition.getClassName();
    }

    /**
     * Returns the current thread.
     */
    public PRThread getPRThread()
    {
        return prThread;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Exact class comparison rather than instanceof; the class is final, so the two give the
        // same result here.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        LegacyContextInfo that = (LegacyContextInfo) o;
        // Equality follows the mutable fields, so the hash changes after either setter runs; avoid
        // keeping instances in hashed collections while they are still being filled.
        return Objects.equals(reportQueryDefinition, that.reportQueryDefinition) &&
                Objects.equals(classIndexStructure, that.classIndexStructure) &&
                Objects.equals(prThread, that.prThread);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(reportQueryDefinition, classIndexStructure, prThread);
    }
}
