/*
 * One predicate of a WHERE clause: left and right operands, the operation between them, the AND/OR
 * logic joining it to its neighbours, flags, and parameterized runtime values. The nested
 * SelectionField extends Field with operand-specific flags, a composite value and an aggregate
 * type. Operands have no setters; callers change the objects that getLeftOperand and
 * getRightOperand return. The copy constructor copies only part of the state. Because
 * SelectionField equality ignores the inherited name, Filter.equals compares the operand names
 * separately.
 */
package com.lanritec.belvarex.priv.database.sqlgen.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * List of Filters used in predicate(WHERE Clause)
 */
public class Filter
{
  public static final String COPYRIGHT = "Copyright (c) 2013 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$" + "Id: Filter.java 0 2019-10-10 14:59:42Z - $");

  //The left side of the predicate
  private SelectionField leftOperand;

  //The right side of the predicate
  private SelectionField rightOperand;

  //The type of operation to use between the left and right operands
  private OperationType operation;

  //The property that was specified in the extract filter (may be a pseudo-column)
  private String echoName;

  //The logic used to establish the filter, either AND or OR
  private String logic;

  //If this filter includes an empty String check then this flag should be set to true
  private boolean nullIfEmpty;

  private boolean caseInsensitive;

  //If the value on the right is an invalid reference then skip this filter
  private boolean ignoreRHS;

  //Sometimes the runtime value needs to be converted to some other value for distinct or count query
  private String convertedValue;

  //If date on the right is incomplete
  private boolean dateIncomplete;

  // Used for cross class table policy filters.
  private boolean policyCondition;

  // Used for cross class table policy filters.
  private String policyClassName;

  /**
   * This flag belongs to the filter and is separate from the secureProperty flag on each
   * SelectionField operand.
   */
  private boolean secureProperty;

  //Parameterized RunTime
  private Value runtimeName;

  /**
   * Created empty by both constructors and never replaced. addRuntimeValue appends to it, keeping
   * order, duplicates and nulls.
   */
  private List<Value> runtimeValues;

  /**
   * Filled only through addActualRuntimeValue and kept apart from runtimeValues; equals compares
   * both lists in order.
   */
  private List<Value> actualRuntimeValues;

  private OperatorType runtimeOperation;

  private boolean dynamicUnionOptimizationIncomplete;

  private boolean ignoreEscapingWildCards;

  //constructor
  public Filter()
  {
    // The operands start with null names, so isRank, or isFunction without a Function, throws on
    // them until setName is called.
    leftOperand = new SelectionField(null);
    rightOperand = new SelectionField(null);
    runtimeValues = new ArrayList<>();
    actualRuntimeValues = new ArrayList<>();
  }

  public Filter(Filter f)
  {
    // The new operands get only the source operands' name and aggregate type; their other Field
    // and SelectionField state starts at defaults.
    this.leftOperand = new SelectionField(f.getLeftOperand().getName());
    this.leftOperand.setAggregateType(f.getLeftOperand().getAggregateType());
    this.rightOperand = new SelectionField(f.getRightOperand().getName());
    this.rightOperand.setAggregateType(f.getRightOperand().getAggregateType());
    this.logic = f.getLogic();
    this.caseInsensitive = f.isCaseInsensitive();
    this.nullIfEmpty = f.useNullIfEmpty();
    this.operation = f.getOperationType();
    this.echoName = f.getEchoName();
    this.dynamicUnionOptimizationIncomplete = f.isDynamicUnionOptimizationIncomplete();
    this.policyCondition = f.isPolicyCondition();
    // The copy starts with empty runtime lists. ignoreRHS, dateIncomplete, runtimeName,
    // runtimeOperation and ignoreEscapingWildCards also stay at their defaults instead of being
    // copied.
    this.runtimeValues = new ArrayList<>();
    this.actualRuntimeValues = new ArrayList<>();
    this.policyCondition = f.isPolicyCondition();
    this.policyClassName = f.getPolicyClassName();
    this.secureProperty = f.isSecureProperty();
    this.convertedValue = f.convertedValue;
  }

  public String getEchoName()
  {
    return echoName;
  }

  public void setEchoName(String echoName)
  {
    this.echoName = echoName;
  }

  public OperationType getOperationType()
  {
    return operation;
  }

  public void setOperationType(OperationType operation)
  {
    this.operation = operation;
  }

  public String getLogic()
  {
    return logic;
  }

  public void setLogic(String logic)
  {
    this.logic = logic;
  }

  public boolean useNullIfEmpty()
  {
    return nullIfEmpty;
  }

  public void setNullIfEmpty(boolean nullIfEmpty)
  {
    this.nullIfEmpty = nullIfEmpty;
  }

  public boolean isCaseInsensitive()
  {
    return caseInsensitive;
  }

  public void setCaseInsensitive(boolean caseInsensitive)
  {
    this.caseInsensitive = caseInsensitive;
  }

  public boolean isIgnoreRHS()
  {
    return ignoreRHS;
  }

  public void setIgnoreRHS(boolean ignoreRHS)
  {
    this.ignoreRHS = ignoreRHS;
  }

  public String getConvertedValue()
  {
    return convertedValue;
  }

  public void setConvertedValue(String convertedValue)
  {
    this.convertedValue = convertedValue;
  }

  /**
   * @return the dateIncomplete
   */
  public boolean isDateIncomplete()
  {
    return dateIncomplete;
  }

  /**
   * @param isDateIncomplete the dateIncomplete to set
   */
  public void setDateIncomplete(boolean isDateIncomplete)
  {
    dateIncomplete = isDateIncomplete;
  }

  public Value getRuntimeName()
  {
    return runtimeName;
  }

  public void setRuntimeName(Value runtimeName)
  {
    this.runtimeName = runtimeName;
  }

  public List<Value> getRuntimeValues()
  {
    return runtimeValues;
  }

  /**
   * Appends to the list created in the constructor; nothing is deduplicated or checked.
   */
  public void addRuntimeValue(Value runtimeValue)
  {
    runtimeValues.add(runtimeValue);
  }

  public List<Value> getActualRuntimeValues()
  {
    return actualRuntimeValues;
  }

  public void addActualRuntimeValue(Value runtimeValue)
  {
    actualRuntimeValues.add(runtimeValue);
  }

  public OperatorType getRuntimeOperation()
  {
    return runtimeOperation;
  }

  public void setRuntimeOperation(OperatorType runtimeOperation)
  {
    this.runtimeOperation = runtimeOperation;
  }

  public boolean isDynamicUnionOptimizationIncomplete()
  {
    return dynamicUnionOptimizationIncomplete;
  }

  public void setDynamicUnionOptimizationIncomplete(boolean dynamicUnionOptimizationIncomplete)
  {
    this.dynamicUnionOptimizationIncomplete = dynamicUnionOptimizationIncomplete;
  }

  /**
   * This returns the operand object itself, so setting its name or types here changes this filter.
   */
  public SelectionField getLeftOperand()
  {
    return leftOperand;
  }

  public SelectionField getRightOperand()
  {
    return rightOperand;
  }

  public boolean isPolicyCondition()
  {
    return policyCondition;
  }

  public void setPolicyCondition(boolean policyCondition)
  {
    this.policyCondition = policyCondition;
  }

  public String getPolicyClassName()
  {
    return policyClassName;
  }

  public void setPolicyClassName(String policyClassName)
  {
    this.policyClassName = policyClassName;
  }
  
  public boolean ignoreEscapingWildCards()
  {
    return ignoreEscapingWildCards;
  }

  public void setIgnoreEscapingWildCards(boolean ignoreEscapingWildCards)
  {
    this.ignoreEscapingWildCards = ignoreEscapingWildCards;
  }

  public boolean isSecureProperty() { return secureProperty; }

  public void setSecureProperty(boolean secureProperty) {
    this.secureProperty = secureProperty;
  }

  /**
   * The operand type used on both sides of a Filter, adding flags, a composite value, an aggregate
   * type and a wildcard marker to Field's state.
   */
  public static class SelectionField extends Field
  {
    private boolean upperCase;
    private boolean sourceStream;
    private boolean symbolic;
    private String composite;
    private AggregateType aggregateType;
    private boolean wildCardEntry;
    private boolean secureProperty;

    public SelectionField(String name)
    {
      super(name);
    }

    public boolean isUpperCase()
    {
      return upperCase;
    }

    public void setUpperCase(boolean upperCase)
    {
      this.upperCase = upperCase;
    }

    public boolean isSourceStream()
    {
      return sourceStream;
    }

    public void setSourceStream(boolean sourceStream)
    {
      this.sourceStream = sourceStream;
    }

    public boolean isSymbolic()
    {
      return symbolic;
    }

    public void setSymbolic(boolean symbolic)
    {
      this.symbolic = symbolic;
    }

    public boolean isComposite()
    {
      // Any non-null composite counts, including an empty string.
      return (composite != null);
    }

    public String getComposite()
    {
      return composite;
    }

    public void setComposite(String composite)
    {
      this.composite = composite;
    }

    /**
     * Converts the text through AggregateType.enumOf; the copy constructor uses the enum overload
     * below.
     */
    public void setAggregateType(String aggregateType)
    {
      this.aggregateType = AggregateType.enumOf(aggregateType);
    }

    public void setAggregateType(com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType aggregateType)
    {
      this.aggregateType = aggregateType;
    }

    public com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType getAggregateType()
    {
      return aggregateType;
    }

    public void setWildCardEntry(boolean wildCard)
    {
      this.wildCardEntry = wildCard;
    }

    public boolean isWildCardEntry()
    {
      return this.wildCardEntry;
    }

    public boolean isSecureProperty() { return this.secureProperty; }

    public void setSecureProperty(boolean secureProperty) { this.secureProperty = secureProperty; }

    @Override
    public boolean equals(Object o)
    {
      if (this == o)
      {
        return true;
      }
      if (o == null || getClass() != o.getClass())
      {
        return false;
      }
      SelectionField that = (SelectionField) o;
      // Compares only the fields declared in this class. Inherited Field state, including the
      // name, is ignored, and the getClass check means a subclass instance never equals a
      // SelectionField.
      return upperCase == that.upperCase && sourceStream == that.sourceStream && symbolic == that.symbolic && wildCardEntry == that.wildCardEntry && secureProperty == that.secureProperty && Objects.equals(composite, that.composite) && aggregateType == that.aggregateType;
    }

    @Override
    public int hashCode()
    {
      // Hashes the same seven fields that equals compares, so equal operands always hash alike.
      return Objects.hash(upperCase, sourceStream, symbolic, composite, aggregateType, wildCardEntry, secureProperty);
    }
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    Filter filter = (Filter) o;
    // The operand names are checked explicitly because SelectionField.equals ignores them. For
    // example, two otherwise identical filters whose left operands are named "A" and "B" pass the
    // operand check but fail here. A null operand name on either side is handled by
    // Objects.equals.
    return nullIfEmpty == filter.nullIfEmpty && caseInsensitive == filter.caseInsensitive && ignoreRHS == filter.ignoreRHS &&
            dateIncomplete == filter.dateIncomplete && policyCondition == filter.policyCondition && secureProperty == filter.secureProperty &&
            dynamicUnionOptimizationIncomplete == filter.dynamicUnionOptimizationIncomplete && ignoreEscapingWildCards == filter.ignoreEscapingWildCards &&
            Objects.equals(leftOperand, filter.leftOperand) && Objects.equals(rightOperand, filter.rightOperand) &&
            Objects.equals(leftOperand.getName(), filter.leftOperand.getName()) &&
            Objects.equals(rightOperand.getName(), filter.rightOperand.getName()) &&
            operation == filter.operation && Objects.equals(echoName, filter.echoName) && Objects.equals(logic, filter.logic) &&
            Objects.equals(convertedValue, filter.convertedValue) && Objects.equals(policyClassName, filter.policyClassName) &&
            Objects.equals(runtimeName, filter.runtimeName) && Objects.equals(runtimeValues, filter.runtimeValues) &&
            Objects.equals(actualRuntimeValues, filter.actualRuntimeValues) && runtimeOperation == filter.runtimeOperation;
  }

  @Override
  public int hashCode()
  {
    // The operand names are left out of the hash, which stays consistent with equals: filters that
    // differ only by operand name share a hash but are still unequal.
    return Objects.hash(leftOperand, rightOperand, operation, echoName, logic, nullIfEmpty, caseInsensitive, ignoreRHS, convertedValue,
            dateIncomplete, policyCondition, policyClassName, secureProperty, runtimeName, runtimeValues, actualRuntimeValues, runtimeOperation,
            dynamicUnionOptimizationIncomplete, ignoreEscapingWildCards);
  }
}
