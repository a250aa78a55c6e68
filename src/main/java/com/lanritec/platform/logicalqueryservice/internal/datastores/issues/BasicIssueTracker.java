/*
 * Wraps one context and one shared issue set. handleExceptions runs an action, turns the alerts it
 * throws into issues, and returns either the action's page or null. getQueryIssues exposes the set
 * read-only.
 */
package com.lanritec.platform.logicalqueryservice.internal.datastores.issues;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.datastore.alert.QueryAlertSource;
import com.lanritec.platform.datastore.alert.QueryExecutionAlert;
import com.lanritec.platform.logicalqueryservice.QueryIssue;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContext;

import java.util.Collections;
import java.util.Set;

/**
 * Runs actions in one context and keeps the issues of the query in the set it is given (the set
 * the context's alert observer also fills). An alert the action throws, or the alerts of a thrown
 * alert source, are reported to the context's observer and become issues under the context's issue
 * code; the action then has no result. Any other exception is passed on.
 */
public class BasicIssueTracker<C extends QueryRuntimeContext> implements QueryIssueTracker<C>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The set is shared, not copied, so issues added here and elsewhere land in one place; equal
   * issues collapse through QueryIssue.equals.
   */
  private final Set<QueryIssue> queryIssues;

  private final C context;

  public BasicIssueTracker(Set<QueryIssue> queryIssues, C context)
  {
    this.queryIssues = queryIssues;
    this.context = context;
  }

  @Override
  public Set<QueryIssue> getQueryIssues()
  {
    // A read-only view that still reflects later additions to the set.
    return Collections.unmodifiableSet(queryIssues);
  }

  @Override
  public ClipboardPage handleExceptions(ExceptionAwareAction<C> action)
  {
    try
    {
      // perform declares no checked exception, so only unchecked ones reach the catch, and throw e
      // can rethrow them unchanged.
      return action.perform(context);
    }
    catch (Exception e)
    {
      if (e instanceof QueryExecutionAlert)
      {
        record((QueryExecutionAlert) e);
      }
      else if (e instanceof QueryAlertSource)
      {
        ((QueryAlertSource) e).getAlerts().forEach(this::record);
      }
      else
      {
        throw e;
      }
      // null tells the caller that the action produced alerts instead of a page.
      return null;
    }
  }

  private void record(QueryExecutionAlert alert)
  {
    // The observer is optional; the issue is recorded either way.
    if (context.getQueryAlertObserver() != null)
    {
      context.getQueryAlertObserver().onNext(alert);
    }
    // The code comes from the context, not from the alert, so every alert caught here shares the
    // context's issue code.
    queryIssues.add(QueryIssue.of(context.getIssueCode(), alert));
  }
}
