/*
 * Adds a right-hand Value to the left Field operand.
 */
package com.lanritec.platform.datastore.query;

public interface BinaryFilterCondition extends UnaryFilterCondition {
    Value getRightOperand();
}
