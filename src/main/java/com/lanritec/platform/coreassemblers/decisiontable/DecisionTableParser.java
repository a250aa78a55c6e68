/*
 * Turns a decision table schema into an AST unit that returns the text result of the first
 * matching row. parse first calls fallBack, which rejects features this translation does not
 * handle. It then builds one let statement. Its bindings evaluate each distinct column property
 * once, and its body is an if/else chain with one branch per row and a final default branch. Each
 * row condition ANDs one condition per column. A cell is either compared with the column's bound
 * variable, or its text is substituted into a column property that contains the current-value
 * keyword. bindingVars is written while the bindings are built and read while the row conditions
 * are built, so the bindings must be built first.
 */
package com.lanritec.platform.coreassemblers.decisiontable;

import com.google.common.base.Function;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.codegeneration.ast.ListLocation;
import com.lanritec.platform.codegeneration.ast.ParserException;
import com.lanritec.platform.codegeneration.ast.RuleMetadata;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBinaryOperation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBinding;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBlock;
import com.lanritec.platform.codegeneration.ast.nodes.ASTCallback;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTIf;
import com.lanritec.platform.codegeneration.ast.nodes.ASTReference;
import com.lanritec.platform.codegeneration.ast.nodes.ASTStatement;
import com.lanritec.platform.codegeneration.ast.nodes.ASTTranslatableExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnit;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTBinaryOperationBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTBindingBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTBlockBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTCallbackBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTConstantBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTHelperBuilders;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTIfBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTIfElseBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTLetBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTPageTypeBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTReferenceBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTReturnBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTRuleCallBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTScalarTypeBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTTranslatableExpressionBuilder;
import com.lanritec.platform.codegeneration.ast.types.ASTTypeName;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.coreassemblers.AbstractDecisionParser;
import com.lanritec.platform.coreassemblers.ExpressionTypeResolver;
import com.lanritec.platform.coreassemblers.schema.StaticSchema;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.codehaus.groovy.runtime.InvokerHelper;

public class DecisionTableParser extends AbstractDecisionParser<DecisionTableSchema>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * When the operator part returned by getBreakUpCondition equals this marker (ignoring case), the
   * column's default operator is kept instead of one taken from the cell.
   */
  public static final String NOTFOUND = "NOTFOUND";
  /**
   * A column property containing this text is treated as a template: each cell's text is
   * substituted into it rather than compared with a bound column variable.
   */
  private static final String SUBSTITUTE_KEYWORD = "<current-value>";
  private static final int MAX_NO_COLUMNS = 251;
  /**
   * Default of 251 columns, read in getColumnBindings only when a Configuration was injected.
   */
  private static final EnvironmentSetting<Integer> MAXCOLUMNS = EnvironmentSettings.env("codegeneration/decisionTableMaxColumns", 251, EnvironmentSettings.describe("max number of columns of decision table supported by IL"), new Function[0]);
  /**
   * Maps trimmed column property text to the variable name bound for the first column that used
   * it, so repeated properties share one binding.
   */
  private Map<String, String> bindingVars;
  private ExpressionTypeResolver typeResolver;
  private Configuration config;

  @Inject
  public DecisionTableParser(ExpressionTypeResolver typeResolver, Configuration config)
  {
    bindingVars = new HashMap();
    this.typeResolver = typeResolver;
    this.config = config;
  }

  /**
   * Leaves config null, which makes getColumnBindings use the 251-column default.
   */
  public DecisionTableParser(ExpressionTypeResolver typeResolver) {
    this(typeResolver, null);
  }

  @Override
  public Class getSchemaClass()
  {
    return DecisionTableSchema.class;
  }

  @Override
  public ASTUnit parse(ValueLocation<DecisionTableSchema> schema, RuleMetadata ruleMetadata)
  {
    // Runs before any other schema value is read, so an unsupported table throws
    // UnsupportedOperationException before any AST is built.
    fallBack(schema);
    String appliesToClass = schema.value().getClassName().value();
    String ruleName = schema.value().getRuleName().value();
    String pxObjClass = schema.value().getRuleType().value();
    // The applies-to class and the rule type each become a page type, and the let statement from
    // buildLogic is wrapped in a block.
    return buildDecisionUnit(ruleName, ASTPageTypeBuilder.pageType(appliesToClass), ASTPageTypeBuilder.pageType(pxObjClass), ASTBlockBuilder.block(buildLogic(schema)), ruleMetadata, schema, Collections.emptyList());
  }

  // Throws for the first configured feature that the IL based decision table cannot handle.
  private void fallBack(ValueLocation<DecisionTableSchema> schema)
  {
    String exceptionMsg = "Feature not supported in IL Based Decision Table";
    // Checks run in a fixed order and only the first match is reported, e.g. a table with both
    // evaluate-all-rows and preset properties names only pyEvaluateAllRows.
    if (hasEvaluateAllRows(schema))
    {
      exceptionMsg = String.format("%s : %s", new Object[] { exceptionMsg, "pyEvaluateAllRows" });
    }
    else
    {
      if (hasAllowedToReturnValues(schema))
      {
        exceptionMsg = String.format("%s : %s", new Object[] { exceptionMsg, "pyAllowedToReturnValues" });
      }
      else
      {
        if (isPropertySet(schema))
        {
          exceptionMsg = String.format("%s : %s", new Object[] { exceptionMsg, "pyPropertyColumns" });
        }
        else
        {
          if (hasAllowedValuesPropSet(schema))
          {
            exceptionMsg = String.format("%s : %s", new Object[] { exceptionMsg, "pyAllowedValues" });
          }
          else
          {
            if (hasDefaultActionAsNotReturnOrCallBase(schema))
            {
              exceptionMsg = String.format("%s : %s", new Object[] { exceptionMsg, "pyDefaultAction is not \"return\"" });
            }
            else
            {
              if (hasInitialPropSet(schema))
                exceptionMsg = String.format("%s : %s", new Object[] { exceptionMsg, "Preset Properties feature is not yet supported" });
              else
                if (hasRedirectRule(schema))
                  exceptionMsg = String.format("%s : %s", new Object[] { exceptionMsg, "Redirect for circumstance decision table is not yet supported in IL" });
                else
                  return;
            }
          }
        }
      }
    }
    // The chosen message becomes part of the format string, and the class and rule name are
    // appended, e.g. "...: pyAllowedValues for rule: MyClass MyTable".
    throw new UnsupportedOperationException(String.format(exceptionMsg + " for rule: %s %s", new Object[] { schema.value().getClassName().value(), schema.value().getRuleName().value() }));
  }

  private boolean hasDefaultActionAsNotReturnOrCallBase(ValueLocation<DecisionTableSchema> schema) {
    // A null default action passes, and "return" or "callbase" pass in any case, so only another
    // non-null value such as "continue" triggers the fallback.
    return (schema.value().getDefaultAction().value() != null) && (!"return".equalsIgnoreCase(schema.value().getDefaultAction().value())) && (!"callbase".equalsIgnoreCase(schema.value().getDefaultAction().value()));
  }

  private boolean hasAllowedToReturnValues(ValueLocation<DecisionTableSchema> schema) {
    // Reads the features stored under the "default" key; only "no" in any case triggers the
    // fallback, and any other text passes.
    return "no".equalsIgnoreCase(((DecisionTableSchema.Features)((ValueLocation)((Map)schema.value().getFeatures().value()).get("default")).value()).getAllowedToReturnValues().value());
  }

  private boolean hasEvaluateAllRows(ValueLocation<DecisionTableSchema> schema)
  {
    // Only "yes" in any case counts as evaluating all rows.
    return "yes".equalsIgnoreCase(((DecisionTableSchema.Features)((ValueLocation)((Map)schema.value().getFeatures().value()).get("default")).value()).getEvaluateAllRows().value());
  }

  private boolean hasRedirectRule(ValueLocation<DecisionTableSchema> schema)
  {
    // Only "true" in any case counts as a redirect.
    return "true".equalsIgnoreCase(schema.value().getRedirectRule().value());
  }

  private boolean isPropertySet(ValueLocation<DecisionTableSchema> schema)
  {
    ListLocation<DecisionTableSchema.PropertyColumn> columns = schema.value().getPropertyColumns();
    // A null list or a null property location means no property columns are configured.
    if ((columns.value() == null) || (columns.prop() == null)) {
      return false;
    }
    for (ValueLocation<DecisionTableSchema.PropertyColumn> column : columns.value())
    {
      // One column with a non-empty property is enough to report the feature.
      if (!column.value().getpropertyColumnProperty().value().isEmpty()) {
        return true;
      }
    }
    return false;
  }

  private boolean hasAllowedValuesPropSet(ValueLocation<DecisionTableSchema> schema) {
    // Reports the feature when any allowed-values entry flags an existing property set, or when
    // any of its property sets has a non-empty expression builder, property name or property
    // value.
    if (schema.value().getAllowedValues().value() != null)
      for (ValueLocation allowedValueSchema : (List<ValueLocation<DecisionTableSchema.AllowedValues>>)(List)schema.value().getAllowedValues().value())
      {
        DecisionTableSchema.AllowedValues allowedValue = (DecisionTableSchema.AllowedValues)allowedValueSchema.value();
        if ((allowedValue.getIsAllowedResultsPropSetExist().value() != null) && ("true".equalsIgnoreCase(allowedValue.getIsAllowedResultsPropSetExist().value())))
          return true;
        if (allowedValue.getPropertySet().value() != null)
          for (ValueLocation propertySetSchema : (List<ValueLocation<DecisionTableSchema.PropertySet>>)(List)allowedValue.getPropertySet().value())
          {
            DecisionTableSchema.PropertySet propertySet = (DecisionTableSchema.PropertySet)propertySetSchema.value();
            if ((propertySet.getExpressionBuilder().value() != null) && (!propertySet.getExpressionBuilder().value().isEmpty()))
              return true;
            if ((propertySet.getPropertiesName().value() != null) && (!propertySet.getPropertiesName().value().isEmpty()))
              return true;
            if ((propertySet.getPropertiesValue().value() != null) && (!propertySet.getPropertiesValue().value().isEmpty()))
              return true;
          }
      }
    return false;
  }

  private boolean hasInitialPropSet(ValueLocation<DecisionTableSchema> schema)
  {
    // Reports preset properties as soon as one entry has a property name that is not blank; a null
    // list counts as none.
    ListLocation<DecisionTableSchema.PresetProperty> presetProps = schema.value().getInitialPropSets();
    if (presetProps.value() != null) {
      for (ValueLocation<DecisionTableSchema.PresetProperty> presetProp : presetProps.value())
      {
        if (!StaticSchema.isBlankTextProp((ValueLocation)presetProp.value().getPropertiesName())) {
          return true;
        }
      }
    }
    return false;
  }

  private List<ASTStatement> buildLogic(ValueLocation<DecisionTableSchema> schema) {
    List logic = new ArrayList();

    // Java evaluates arguments left to right, so getColumnBindings fills bindingVars before
    // getLogic reads it.
    logic.add(ASTLetBuilder.let(getColumnBindings(schema), getLogic(schema)));
    return logic;
  }

  // Binds each distinct column property to a variable named after its column index.
  private List<ASTBinding> getColumnBindings(ValueLocation<DecisionTableSchema> schema) {
    // A configured value of zero or less falls back to 251 columns. The config field is null when
    // built through the single-argument constructor, which also falls back to 251 columns.
    int maxColumn = (this.config == null) || (this.config.get(MAXCOLUMNS).intValue() <= 0) ? 251 : this.config.get(MAXCOLUMNS).intValue();
    List<ASTBinding> columnBindings = new ArrayList();
    ListLocation<DecisionTableSchema.Column> columns = schema.value().getColumns();
    // With the default limit, a table of 252 columns throws here before any binding is made.
    if (((List)columns.value()).size() > maxColumn) {
      throw new UnsupportedOperationException(String.format("Falling back as No of column{(%d)} is greater than configured value{(%d)} supported by IL", new Object[] { Integer.valueOf(((List)columns.value()).size()), Integer.valueOf(maxColumn) }));
    }
    for (int i = 0; i < ((List)columns.value()).size(); i++) {
      ValueLocation column = (ValueLocation)((List)columns.value()).get(i);
      // The trimmed property text is both the expression source and the key in bindingVars, so
      // properties that differ only in surrounding spaces share a binding.
      String headerName = ((DecisionTableSchema.Column)column.value()).getProperty().value().trim();
      // The name comes from the column index, so names can skip numbers, e.g. properties A, A, B
      // yield var0 for A and var2 for B.
      String varName = "var" + i;
      // A column whose property is empty or a literal registers Decision-ColumnMustHaveProperty on
      // that column and stops parsing.
      if ((StringUtils.isLiteral(headerName)) || (headerName.isEmpty())) {
        String errMsg = "";
        column.registerError("Decision-ColumnMustHaveProperty", errMsg);
        throw new ParserException(errMsg);
      }

      // Keyword columns get no binding; createRowCondition expands their cells into whole
      // expressions instead.
      if (headerName.contains("<current-value>")) {
        continue;
      }
      ASTTranslatableExpression expr = ASTTranslatableExpressionBuilder.translatableExpression(column, headerName, ASTTypeName.UNKNOWN);

      if (!this.bindingVars.keySet().contains(headerName)) {
        // The column expression is wrapped in a callback whose type the resolver calculates from
        // that expression.
        columnBindings.add(ASTBindingBuilder.bind(varName, ASTCallbackBuilder.callback(column, expr, this.typeResolver.calculateColumnType(expr))));
        this.bindingVars.put(headerName, varName);
      }

    }

    return columnBindings;
  }

  private ASTBlock getLogic(ValueLocation<DecisionTableSchema> schema)
  {
    ListLocation columns = schema.value().getColumns();
    // An empty column list registers an error on the columns location and throws.
    int colSize = ((List)columns.value()).size();
    String msg;
    if (colSize == 0) {
      msg = "Column cannot be null or empty.";
      columns.registerError("", msg);
      throw new ParserException(msg);
    }

    DecisionTableSchema.Column col = (DecisionTableSchema.Column)((ValueLocation)((List)columns.value()).get(0)).value();
    // The row count is taken from the first column's conditions only, and every column and the
    // results list are then indexed by the same row number.
    int rowSize = ((List)col.getConditions().value()).size();
    if (rowSize == 0) {
      msg = "Decision table should have at least 1 row.";
      columns.registerError("", msg);
      throw new ParserException(msg);
    }

    List ifStatements = new ArrayList();
    ASTExpression conditionExpr = null;
    ASTExpression currentCondition = null;
    // For each row, column conditions are folded left to right, e.g. three columns give ((c0 AND
    // c1) AND c2).
    for (int j = 0; j < rowSize; j++)
    {
      for (int i = 0; i < colSize; i++) {
        col = (DecisionTableSchema.Column)((ValueLocation)((List)columns.value()).get(i)).value();
        ListLocation conditions = col.getConditions();
        String colValue = col.getProperty().value().trim();
        // Keyword columns have no entry in bindingVars, but createRowCondition does not use the
        // reference for them.
        ASTReference left = ASTReferenceBuilder.reference(this.bindingVars.get(colValue));
        currentCondition = createRowCondition(col, j, left);

        if (i == 0)
          conditionExpr = currentCondition;
        else
          conditionExpr = ASTBinaryOperationBuilder.binaryOp(conditions, conditionExpr, currentCondition, ASTBinaryOperation.ASTBinaryOperator.AND);
      }
      // Row j returns result j, so a row's position in the results list must match its position in
      // the conditions.
      ASTBlock ifBlock = createResultBlock(schema.value().getResults(), (ValueLocation)((List)schema.value().getResults().value()).get(j));
      ifStatements.add(ASTIfBuilder.astIf(schema.value().getResults(), conditionExpr, ifBlock));
    }

    // The final branch has a null condition and acts as the else: with a callbase default action
    // it calls the base decision table, otherwise it returns the default result.
    if ("callbase".equalsIgnoreCase(schema.value().getDefaultAction().value()))
    {
      ifStatements.add(ASTIfBuilder.astIf(schema.value().getDefaultAction(), null, createBaseDecisionTableCall(schema)));
    }
    else {
      ifStatements.add(ASTIfBuilder.astIf(schema.value().getDefaultResult(), null, createResultBlock(schema.value().getDefaultResult(), schema.value().getDefaultResult())));
    }
    // All branches go into one if/else chain, so only the first row whose condition holds returns
    // a value.
    return new ASTBlock(InvokerHelper.asList(ASTIfElseBuilder.astIfElse(ifStatements)));
  }

  private ASTBlock createBaseDecisionTableCall(ValueLocation<DecisionTableSchema> schema) {
    // The call names this same rule by class and rule name under the Decision aspect, passing the
    // myStepPage and param references, and its value is returned directly.
    return ASTBlockBuilder.block(ASTReturnBuilder.ret(ASTRuleCallBuilder.ruleCall(ASTHelperBuilders.stringMap(ASTHelperBuilders.keyVal("pxObjClass", "Rule-Declare-DecisionTable"), ASTHelperBuilders.keyVal("pyRuleName", schema.value().getRuleName().value()), ASTHelperBuilders.keyVal("pyClassName", schema.value().getClassName().value())), Aspect.Decision, ASTReferenceBuilder.reference("myStepPage"), ASTReferenceBuilder.reference("param"), schema.value().getDefaultAction(), true)));
  }

  private String trimExtraSpaces(String aValue)
  {
    // Null passes through unchanged.
    return aValue != null ? aValue.trim() : aValue;
  }

  private ASTExpression createRowCondition(DecisionTableSchema.Column col, int rowIndex, ASTReference left)
  {
    ASTExpression binaryCondition = null;

    // Converted once per cell, so an unsupported column operator fails even when every cell
    // carries its own operator.
    ASTBinaryOperation.ASTBinaryOperator operator = getOperatorFromColumn(col);
    ListLocation<String> conditions = col.getConditions();
    ValueLocation conditionCell = (ValueLocation)((List)conditions.value()).get(rowIndex);

    // Looks for an OR-condition entry that belongs to this row; it is used only when the main cell
    // is blank.
    int splitCellIndex = isSplitCell(col, rowIndex);

    boolean isSubstituteExpression = col.getProperty().value().trim().contains("<current-value>");

    // A blank cell that was split holds its alternatives as OR conditions.
    if ((StaticSchema.isBlankTextProp(conditionCell)) && (splitCellIndex != -1)) {
      ListLocation<DecisionTableSchema.OrCondition> orConditions = col.getOrConditions();
      DecisionTableSchema.OrCondition orCondition = orConditions.value().get(splitCellIndex).value();

      ListLocation<String> orConditionInner = orCondition.getOrCondition();
      for (int j = 0; j < ((List)orConditionInner.value()).size(); j++) {
        // Blank alternatives are skipped; the rest are folded left to right with OR, e.g.
        // alternatives x, blank, y give (x OR y).
        if (!StaticSchema.isBlankTextProp(orConditionInner.value().get(j))) {
          ASTExpression innerExpression = null;
          if (isSubstituteExpression)
            innerExpression = parseCellExpressionWithSubstituteKeyword(col, (ValueLocation)orConditionInner.value().get(j));
          else {
            innerExpression = parseCellExprAndCreateOperation(left, (ValueLocation)orConditionInner.value().get(j), operator);
          }
          if (binaryCondition == null)
          {
            binaryCondition = innerExpression;
          }
          else
          {
            binaryCondition = ASTBinaryOperationBuilder.binaryOp(conditions, binaryCondition, innerExpression, ASTBinaryOperation.ASTBinaryOperator.OR);
          }
        }
      }
      // When every alternative is blank, the cell places no constraint on the row.
      if (binaryCondition == null) {
        binaryCondition = ASTConstantBuilder.astConstant("true", ILScalar.TRUEFALSE);
      }
    }
    else if (isSubstituteExpression)
    {
      binaryCondition = parseCellExpressionWithSubstituteKeyword(col, (ValueLocation)conditions.value().get(rowIndex));
    }
    else {
      binaryCondition = parseCellExprAndCreateOperation(left, (ValueLocation)conditions.value().get(rowIndex), operator);
    }

    return binaryCondition;
  }

  private ASTExpression parseCellExpressionWithSubstituteKeyword(DecisionTableSchema.Column col, ValueLocation<String> cellExpr)
  {
    // A blank cell yields a true constant, so it places no constraint on the row.
    if (StringUtils.isBlank(cellExpr.value().trim())) {
      return ASTConstantBuilder.astConstant("true", ILScalar.TRUEFALSE, cellExpr);
    }

    // Every occurrence of the keyword is replaced by the cell text, copied literally.
    String expression = col.getProperty().value().trim().replace("<current-value>", cellExpr.value().trim());
    // The substituted text is typed as a true/false expression, e.g. property ".Amount >
    // <current-value>" with cell "100" becomes ".Amount > 100".
    return ASTTranslatableExpressionBuilder.translatableExpression(cellExpr, expression, ASTScalarTypeBuilder.scalarType(ILScalar.TRUEFALSE));
  }

  private ASTBlock createResultBlock(ValueLocation valuelocation, ValueLocation<String> stringValueLocation)
  {
    // The result text is used as an expression source of type TEXT and returned as the branch
    // value.
    return ASTBlockBuilder.block(ASTReturnBuilder.ret(ASTTranslatableExpressionBuilder.translatableExpression(valuelocation, (String)stringValueLocation.value(), ASTTypeName.typeOf("TEXT"))));
  }

  private ASTExpression parseCellExprAndCreateOperation(ASTReference left, ValueLocation<String> conditionCell, ASTBinaryOperation.ASTBinaryOperator operator)
  {
    if (StaticSchema.isBlankTextProp(conditionCell)) {
      // A blank cell always matches.
      return ASTConstantBuilder.astConstant("true", ILScalar.TRUEFALSE);
    }
    // Index 0 of the split holds either an operator or the NOTFOUND marker, and index 1 holds the
    // operand text that becomes the right side.
    String[] breakUpCondition = getBreakUpCondition(trimExtraSpaces(conditionCell.value()));
    // The right operand is a callback whose type the resolver guesses from the cell expression.
    ASTCallback right = getAstCallback(left, ASTTranslatableExpressionBuilder.translatableExpression(conditionCell, breakUpCondition[1], ASTTypeName.UNKNOWN));

    // An operator written in the cell takes precedence over the column's default operator.
    ASTBinaryOperation.ASTBinaryOperator overrideOperator = operator;
    if (!"NOTFOUND".equalsIgnoreCase(breakUpCondition[0]))
    {
      overrideOperator = getAstBinaryOperator(breakUpCondition[0]);
    }

    // Compares the column's bound variable (left) with the cell operand using the chosen operator.
    return ASTBinaryOperationBuilder.binaryOp(conditionCell, left, right, overrideOperator);
  }

  private ASTCallback getAstCallback(ASTReference left, ASTTranslatableExpression cellExpr)
  {
    // The callback carries the left reference with the cell type guessed by the resolver.
    return ASTCallbackBuilder.callback(left, this.typeResolver.guessCellType(cellExpr));
  }

  private ASTBinaryOperation.ASTBinaryOperator getOperatorFromColumn(DecisionTableSchema.Column currentColumn) {
    ValueLocation<String> operator = currentColumn.getDefaultOperator();
    try
    {
      String operatorString = operator.value();
      // getAstBinaryOperator throws UnsupportedOperationException for operator text it does not
      // map.
      return getAstBinaryOperator(operatorString);
    } catch (UnsupportedOperationException e) {
      // Registers the error on the column's default-operator location before rethrowing, so the
      // failure points at that cell.
      operator.registerError("", "Decision Table parser currently does not support the operator: " + ((String)operator.value()));
      throw e;
    }
  }

  // Returns the index of the OR condition entry for the given row, or -1 if the cell is not split.
  public int isSplitCell(DecisionTableSchema.Column col, int rowIndex) {
    int isSplitCell = -1;
    ListLocation<DecisionTableSchema.OrCondition> orConditions = col.getOrConditions();
    if (orConditions.value() != null) {
      int orConditionSize = ((List)orConditions.value()).size();
      // The loop does not stop at a match, so if two entries name the same row the later index
      // wins, e.g. entries for rows 2, 5, 2 return index 2 for row 2.
      for (int i = 0; i < orConditionSize; i++) {
        DecisionTableSchema.OrCondition orCondition = orConditions.value().get(i).value();
        String rowNum = orCondition.getRowNum().value();
        // Entries with a null or empty row number, or a row number of -1, never match.
        if ((rowNum != null) && (!rowNum.isEmpty())) {
          // A row number that is not a valid integer makes Integer.valueOf throw
          // NumberFormatException.
          int nRowRum = Integer.valueOf(rowNum).intValue();
          if ((nRowRum != -1) && (nRowRum == rowIndex))
            isSplitCell = i;
        }
      }
    }
    return isSplitCell;
  }
}
