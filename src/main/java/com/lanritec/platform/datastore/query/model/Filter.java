package com.lanritec.platform.datastore.query.model;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;

import java.util.Objects;

/**
 * A condition of a query: left operand, operation and right operand, named in the query's filter
 * logic by its logic token (e.g. "A" in "A AND (B OR C)").
 */
public class Filter {

    /**
    * Stores the current version of this file
    */
    private static final String VERSION =
    ModuleVersion.register("$Id:$");

    private final FilterField leftOperand;

    private final FilterField rightOperand;

    private final String logic;

    private final OperationType operationType;

    private final boolean useNullIfEmpty;

    private final boolean caseInsensitive;

    private final boolean policyCondition;

    /**
     * @param aLeftOperand the filtered property
     * @param aRightOperand the value compared with, a literal, parameter or property
     * @param aLogic the token naming this filter in the filter logic
     * @param aOperationType the comparison
     * @param aUseNullIfEmpty an empty value compares as null
     * @param aCaseInsensitive the values are compared ignoring case
     * @param aPolicyCondition the filter comes from a security policy, not from the report
     */
    public Filter(SelectionField aLeftOperand, SelectionField aRightOperand, String aLogic, OperationType aOperationType,
                  boolean aUseNullIfEmpty, boolean aCaseInsensitive, boolean aPolicyCondition) {
        leftOperand = new FilterField(aLeftOperand.getName(), !aCaseInsensitive);
        rightOperand = new FilterField(aRightOperand.getName(), !aCaseInsensitive);
        logic = aLogic;
        operationType = aOperationType;
        useNullIfEmpty = aUseNullIfEmpty;
        caseInsensitive = aCaseInsensitive;
        policyCondition = aPolicyCondition;
    }

    public FilterField getLeftOperand() {
        return leftOperand;
    }

    public FilterField getRightOperand() {
        return rightOperand;
    }

    public String getLogic() {
        return logic;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public boolean isUseNullIfEmpty() {
        return useNullIfEmpty;
    }

    public boolean isCaseInsensitive() {
        return caseInsensitive;
    }

    public boolean isPolicyCondition() {
        return policyCondition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Filter that = (Filter) o;
        return useNullIfEmpty == that.useNullIfEmpty &&
          caseInsensitive == that.caseInsensitive &&
          policyCondition == that.policyCondition &&
          Objects.equals(leftOperand, that.leftOperand) &&
          Objects.equals(rightOperand, that.rightOperand) &&
          Objects.equals(logic, that.logic) &&
          operationType == that.operationType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(leftOperand, rightOperand, logic, operationType, useNullIfEmpty, caseInsensitive, policyCondition);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
          .add("left", leftOperand)
          .add("operation", operationType)
          .add("right", rightOperand)
          .add("logic", logic)
          .add("useNullIfEmpty", useNullIfEmpty)
          .add("caseInsensitive", caseInsensitive)
          .add("policyCondition", policyCondition)
          .toString();
    }
}
