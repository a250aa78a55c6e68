package com.lanritec.platform.logicalqueryservice;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;
import java.util.Set;

/**
 * Container class for a set of {@link QueryIssue}s returned from
 * {@link QueryExecutor#validate(QueryDefinition, QueryRuntimeContext)}.
 * <p>
 * Contains all the validation results which were reported plus derived summaries.
 */
public final class QueryValidationResults {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /*
        pre-built successful result
     */
    private static final QueryValidationResults okResult = new QueryValidationResults(ImmutableSet.of());


    private final Set<QueryIssue> issues;

    /*
        Private constructor for new instance.
     */
    private QueryValidationResults(Set<QueryIssue> issues) {
        // Callers must pass an immutable set; both factories copy into an ImmutableSet first.
        this.issues = issues;
    }

    /**
     * Positive result from query validation step.
     *
     * @return static unmodifiable instance of empty QueryValidationResult.
     */
    public static QueryValidationResults success() {
        // Always the same instance, so hasIssues() is false.
        return okResult;
    }

    /**
     * Generate a {@link QueryValidationResults} result from a set of query issues.
     *
     * @param issues The array of {@link QueryIssue}'s to return.
     * @return unmodifiable instance of specified {@link QueryValidationResults}.
     */
    public static QueryValidationResults ofIssues(QueryIssue... issues) {
        // A null array throws; duplicate issues collapse into one entry, as in any set.
        return new QueryValidationResults(ImmutableSet.copyOf(Objects.requireNonNull(issues)));
    }

    /**
     * Generate a {@link QueryValidationResults} result from a set of query issues.
     *
     * @param issues The set of {@link QueryIssue}'s to return.
     * @return unmodifiable instance of specified {@link QueryValidationResults}.
     */
    public static QueryValidationResults ofIssues(Set<QueryIssue> issues) {
        // Copies the set, so later changes to the argument do not affect the result; a null set
        // throws.
        return new QueryValidationResults(ImmutableSet.copyOf(Objects.requireNonNull(issues)));
    }

    public Set<QueryIssue> getIssues() {
        return issues;
    }

    /**
     * Determine if {@link QueryValidationResults} contain any {@link QueryIssue}s.
     *
     * @return true if any issues are reported.
     */
    public boolean hasIssues() {
        // True only when at least one issue was reported.
        return !issues.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QueryValidationResults that = (QueryValidationResults) o;
        // Equality rests only on the issue set, so a results object built from an empty set equals
        // success().
        return Objects.equals(issues, that.issues);
    }

    @Override
    public int hashCode() {
        return Objects.hash(issues);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("issues", issues)
                .toString();
    }
}
