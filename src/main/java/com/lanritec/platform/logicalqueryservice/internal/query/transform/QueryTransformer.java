/*
 * Type of the transformer steps the normalizer runs: a function from a query segment to the
 * segment that replaces it.
 */
package com.lanritec.platform.logicalqueryservice.internal.query.transform;

import com.lanritec.platform.datastore.query.QueryElement;

import java.util.function.UnaryOperator;

/**
 * A step that turns a query segment into an equivalent one.
 */
@FunctionalInterface
public interface QueryTransformer extends UnaryOperator<QueryElement> {
  String VERSION = "$Id:$";
}
