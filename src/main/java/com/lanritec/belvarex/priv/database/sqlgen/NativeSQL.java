/*
 * Static factory methods that build the model objects an SQL generator works with: projection
 * fields, WHERE and HAVING filters, function calls and their parameters, analytic functions, and
 * insert, update, upsert and value fields. Filters are built in a fixed order: createFilter sets
 * the logic label and operation type first, then the left operand and the runtime name, then the
 * right operand and its runtime values. Left and right operands can be a column string, a
 * Function, a literal, a list of values or a subquery key. The HAVING variants build a plain
 * filter and then set aggregate types on the operands.
 */
package com.lanritec.belvarex.priv.database.sqlgen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AnalyticFunctionType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.priv.database.sqlgen.model.AggregateField;
import com.lanritec.belvarex.priv.database.sqlgen.model.AnalyticFunction;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Function;
import com.lanritec.belvarex.priv.database.sqlgen.model.FunctionParameter;
import com.lanritec.belvarex.priv.database.sqlgen.model.InsertField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.priv.database.sqlgen.model.UpdateField;
import com.lanritec.belvarex.priv.database.sqlgen.model.UpsertField;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.priv.database.sqlgen.model.ValueField;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.List;

/**
 * Class NativeSQL Using this class we can generate SQL using our way (Native Way)
 */
public final class NativeSQL
{
  /**
   * Registered with ModuleVersion when the class is loaded; nothing else in the class reads it.
   */
  private static final String        VERSION         = ModuleVersion.register("$Id: NativeSQL.java 189795 2016-04-28 09:30:06Z jsample $");
  /**
   * Column name given to the placeholder columns built by nullField and nullFieldForSummary.
   */
  private static final String        NULL_COL        = "NULL";
  
  /**
   * Holds only static factories, so it is never instantiated.
   */
  private NativeSQL()
  {
  }
  
  /**
   * The function's reference serves as the field's two constructor arguments and as its column
   * alias, so the projected column is named after the function.
   */
  public static ProjectionField field(Function function)
  {
    ListField f = new ListField(function.getReference(), function.getReference());
    f.setColumnAlias(function.getReference());
    f.setFunction(function);
    return f;
  }
  
  /**
   * Same pattern as the Function variant, but the analytic function's alias is used for the
   * field's name and column alias.
   */
  public static ProjectionField field(AnalyticFunction analyticFunction)
  {
    ListField f = new ListField(analyticFunction.getAnalyticFunctionAlias(), analyticFunction.getAnalyticFunctionAlias());
    f.setColumnAlias(analyticFunction.getAnalyticFunctionAlias());
    f.setAnalyticFunction(analyticFunction);
    return f;
  }
  
  /**
   * The field has an empty first constructor argument and is flagged as a subquery; the prefix is
   * the key that names the subquery.
   */
  public static ProjectionField subQueryField(String label, String prefix)
  {
    ListField f = new ListField("", label);
    f.setSubQuery(true);
    f.setPrefix(prefix);
    return f;
  }
  
  /**
   * Spaces are stripped from the alias, so "Total Amount" becomes "TotalAmount", and a null alias
   * becomes an empty string. The field then gets the fixed sort order 99999 and ascending sort
   * type through populateProjectionField.
   */
  public static ProjectionField field(String prefix, String columnName, String alias)
  {
    final String tempColAlias = alias != null ? alias.replace(" ", "") : "";
    ListField f = new ListField("", tempColAlias);
    f = (ListField) populateProjectionField(f, prefix, columnName, tempColAlias, 99999, SortType.ASC);
    return f;
  }
  
  /**
   * Only the constructor gets the space-stripped alias; setColumnAlias receives the alias as
   * passed. The field is marked LITERAL and gets no sort order or sort type.
   */
  public static ProjectionField literalField(String prefix, String columnName, String alias, ColumnType columnType)
  {
    final String tempColAlias = alias != null ? alias.replace(" ", "") : "";
    ListField f = new ListField("", tempColAlias);
    f.setPrefix(prefix);
    f.setColumnName(columnName);
    f.setColumnAlias(alias);
    f.setColumnType(columnType);
    f.setReferenceType(ReferenceType.LITERAL);
    return f;
  }
  
  public static ProjectionField field(String prefix, String columnName)
  {
    return field(prefix, columnName, "");
  }
  
  /**
   * The aggregate type goes to the constructor and is then set again; the rest is filled like a
   * plain field, with sort order 99999 and ascending sort type. The alias is used without removing
   * spaces.
   */
  public static ProjectionField aggregateField(AggregateType aggregateType, String prefix, String columnName, String alias)
  {
    AggregateField af = new AggregateField("", alias, aggregateType);
    af.setAggregateType(aggregateType);
    af = (AggregateField) populateProjectionField(af, prefix, columnName, alias, 99999, SortType.ASC);
    return af;
  }
  
  /**
   * Returns the same object it was given, which lets callers cast the result back to ListField or
   * AggregateField. The name is overwritten only for a non-null column name, so a null column name
   * leaves the name the constructor set; every other property, prefix included, is set even when
   * null.
   */
  public static ProjectionField populateProjectionField(ProjectionField f, String prefix, String columnName, String alias, int columnIndex, SortType orderByType)
  {
    if (columnName != null)
    {
      f.setName(columnName);
    }
    f.setMappedAlias(alias);
    f.setPrefix(prefix);
    f.setColumnName(columnName);
    f.setColumnAlias(alias);
    f.setSortOrder(columnIndex);
    f.setSortType(orderByType);
    return f;
  }
  
  /**
   * Summary (aggregate) variant of nullField: an AggregateField with no aggregate type whose
   * column name is the NULL constant and which is flagged as a null column.
   */
  public static ProjectionField nullFieldForSummary(ColumnType columnType, String alias)
  {
    AggregateField f = new AggregateField("", alias, null);
    f.setColumnType(columnType);
    f.setColumnAlias(alias);
    f.setColumnName(NULL_COL);
    f.setNullCol(true);
    return f;
  }
  
  /**
   * A ListField of the given type whose column name is the NULL constant, flagged as a null
   * column.
   */
  public static ProjectionField nullField(ColumnType columnType, String alias)
  {
    ListField f = new ListField("", alias);
    f.setColumnType(columnType);
    f.setColumnAlias(alias);
    f.setColumnName(NULL_COL);
    f.setNullCol(true);
    return f;
  }
  
  /**
   * Both operands are functions; each function's name becomes, in turn, the runtime name and a
   * runtime value.
   */
  public static Filter filter(String runtimeLabel, Function leftOperand, OperatorType op, Function rightOperand)
  {
    Filter f = createFilter(runtimeLabel, op);
    populateLeftOperandWithFunction(f, leftOperand);
    populateRightOperandWithFunction(f, rightOperand);
    
    return f;
  }
  
  /**
   * isLiteral is unboxed when it is passed on to populateRightOperand, so a null Boolean throws
   * NullPointerException.
   */
  public static Filter filter(String runtimeLabel, Function leftOperand, OperatorType op, String rightOperand, Boolean isLiteral)
  {
    Filter f = createFilter(runtimeLabel, op);
    populateLeftOperandWithFunction(f, leftOperand);
    populateRightOperand(f, rightOperand, isLiteral);
    
    return f;
  }
  
  public static Filter filter(String runtimeLabel, String leftOperand, OperatorType op, Function rightOperand)
  {
    Filter f = createFilter(runtimeLabel, op);
    populateLeftOperand(f, leftOperand);
    populateRightOperandWithFunction(f, rightOperand);
    
    return f;
  }
  
  /**
   * The array elements become separate runtime values; see populateRightOperandWithMultiValues.
   */
  public static Filter filter(String runtimeLabel, Function leftOperand, OperatorType operation, String[] rightOperand)
  {
    Filter f = createFilter(runtimeLabel, operation);
    populateLeftOperandWithFunction(f, leftOperand);
    populateRightOperandWithMultiValues(f, rightOperand);
    
    return f;
  }
  
  /**
   * A left operand written as "prefix.column" is split and its prefix is quoted; the right operand
   * is split the same way unless it is literal.
   */
  public static Filter filter(String runtimeLabel, String leftOperand, OperatorType op, String rightOperand, Boolean isLiteral)
  {
    Filter f = createFilter(runtimeLabel, op);
    populateLeftOperand(f, leftOperand);
    populateRightOperand(f, rightOperand, isLiteral);
    
    return f;
  }
  
  public static Filter filter(String runtimeLabel, String leftOperand, OperatorType operation, String[] rightOperand)
  {
    Filter f = createFilter(runtimeLabel, operation);
    populateLeftOperand(f, leftOperand);
    populateRightOperandWithMultiValues(f, rightOperand);
    
    return f;
  }
  
  /**
   * The right operand is the subquery registered under the prefix; only the left operand comes
   * from a column string.
   */
  public static Filter subQueryFilter(String runtimeLabel, String leftOperand, OperatorType op, String prefix)
  {
    Filter f = createFilterForRHSSubQuery(runtimeLabel, prefix, op);
    populateLeftOperand(f, leftOperand);
    
    return f;
  }
  
  /**
   * Builds the filter with a non-literal right operand and the left aggregate, then applies the
   * right aggregate type to the right operand.
   */
  public static Filter havingFilter(String runtimeLabel, String leftOperand, OperatorType operation, String rightOperand, AggregateType leftAggregateType, AggregateType rightAggregateType)
  {
    Filter f = havingFilter(runtimeLabel, leftOperand, operation, rightOperand, leftAggregateType, false);
    f.getRightOperand().setAggregateType(rightAggregateType);
    return f;
  }
  
  public static Filter havingFilter(String runtimeLabel, String leftOperand, OperatorType operation, String rightOperand, AggregateType aggregateType)
  {
    return havingFilter(runtimeLabel, leftOperand, operation, rightOperand, aggregateType, false);
  }
  
  /**
   * HAVING filters are ordinary filters whose left operand gets an aggregate type after
   * construction.
   */
  public static Filter havingFilter(String runtimeLabel, String leftOperand, OperatorType operation, String rightOperand, AggregateType aggregateType,
      boolean isLiteral)
  {
    Filter f = filter(runtimeLabel, leftOperand, operation, rightOperand, isLiteral);
    f.getLeftOperand().setAggregateType(aggregateType);
    return f;
  }
  
  /**
   * Sets the left aggregate through the single-aggregate overload, then the right one.
   */
  public static Filter havingFilter(String runtimeLabel, Function leftOperand, OperatorType operation, Function rightOperand, AggregateType leftAggregateType,
      AggregateType rightAggregateType)
  {
    Filter f = havingFilter(runtimeLabel, leftOperand, operation, rightOperand, leftAggregateType);
    f.getRightOperand().setAggregateType(rightAggregateType);
    return f;
  }
  
  public static Filter havingFilter(String runtimeLabel, Function leftOperand, OperatorType operation, Function rightOperand, AggregateType aggregateType)
  {
    Filter f = filter(runtimeLabel, leftOperand, operation, rightOperand);
    f.getLeftOperand().setAggregateType(aggregateType);
    return f;
  }
  
  public static Filter havingFilter(String runtimeLabel, Function leftOperand, OperatorType operation, String rightOperand, AggregateType aggregateType)
  {
    return havingFilter(runtimeLabel, leftOperand, operation, rightOperand, aggregateType, false);
  }
  
  public static Filter havingFilter(String runtimeLabel, Function leftOperand, OperatorType operation, String rightOperand, AggregateType leftAggregateType,
      boolean isLiteral)
  {
    Filter f = filter(runtimeLabel, leftOperand, operation, rightOperand, isLiteral);
    f.getLeftOperand().setAggregateType(leftAggregateType);
    return f;
  }
  
  /**
   * Delegates with isLiteral false, so the right string is treated as a column, then sets the
   * right aggregate.
   */
  public static Filter havingFilter(String runtimeLabel, Function leftOperand, OperatorType operation, String rightOperand, AggregateType leftAggregateType, AggregateType rightAggregateType)
  {
    Filter f = havingFilter(runtimeLabel, leftOperand, operation, rightOperand, leftAggregateType, false);
    f.getRightOperand().setAggregateType(rightAggregateType);
    return f;
  }
  
  /**
   * The right function operand takes the right aggregate after the left aggregate has been set.
   */
  public static Filter havingFilter(String runtimeLabel, String leftOperand, OperatorType operation, Function rightOperand, AggregateType leftAggregateType,
      AggregateType rightAggregateType)
  {
    Filter f = havingFilter(runtimeLabel, leftOperand, operation, rightOperand, leftAggregateType);
    f.getRightOperand().setAggregateType(rightAggregateType);
    return f;
  }
  
  public static Filter havingFilter(String runtimeLabel, String leftOperand, OperatorType operation, Function rightOperand, AggregateType leftAggregateType)
  {
    Filter f = filter(runtimeLabel, leftOperand, operation, rightOperand);
    f.getLeftOperand().setAggregateType(leftAggregateType);
    return f;
  }
  
  /**
   * Subquery filter whose left column gets an aggregate type; the right side stays the subquery
   * named by the prefix.
   */
  public static Filter subQueryHavingFilter(String runtimeLabel, String leftOperand, OperatorType operation, String prefix, AggregateType aggregateType)
  {
    Filter f = subQueryFilter(runtimeLabel, leftOperand, operation, prefix);
    f.getLeftOperand().setAggregateType(aggregateType);
    return f;
  }
  
  /**
   * Same as the String variant, except that the left operand is a function and its name becomes
   * the runtime name.
   */
  public static Filter subQueryHavingFilter(String runtimeLabel, Function leftOperand, OperatorType operation, String prefix, AggregateType aggregateType)
  {
    Filter f = createFilterForRHSSubQuery(runtimeLabel, prefix, operation);
    populateLeftOperandWithFunction(f, leftOperand);
    f.getLeftOperand().setAggregateType(aggregateType);
    return f;
  }
  
  /**
   * No left operand is set; the filter consists of the operator and the subquery key.
   */
  public static Filter filterWithExists(String runtimeLabel, String prefix)
  {
    return createFilterForRHSSubQuery(runtimeLabel, prefix, OperatorType.EXISTS);
  }
  
  public static Filter filterWithNotExists(String runtimeLabel, String prefix)
  {
    return createFilterForRHSSubQuery(runtimeLabel, prefix, OperatorType.NOTEXISTS);
  }
  
  /**
   * Flags the right operand as a subquery and stores the key as its prefix; left-operand setup is
   * left to the caller.
   */
  private static Filter createFilterForRHSSubQuery(String logic, String subQueryKey, OperatorType operatorType)
  {
    Filter f = createFilter(logic, operatorType);
    f.getRightOperand().setSubQuery(true);
    f.getRightOperand().setPrefix(subQueryKey);
    return f;
  }
  
  /**
   * Stores the mapped operation type and also the raw operator as the runtime operation, so
   * operators that share an operation type (EQ and IN, for example) can still be told apart.
   */
  private static Filter createFilter(String logic, OperatorType operatorType)
  {
    Filter f = new Filter();
    f.setLogic(logic);
    f.setOperationType(getOperationTypeFromOperator(operatorType));
    f.setRuntimeOperation(operatorType);
    return f;
  }
  
  /**
   * function must be non-null, because its name is read for the runtime name.
   */
  private static void populateLeftOperandWithFunction(Filter f, Function function)
  {
    f.getLeftOperand().setFunction(function);
    f.setRuntimeName(new Value(function.getName()));
  }
  
  private static void populateRightOperandWithFunction(Filter f, Function function)
  {
    f.getRightOperand().setFunction(function);
    f.addRuntimeValue(new Value(function.getName()));
  }
  
  /**
   * The left operand string must be non-null; the runtime name is the possibly quoted form
   * returned by the prefix split.
   */
  private static void populateLeftOperand(Filter f, String operand)
  {
    String value = populateOperandWithAppropriatePrefix(f.getLeftOperand(), operand, false);
    f.setRuntimeName(new Value(value));
    
  }
  
  /**
   * Literal right operands are stored whole, with an empty prefix, and no column name is set.
   */
  private static void populateRightOperand(Filter f, String operand, boolean isLiteral)
  {
    if (isLiteral)
    {
      f.getRightOperand().setName(operand);
      f.getRightOperand().setPrefix("");
      f.addRuntimeValue(new Value(operand));
      // to deal with start with and end with cases properly
      if (operand.endsWith("%") && !operand.startsWith("%"))
      {
        if (f.getOperationType() == OperationType.NOTCONTAINS)
        {
          f.setOperationType(OperationType.NOTSTARTSWITH);
        }
        else
        {
          f.setOperationType(OperationType.STARTSWITH);
        }
      }
      else if (!operand.endsWith("%") && operand.startsWith("%"))
      {
        if (f.getOperationType() == OperationType.NOTCONTAINS)
        {
          f.setOperationType(OperationType.NOTENDSWITH);
        }
        else
        {
          f.setOperationType(OperationType.ENDSWITH);
        }
      }
    }
    else
    {
      // A non-literal right operand goes through the same split as the left operand.
      String value = populateOperandWithAppropriatePrefix(f.getRightOperand(), operand, isLiteral);
      f.addRuntimeValue(new Value(value));
    }
  }
  
  /**
   * Splits on the first dot. For "t.col": the prefix is "t", the column name is "col", the name is
   * ".col" (the dot is kept) and the returned value is StringUtils.quote("t") + ".col". For "col":
   * the prefix is empty and "col" is used for the name, the column name and the returned value.
   * For ".col": the dot sits at index 0, so the prefix stays empty, the returned value is "col"
   * and the name is ".col".
   */
  private static String populateOperandWithAppropriatePrefix(Filter.SelectionField field, String operand, boolean isLiteral)
  {
    final int index = operand.indexOf('.');
    String opPrefix = "";
    final String opColName = operand.substring(index + 1);
    String value = opColName;
    if (index > 0)
    {
      opPrefix = operand.substring(0, index);
      value = StringUtils.quote(opPrefix) + "." + opColName;
    }
    if (index >= 0)
    {
      field.setName(operand.substring(index));
    }
    else
    {
      field.setName(operand);
    }
    // The column name is set only for non-literal operands, so a literal caller leaves it as it
    // was.
    if (!isLiteral)
    {
      field.setColumnName(opColName);
    }
    field.setPrefix(opPrefix);
    return value;
  }
  
  /**
   * Each array element is added as its own runtime value, in array order. The right operand's
   * reference, composite and name are set from the builder's contents and its prefix is emptied. A
   * null array throws NullPointerException in the loop.
   */
  private static void populateRightOperandWithMultiValues(Filter f, String[] operand)
  {
    final StringBuilder sb = new StringBuilder();
    for (String tempOprnd : operand)
    {
      f.addRuntimeValue(new Value(tempOprnd));
    }
    f.getRightOperand().setReference(sb.toString());
    f.getRightOperand().setComposite(sb.toString());
    f.getRightOperand().setName(sb.toString());
    f.getRightOperand().setPrefix("");
  }
  
  public static FunctionParameter parameter(String value)
  {
    return parameter(value, false);
  }
  
  /**
   * For non-literal values, a dot after the first character splits off a prefix: "t.col" gets
   * prefix "t", while "col" and ".col" get none. Literal values are only marked LITERAL.
   */
  public static FunctionParameter parameter(String value, boolean isLiteral)
  {
    final FunctionParameter fParam = new FunctionParameter(value);
    if (isLiteral)
    {
      fParam.setReferenceType(ReferenceType.LITERAL);
    }
    else
    {
      final int indexOfDot = value.indexOf(".");
      if (indexOfDot > 0)
      {
        fParam.setPrefix(value.substring(0, indexOfDot));
      }
    }
    return fParam;
  }
  
  /**
   * Sets the property type only; no prefix is split off and the reference type is left unchanged.
   */
  public static FunctionParameter parameter(String value, PropertyType propertyType)
  {
    final FunctionParameter fParam = new FunctionParameter(value);
    fParam.setPropertyType(propertyType);
    return fParam;
  }
  
  /**
   * Nests a function as a parameter, with the inner function's name as the parameter value.
   */
  public static FunctionParameter parameter(Function value)
  {
    return new FunctionParameter(value.getName(), value);
  }
  
  /**
   * The alias and the name with "px" prepended go to the Function constructor, and the parameters
   * are appended in the order given. function("UPPER", p) therefore passes "UPPER" and "pxUPPER".
   */
  public static Function function(String qualifiedFunctionName, String alias, FunctionParameter... params)
  {
    final Function function = new Function(alias, "px" + qualifiedFunctionName);
    for (FunctionParameter p : params)
    {
      function.getParameters().add(p);
    }
    return function;
  }
  
  /**
   * Uses the unprefixed name as the alias.
   */
  public static Function function(String qualifiedFunctionName, FunctionParameter... params)
  {
    return function(qualifiedFunctionName, qualifiedFunctionName, params);
  }
  
  /**
   * Unlike the two variants below, this one does not check the name.
   */
  public static InsertField insertField(String name)
  {
    final InsertField insf = new InsertField(name);
    insf.setColumnName(name);
    return insf;
  }
  
  public static InsertField insertFieldWithValue(String name, String value)
  {
    final InsertField insf = new InsertField(assertNotEmpty(name), value);
    insf.setColumnName(name);
    return insf;
  }
  
  public static InsertField insertFieldWithFunction(String name, Function value)
  {
    final InsertField insf = new InsertField(assertNotEmpty(name));
    insf.setColumnName(name);
    insf.setFunction(value);
    return insf;
  }
  
  /**
   * Throws IllegalArgumentException only for null; an empty string is returned unchanged.
   */
  private static String assertNotEmpty(String columnName)
  {
    if (columnName == null)
    {
      throw new IllegalArgumentException("Cannot add empty column name into INSERT field");
    }
    return columnName;
  }
  
  public static UpdateField updateField(String name, String value)
  {
    final UpdateField updf = new UpdateField(name, value);
    updf.setColumnName(name);
    return updf;
  }
  
  /**
   * The value is null because the new value comes from the function.
   */
  public static UpdateField updateFieldWithFunction(String name, Function value)
  {
    final UpdateField updf = new UpdateField(name, null);
    updf.setColumnName(name);
    updf.setFunction(value);
    return updf;
  }
  
  public static AnalyticFunction analyticFunction(String alias, AnalyticFunctionType analyticFunctionType, List<ProjectionField> orderByFieldsList)
  {
    return analyticFunction(alias, analyticFunctionType, null, orderByFieldsList);
  }
  
  /**
   * A null partition list is skipped, but the order-by list is iterated without a check and must
   * be non-null. Fields are copied into the function's own lists in order.
   */
  public static AnalyticFunction analyticFunction(String alias, AnalyticFunctionType analyticFunctionType, List<ProjectionField> partitionByFieldsList,
      List<ProjectionField> orderByFieldsList)
  {
    final AnalyticFunction analyticFunction = new AnalyticFunction(alias, analyticFunctionType);
    if (partitionByFieldsList != null)
    {
      for (ProjectionField lf : partitionByFieldsList)
      {
        analyticFunction.getPartitionFieldsList().add(lf);
      }
    }
    for (ProjectionField lf : orderByFieldsList)
    {
      analyticFunction.getOrderByFieldsList().add(lf);
    }
    return analyticFunction;
  }
  
  public static UpsertField upsertField(String column)
  {
    final UpsertField upsf = new UpsertField(column);
    upsf.setColumnName(column);
    return upsf;
  }
  
  /**
   * The function goes to both the constructor and setFunction.
   */
  public static UpsertField upsertField(String name, Function value)
  {
    final UpsertField upsf = new UpsertField(name, value);
    upsf.setColumnName(name);
    upsf.setFunction(value);
    return upsf;
  }
  
  public static ValueField valueField(String column, String value)
  {
    final ValueField valf = new ValueField(column, value);
    valf.setColumnName(column);
    return valf;
  }
  
  /**
   * Maps a filter operator to the operation type stored on the filter: NOTIN shares NEQ, IN shares
   * EQ, EXISTS shares ISNULL, NOTEXISTS shares ISNOTNULL, LIKE becomes CONTAINS and NOTLIKE
   * becomes NOTCONTAINS. Any operator not listed yields null, and a null operator throws
   * NullPointerException at the switch.
   */
  private static OperationType getOperationTypeFromOperator(OperatorType operator)
  {
    OperationType operationType;
    switch (operator)
    {
      case NEQ:
      case NOTIN:
        operationType = OperationType.NEQ;
        break;
      case GT:
        operationType = OperationType.GT;
        break;
      case GTE:
        operationType = OperationType.GTE;
        break;
      case LT:
        operationType = OperationType.LT;
        break;
      case LTE:
        operationType = OperationType.LTE;
        break;
      case ISNULL:
      case EXISTS:
        operationType = OperationType.ISNULL;
        break;
      case ISNOTNULL:
      case NOTEXISTS:
        operationType = OperationType.ISNOTNULL;
        break;        
      case EQ:
      case IN:
        operationType = OperationType.EQ;
        break;
      case LIKE:
        operationType = OperationType.CONTAINS;
        break;
      case NOTLIKE:
        operationType = OperationType.NOTCONTAINS;
        break;
      case ISTRUE:
        operationType = OperationType.ISTRUE;
        break;
      case ISFALSE:
        operationType = OperationType.ISFALSE;
        break;
      default:
        operationType = null;
    }
    return operationType;
  }
}
