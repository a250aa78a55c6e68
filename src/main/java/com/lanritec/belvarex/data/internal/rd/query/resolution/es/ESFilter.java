package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.platform.datastore.query.model.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * ESFilter helps keep filter data.
 * It is an extension of a filter. It contains additional information about filter like runtime values.
 *
 */
public class ESFilter {
   private static final String VERSION = ModuleVersion.register("$Id:$");

   private final ESSelectionField leftOperand;
   private final ESSelectionField rightOperand;
   /**
    * Captured from the filter at construction, so a later setFilter call does not change it.
    */
   private final boolean isPolicyCondition;

   private boolean secureProperty;
   private String policyClassName;

   private Filter filter;

   /**
    * Holds the resolved values in insertion order. A range filter holds two values, the start and
    * then the end.
    */
   private final List<Value> runtimeValue;

   private OperatorType runtimeOperation;
   private boolean skipFilter;

   /**
    * Creates an ESFilter from the given operands and filter.
    *
    * @param leftOperand left operand.
    * @param rightOperand right operand.
    * @param filter filter.
    */
   public ESFilter(ESSelectionField leftOperand, ESSelectionField rightOperand, Filter filter) {
      this.leftOperand = leftOperand;
      this.rightOperand = rightOperand;
      this.filter = filter;
      this.runtimeValue = new ArrayList<>();
      isPolicyCondition = filter.isPolicyCondition();
   }

   /**
    * Constructor which takes a filter and builds the operands from it.
    *
    * @param filter filter
    */
   public ESFilter(Filter filter) {
      this(
              new ESSelectionField(filter.getLeftOperand()),
              new ESSelectionField(filter.getRightOperand()),
              filter);
   }

   /**
    * Check whether filter needs to be skipped.
    *
    * @return on true, filter needs to be skipped.
    */
   public boolean isSkipFilter() {
      return skipFilter;
   }

   /**
    * Determine whether filter should be skipped.
    */
   public void setSkipFilter(boolean skipFilter) {
      this.skipFilter = skipFilter;
   }

   /**
    * Get left operand.
    *
    * @return left operand.
    */
   public ESSelectionField getLeftOperand() {
      return leftOperand;
   }

   /**
    * Get right operand.
    *
    * @return right operand.
    */
   public ESSelectionField getRightOperand() {
      return rightOperand;
   }

   /**
    * Determine whether filter is a policy condition.
    *
    * @return on true, filter is policy condition.
    */
   public boolean isPolicyCondition() {
      return isPolicyCondition;
   }

   /**
    * Check whether filter property is secure.
    *
    * @return on true, filter has secured property.
    */
   public boolean isSecureProperty() {
      return secureProperty;
   }

   /**
    * Set filter secure property.
    */
   public void setSecureProperty(boolean secureProperty) {
      this.secureProperty = secureProperty;
   }

   /**
    * Get name of the policy class.
    *
    * @return name of the policy class.
    */
   public String getPolicyClassName() {
      return policyClassName;
   }

   /**
    * Set policy class name.
    */
   public void setPolicyClassName(String policyClassName) {
      this.policyClassName = policyClassName;
   }

   /**
    * Get runtime values.
    *
    * @return runtime values.
    */
   public List<Value> getRuntimeValue() {
      return runtimeValue;
   }

   /**
    * Get filter object.
    *
    * @return filter object.
    */
   public Filter getFilter() {
      return filter;
   }

   /**
    * Set filter object.
    */
   public void setFilter(Filter filter) {
      // Replacing the filter leaves the operands, runtime values and policy flag as they were.
      this.filter = filter;
   }

   /**
    * Add runtime value.
    */
   public void addRuntimeValue(Value runtimeValue) {
      this.runtimeValue.add(runtimeValue);
   }

   /**
    * Set runtime operator type.
    */
   public void setRuntimeOperation(OperatorType runtimeOperation) {
      this.runtimeOperation = runtimeOperation;
   }

   /**
    * Get runtime operator type.
    *
    * @return runtime operator type.
    */
   public OperatorType getRuntimeOperation() {
      return runtimeOperation;
   }

   @Override
   public String toString() {
      return MoreObjects.toStringHelper(this)
                        .omitNullValues()
                        .add("filter", filter)
                        .add("runtimeValue", runtimeValue)
                        .add("runtimeOperation", runtimeOperation)
                        .add("leftOperand", leftOperand)
                        .add("rightOperand", rightOperand)
                        .add("policyClassName", policyClassName)
                        .add("isPolicyCondition", isPolicyCondition)
                        .add("secureProperty", secureProperty)
                        .add("skipFilter", skipFilter)
                        .toString();
   }

}
