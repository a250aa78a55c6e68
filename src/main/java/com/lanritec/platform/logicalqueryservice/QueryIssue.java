/*
 * Value pair of an int issue code and the alert behind it, created only through of. Equality and
 * hash cover both parts, so a set holds one issue per distinct code and alert.
 */
package com.lanritec.platform.logicalqueryservice;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.alert.QueryExecutionAlert;

import java.util.Objects;

/**
 * A problem that validating or running a query through a data store met: the alert that was
 * raised, under the issue code of the query service that raised it
 * ({@link QueryRuntimeContext#getIssueCode()}).
 */
public final class QueryIssue {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final int code;

    private final QueryExecutionAlert alert;

    private QueryIssue(int code, QueryExecutionAlert alert) {
        this.code = code;
        // A null alert fails here with a NullPointerException, which lets getMessage, equals and
        // hashCode use the alert without a check.
        this.alert = Objects.requireNonNull(alert);
    }

    public static QueryIssue of(int code, QueryExecutionAlert alert) {
        return new QueryIssue(code, alert);
    }

    public int getCode() {
        return code;
    }

    public QueryExecutionAlert getAlert() {
        return alert;
    }

    /**
     * @return the alert's description
     */
    public String getMessage() {
        // The message is just the alert's toString.
        return alert.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QueryIssue that = (QueryIssue) o;
        // The same alert under two different codes gives two distinct issues; for example, codes 1
        // and 2 with one alert are not equal.
        return code == that.code && alert.equals(that.alert);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, alert);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("code", code).add("alert", alert).toString();
    }
}
