/*
 * Receives alerts one at a time through onNext. The base class looks up the Issue method and its
 * List of arguments. Each match is first handed to the consumer as a QueryIssue and only then
 * logged, so logging never decides whether an issue is recorded.
 */
package com.lanritec.platform.logicalqueryservice.internal.alert;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.alert.AbstractQueryAlertObserver;
import com.lanritec.platform.datastore.alert.AlertAnnotations;
import com.lanritec.platform.datastore.alert.QueryExecutionAlert;
import com.lanritec.platform.logicalqueryservice.QueryIssue;

import java.text.MessageFormat;
import java.util.List;
import java.util.function.Consumer;

/**
 * Records the alerts that are query issues: each alert with an {@link AlertAnnotations.Issue}
 * method becomes a {@link QueryIssue} of the annotation's code, handed to the consumer (the issue
 * set of a tracker). The issue's message, formatted with the method's arguments, is logged at
 * debug level.
 */
public class IssueQueryAlertObserver extends AbstractQueryAlertObserver<AlertAnnotations.Issue, List>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Consumer<QueryIssue> issueConsumer;

  public IssueQueryAlertObserver(LogHelper log, Consumer<QueryIssue> issueConsumer)
  {
    // List is the type of the arguments the Issue method supplies; msg.getMessage() therefore
    // returns that list, later used as format arguments.
    super(AlertAnnotations.Issue.class, List.class, log);
    this.issueConsumer = issueConsumer;
  }

  @Override
  public void onNext(QueryExecutionAlert alert)
  {
    // An alert without an Issue method gives an empty result and is ignored, with no issue and no
    // log line.
    getMessage(alert).ifPresent(msg -> {
      issueConsumer.accept(QueryIssue.of(msg.getAnnotation().code(), alert));
      // Checked first so the message is only formatted when debug output is on.
      if (oLog.isDebugEnabled())
      {
        // The annotation's pattern is filled from the list; for example, "Column {0} unknown" with
        // ["age"] gives "Column age unknown".
        oLog.debug("Query issue %d: %s", msg.getAnnotation().code(),
            MessageFormat.format(msg.getAnnotation().messageFormat(), msg.getMessage().toArray()));
      }
    });
  }
}
