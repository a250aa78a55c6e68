/*
 * Translates a decision-tree rule schema into an AST unit for code generation. parse first rejects
 * unsupported rule features by throwing UnsupportedOperationException, then stores the schema,
 * because the allowed-result lookups read it. It then builds one let block that binds the
 * converted input (paramInputValue) and allowMissingProperty around a chain of if statements made
 * from the logic rows. When the chain does not end in an if/else, a default return is added at the
 * end. Row conditions compare paramInputValue, or free-form text, through ExpressionTypeResolver
 * callbacks. Row actions become nested chains, rule calls, or return statements preceded by traced
 * property assignments bracketed by allMissingProperty calls.
 */
package com.lanritec.platform.coreassemblers.decisiontree;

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
import com.lanritec.platform.codegeneration.ast.nodes.ASTConstant;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTIf;
import com.lanritec.platform.codegeneration.ast.nodes.ASTIfElse;
import com.lanritec.platform.codegeneration.ast.nodes.ASTNullValue;
import com.lanritec.platform.codegeneration.ast.nodes.ASTStatement;
import com.lanritec.platform.codegeneration.ast.nodes.ASTTernaryOperation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTTranslatableExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnaryOperation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnit;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTAssignmentBuilder;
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
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTPlatformFunctionCallBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTReferenceBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTReturnBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTRuleCallBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTTernaryOperationBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTTracePointBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTTranslatableExpressionBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTUnaryOperationBuilder;
import com.lanritec.platform.codegeneration.ast.tracer.LogTraceEventMetaData;
import com.lanritec.platform.codegeneration.ast.types.ASTPageType;
import com.lanritec.platform.codegeneration.ast.types.ASTTypeName;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.functions.PlatformFunction;
import com.lanritec.platform.coreassemblers.AbstractDecisionParser;
import com.lanritec.platform.coreassemblers.ExpressionTypeResolver;
import com.lanritec.platform.coreassemblers.ParserHelper;
import com.lanritec.platform.coreassemblers.schema.StaticSchema;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import static com.lanritec.belvarex.pub.util.StringUtils.isBlank;
import static com.lanritec.belvarex.pub.util.StringUtils.isLiteral;
import static com.lanritec.belvarex.pub.util.StringUtils.isNotBlank;
import static com.lanritec.belvarex.pub.util.StringUtils.unquote;
import static com.lanritec.platform.codegeneration.ast.nodes.builders.ASTBindingBuilder.bind;
import static com.lanritec.platform.codegeneration.ast.nodes.builders.ASTBlockBuilder.block;
import static com.lanritec.platform.codegeneration.ast.nodes.builders.ASTIfBuilder.astIf;
import static com.lanritec.platform.codegeneration.ast.nodes.builders.ASTPlatformFunctionCallBuilder.astPlatformFunctionCallBuilder;
import static com.lanritec.platform.codegeneration.ast.nodes.builders.ASTReferenceBuilder.reference;

/**
 * Holds per-parse state in the schema field and in the allowed-results cache;
 * constructAllowedResults reads the schema field, so it only works once parse has stored it.
 */
public class DecisionTreeParser extends AbstractDecisionParser<DecisionTreeSchema> {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Value of the rule's default action that fallBack rejects before any AST is built.
   */
  public static final String CALLBASE = "CALLBASE";

  /**
   * Action codes matched against a logic row's action in constructIfBlock; a tree call becomes a
   * rule call, while table and map calls become returned expressions.
   */
  public static final String CALL_DECISIONTREE = "CALL DECISIONTREE";

  public static final String CALL_DECISIONTABLE = "CALL DECISIONTABLE";

  public static final String CALL_MAPVALUE = "CALL MAPVALUE";

  public static final String RETURN = "RETURN";

  /**
   * A row with this action ends its level in constructIfs and turns the preceding if into an
   * if/else.
   */
  public static final String OTHERWISE = "OTHERWISE";

  /**
   * A row with this action descends into its nested logic rows, which are built by the same
   * constructIfs recursion.
   */
  public static final String CONTINUE = "CONTINUE";

  /**
   * Handled exactly like RETURN: both build return statements from the row's result and property
   * sets.
   */
  public static final String SET = "SET";

  public static final String YES = "yes";

  public static final String DEFAULT = "default";

  public static final String EMPTY = "";

  /**
   * Expression purpose that marks an additional-return row as a property assignment rather than a
   * plain expression.
   */
  public static final String SET_PROPERTY_VALUE = "setPropertyValue";

  /**
   * Name of the let-bound variable that holds the converted input; every operator comparison built
   * from a row references it as its left side.
   */
  private static final String PARAM_INPUT_VALUE = "paramInputValue";

  /**
   * Default-action value checked only in constructGlobalReturnStatement.
   */
  public static final String TAKEACTION="TAKEACTION";
  /**
   * Supplies the type guessing, rhs pre-processing and assignment validation used below; each of
   * its results is passed into an ASTCallback.
   */
  private ExpressionTypeResolver typeResolver;
  private Configuration config;
  /**
   * Wraps a fixed message and a detail in double quotes as message : detail; fallBack then appends
   * the rule's class and rule name.
   */
  private static final String FORMAT = "\"%s : %s\"";
  /**
   * Set by parse before buildLogic runs; constructAllowedResults reads the allowed values from it.
   */
  private DecisionTreeSchema schema;


  @Inject
  public DecisionTreeParser(ExpressionTypeResolver typeResolver, Configuration config) {
    this.typeResolver = typeResolver;
    this.config = config;
  }

  /**
   * Runs fallBack first so that unsupported rules throw before any state is touched. It then
   * stores the schema, which constructAllowedResults reads during buildLogic. The class name
   * becomes the applies-to page type and the rule type the object-class page type; both go to
   * buildDecisionUnit with the rule name, the logic block, the metadata and an empty list.
   */
  @Override
  public ASTUnit parse(ValueLocation<DecisionTreeSchema> schema, RuleMetadata ruleMetadata) {
    fallBack(schema);
    this.schema = schema.value();
    String appliesToClass = schema.value().getClassName().value();
    // The resolved name is used for the unit, while the unsupported-feature messages in fallBack
    // print the raw rule name field.
    String ruleName =  getRuleName(schema);
    String pxObjClass =  schema.value().getRuleType().value();
    return buildDecisionUnit(
            ruleName,
            ASTPageTypeBuilder.pageType(appliesToClass),
            ASTPageTypeBuilder.pageType(pxObjClass),
            buildLogic(schema),
            ruleMetadata, schema ,
            Collections.emptyList());
  }

  /**
   * Falls back to the decision tree name when the rule name is null or empty.
   */
  public String getRuleName(final ValueLocation<DecisionTreeSchema> schema) {
    if(schema.value().getRuleName().value() == null || schema.value().getRuleName().value().isEmpty()) {
      return  schema.value().getDecisionTreeName().value();
    }
    else {
      return schema.value().getRuleName().value();
    }
  }

  /**
   * Wraps the whole condition chain in one let, so paramInputValue and allowMissingProperty are in
   * scope for every condition and property-set bracket. allowMissingProperty keeps the caller's
   * param.AllowMissingProperties value, so the brackets in return statements can restore it after
   * forcing it to false.
   */
  private ASTBlock buildLogic(ValueLocation<DecisionTreeSchema> schema) {
    //bindings
    ASTBinding paramInputValueBinding = getDecisionTreeInputBinding(schema);
    ASTBinding allowMissingProperty = bind(
            "allowMissingProperty",
            ASTTranslatableExpressionBuilder.translatableExpression(schema, "param.AllowMissingProperties", ASTTypeName.typeOf("BOOLEAN"))
    );

    //logic
    List<ASTStatement> astIfs = constructIfs(schema,schema.value().getLogic());
    // Applied only to this top-level list; nested lists built for CONTINUE rows get no default
    // return of their own. Example: rows If A, OTHERWISE R become one IfElse(A, R) with nothing
    // appended, while rows If A, If B become If A, If B and then the global return.
    astIfs =  addDefaultOtherwiseIfNotPrecededByOtherwise(astIfs, schema);
    return ASTBlockBuilder
            .block(ASTLetBuilder.let(Arrays.asList(paramInputValueBinding, allowMissingProperty), block(astIfs)));
  }

  /**
   * Mutates and returns the list it receives; constructIfs always hands back its own ArrayList, so
   * addAll is allowed here.
   */
  private List<ASTStatement> addDefaultOtherwiseIfNotPrecededByOtherwise(List<ASTStatement> ifs, ValueLocation<DecisionTreeSchema> schema) {
    // Only a trailing ASTIfElse counts as covering every case; a trailing bare else block from an
    // OTHERWISE with no preceding condition still gets the global return appended after it.
    if (ifs.isEmpty() || !(ifs.get(ifs.size() - 1) instanceof ASTIfElse)) {
      //An empty list or a list with no all encompassing otherwise will get
      //default otherwise added.
      List<ASTStatement> otherwiseStmt = constructGlobalReturnStatement(schema.value());
      ifs.addAll(otherwiseStmt);
    }
    return ifs;
  }

    /**
     * Builds paramInputValue: when param.DecisionTreeInput is blank or "none", a default is used;
     * otherwise the input converted by type. With a default property configured, that property's
     * expression is the fallback instead of a typed constant.
     */
    private ASTBinding getDecisionTreeInputBinding(ValueLocation<DecisionTreeSchema> schema) {
        // Only the branch without a default property reads the input type; there it selects both
        // the conversion and the fallback constant.
        String inputType = schema.value().getInputType().value();
        ASTTernaryOperation ternaryOperation = null;
        // Built once and shared by whichever ternary is chosen below; when it is true the ternary
        // takes its fallback arm.
        ASTBinaryOperation ternaryCondition = getInitialCondition(schema);
        // With a default property, the true arm is the property expression itself. The false arm
        // is a callback built from the same property expression and the resolver's type guess for
        // param.DecisionTreeInput, so the declared input type plays no part.
        if (isDefaultPropertyPresent(schema)) {
            ASTTranslatableExpression defaultPropertyExpr = getEvaluateConfigDefaultPropertyExpression(schema);
            ASTCallback decisionTreeInputCallBck = ASTCallbackBuilder.callback(
                    defaultPropertyExpr,
                    typeResolver.guessDecisionTreeInputType(
                            ASTTranslatableExpressionBuilder.translatableExpression(schema, "param.DecisionTreeInput", ASTTypeName.UNKNOWN)
                    )
            );
            ASTTernaryOperation nestedTernaryOperation =
                    ASTTernaryOperationBuilder.ternaryOp(
                            schema.value().getDefaultProperty(),
                            ternaryCondition,
                            defaultPropertyExpr,
                            decisionTreeInputCallBck,
                            ASTTypeName.UNKNOWN
                    );
            ternaryOperation = nestedTernaryOperation;
        } else {
            // DateTime and Date inputs arrive as text and are parsed; other types use the
            // parameter directly with the declared type.
            switch (inputType) {
                // Example: a DateTime input given as text becomes the parsed value, while a blank
                // input yields the decimal constant 0 from getDefaultValueForType.
                case "DateTime": {
                    ternaryOperation =
                            ASTTernaryOperationBuilder.ternaryOp(
                                    schema,
                                    ternaryCondition,
                                    getDefaultValueForType(inputType),
                                    astPlatformFunctionCallBuilder(
                                            PlatformFunction.FUAUTIL_parseStringAsDateTime_decimal,
                                            Arrays.asList(reference("pega"), ASTTranslatableExpressionBuilder.translatableExpression(schema, "param.DecisionTreeInput", ASTTypeName.typeOf("TEXT")))
                                    ),
                                    ASTTypeName.typeOf(inputType)
                            );
                    break;
                }
                case "Date": {
                    ternaryOperation =
                            ASTTernaryOperationBuilder.ternaryOp(
                                    schema,
                                    ternaryCondition,
                                    getDefaultValueForType(inputType),
                                    astPlatformFunctionCallBuilder(
                                            PlatformFunction.FUAUTIL_parseStringAsDate_decimal,
                                            Arrays.asList(reference("pega"), ASTTranslatableExpressionBuilder.translatableExpression(schema, "param.DecisionTreeInput", ASTTypeName.typeOf("TEXT")))
                                    ),
                                    ASTTypeName.typeOf(inputType)
                            );
                    break;
                }
                // Any other type reads param.DecisionTreeInput directly, typed as the declared
                // input type; for a type getDefaultValueForType does not list, the fallback is
                // empty text.
                default: {
                    ternaryOperation =
                            ASTTernaryOperationBuilder.ternaryOp(
                                    schema,
                                    ternaryCondition,
                                    getDefaultValueForType(inputType),
                                    ASTTranslatableExpressionBuilder.translatableExpression(schema, "param.DecisionTreeInput", ASTTypeName.typeOf(inputType)),
                                    ASTTypeName.typeOf(inputType)
                            );
                }
            }
        }
        return ASTBindingBuilder.bind(
                PARAM_INPUT_VALUE,
                ternaryOperation
        );
    }

    /**
     * True when param.DecisionTreeInput is blank or equals "none"; this selects the fallback
     * branch of the ternary.
     */
    private ASTBinaryOperation getInitialCondition(ValueLocation<DecisionTreeSchema> schema) {
        // Negating isNotBlank gives the blank test; both checks read the parameter as TEXT,
        // whatever the declared input type.
        ASTUnaryOperation emptyCheck = ASTUnaryOperationBuilder.unaryOp(
                schema,
                ASTPlatformFunctionCallBuilder.astPlatformFunctionCallBuilder(
                        PlatformFunction.STRINGUTILS_isNotBlank,
                        Collections.singletonList(ASTTranslatableExpressionBuilder.translatableExpression(
                                schema,
                                "param.DecisionTreeInput",
                                ASTTypeName.typeOf("TEXT")
                        ))
                ),
                ASTUnaryOperation.ASTUnaryOperator.NOT
        );
        ASTBinaryOperation noneCheck = ASTBinaryOperationBuilder.binaryOp(
                schema,
                ASTTranslatableExpressionBuilder.translatableExpression(
                        schema,
                        "param.DecisionTreeInput",
                        ASTTypeName.typeOf("TEXT")
                ),
                ASTTranslatableExpressionBuilder.translatableExpression(
                        schema,
                        "\"none\"",
                        ASTTypeName.typeOf("TEXT")
                ),
                ASTBinaryOperation.ASTBinaryOperator.EQUAL
        );
        // Example: input "" makes isNotBlank false, its negation true, so the OR is true and the
        // fallback is used; input 42 gives false for both sides, so the converted input is used.
        return ASTBinaryOperationBuilder.binaryOp(
                schema,
                emptyCheck,
                noneCheck,
                ASTBinaryOperation.ASTBinaryOperator.OR
        );
    }

    
    
    /**
     * Builds one statement per row at a single level and recurses through constructIfBlock for
     * CONTINUE rows, so the nesting of the generated ifs mirrors the nesting of the logic rows.
     */
    private List<ASTStatement> constructIfs(ValueLocation<DecisionTreeSchema> schema, ListLocation<DecisionTreeSchema.Logic> logicList ) {
        List<ASTStatement> astIfs = new ArrayList<>();
        for (ValueLocation<DecisionTreeSchema.Logic> logic : logicList.value()) {
            // Rows after an OTHERWISE at the same level are never reached, so an EVALUATE action
            // there is not checked.
            fallbackForUnsupportedConfigAtAnyLevel(logic,schema);
            if (isOtherwise(logic)) {
            	// The else body uses the OTHERWISE row's own result and property sets, so it goes
            	// through the same allowed-result check as any other return.
            	ASTBlock elseBlock = block(constructReturnStatement(logic.value().getResult(),logic.value().getPyPropertySets()));
                astIfs.add(convertLastIfAndOtherwiseToIfElse(astIfs, logic.value().getResult(), elseBlock));
                // Returning here drops every entry after the first OTHERWISE at this level, and
                // leaves an ASTIfElse or a block as the last statement, which stops the default
                // otherwise from being appended.
                return astIfs;
            }
            else{
           	 // The condition and the block both come from the same row, and the row's location is
           	 // attached to the if.
           	 astIfs.add(ASTIfBuilder.astIf(logic,createConditionExpression(schema, logic), constructIfBlock(schema, logic)));
           }
        }
        return astIfs;
    }

    /**
     * If otherwise was used to create an 'Else' block, check if there exists a preceding IF block,
     * if yes, pop this IF block and convert them into an IFELSE block.
     */
    private ASTStatement convertLastIfAndOtherwiseToIfElse(List<ASTStatement> astIfs, ValueLocation<String> elseBlockValueLocation, ASTBlock elseBlock) {
        // Example: the list If A, If B followed by OTHERWISE R becomes If A, IfElse(If B, else R);
        // only the last if is paired, and A stays a separate if before it.
        if (!astIfs.isEmpty()) {
            // The preceding entry is assumed to be an ASTIf; an earlier OTHERWISE always returns
            // from constructIfs, so an ASTIfElse or bare block never precedes another OTHERWISE in
            // the same list.
            ASTIf lastIf = (ASTIf) astIfs.remove(astIfs.size() - 1);
            return ASTIfElseBuilder.astIfElse(
                    Arrays.asList(lastIf, astIf(elseBlockValueLocation, null, elseBlock))
            );
        } else {
            return elseBlock;
        }
    }

    /**
     * The left side is always a reference to paramInputValue, but only the LocalEvaluateProperty
     * path and partial free-form comparisons use it.
     */
    private ASTExpression createConditionExpression(ValueLocation<DecisionTreeSchema> schema, ValueLocation<DecisionTreeSchema.Logic> logic) {
        ValueLocation<String> expression = logic.value().getExpression();
        ASTExpression left = reference(PARAM_INPUT_VALUE);
        ASTExpression conditionExpression;
        // Normalises "@When (" with any spaces to "@when(" so later checks see one spelling; only
        // the normalised text is used for the non-free-form branches.
        String expressionValue = expression.value().replaceAll("@When[ ]*\\(","@when(");
        // Expressions starting with "@" are passed through as written, whatever their purpose.
        if (!expressionValue.startsWith("@")) {
            // processFreeFormExpression receives the raw expression location, so its checks and
            // splits run on the text as written.
            if ("1FreeFormExpressionBoolean".equals(logic.value().getExpressionPurpose().value())) {
               conditionExpression = processFreeFormExpression(schema, logic, expression, left);
            } else if ("LocalEvaluateProperty".equals(logic.value().getExpressionPurpose().value())) {
                // getBreakUpCondition yields the operator in slot 0 and the right side in slot 1;
                // the row text supplies no left side, since paramInputValue fills that role.
                String[] operatorAndExpression = getBreakUpCondition(expressionValue);
                String operator = operatorAndExpression[0];
                String rhs = operatorAndExpression[1];
                conditionExpression = getLocalEvaluateCondition(schema, expression, left, rhs, operator);
            }
            else{
             // Any other purpose emits the normalised text as an untyped condition.
             conditionExpression = ASTTranslatableExpressionBuilder.translatableExpression(expression, expressionValue, ASTTypeName.UNKNOWN);
            }
        } else {
            conditionExpression = ASTTranslatableExpressionBuilder.translatableExpression(expression, expressionValue, ASTTypeName.UNKNOWN);
        }
        return conditionExpression;
    }

    /**
     * Every action except CONTINUE yields a block that ends in a return; the CONTINUE block is the
     * nested if chain.
     */
    private ASTBlock constructIfBlock(ValueLocation<DecisionTreeSchema> schema, ValueLocation<DecisionTreeSchema.Logic> logic) {
        ASTBlock ifBlock;
        String action = logic.value().getAction().value();
        // Actions not listed here fail the parse with UnsupportedOperationException.
        switch (action) {
            case CONTINUE: {
                ifBlock = constructNestedIfBlock(schema,logic.value().getNestedLogic());
                break;
            }
            case CALL_DECISIONTREE: {
                // The called rule is looked up as a decision tree in this tree's own class, named
                // by the row's result.
                ifBlock = constructCallBlock(logic, "Rule-Declare-DecisionTree", schema.value().getClassName().value());
                break;
            }
            // Table and map calls are emitted as expressions with the result text inserted
            // verbatim as the rule name argument.
            case CALL_DECISIONTABLE:
                // Unlike RETURN and SET rows, these returns skip the allowed-result check and add
                // no property sets.
                ifBlock = block(ASTReturnBuilder.ret(
                        ASTTranslatableExpressionBuilder.translatableExpression(logic, "@(Pega-RULES:DecisionTable).ObtainValue(tools, myStepPage, " + logic.value().getResult().value() + ")", ASTTypeName.UNKNOWN)
                ));
                break;
            case CALL_MAPVALUE:
                ifBlock = block(ASTReturnBuilder.ret(
                        ASTTranslatableExpressionBuilder.translatableExpression(logic, "@(Pega-RULES:Map).ObtainValuePair(tools, myStepPage, " + logic.value().getResult().value() + ", \"\", \"\")", ASTTypeName.UNKNOWN)
                ));
                break;
            // Both go through constructReturnStatement, so the result is checked against the
            // allowed values and can fail the parse.
            case RETURN:
            case SET:
                ifBlock = block(constructReturnStatement(logic.value().getResult(),logic.value().getPyPropertySets()));
                break;
            default: {
                //We fallback from parsing this rule in il if we see an unsupported case
                throw new UnsupportedOperationException(String.format("Unsupported action %s", action));
            }
        }
        return ifBlock;
    }

    /**
     * This method constructs the return statement that is used when none of the
     * branches of the decision tree returned a result.
     */
    private List<ASTStatement> constructGlobalReturnStatement(DecisionTreeSchema schema) {
			String defaultAction=schema.getDefaultAction().value();
         // TAKEACTION returns empty text after running the rule-level property sets, ignoring the
         // default return value.
         if( defaultAction!=null && defaultAction.equals(TAKEACTION)) {
        	 return constructReturnStatement(null,schema.getPropertySets());
        	 
         }
        // Otherwise the default return goes through the same allowed-result check as row results,
        // so a default return outside the allowed values fails the parse.
        return constructReturnStatement(schema.getDefaultReturn(),schema.getPropertySets());
    }

    /**
     * Assign default values to UDI input types.
     */
    private ASTConstant getDefaultValueForType(String type) {
        // Example: Integer gives 0 typed INTEGER, Boolean gives false, and an unlisted type such
        // as Text gives empty text.
        switch (type) {
            case "Date":
            case "DateTime":
            case "Decimal": {
                return ASTConstantBuilder.astConstant("0", ILScalar.DECIMAL);
            }
            case "Boolean": {
                return ASTConstantBuilder.astConstant("false", ILScalar.TRUEFALSE);
            }
            case "Integer": {
                return ASTConstantBuilder.astConstant("0", ILScalar.INTEGER);
            }
            case "Double": {
                return ASTConstantBuilder.astConstant("0", ILScalar.DOUBLE);
            }
            default: {
                return ASTConstantBuilder.astConstant("", ILScalar.TEXT);
            }
        }
    }

    /**
     * Order matters: allowed-result property sets, then additional actions, then the return itself
     * as the final statement.
     */
    private List<ASTStatement> constructReturnStatement(ValueLocation<String> returnValue,ListLocation<DecisionTreeSchema.AdditionalReturnAction> additionalReturnActions) {

        // Example: a result that matches an allowed row with one property set, plus one additional
        // expression row, gives allMissingProperty(false), the traced assignment,
        // allMissingProperty(allowMissingProperty), the expression, then the return.
        List<ASTStatement> returnStatements = new ArrayList<>();

        // Empty for a blank result or when no allowed values are configured; throws
        // ParserException when the result matches no allowed value.
        List<ASTStatement> allowedResultsStatements = constructAllowedResults(returnValue);
        returnStatements.addAll(allowedResultsStatements);
        constructAdditionalReturnAction(additionalReturnActions, returnStatements);

        ASTStatement defaultOtherwiseStmt;
        // A null or empty return value returns empty text instead of an expression.
        if(returnValue == null || returnValue.value() == null || returnValue.value().isEmpty()){
            defaultOtherwiseStmt =
                    ASTReturnBuilder.ret(
                            ASTConstantBuilder.astConstant("", ILScalar.TEXT, returnValue)
                    );
        }else {
            // A non-empty result is emitted as its source text typed TEXT, so a quoted literal or
            // an expression is kept as written.
            ASTTranslatableExpression defaultExp =  ASTTranslatableExpressionBuilder.translatableExpression(returnValue, returnValue.value(), ASTTypeName.typeOf("TEXT"));
            defaultOtherwiseStmt = ASTReturnBuilder.ret(defaultExp);

        }
        returnStatements.add(defaultOtherwiseStmt);
        return returnStatements;
    }

    // Caches the statements built per return value, so the same AST is reused
    // when the same return value occurs again.
    Map<String, List<ASTStatement>> allowedResultsASTMapping = new HashMap<>();

    /**
     * Checks run in order: blank result, no allowed values, cache hit, every allowed value blank;
     * only then are rows scanned. The cache key is the raw result text, so a quoted Gold and a
     * bare Gold are cached separately even though both match the same row.
     */
    private List<ASTStatement> constructAllowedResults(ValueLocation<String> returnValue) {
        if (returnValue == null || isBlank(returnValue.value())) {
            return Collections.emptyList();
        }
        if (schema.getAllowedValues().value() == null || schema.getAllowedValues().value().isEmpty()) {
            return Collections.emptyList();
        } else if (allowedResultsASTMapping.containsKey(returnValue.value())) {
            return allowedResultsASTMapping.get(returnValue.value());
        } else if (areAllAllowedValuesEmpty(schema.getAllowedValues().value())) {
            return Collections.emptyList();
        }else{
            List<ASTStatement> returnStatements = new ArrayList<>();
            // Every matching row contributes, not just the first, so duplicate allowed values add
            // their property sets in row order.
            boolean hasMatchFound = false;
            List<ValueLocation<DecisionTreeSchema.AllowedValues>> allowedValues = schema.getAllowedValues().value();
            for (ValueLocation<DecisionTreeSchema.AllowedValues> allowedValue : allowedValues) {
                if (StringUtils.isNotBlank(returnValue.value()) && compareByUnquoting(returnValue, allowedValue.value().getAllowedValue())) {
                    hasMatchFound = true;
                    propertySetForAllowedResultRow(returnStatements, allowedValue);
                }
            }
            // A return value that matches no allowed value fails the whole parse rather than
            // returning without property sets.
            if (hasMatchFound) {
                // Only successful lookups are cached; an unmatched result is scanned again and
                // throws each time.
                allowedResultsASTMapping.put(returnValue.value(), returnStatements);
                return returnStatements;
            } else {
                //The return value is not one of the allowed values
                throw new ParserException(String.format("Invalid Return Value: %s", returnValue.value()));
            }
        }
    }
    /**
     * Property sets are wrapped so missing properties are disallowed while assigning, then the
     * setting is restored from allowMissingProperty; the wrapping is added only when at least one
     * property is actually set. Blank names and pyTempPlaceHolder are skipped.
     */
    private void propertySetForAllowedResultRow(List<ASTStatement> returnStatements, ValueLocation<DecisionTreeSchema.AllowedValues> allowedValue) {
        // Tracks whether the opening bracket was emitted, so a row whose names are all blank or
        // the placeholder emits nothing at all.
        boolean hasAllowedResultSet = false;
        ListLocation<DecisionTreeSchema.PropertySet> propertySets = allowedValue.value().getPropertySet();
        // A row with no property-set list contributes nothing.
        if (propertySets.value() == null) {
            return;
        }
        // Example: names "", pyTempPlaceHolder and .Tier emit allMissingProperty(false), one
        // traced assignment of .Tier, then allMissingProperty(allowMissingProperty).
        for (ValueLocation<DecisionTreeSchema.PropertySet> propertySet : propertySets.value()) {
            String name = propertySet.value().getPropertiesName().value();
            String value = propertySet.value().getPropertiesValue().value();
            if (!StringUtils.isBlank(name) && !name.equals("pyTempPlaceHolder")) {
                if (!hasAllowedResultSet) {
                    returnStatements.add(
                            ASTPlatformFunctionCallBuilder.astPlatformFunctionCallBuilder(
                                    PlatformFunction.DECLARATIVERULE_allMissingProperty,
                                    Collections.singletonList(
                                            ASTConstantBuilder.astConstant("false", ILScalar.TRUEFALSE)
                                    )
                            )
                    );
                    hasAllowedResultSet = true;
                }
                // Each assignment is traced with "name = value", value unquoted for display.
                LogTraceEventMetaData<ASTStatement> traceMetadata = getTracerMetaData(name, StringUtils.unquoteWithEscapeCheck(value));
                // The trace point wraps the assignment callback and is located at the property
                // name.
                ASTStatement logTrace = ASTTracePointBuilder.tracePoint(propertySet.value().getPropertiesName(),
                		(constructAssignment(propertySet.value().getPropertiesName(), name,propertySet.value().getPropertiesValue(), value)), traceMetadata);
                returnStatements.add(logTrace);
            }
        }
        if (hasAllowedResultSet) {
            returnStatements.add(
                    ASTPlatformFunctionCallBuilder.astPlatformFunctionCallBuilder(
                            PlatformFunction.DECLARATIVERULE_allMissingProperty,
                            Collections.singletonList(
                                    reference("allowMissingProperty")
                            )
                    )
            );
        }
    }
    /**
     * Packs eleven arguments for the trace call in a fixed order: runtime, event type, event name,
     * empty status, the tracer, the name = value text, the step method, a false stack-trace flag,
     * step page, param, and null for optional parameters.
     */
    private LogTraceEventMetaData<ASTStatement> getTracerMetaData(String name, String value) {
        LogTraceEventMetaData<ASTStatement> traceMetadata = new LogTraceEventMetaData<>();
        ASTStatement eventType = ASTConstantBuilder.astConstant("Declare DecisionTree", ILScalar.TEXT);
        ASTStatement eventName = ASTConstantBuilder.astConstant("Allowed Value", ILScalar.TEXT);
        ASTStatement status = ASTConstantBuilder.astConstant("", ILScalar.TEXT);
        ASTStatement tracerInfo = ASTReferenceBuilder.reference("ruleTracer");
        ASTStatement classInstanceName = ASTConstantBuilder.astConstant(name + " = " + value, ILScalar.TEXT);
        ASTStatement stepMethodName = ASTConstantBuilder.astConstant("Property-Set", ILScalar.TEXT);
        ASTStatement stacktrace = ASTConstantBuilder.astConstant("false", ILScalar.TRUEFALSE);
        ASTStatement stepPage = ASTReferenceBuilder.reference("myStepPage");
        ASTStatement param = ASTReferenceBuilder.reference("param");
        ASTStatement optionalParameters = ASTNullValue.NULL;
        traceMetadata.setTracingArgs(ASTReferenceBuilder.reference("runtime"), eventType, eventName, status, tracerInfo, classInstanceName, stepMethodName, stacktrace, stepPage, param, optionalParameters);
        return traceMetadata;
    }

    /**
     * Returns true for an empty list, but callers only reach it with a non-empty list.
     */
    private boolean areAllAllowedValuesEmpty(List<ValueLocation<DecisionTreeSchema.AllowedValues>> values) {
        for (ValueLocation<DecisionTreeSchema.AllowedValues> allowedValue : values) {
            if (StringUtils.isNotBlank(allowedValue.value().getAllowedValue().value())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Handles a free-form row in four ways: empty text, a when call, a parenthesised expression,
     * or an operator comparison split by the helpers below.
     */
    private ASTExpression processFreeFormExpression(ValueLocation<DecisionTreeSchema> schema, ValueLocation<DecisionTreeSchema.Logic> logic, ValueLocation<String> expression, ASTExpression left) {
        // An empty free-form condition always matches.
        if (expression.value().isEmpty()) {
            return ASTConstantBuilder.astConstant("true", ILScalar.TRUEFALSE);
        }else if(expression.value().toLowerCase().startsWith("@when(")){
            // Uses the raw expression, not the normalised one, so "@When (" spellings are kept as
            // written.
            return ASTTranslatableExpressionBuilder.translatableExpression(logic.value().getExpression(), logic.value().getExpression().value(), ASTTypeName.UNKNOWN);
        }
        else if(expression.value().startsWith("(")){
            // A parenthesised expression is evaluated as a boolean and compared with true.
            return ASTTranslatableExpressionBuilder.translatableExpression(expression, "@(Pega-RULES:ExpressionEvaluators).compareTwoValues(true, \"=\", " + expression.value() + ")", ASTTypeName.UNKNOWN);
        }else{
            String[] operatorAndExpression = getBreakUpCondition(expression.value());
            String operator = operatorAndExpression[0];
            String rhs = operatorAndExpression[1];
            String lhs = "";
            boolean isPartialComparison = true;
            // NOTFOUND from the partial split means no leading operator; the full comparison split
            // is tried, and only if it yields anything besides blank/NOTFOUND/blank is the
            // expression treated as a complete "lhs op rhs" comparison.
            if (operator.equals("NOTFOUND")) {
                operator = "==";
                // Example: .Age > 18 has no leading operator, so breakUpComparison is tried; if it
                // splits into .Age, > and 18, the row becomes a full comparison.
                String[] conditionOperatorArray = ParserHelper.breakUpComparison(expression.value(), ParserHelper.defaultPredicate);
                // When all three parts are blank/NOTFOUND/blank, the expression is compared with
                // "==" against the input value, as for a bare value.
                if (!conditionOperatorArray[0].equals("") || !conditionOperatorArray[1].equals("NOTFOUND") || !conditionOperatorArray[2].equals("")) {
                    lhs = conditionOperatorArray[0];
                    operator = conditionOperatorArray[1];
                    rhs = conditionOperatorArray[2];
                    isPartialComparison = false;
                }
            }
            // Partial comparisons reuse getLocalEvaluateCondition with paramInputValue on the
            // left. Full comparisons ignore paramInputValue and let the resolver build the whole
            // lhs-operator-rhs expression, with the left text as the callback target.
            if (isPartialComparison) {
                return getLocalEvaluateCondition(schema, expression, left, rhs, operator);
            } else {
                ASTCallback callBackForLeft = ASTCallbackBuilder.callback(expression,
                        typeResolver.preProcessingRHSAndFormCompleteExpressionWithLHS(expression, lhs, operator, rhs),
                        ASTTranslatableExpressionBuilder.translatableExpression(expression, lhs, ASTTypeName.UNKNOWN));
                return callBackForLeft;
            }
        }
    }

    /**
     * Returns paramInputValue compared with the right side through the operator mapped by
     * getAstBinaryOperator. The right side is a callback holding the pre-processed rhs text,
     * adapted with adoptToBiFunction; the flag passed is true only when a default property is
     * configured.
     */
    private ASTBinaryOperation getLocalEvaluateCondition(ValueLocation<DecisionTreeSchema> schema, ValueLocation<String> expression, ASTExpression left, String rhs, String operator) {
        //Rejoin a "<>" operator whose ">" ended up at the start of a non-literal right hand side
        if (operator.length() == 1 && operator.charAt(0) == '<' && rhs.charAt(0) == '>' && !isLiteral(rhs.substring(1))) {
            operator = "<>";
            rhs = rhs.substring(1);
        }
        ASTTranslatableExpression right = ASTTranslatableExpressionBuilder.translatableExpression(expression, rhs, ASTTypeName.UNKNOWN);
        ASTCallback rhsCallback;
        // With a default property the right side is resolved against that property's expression;
        // without one, against paramInputValue.
        if (isDefaultPropertyPresent(schema)) {
            // Both branches keep paramInputValue as the binary operation's left operand; only the
            // callback's target changes.
            rhsCallback = ASTCallbackBuilder.callback(expression, typeResolver.adoptToBiFunction(typeResolver.preProcessing(right), true), getEvaluateConfigDefaultPropertyExpression(schema));
        } else {
            rhsCallback = ASTCallbackBuilder.callback(expression, typeResolver.adoptToBiFunction(typeResolver.preProcessing(right), false), left);
        }
        return ASTBinaryOperationBuilder.binaryOp(expression, left, rhsCallback, getAstBinaryOperator(operator));
    }

    private boolean isDefaultPropertyPresent(ValueLocation<DecisionTreeSchema> schema) {
        return !isBlank(schema.value().getDefaultProperty().value());
    }

    private boolean isOtherwise(ValueLocation<DecisionTreeSchema.Logic> logic) {
        return OTHERWISE.equals(logic.value().getAction().value());
    }

    /**
     * Recursion for CONTINUE rows; an OTHERWISE inside the nested list ends only the nested level.
     */
    private ASTBlock constructNestedIfBlock(ValueLocation<DecisionTreeSchema> schema, ListLocation<DecisionTreeSchema.Logic> logicList) {
        return block(constructIfs(schema,logicList));
    }

    /**
     * An empty value is assigned as the literal "", so blank values still produce a valid
     * assignment.
     */
    private ASTStatement constructAssignment(ValueLocation propertyNameLocation, String propertyName, ValueLocation propertyValueLocation,String propertyValue) {
          // The target is built with the extra true flag and the source without it; both start as
          // UNKNOWN until the resolver validates the assignment.
          ASTTranslatableExpression target = ASTTranslatableExpressionBuilder.translatableExpression(propertyNameLocation, propertyName, ASTPageType.UNKNOWN, true);
          ASTExpression source;;
          if(isBlank(propertyValue)) {
           source = ASTTranslatableExpressionBuilder.translatableExpression(propertyValueLocation, "\"\"", ASTPageType.UNKNOWN);
          }else {
            source = ASTTranslatableExpressionBuilder.translatableExpression(propertyValueLocation, propertyValue, ASTPageType.UNKNOWN);
          }
          // The assignment is passed to validateForAssignment, and the resulting callback is
          // anchored on the target expression at the property name's location.
          return  ASTCallbackBuilder.callback(propertyNameLocation, typeResolver.validateForAssignment(ASTAssignmentBuilder.assignment(propertyNameLocation,target,source,true)),target);
    }

    /**
     * Set-property actions are bracketed by allMissingProperty calls like allowed-result sets;
     * rows without a property name are skipped, and newlines in values are escaped as \n. Other
     * rows contribute their expression if non-blank.
     */
    private void constructAdditionalReturnAction(ListLocation<DecisionTreeSchema.AdditionalReturnAction> additionalReturnActions, List<ASTStatement> returnStatements) {
        // A null action list appends nothing.
        if (additionalReturnActions.value() != null) {
            List<ASTStatement> stmtList = new ArrayList<>();
            boolean hasSetActions = false;
            for (ValueLocation<DecisionTreeSchema.AdditionalReturnAction> additionalReturnAction : additionalReturnActions.value()) {
                // Property-set rows are handled here and then skip the expression check below, so
                // a set row never contributes its expression text.
                if(hasSetPropertyAction(additionalReturnAction)){
                    String propertyName = additionalReturnAction.value().getPropertyName().value();
                    String propertyValue = "";
                    if (StringUtils.isBlank(propertyName)) {
                       continue;
                    }
                    if (isNotBlank(additionalReturnAction.value().getPropertyValue().value())) {
                        // A value containing a line break has it replaced by a backslash followed
                        // by n, so the value stays on one line of generated text.
                        propertyValue = additionalReturnAction.value().getPropertyValue().value().replace("\n", "\\n");
                    }
                    // The opening bracket goes in just before the first set row, so expression
                    // rows before it sit outside the bracket, while later ones sit inside.
                    if (!hasSetActions) {
                        stmtList.add(ASTPlatformFunctionCallBuilder.astPlatformFunctionCallBuilder(
                                PlatformFunction.DECLARATIVERULE_allMissingProperty,
                                Collections.singletonList(
                                        ASTConstantBuilder.astConstant("false", ILScalar.TRUEFALSE)
                                )));
                        hasSetActions = true;
                    }
                    ValueLocation propertyNameLocation = additionalReturnAction.value().getPropertyName();
                    ValueLocation propertyValueLocation = additionalReturnAction.value().getPropertyValue();
                    stmtList.add(constructAssignment(propertyNameLocation, propertyName, propertyValueLocation,propertyValue));
                    continue;

                }
                if (!StringUtils.isBlank(additionalReturnAction.value().getPyExpression().value())) {
                    stmtList.add(
                            ASTTranslatableExpressionBuilder.translatableExpression(
                                    additionalReturnAction.value().getPyExpression(),
                                    additionalReturnAction.value().getPyExpression().value(),
                                    ASTTypeName.UNKNOWN
                            )
                    );
                }
            }
            // The closing bracket goes after all rows, so allowMissingProperty is restored once
            // for all set rows together.
            if (hasSetActions) {
                stmtList.add(ASTPlatformFunctionCallBuilder.astPlatformFunctionCallBuilder(
                        PlatformFunction.DECLARATIVERULE_allMissingProperty,
                        Collections.singletonList(reference("allowMissingProperty"))));
                returnStatements.addAll(stmtList);
            } else if (!stmtList.isEmpty()){
                returnStatements.addAll(stmtList);
            }
        }
    }
    

	/**
	 * The returned value is whatever the called rule returns; the rule is identified by a string
	 * map of object class, rule name and class name, and is called with the Decision aspect, the
	 * step page and param.
	 */
	private ASTBlock constructCallBlock(ValueLocation<DecisionTreeSchema.Logic> logic, String pxObjClass, String pyClassName) {
        List<ASTStatement> astStatements = new ArrayList<>();
        // param.DecisionTreeInput is cleared before the nested tree is called, so the called tree
        // does not see this tree's input.
        astStatements.add(ASTAssignmentBuilder.assignment(
                ASTTranslatableExpressionBuilder.translatableExpression(logic, "param.DecisionTreeInput",  ASTTypeName.typeOf("TEXT")),
                ASTTranslatableExpressionBuilder.translatableExpression(logic, "", ASTTypeName.typeOf("TEXT")),
                true));
        astStatements.add(ASTReturnBuilder.ret(
                ASTRuleCallBuilder.ruleCall(
                        ASTHelperBuilders.stringMap(
                                ASTHelperBuilders.keyVal("pxObjClass", pxObjClass),
                                ASTHelperBuilders.keyVal("pyRuleName", logic.value().getResult().value()),
                                ASTHelperBuilders.keyVal("pyClassName", pyClassName)
                        ),
                        Aspect.Decision,
                        reference("myStepPage"),
                        reference("param"),
                        logic)));
        return block(astStatements);
    }

    private void fallbackForUnsupportedConfigAtAnyLevel(ValueLocation<DecisionTreeSchema.Logic> logic, ValueLocation<DecisionTreeSchema> schema) {
        String exceptionMessage = "Feature not supported in IL Based Decision Tree";
         // Checked for every entry, including nested ones, since constructIfs recurses for
         // CONTINUE.
         if("EVALUATE".equals(logic.value().getAction().value())) {
            // Example: an EVALUATE row in class C with rule name R fails with the quoted text
            // Feature not supported in IL Based Decision Tree : Evaluate action is not supported,
            // followed by for rule: C R.
            exceptionMessage = String.format("\"%s : %s\"", exceptionMessage, "Evaluate action is not supported");
            throw new UnsupportedOperationException(String.format(exceptionMessage + " for rule: %s %s.", schema.value().getClassName().value(), schema.value().getRuleName().value()));
         }

    }

    /**
     * Rules using these features are rejected before any AST is built; only the first matching
     * feature is named in the message.
     */
    private void fallBack(ValueLocation<DecisionTreeSchema> schema) {
        String exceptionMessage = "Feature not supported in IL Based Decision Tree";

        // Example: a rule with both a CALLBASE default action and presets reports only the
        // CALLBASE detail.
        if (hasCircumstanceRedirectEnabled(schema)) {
            exceptionMessage = String.format(FORMAT,exceptionMessage,"pyRedirectRule is not supported");
        }else if (hasCallBaseAction(schema)) {
            exceptionMessage = String.format(FORMAT,exceptionMessage,"CALLBASE action is not supported");
        }else if (hasPresets(schema)) {
            exceptionMessage = String.format(FORMAT,exceptionMessage,"pyInitialPropSet");
        }else if (hasAllowedResultProperty(schema)) {
            exceptionMessage = String.format(FORMAT,exceptionMessage,"pyAllowedResultsProperty") ;
        }else{
           return;
        }
        // FORMAT has already wrapped the detail in quotes; the class name and the raw rule name
        // field are appended here.
        throw new UnsupportedOperationException( String.format( exceptionMessage + " for rule: %s %s." ,schema.value().getClassName().value() ,schema.value().getRuleName().value()));
    }

    private boolean hasCallBaseAction(ValueLocation<DecisionTreeSchema> schema) {
        // Only the rule's default action is checked; CALLBASE as a logic row's action reaches the
        // default case of constructIfBlock and fails there.
        return CALLBASE.equals(schema.value().getDefaultAction().value());
    }


    private boolean hasSetPropertyAction(ValueLocation<DecisionTreeSchema.AdditionalReturnAction> pyPropertySets) {
         // Compares the row's expression purpose, not its action.
         return SET_PROPERTY_VALUE.equals(pyPropertySets.value().getPyExpressionPurpose().value());
    }

    private boolean hasCircumstanceRedirectEnabled(ValueLocation<DecisionTreeSchema> schema) {
        // Matches only the exact text true produced by String.valueOf(Boolean.TRUE); TRUE or a
        // null value do not count.
        return String.valueOf(Boolean.TRUE).equals(schema.value().getRedirectRule().value());
    }

    private boolean hasPresets(ValueLocation<DecisionTreeSchema> schema) {
        ListLocation<DecisionTreeSchema.PresetProperty> pyInitalPropSet = schema.value().getPyInitialPropSet();
        // Any preset row with a non-blank property name triggers the fallback; rows with blank
        // names are ignored.
        if (pyInitalPropSet.value() != null) {
            for (ValueLocation<DecisionTreeSchema.PresetProperty> presetProperty : pyInitalPropSet.value()) {
                if (!StaticSchema.isBlankTextProp(presetProperty.value().getPropertyName())) {
                    return true;
                }
            }
        }
       return false;
    }

    private boolean hasAllowedResultProperty(ValueLocation<DecisionTreeSchema> schema) {
        return !StringUtils.isBlank(schema.value().getPyAllowedResultsProperty().value());
    }

    private ASTTranslatableExpression getEvaluateConfigDefaultPropertyExpression(ValueLocation<DecisionTreeSchema> schema) {
        String defaultProperty = schema.value().getDefaultProperty().value();
        // A bare property name gets a leading "." so it is read as a property on the step page.
        if(isLiteral(defaultProperty)){
            defaultProperty = "." + defaultProperty;
        }
        // The location stays that of the default property field, even when the text gains a
        // leading dot.
        return ASTTranslatableExpressionBuilder.translatableExpression(schema.value().getDefaultProperty(), defaultProperty, ASTTypeName.UNKNOWN);
    }

    private boolean hasAdditionalAllowedResults(ValueLocation<DecisionTreeSchema> schema) {
    ListLocation<DecisionTreeSchema.AllowedValues> pyAllowedResults = schema.value().getAllowedValues();
    if (pyAllowedResults != null && pyAllowedResults.value() != null) {
      for (ValueLocation<DecisionTreeSchema.AllowedValues> allowedValue : pyAllowedResults.value()) {
        if(!StaticSchema.isBlankTextProp(allowedValue.value().getAllowedValue())){
          return true;
        }else if(allowedValue.value().getPropertySet().value() != null && !allowedValue.value().getPropertySet().value().isEmpty()){
          for (ValueLocation<DecisionTreeSchema.PropertySet> propertySet : allowedValue.value().getPropertySet().value()) {
            if(!StaticSchema.isBlankTextProp(propertySet.value().getPropertiesName())){
              return true;
            }
          }
        }
      }
    }
    return false;
  }

    @Override
    public Class getSchemaClass() {
        return DecisionTreeSchema.class;
    }

  /**
   * Both sides are trimmed, unquoted and trimmed again, so "\"A\"" and " A " are equal.
   */
  private boolean compareByUnquoting(ValueLocation<String> returnValue, ValueLocation<String> allowedValue) {
    // Case still matters after trimming and unquoting, since String.equals is used: Gold and gold
    // do not match.
    String returnUnquoted = unquote(returnValue.value().trim()).trim();
    String allowedUnquoted = unquote(allowedValue.value().trim()).trim();
    return returnUnquoted.equals(allowedUnquoted);
  }

}
