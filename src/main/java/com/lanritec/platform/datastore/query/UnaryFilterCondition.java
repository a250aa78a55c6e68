package com.lanritec.platform.datastore.query;

import com.lanritec.platform.datastore.query.model.Field;

/**
 *
 * Represents a Query Condition which has just one parameter, which is the column involved
 */
public interface UnaryFilterCondition extends QueryCondition {

    /**
     * Returns the field the condition applies to.
     */
    Field getLeftOperand();
}
