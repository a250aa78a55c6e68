/*
 * A condition made of sub-conditions, exposed as a stream.
 */
package com.lanritec.platform.datastore.query;

import java.util.stream.Stream;

public interface CompositeQueryCondition extends QueryCondition {

    Stream<QueryCondition> getSubConditions();
}
