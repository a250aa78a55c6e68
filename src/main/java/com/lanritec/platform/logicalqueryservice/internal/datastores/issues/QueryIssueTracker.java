/*
 * Contract for a tracker that handles exceptions from an action run against a context of type C
 * and exposes the query issues it gathered.
 */
package com.lanritec.platform.logicalqueryservice.internal.datastores.issues;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.logicalqueryservice.QueryIssue;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContext;

import java.util.Set;

public interface QueryIssueTracker<C extends QueryRuntimeContext> {

  String VERSION = "$Id:$";

  Set<QueryIssue> getQueryIssues();

  ClipboardPage handleExceptions(ExceptionAwareAction<C> action);
}
