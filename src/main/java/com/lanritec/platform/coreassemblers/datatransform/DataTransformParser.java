/*
 * Turns a data transform schema into an AST unit. parse first records the call-superclass flag in
 * the rule metadata. It then stores the rule's class, name, parameters and pages in fields.
 * generateStatements hands the step list to buildLogicBlocks, which recurses into nested steps and
 * turns each enabled action into AST nodes, most of them wrapped in trace points. The helper
 * methods read those per-parse fields, so they only work after parse has set them. Configurations
 * the generator cannot handle raise UnsupportedOperationException, and invalid ones raise
 * ParserException.
 */
package com.lanritec.platform.coreassemblers.datatransform;

import static com.lanritec.platform.codegeneration.ast.nodes.builders.ASTTranslatableExpressionBuilder.translatableExpression;
import static com.lanritec.platform.codegeneration.ast.types.ASTTypeName.UNKNOWN;
import static com.lanritec.platform.codegeneration.ast.types.ASTTypeName.typeOf;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.codegeneration.ast.Parser;
import com.lanritec.platform.codegeneration.ast.ParserException;
import com.lanritec.platform.codegeneration.ast.RuleMetadata;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBinding;
import com.lanritec.platform.codegeneration.ast.nodes.ASTConstant;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTFieldAccess;
import com.lanritec.platform.codegeneration.ast.nodes.ASTFieldRemove;
import com.lanritec.platform.codegeneration.ast.nodes.ASTIf;
import com.lanritec.platform.codegeneration.ast.nodes.ASTIfElse;
import com.lanritec.platform.codegeneration.ast.nodes.ASTLocalFunctionCall;
import com.lanritec.platform.codegeneration.ast.nodes.ASTLoop;
import com.lanritec.platform.codegeneration.ast.nodes.ASTNullValue;
import com.lanritec.platform.codegeneration.ast.nodes.ASTParamPageConstructor;
import com.lanritec.platform.codegeneration.ast.nodes.ASTStatement;
import com.lanritec.platform.codegeneration.ast.nodes.ASTTracePoint;
import com.lanritec.platform.codegeneration.ast.nodes.ASTTranslatableExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnit;
import com.lanritec.platform.codegeneration.ast.nodes.ASTVariableDeclaration;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTAssignmentBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTBindingBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTBlockBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTCallbackBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTConstantBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTFieldAccessBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTFieldRemoveBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTHelperBuilders;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTIfBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTIfElseBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTLetBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTLocalFunctionCallBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTLoopBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTPageTypeBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTPlatformFunctionCallBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTReferenceBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTReturnBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTRuleCallBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTTracePointBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTTranslatableExpressionBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTUnitBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTWithContextScopeBuilder;
import com.lanritec.platform.codegeneration.ast.tracer.DataTransformTracerData;
import com.lanritec.platform.codegeneration.ast.types.ASTPageType;
import com.lanritec.platform.codegeneration.il.types.ILFunctionType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.functions.LocalFunctionDescriptor;
import com.lanritec.platform.codegeneration.il.types.functions.PlatformFunction;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;
import com.lanritec.platform.coreassemblers.ExpressionTypeResolver;
import com.lanritec.platform.coreassemblers.ParserHelper;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.inject.Inject;

/**
 * Parser for data transform schemas, holding per-parse state in fields, so one instance should
 * handle one parse at a time.
 */
public class DataTransformParser implements Parser<DataTransformSchema> {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Reference name passed as the step page to When rule calls, to the evaluateExpression
	 * function and to Apply Data Transform rule calls.
	 */
	public static final String MY_STEP_PAGE = "myStepPage";

	/**
	 * Used only to dump a step whose nested step list is null, just before buildLogicBlocks
	 * rejects that null list.
	 */
	static final LogHelper oLog = new LogHelper(DataTransformParser.class);

	private ExpressionTypeResolver typeResolver;
	/**
	 * Is null when the single-argument constructor is used.
	 */
	private Configuration config;

	/**
	 * The fields from here to parameters are overwritten by each call to parse and read by the
	 * helper methods during that call.
	 */
	private String appliesToClass;
	private String ruleName;
	private ValueLocation<DataTransformSchema> schema;
	/**
	 * Stack of step ids of the enclosing For Each steps. An id is pushed before a loop body is
	 * built and popped after it, so EXIT_FOR_EACH validation sees the loops that enclose it.
	 */
	private Deque<String> forLoopStepIDs;
	private Map<String, ASTPageType> pagesAndClasses;
	private List<ASTVariableDeclaration> parameters;
	/**
	 * Append relation value that makes APPEND_AND_MAP_TO unsupported.
	 */
	private final String ACTION_APPEND_RELATION_FOR_EACH = "EXISTING_PAGE_LIST";

	@Inject
	public DataTransformParser(ExpressionTypeResolver typeResolver, Configuration config) {
		this.typeResolver = typeResolver;
		this.config = config;
		forLoopStepIDs = new ArrayDeque<>();
	}

	/**
	 * Delegates with a null configuration.
	 */
	public DataTransformParser(ExpressionTypeResolver typeResolver) {
		this(typeResolver, null);
	}

	@Override
	public Class getSchemaClass() {
		return DataTransformSchema.class;
	}

	@Override
	public ASTUnit parse(ValueLocation<DataTransformSchema> schema, RuleMetadata ruleMetadata) {

		// Both checks run before any field is assigned, so they may throw before this parser's
		// state changes.
		DataTransformParserHelper.fallbackOnFeature(schema);
		setCallSuperClass(schema, ruleMetadata);

		this.schema = schema;
		appliesToClass = schema.value().getClassName().value();
		ruleName = schema.value().getRuleName().value();
		// When the schema carries no rule name, the model name is used instead.
		if(ruleName == null) {
			ruleName = schema.value().getModelName().value();
		}
		String pxObjClass = schema.value().getRuleType().value();
		parameters = ParserHelper.getParameters(schema.value(), false);
		pagesAndClasses = ParserHelper.getPagesAndClasses(schema.value());
		// Page names that are relative references are rejected. For example, a key ".Address"
		// throws before any statement is built.
		for(String key : pagesAndClasses.keySet()){
			if(key.startsWith(".")){
				throw new UnsupportedOperationException(String.format(" Relative reference \"%s\" as page name on Pages & Classes is not supported by IL.",key));
			}
		}

		// generateStatements is evaluated while the arguments are built, after the fields above
		// are set, because the step builders read them.
		return ASTUnitBuilder.unit(Aspect.Model, ruleName,
				ASTPageTypeBuilder.pageType(appliesToClass),
				ASTPageTypeBuilder.pageType(pxObjClass),
				ASTBlockBuilder.block(generateStatements(schema)),
				parameters,
				pagesAndClasses,
				ruleMetadata,
				schema,
				Collections.emptyList());
	}

	/**
	 * Stores pyCallSuperClassModel in the rule metadata, and writes the text "false" when the
	 * schema leaves it null.
	 */
	private void setCallSuperClass(ValueLocation<DataTransformSchema> schema, RuleMetadata ruleMetadata) {
		Map<String,String> additionalKeyValues = new HashMap<>();
		String pyCallSuperClassModel = schema.value().getCallSuperClassModel().value();
		if(pyCallSuperClassModel==null){
			pyCallSuperClassModel = "false";
		}
		additionalKeyValues.put("pyCallSuperClassModel", pyCallSuperClassModel);
		ruleMetadata.addAdditionalKeyValue(additionalKeyValues);
	}

	/**
	 * The return of null is appended in every case. An empty step list yields a body that only
	 * returns null.
	 */
	private List<ASTStatement> generateStatements(ValueLocation<DataTransformSchema> schema) {
		List<ASTStatement> statements = new ArrayList<>();
		if (!schema.value().getProperties().value().isEmpty())
			statements.addAll(buildLogicBlocks(schema.value().getProperties().value()));
		statements.add(ASTReturnBuilder.ret(ASTNullValue.NULL));
		return statements;
	}

	/**
	 * Builds statements for one level of steps and calls itself for nested steps. A null list
	 * means a step that needs children has none, so it throws. OTHERWISE_WHEN and OTHERWISE
	 * replace the last statement already built, so the list stays in step order.
	 */
	private List<ASTStatement> buildLogicBlocks(List<ValueLocation<DataTransformSchema.Properties>> properties){

		if(properties == null){
			throw new UnsupportedOperationException(String.format("IL Data Transform [name: %s class: %s]" +
					" does not support Data Transform nested step with 0 steps", ruleName, appliesToClass));
		}
		List<ASTStatement> statements = new ArrayList<>();
		for (int idx = 0; idx < properties.size(); idx++) {
			ValueLocation<DataTransformSchema.Properties> logic = properties.get(idx);
			// Disabled steps produce no statement. isPrecededByWhenOrOtherwiseWhen applies its own
			// rules for them.
			if (logic.value().isDisabled()) {
				continue;
			}
			DataTransformSchema.Properties p = logic.value();
			String actionName = p.getActionName().value().toUpperCase();
			// Each step gets its own SOURCE_CONTEXT and TARGET_CONTEXT references, which are
			// handed to the tracer metadata.
			ASTStatement sourcePage = ASTReferenceBuilder.reference("SOURCE_CONTEXT");
			ASTStatement targetPage = ASTReferenceBuilder.reference("TARGET_CONTEXT");
			// The action name is upper-cased before the lookup. A name with no ActionName constant
			// makes valueOf throw IllegalArgumentException before the default branch is reached.
			switch (ActionName.valueOf(actionName)) {
			case SET: {
				if(DataTransformParserHelper.containsUnsupportedSetAction(p, pagesAndClasses))
					throw new UnsupportedOperationException(String.format("Encountered a SET action that is not currently supported in IL for Model [%s]", schema.value().getModelName().value()));
				DataTransformParserHelper.validateSetActionPropertiesListLocation(p);	// check if set target is blank
				String nameExpr = p.getPropertiesName().value();
				String valueExpr = p.getPropertiesValue().value();

				ASTTranslatableExpression target = ASTTranslatableExpressionBuilder.translatableExpression(p.getPropertiesName(), nameExpr, UNKNOWN, true);
				ASTExpression source = null;
				// A value that is still non-empty after unquoting becomes a translatable
				// expression. A value that is empty or quoted-empty, such as "", becomes a text
				// constant holding the raw string.
				if(!StringUtils.unquote(valueExpr).isEmpty() && !"".equals(StringUtils.unquote(valueExpr)))
					source = ASTTranslatableExpressionBuilder.translatableExpression(p.getPropertiesValue(), valueExpr, UNKNOWN);
				else
					source = ASTConstantBuilder.astConstant(valueExpr, ILScalar.TEXT);
				
				// The assignment of source to target is passed to the type resolver to get the
				// target type. The statement emitted is a callback built from the target and that
				// type.
				ASTStatement statement = ASTCallbackBuilder.callback(logic, target,
						typeResolver.calculateTargetType(ASTAssignmentBuilder.assignment(logic, target, source, true)));
				statement = ASTTracePointBuilder.tracePoint(logic, statement, createTracerMetadata(logic, sourcePage, targetPage));
				statements.add((statement));
				break;
			}

			case UPDATE_PAGE: {
				if(DataTransformParserHelper.containsUnsupportedUpdatePageAction(p, parameters))
					throw new UnsupportedOperationException("Encountered an UPDATE_PAGE action that is not supported in IL");
				validateUpdatePage(p);
				ValueLocation<String> target = p.getPropertiesName();
				ValueLocation<String> source = p.getPropertiesValue();
				ASTTranslatableExpression targetExpr = ASTTranslatableExpressionBuilder.translatableExpression(p.getPropertiesName(), target.value(), UNKNOWN);

				// Stays NULL when the source field is empty, so the scope runs without a source
				// page.
				ASTExpression sourceExpr = ASTNullValue.NULL;
				if(!source.value().isEmpty()){
					ASTTranslatableExpression tmp = ASTTranslatableExpressionBuilder.translatableExpression(p.getPropertiesValue(), source.value(), UNKNOWN);
					sourceExpr = ASTCallbackBuilder.callback(source, typeResolver.calculatePageType(tmp), tmp);
				}
				// Logged before the recursive call, because a null nested list makes
				// buildLogicBlocks throw.
				if (logic.value().getProperties().value() == null && oLog.isDebugEnabled()) {
					debugDTStep(logic);
				}
				List<ASTStatement> stmnts = buildLogicBlocks(logic.value().getProperties().value());

				// ASTTracePoint for entire updatePage is added inside Block
				statements.add(ASTWithContextScopeBuilder.withContextScope(ASTCallbackBuilder.callback(target, typeResolver.calculatePageType(targetExpr), targetExpr), sourceExpr,
						ASTBlockBuilder.block(ASTTracePointBuilder.tracePoint(logic, ASTBlockBuilder.block(stmnts),
						createTracerMetadata(logic, sourcePage, targetPage))),logic));
				break;
			}
			case APPEND_TO: {
				// Rejects the unsupported forms before any node is built.
				fallbackForAppendTo(p);
				ValueLocation<String> target = p.getPropertiesName();
				// The target gets an append marker so the resolver types it as a new list entry.
				// For example, ".Items" is resolved as ".Items(<Append>)".
				ASTTranslatableExpression targetExpr = ASTTranslatableExpressionBuilder.translatableExpression(target, target.value()+"(<Append>)", UNKNOWN);
				statements.add(ASTTracePointBuilder.tracePoint(logic, ASTCallbackBuilder.callback(target, typeResolver.calculateTargetListType(targetExpr), targetExpr),
						createTracerMetadata(logic, sourcePage, targetPage)));
				break;
			}
			case APPEND_AND_MAP_TO: {
				// Both the unsupported-form checks and the Update Page validation run before any
				// node is built.
				fallbackForAppendAndMapTo(p);
				validateUpdatePage(p);
				ValueLocation<String> target = p.getPropertiesName();
				ValueLocation<String> source = p.getPropertiesValue();
				// Built like UPDATE_PAGE, but the target carries the append marker and the scope
				// builder gets an extra true flag.
				ASTTranslatableExpression targetExpr = ASTTranslatableExpressionBuilder.translatableExpression(p.getPropertiesName(), target.value()+"(<Append>)", UNKNOWN);
				ASTExpression sourceExpr = ASTNullValue.NULL;
				if(!source.value().isEmpty()) {
					ASTTranslatableExpression tmp = ASTTranslatableExpressionBuilder.translatableExpression(p.getPropertiesValue(), source.value(), UNKNOWN);
					sourceExpr = ASTCallbackBuilder.callback(source, typeResolver.calculatePageType(tmp), tmp);
				}
				if (logic.value().getProperties().value() == null && oLog.isDebugEnabled()) {
					debugDTStep(logic);
				}
				List<ASTStatement> stmnts = buildLogicBlocks(logic.value().getProperties().value());

				// ASTTracePoint for entire updatePage is added inside Block
				statements.add(ASTWithContextScopeBuilder.withContextScope(ASTCallbackBuilder.callback(target, typeResolver.calculatePageType(targetExpr), targetExpr), sourceExpr,
						ASTBlockBuilder.block(ASTTracePointBuilder.tracePoint(logic, ASTBlockBuilder.block(stmnts),
								createTracerMetadata(logic, sourcePage, targetPage))),true, logic));
				break;
			}
			// Starts a new if-else holding one branch. Following Otherwise When and Otherwise
			// steps replace it with a version that has more branches.
			case WHEN: {
				validatePropertiesLocationForWhenAction(logic);

				ArrayList<ASTIf> astIfs = new ArrayList<>();
				if (logic.value().getProperties().value() == null && oLog.isDebugEnabled()) {
					debugDTStep(logic);
				}
				// The branch condition is the evaluateExpression call from
				// getParsedWhenExpression. Its body is the nested steps inside a trace point.
				astIfs.add(ASTIfBuilder.astIf(logic, getParsedWhenExpression(logic.value()),
						ASTBlockBuilder.block(ASTTracePointBuilder.tracePoint(logic, ASTBlockBuilder.block(buildLogicBlocks(logic.value().getProperties().value())),
								createTracerMetadata(logic, sourcePage, targetPage)))));

				statements.add(ASTIfElseBuilder.astIfElse(astIfs));
				break;
			}
			case OTHERWISE_WHEN:

				// Adds a branch to the if-else left by the nearest preceding When or Otherwise
				// When. Without one, the step is an error.
				if(isPrecededByWhenOrOtherwiseWhen(properties, idx)) {
					validatePropertiesLocationForWhenAction(logic);
					if (logic.value().getProperties().value() == null && oLog.isDebugEnabled()) {
						debugDTStep(logic);
					}
					appendToExistingASTIfElseNode(statements, ASTIfBuilder.astIf(logic, getParsedWhenExpression(logic.value()),
							ASTBlockBuilder.block(ASTTracePointBuilder.tracePoint(logic, ASTBlockBuilder.block(buildLogicBlocks(logic.value().getProperties().value())),
									createTracerMetadata(logic, sourcePage, targetPage)))));
				} else {
					String msg = "Action-Otherwise When must immediately follow a When or Otherwise When action";
					throw new ParserException(msg);
				}
				break;
			case OTHERWISE:
				if(isPrecededByWhenOrOtherwiseWhen(properties,idx)) {
					if (logic.value().getProperties().value() == null && oLog.isDebugEnabled()) {
						debugDTStep(logic);
					}
					// A null condition marks the final, unconditional branch.
					appendToExistingASTIfElseNode(statements, ASTIfBuilder.astIf(logic, null,
							ASTBlockBuilder.block(ASTTracePointBuilder.tracePoint(logic, ASTBlockBuilder.block(buildLogicBlocks(logic.value().getProperties().value())),
									createTracerMetadata(logic, sourcePage, targetPage)))));
				} else {
					String msg = "Action-Otherwise must immediately follow a When or Otherwise When action";
					throw new ParserException(msg);
				}
				break;
			case REMOVE: {
				// Names starting with D_ or Declare_ skip the remove checks. All other targets
				// must pass validateRemoveOperation.
				if(!isDataPage(p.getPropertiesName().value()))
					validateRemoveOperation(p);
				ASTFieldRemove remove = ASTFieldRemoveBuilder.remove(p.getPropertiesName(), p.getPropertiesName().value());
				// Remove steps trace with null source and target pages.
				ASTTracePoint tracePoint = ASTTracePointBuilder.tracePoint(logic, remove, createTracerMetadata(logic, ASTNullValue.NULL, ASTNullValue.NULL));
				statements.add(tracePoint);
				break;
			}
			case APPLY_MODEL: {
				validateModelName(logic);
				// The flag is text, and only a case-insensitive "true" counts. A null value counts
				// as false.
				boolean isCurrentParamPassed = Boolean.valueOf(logic.value().shouldPassCurrentParameterPage().value());
				if(isCurrentParamPassed){
					statements.add(buildApplyDataTransformRuleCall(logic, "param"));
				} else {
					// With new parameters, a param page is built from the step's parameter list
					// and bound to a step-specific name. The rule call then uses that name. For
					// example, step id "2.1" gives "newParams_2_1".
					String newParamReference = getReferenceName("newParams", logic);
					statements.add(ASTLetBuilder.let(Collections.singletonList(ASTBindingBuilder.bind(newParamReference,
							new ASTParamPageConstructor(buildApplyDataTransformNewParamPageBinding(logic)))),
							ASTBlockBuilder.block(Collections.singletonList(
									buildApplyDataTransformRuleCall(logic, newParamReference)))));
				}
				break;
			}
			case FOR_EACH_PAGE_IN: {
				DataTransformParserHelper.validateForEachProperty(p);
				// Pushed before the body is built, so EXIT_FOR_EACH steps inside the body can
				// validate against this loop.
				forLoopStepIDs.push(p.getPropertyStepId().value());
				String varName = "iter";
				ValueLocation<String> target = p.getPropertiesName();
				ASTTranslatableExpression targetExpr = ASTTranslatableExpressionBuilder.translatableExpression(p.getPropertiesName(), target.value(), UNKNOWN);
				if (logic.value().getProperties().value() == null && oLog.isDebugEnabled()) {
					debugDTStep(logic);
				}
				List<ASTStatement> innerStatements = buildLogicBlocks(logic.value().getProperties().value());
				boolean updateSourceContext = DataTransformParserHelper.srcCtxLoopingEnabled(p);

				// The loop keeps going while LOOP_hasNext(iter) is true. Each pass binds
				// currentExp to LOOP_next(iter) and runs the nested statements. The flag from
				// srcCtxLoopingEnabled is passed to the loop builder.
				ASTLoop looping = ASTLoopBuilder.loop(target, ASTCallbackBuilder.callback(target, typeResolver.calculatePageType(targetExpr), targetExpr),
						ASTPlatformFunctionCallBuilder.astPlatformFunctionCallBuilder(PlatformFunction.LOOP_hasNext,
								Arrays.asList(ASTReferenceBuilder.reference(varName))),
						ASTBindingBuilder.bind("currentExp", ASTPlatformFunctionCallBuilder.astPlatformFunctionCallBuilder(PlatformFunction.LOOP_next,
								Arrays.asList(ASTReferenceBuilder.reference(varName)))),
						ASTBlockBuilder.block(innerStatements), updateSourceContext);

				List<ASTBinding> letBindings = new ArrayList<>();
				// iter is bound to LOOP_createIterator over the target list in a let that encloses
				// the traced loop.
				letBindings.add(ASTBindingBuilder.bind(varName, ASTPlatformFunctionCallBuilder.astPlatformFunctionCallBuilder(PlatformFunction.LOOP_createIterator,
						Arrays.asList(targetExpr))));

				// The trace point's target page is the iterator's source field rather than
				// TARGET_CONTEXT.
				ASTFieldAccess itrPropAccess = ASTFieldAccessBuilder.fieldAccess(ASTReferenceBuilder.reference(varName), "source");
				ASTStatement statement = ASTTracePointBuilder.tracePoint(logic, looping, createTracerMetadata(logic, sourcePage, itrPropAccess));
				statement = ASTLetBuilder.let(letBindings, ASTBlockBuilder.block(statement));

				statements.add(statement);
				// Popped only after the body and the let are complete.
				forLoopStepIDs.pop();
				break;
			}
			case EXIT_FOR_EACH: {
				// Checked against the stack of enclosing For Each step ids.
				DataTransformParserHelper.validateExitForEachProperty(p, forLoopStepIDs);
				ValueLocation<String> target = p.getPropertiesName();
				ASTStatement statement = ASTLoopBuilder.exitLoop(target);
				statement = ASTTracePointBuilder.tracePoint(logic, statement, createTracerMetadata(logic, sourcePage, targetPage));
				statements.add(statement);
				break;
			}
			// Comment steps emit nothing. A step that follows a comment is therefore not treated
			// as following a When.
			case COMMENT:
				break;
			// Reached by ActionName constants that have no case above.
			default:
				throw new UnsupportedOperationException(String.format("Action %s isn't supported at this moment.", actionName));
			}

			}
		return statements ;
	}

	/**
	 * Checks the Update Page target and source properties, then their use of parameters, against
	 * pages and classes and the rule parameters.
	 */
	private void validateUpdatePage(DataTransformSchema.Properties p) {
		DataTransformParserHelper.validateUpdatePageProperties(p, pagesAndClasses);
		DataTransformParserHelper.validateUpdatePageWithParam(p, parameters, pagesAndClasses);
	}

	/**
	 * The order is: relation must be NEW_PAGE, the target must not be blank, and the target must
	 * not be a page declared in pages and classes.
	 */
	private void fallbackForAppendTo(DataTransformSchema.Properties p) {
		if(containsUnsupportedAppendToAction(p))	
			throw new UnsupportedOperationException(String.format("Encountered an APPEND_TO action that is not supported in IL"));
		validateAppendToActionPropertiesListLocation(p);   // verify target is not blank
		fallbackForAnyPageListEntry(p);
	}

	protected boolean containsUnsupportedAppendToAction(DataTransformSchema.Properties properties){
		ValueLocation<String> appendRelation = properties.getPyRelationNameAppend();
			// Only the NEW_PAGE relation is supported, compared case-insensitively.
			return !appendRelation.value().equalsIgnoreCase("NEW_PAGE");
	}

	private void validateAppendToActionPropertiesListLocation(DataTransformSchema.Properties properties){
		ValueLocation<String> target = properties.getPropertiesName();
		if(DataTransformParserHelper.isBlankPageName(target.value())) {
			// The error is registered on the target's location before throwing, so the message is
			// tied to that field.
			target.registerError("", "\t[Rule-Obj-Model.pyMessageLabel]InvalidTarget-MayNotBeBlank");
			throw new ParserException("\t[Rule-Obj-Model.pyMessageLabel]InvalidTarget-MayNotBeBlank");
		}

	}

	/**
	 * Builds name_stepId with dots in the step id replaced by underscores. For example,
	 * "newParams" and "3.2" give "newParams_3_2".
	 */
	private String getReferenceName(String name, ValueLocation<DataTransformSchema.Properties> logic) {
		String stepId = logic.value().getPropertyStepId().value();
		return name + "_" + stepId.replace('.','_');
	}

	private void fallbackForAppendAndMapTo(DataTransformSchema.Properties p) {
		// Shares the Update Page unsupported-form check, then rejects the EXISTING_PAGE_LIST
		// relation.
		if(DataTransformParserHelper.containsUnsupportedUpdatePageAction(p, parameters))		// check other aspects of append&map to which are common with update page
			throw new UnsupportedOperationException("Encountered an UPDATE_PAGE action that is not supported in IL");
		String actionName = p.getPyRelationNameAppend().value();
		if(actionName.equals(ACTION_APPEND_RELATION_FOR_EACH))
			throw new UnsupportedOperationException(String.format("For-Each relation isn't supported yet."));
		// A target that already contains an append marker, in any case, is flagged on its location
		// and rejected.
		if(p.getPropertiesName().value().toLowerCase().contains("<append>")){
			p.getPropertiesName().registerError("", "fallback for append and map to action guardrail warning");
			throw new UnsupportedOperationException(String.format("Fallback to generate guardrail warning"));
		}
		fallbackForAnyPageListEntry(p);
	}

	private void fallbackForAnyPageListEntry(DataTransformSchema.Properties p) {
		ValueLocation<String> target = p.getPropertiesName();
		// Rejects targets declared in pages and classes, with or without a "()" suffix. For
		// example, target "Items" throws if the key "Items()" or "Items" exists.
		if(!pagesAndClasses.containsKey(target.value() + "()") && !pagesAndClasses.containsKey(target.value()))
			return;
		throw new UnsupportedOperationException(String.format("Adding page to any type page list isn't supported."));
	}

	private boolean isDataPage(String value) {
		// The prefixes are checked case-sensitively.
		return value.startsWith("D_") || value.startsWith("Declare_");
	}

	private void validateRemoveOperation(DataTransformSchema.Properties p) {
		// Removing top, parent, primary or param pages is rejected
		String propName = p.getPropertiesName().value().toLowerCase().trim();
		List<String> invalidPageNames = Arrays.asList("top", "parent", "primary", "param");
		if(invalidPageNames.contains(propName) || propName.startsWith("param.") || propName.startsWith("\"prompt")){
			throw new ParserException(String.format("Cannot remove %s",propName));
		}else if(!propName.startsWith(".") && !isPagePartOfPagesAndClasses(p.getPropertiesName().value())){
			// Only page names in pages&classes and relative references are supported
			throw new ParserException(String.format("Given page name %s is not defined in pages & classes",p.getPropertiesName().value()));
		}else if(parameters.stream().anyMatch(v -> v.getName().equals(p.getPropertiesName().value()))){
			throw new ParserException(String.format("Cannot remove page name param", p.getPropertiesName().value()));
		}
	}
	private boolean isPagePartOfPagesAndClasses(String name) {
		// Only the first segment is looked up. For example, "Customer.Address" checks "Customer".
		String topLevelPageName = name.contains(".") ? name.substring(0, name.indexOf(".")) : name;
		return validatePagesandClasses(topLevelPageName);
	}

	/**
	 * Expects the last statement to be an ASTIfElse, which isPrecededByWhenOrOtherwiseWhen
	 * guarantees. The branch is added to that node's branch list, and the node is replaced by a
	 * new if-else over the list.
	 */
	private void appendToExistingASTIfElseNode(List<ASTStatement> statements, ASTIf astIf) {
		List<ASTIf> astIfs = ((ASTIfElse) statements.get(statements.size() - 1)).getBranches();
		astIfs.add(astIf);
		statements.remove(statements.size() - 1);
		statements.add(ASTIfElseBuilder.astIfElse(astIfs));
	}

	/**
	 * Walks back from the step before idx to the nearest enabled step and returns whether it is a
	 * When or Otherwise When. For example, When, a disabled Otherwise When, then Otherwise returns
	 * true.
	 */
	private boolean isPrecededByWhenOrOtherwiseWhen(List<ValueLocation<DataTransformSchema.Properties>> properties, int idx) {
		if (isFirstAction.test(idx))
			return false;

		for (int prev = idx - 1; prev >= 0; prev--) {
			ValueLocation<DataTransformSchema.Properties> logic = properties.get(prev);
			DataTransformSchema.Properties p = logic.value();
			String actionName = p.getActionName().value().toUpperCase();
			if (!p.isDisabled())
				return ActionName.valueOf(actionName) == ActionName.WHEN ||
						ActionName.valueOf(actionName) == ActionName.OTHERWISE_WHEN;
			// A disabled Otherwise When builds nothing, so look further back. Any other disabled
			// step, including a When, leaves no if/else to attach to.
			if (ActionName.valueOf(actionName) != ActionName.OTHERWISE_WHEN)
				return false;
		}
		return false;

	}

	/**
	 * True only for index 0, which has no preceding step.
	 */
	private Predicate<Integer> isFirstAction = actionIdx -> actionIdx - 1 < 0;

	private ASTLocalFunctionCall getParsedWhenExpression(DataTransformSchema.Properties p) {
		ASTLocalFunctionCall localFunctionCall;

		ASTExpression condExpr;

		// Java expression - evaluate the condition directly
		if(DataTransformParserHelper.isJavaExpression(p.getPropertiesName())){
			condExpr = parseWhenCondition(p.getPropertiesName());

			// The label argument is the condition text with double quotes removed.
			localFunctionCall = createLocalFunctionCallNode(condExpr, ASTConstantBuilder.astConstant(p.getPropertiesName().value().replace("\"", ""), ILScalar.TEXT));
		} else {
			// Otherwise call the When rule of that name
			condExpr = ASTRuleCallBuilder.ruleCall(ASTHelperBuilders.stringMap(
					ASTHelperBuilders.keyVal("pyClassName",appliesToClass),
					ASTHelperBuilders.keyVal("pyRuleName",p.getPropertiesName().value()),
					ASTHelperBuilders.keyVal("pxObjClass","Rule-Obj-When")),
					Aspect.When,
					ASTReferenceBuilder.reference(MY_STEP_PAGE),
					ASTReferenceBuilder.reference("param"),
					p.getPropertiesName());

			localFunctionCall = createLocalFunctionCallNode(condExpr, ASTConstantBuilder.astConstant("", ILScalar.TEXT));
		}

		return localFunctionCall;
	}

	/**
	 * Declares a local function evaluateExpression that takes runtime, tracer info, a clipboard
	 * page and two texts and returns a true/false value. The argument list has the same five-slot
	 * order.
	 */
	private ASTLocalFunctionCall createLocalFunctionCallNode(ASTExpression conditionExpression, ASTConstant expression) {
		List<ILType> sigParams = new ArrayList<>();
		sigParams.add(PlatformRecords.RUNTIME);
		sigParams.add(PlatformRecords.TRACER_INFO);
		sigParams.add(PlatformRecords.CLIPBOARDPAGE);
		sigParams.add(ILScalar.TEXT);
		sigParams.add(ILScalar.TEXT);
		ILFunctionType signature = new ILFunctionType(ILScalar.TRUEFALSE, sigParams);
		LocalFunctionDescriptor localFunctionDescriptor = new LocalFunctionDescriptor("evaluateExpression", signature);
		return ASTLocalFunctionCallBuilder.astLocalFunctionCallBuilder(localFunctionDescriptor, Arrays.asList(ASTReferenceBuilder.reference("runtime"),
				ASTReferenceBuilder.reference("ruleTracer"),
				ASTReferenceBuilder.reference(MY_STEP_PAGE),
				conditionExpression,
				expression));
	}

	private void validatePropertiesLocationForWhenAction(ValueLocation<DataTransformSchema.Properties> action) {
		// The error is registered on the step's location before throwing.
		if(DataTransformParserHelper.isTargetEmpty(action.value())) {
			action.registerError("", "\tThe Target field may not be blank. ");
			throw new ParserException("\tThe Target field may not be blank. ");
		}
	}

	/**
	 * True only when the last dot-separated segment is pxObjClass. For example, "Page.pxObjClass"
	 * is true and "pxObjClass" is false.
	 */
	private boolean isSetObjClass(String targetValue) {
		int lastPropIdx = targetValue.lastIndexOf(".");
		if(lastPropIdx != -1){
			return ".pxObjClass".equals(targetValue.substring(lastPropIdx));
		}
		return false;
	}

	private boolean validatePagesandClasses(String pageName) {
		// Linear scan for an exact, case-sensitive page-name match. Entries with a null class or a
		// null name are skipped.
		if (schema.value().getPagesandClasses().value() != null) {
			for (int i = 0; i < schema.value().getPagesandClasses().value().size(); i++) {
				if (schema.value().getPagesandClasses().value().get(i).value().getpageClass().value() != null &&
						schema.value().getPagesandClasses().value().get(i).value().getPageName().value() != null &&
						(schema.value().getPagesandClasses().value().get(i).value().getPageName().value()).equals(pageName)) {
					return true;
				}
			}
		}
		return false;
	}

	private void validateModelName(ValueLocation<DataTransformSchema.Properties> logic) {

		// Model name may not be blank
		if((logic.value().getPropertiesName() != null) && !StringUtils.isBlank(logic.value().getPropertiesName().value())) {
			return;
		}
		throw new ParserException("\t[Rule-Obj-Model.pyMessageLabel]InvalidModel-MayNotBeBlank");
	}

	private List<ASTBinding> buildApplyDataTransformNewParamPageBinding(ValueLocation<DataTransformSchema.Properties> params)  {

		// A null parameter list gives no bindings, so the new param page is empty.
		List<ValueLocation<DataTransformSchema.DataTransformParameter>> parametersList = params.value().getParameters().value();
		if(parametersList == null){
			return Arrays.asList();
		}
		List<ASTBinding> bindings  = new ArrayList<>();

		for(ValueLocation<DataTransformSchema.DataTransformParameter> parameter : parametersList){
			String inOut = parameter.value().getParamInOut().value();
			// An out parameter must have a literal value. The check runs for every row, including
			// rows whose name is blank.
			if("out".equalsIgnoreCase(inOut) && !StringUtils.isLiteral(parameter.value().getParamValue().value())) {
				throw new UnsupportedOperationException("Unsupported configuration - Out parameter with value as Non-Literal");
			}
			// Rows with a blank name are skipped.
			if(!StringUtils.isBlank(parameter.value().getParamName().value())){
				bindings.add(getApplyDataTransformNewParamPageParams(parameter));
			}
		}
		return bindings;
	}

	private ASTBinding getApplyDataTransformNewParamPageParams(ValueLocation<DataTransformSchema.DataTransformParameter> parameter) {
		String paramName = parameter.value().getParamName().value();
		String paramValue = parameter.value().getParamValue().value();
		// Each value is bound as a translatable expression typed STRING, with no source location.
		return ASTBindingBuilder.bind(paramName, ASTTranslatableExpressionBuilder.translatableExpression(null, paramValue, typeOf("STRING")));
	}

	private ASTStatement buildApplyDataTransformRuleCall(ValueLocation<DataTransformSchema.Properties> actionProperties, String parameterReferenceName) {
		String[] modelAndClassName = getModelAndClassName(actionProperties.value().getPropertiesName().value());
		String modelName = modelAndClassName[0];
		String className = modelAndClassName[1];

		HashMap<String, ASTExpression> ruleKeys = new HashMap<>();
		ruleKeys.put("pyClassName", ASTConstantBuilder.astConstant(className,ILScalar.TEXT));
		ruleKeys.put("pxObjClass", ASTConstantBuilder.astConstant("Rule-Obj-Model",ILScalar.TEXT));
		// A param-based name, checked case-insensitively, is translated so it is resolved when the
		// rule runs. Any other name becomes a fixed text constant.
		ruleKeys.put("pyRuleName", modelName.toUpperCase().startsWith("PARAM.") ?
				ASTTranslatableExpressionBuilder.translatableExpression(actionProperties, modelName, typeOf("TEXT")) :
				ASTConstantBuilder.astConstant(modelName, ILScalar.TEXT));

		// The call is made on the step page with the chosen param page reference.
		ASTStatement ruleCallStmt = ASTRuleCallBuilder.ruleCall(ruleKeys, Aspect.Model,
				ASTReferenceBuilder.reference(MY_STEP_PAGE), ASTReferenceBuilder.reference(parameterReferenceName), actionProperties, true);
		return ASTTracePointBuilder.tracePoint(actionProperties, ruleCallStmt, createTracerMetadata(actionProperties, ASTNullValue.NULL, ASTNullValue.NULL));
	}

	private String[] getModelAndClassName(String transformName) {
		String[] modelAndClass = new String[2];
		// Plain names and param-based names are called on the class the data transform applies to.
		// For example, "SetDefaults" gives the pair SetDefaults and the applies-to class.
		if(isLiteralOrParam(transformName)) {
			modelAndClass[0] = transformName;
			modelAndClass[1] = appliesToClass;
		} else if(transformName.indexOf('.') > 0){
			// not supporting syntax <ClassName>.<Datatransform>
			throw new ParserException(String.format("Not supporting <ClassName>.<Datatransform> convention", transformName));
		}
		return modelAndClass;
	}

	private boolean isLiteralOrParam(String transformName){
		// True for names without a dot, or for names that start with PARAM. in any case.
		return (transformName.indexOf('.') < 0 || transformName.toUpperCase().startsWith("PARAM."));
	}

	private DataTransformTracerData<ASTStatement> createTracerMetadata(ValueLocation<DataTransformSchema.Properties> prop, ASTStatement sourcePage, ASTStatement targetPage){
		DataTransformSchema.Properties p = prop.value();
		DataTransformTracerData<ASTStatement> metadata = new DataTransformTracerData<>();

		ASTStatement runtime = ASTReferenceBuilder.reference("runtime");
		// The label joins the action label and the target with quotes removed. The constant also
		// carries the action-name location.
		ASTStatement actionName = ASTConstantBuilder.astConstant(ActionName.valueOf(p.getActionName().value().toUpperCase()).getLabel() + " " + p.getPropertiesName().value().replace("\"", ""), ILScalar.TEXT, p.getActionName());
		String stepId = p.getPropertyStepId().value();
		// A missing step id is traced as an empty string.
		if(stepId == null)
			stepId = "";
		ASTStatement actionNumber = ASTConstantBuilder.astConstant(stepId, ILScalar.TEXT, p.getPropertyStepId());
		metadata.setActionTracingArgs(runtime, actionNumber, actionName, sourcePage, targetPage);
		return metadata;
	}

	/**
	 * Return the complete expression
	 */
	public ASTExpression parseWhenCondition(ValueLocation<String> whenCondition) {

		ASTExpression expression;

		String conditionStr = whenCondition.value();
		// Complex conditions are translated whole as a true/false expression. Simple ones are
		// split into left side, operator and right side.
		if(DataTransformParserHelper.isComplexCondition(conditionStr)){
			//Complex-Condition
			expression = translatableExpression(whenCondition, conditionStr, typeOf("TRUEFALSE"));
		}else{
			//Simple-Condition -> (LHS, OPERATOR, RHS)
			expression = breakUpAndPreProcessExpression(whenCondition);
		}
		return expression;
	}

	private ASTExpression breakUpAndPreProcessExpression(ValueLocation<String> whenCondition) {
		String conditionStr = whenCondition.value();
		String[] breakUpArray = DataTransformParserHelper.preProcessWhenCondition(conditionStr);
		String lhs = breakUpArray[0];
		String operator = breakUpArray[1];
		String rhs = breakUpArray[2];

		// A NOTFOUND operator, in any case, falls back to translating the whole condition text.
		if("NOTFOUND".equalsIgnoreCase(operator)){
			return translatableExpression(whenCondition, conditionStr, typeOf("TRUEFALSE"));
		}else{
			if("=".equals(operator)){
				// A single "=" becomes "==" before the resolver forms the full expression.
				operator = "==";
			}
			// The callback translates the left side, or the right side when the left is empty. Its
			// type comes from the resolver's full expression.
			String translatableStr = lhs.isEmpty() ? rhs : lhs;
			return ASTCallbackBuilder.callback(whenCondition, typeResolver.preProcessingLHSAndRHSAndFormCompleteExpression(whenCondition, lhs, operator, rhs)
					, translatableExpression(whenCondition, translatableStr, UNKNOWN));
		}

	}
	/**
	 * Logs the whole step value at debug level.
	 */
	private void debugDTStep(ValueLocation<DataTransformSchema.Properties> property){
		oLog.debug("debug DT property: %s",property.value());
	}
}
