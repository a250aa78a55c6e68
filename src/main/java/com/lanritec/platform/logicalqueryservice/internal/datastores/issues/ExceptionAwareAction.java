/*
 * Single-method interface, so a lambda over the context can be passed to an issue tracker's
 * handleExceptions. What the lambda returns becomes the tracker's result unless it throws an
 * alert.
 */
package com.lanritec.platform.logicalqueryservice.internal.datastores.issues;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContext;

/**
 * Work on a query that an issue tracker runs in its context, so that what the work throws
 * becomes issues of the query.
 *
 * @param <C> the runtime context the work runs in
 */
@FunctionalInterface
public interface ExceptionAwareAction<C extends QueryRuntimeContext> {

  String VERSION = "$Id:$";

  /**
   * @param context the context the tracker made for the work
   * @return the results page of the work, if it has one
   */
  ClipboardPage perform(C context);
}
