/*
 * Unchecked signal used to unwind resolution once a resolver has produced a report's result
 * itself; as a RuntimeException it passes through resolve methods without a throws clause.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

/**
 * Thrown when resolving a report has already produced its result (the distinct values a
 * request for them needed), so that no query is executed; the callers pass it on and treat it
 * as success, not failure.
 */
public class DistinctsExecutionSuccess extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public DistinctsExecutionSuccess()
  {
    super("The distinct values were resolved without running the report's query");
  }
}
