/*
 * Runtime exception for failed query execution, carrying the set of QueryIssue values behind the
 * failure. Every constructor rejects a null set with NullPointerException and stores an immutable
 * copy, so getIssues never returns null on a freshly thrown instance.
 */
package com.lanritec.platform.logicalqueryservice.exception;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.logicalqueryservice.QueryIssue;

import java.util.Objects;
import java.util.Set;

public class QueryExecutionException extends PRRuntimeException {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final long serialVersionUID = -8308596647483698560L;

  /**
   * Because the field is transient, it is skipped by Java serialization and reads back as null on
   * a deserialized copy.
   */
  private final transient Set<QueryIssue> issues;

  public QueryExecutionException(String message, Set<QueryIssue> issues) {
    super(message);
    // The copy means later changes to the caller's set are not seen here. ImmutableSet.copyOf also
    // throws NullPointerException on null elements.
    this.issues = ImmutableSet.copyOf(Objects.requireNonNull(issues));
  }

  public QueryExecutionException(Throwable cause, Set<QueryIssue> issues) {
    super(cause);
    this.issues = ImmutableSet.copyOf(Objects.requireNonNull(issues));
  }

  public QueryExecutionException(String message, Throwable cause, Set<QueryIssue> issues) {
    super(message, cause);
    this.issues = ImmutableSet.copyOf(Objects.requireNonNull(issues));
  }

  public Set<QueryIssue> getIssues() {
    return issues;
  }
}
