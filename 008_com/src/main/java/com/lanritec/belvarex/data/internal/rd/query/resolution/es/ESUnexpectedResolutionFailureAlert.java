/*
 * Alert for an unexpected failure during ES query resolution, keeping the root cause, the report
 * definition and the resolved query. The constructor reads the query-only-mode flag from the
 * definition's legacy basic info. toIssue supplies the single argument for the annotated issue and
 * tracer formats, and that argument is the toString text. That text also holds the full stack
 * trace of the cause.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.alert.AlertAnnotations;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Alert raised when an unexpected failure occurs during ES query resolution.
 */
@SuppressWarnings({"PMD.CommentRequired", "PMD.GodClass"})
public class ESUnexpectedResolutionFailureAlert extends ESResolutionAlert {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final long serialVersionUID = 1L;

    // These fields are transient, so Java serialization leaves them out and a deserialized copy
    // holds null in both.
    private transient final ReportQueryDefinition reportQueryDefinition;
    private transient final ResolvedQuery resolvedQuery;

    public ESUnexpectedResolutionFailureAlert(String message, ReportQueryDefinition reportQueryDefinition,
                                              ResolvedQuery resolvedQuery, Throwable rootCause) {
        // A null root cause throws NullPointerException. A null definition also throws, because
        // its legacy structure is read before either field is set.
        super(message, Objects.requireNonNull(rootCause), null,
                reportQueryDefinition.getLegacyStructure(ReportContent.class).getBasicInfo().isQueryOnlyMode());
        this.reportQueryDefinition = reportQueryDefinition;
        this.resolvedQuery = resolvedQuery;
    }

    @AlertAnnotations.Issue(
            code = 120,
            displayMessageFormat = "Unexpected query processing error. Please contact service provider.",
            messageFormat = "Unexpected processing error: {0}"
    )
    @AlertAnnotations.Tracer(
            highLevelOpMessageFormat = "{0}",
            detailMessageFormat = "Falling back to RDBMS. Reason: {0}"
    )
    public List<Object> toIssue() {
        // The one-element list fills the {0} placeholder in the message and tracer formats, so
        // each of them shows the whole toString output.
        return ImmutableList.of(this.toString());
    }

    @Override
    @AlertAnnotations.Log(level = AlertAnnotations.Log.Level.WARN)
    public String toString() {
        // Adds the definition, the resolved query and the cause's stack trace as text to the
        // helper from the parent class.
        return createStringHelper()
                .add("definition", reportQueryDefinition)
                .add("resolved", resolvedQuery)
                .addValue(ExceptionUtils.getStackTrace(getCause()))
                .toString();
    }
}
