/*
 * Translates a parsed rule tree (ASTUnit and its nodes) into an intermediate-language tree (ILUnit
 * and ILNode), checking types along the way and inserting type conversions. Each visit method
 * translates a node's children through the tracker wrapper built around this analyzer and then
 * builds the matching IL node. A shared Scope stack maps names such as self, param, SOURCE_CONTEXT
 * and TARGET_CONTEXT to IL types. The bridge keeps a step-page stack. Let, context-scope and loop
 * visits push onto these stacks before translating their bodies and pop in finally blocks, so
 * pushes and pops must stay paired.
 */
package com.lanritec.platform.codegeneration.sa;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.ConfigurationParserException;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTAssignment;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBinaryOperation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBinding;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBlock;
import com.lanritec.platform.codegeneration.ast.nodes.ASTCallback;
import com.lanritec.platform.codegeneration.ast.nodes.ASTConstant;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExitLoop;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExtensionFunctionCall;
import com.lanritec.platform.codegeneration.ast.nodes.ASTFieldAccess;
import com.lanritec.platform.codegeneration.ast.nodes.ASTFieldRemove;
import com.lanritec.platform.codegeneration.ast.nodes.ASTIf;
import com.lanritec.platform.codegeneration.ast.nodes.ASTIfElse;
import com.lanritec.platform.codegeneration.ast.nodes.ASTLet;
import com.lanritec.platform.codegeneration.ast.nodes.ASTListConstructor;
import com.lanritec.platform.codegeneration.ast.nodes.ASTLocalFunctionCall;
import com.lanritec.platform.codegeneration.ast.nodes.ASTLoop;
import com.lanritec.platform.codegeneration.ast.nodes.ASTNode;
import com.lanritec.platform.codegeneration.ast.nodes.ASTNullValue;
import com.lanritec.platform.codegeneration.ast.nodes.ASTPageAccess;
import com.lanritec.platform.codegeneration.ast.nodes.ASTParamPageConstructor;
import com.lanritec.platform.codegeneration.ast.nodes.ASTPlatformFunctionCall;
import com.lanritec.platform.codegeneration.ast.nodes.ASTReference;
import com.lanritec.platform.codegeneration.ast.nodes.ASTReturn;
import com.lanritec.platform.codegeneration.ast.nodes.ASTRuleCall;
import com.lanritec.platform.codegeneration.ast.nodes.ASTRuleReference;
import com.lanritec.platform.codegeneration.ast.nodes.ASTStatement;
import com.lanritec.platform.codegeneration.ast.nodes.ASTTernaryOperation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTTracePoint;
import com.lanritec.platform.codegeneration.ast.nodes.ASTTranslatableExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnaryOperation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnit;
import com.lanritec.platform.codegeneration.ast.nodes.ASTVariableDeclaration;
import com.lanritec.platform.codegeneration.ast.nodes.ASTWithContextScope;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.ExceptionThrowingASTNodeVisitor;
import com.lanritec.platform.codegeneration.ast.tracer.AbstractTracerMetaData;
import com.lanritec.platform.codegeneration.ast.types.ASTGroupType;
import com.lanritec.platform.codegeneration.ast.types.ASTListType;
import com.lanritec.platform.codegeneration.ast.types.ASTPageType;
import com.lanritec.platform.codegeneration.ast.types.ASTParameterPageType;
import com.lanritec.platform.codegeneration.ast.types.ASTScalarType;
import com.lanritec.platform.codegeneration.ast.types.ASTTypeName;
import com.lanritec.platform.codegeneration.ast.types.ASTValueType;
import com.lanritec.platform.codegeneration.ast.types.visitors.ASTTypeNameVisitor;
import com.lanritec.platform.codegeneration.ast.types.visitors.ExceptionThrowingASTTypeNameVisitor;
import com.lanritec.platform.codegeneration.il.ExceptionThrowingNodeVisitor;
import com.lanritec.platform.codegeneration.il.ILConstantFactory;
import com.lanritec.platform.codegeneration.il.ILELBridge;
import com.lanritec.platform.codegeneration.il.ILGenerationException;
import com.lanritec.platform.codegeneration.il.SemanticAnalysisException;
import com.lanritec.platform.codegeneration.il.nodes.ILAssignment;
import com.lanritec.platform.codegeneration.il.nodes.ILBinaryOperation;
import com.lanritec.platform.codegeneration.il.nodes.ILBinding;
import com.lanritec.platform.codegeneration.il.nodes.ILBlock;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILEvaluateWithPage;
import com.lanritec.platform.codegeneration.il.nodes.ILExitLoop;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAddress;
import com.lanritec.platform.codegeneration.il.nodes.ILFunctionCall;
import com.lanritec.platform.codegeneration.il.nodes.ILFunctionDefinition;
import com.lanritec.platform.codegeneration.il.nodes.ILIdentifierText;
import com.lanritec.platform.codegeneration.il.nodes.ILIf;
import com.lanritec.platform.codegeneration.il.nodes.ILIfElse;
import com.lanritec.platform.codegeneration.il.nodes.ILIndexedAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILLet;
import com.lanritec.platform.codegeneration.il.nodes.ILLetPage;
import com.lanritec.platform.codegeneration.il.nodes.ILListConstructor;
import com.lanritec.platform.codegeneration.il.nodes.ILLoop;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;
import com.lanritec.platform.codegeneration.il.nodes.ILNullValue;
import com.lanritec.platform.codegeneration.il.nodes.ILPageDirectory;
import com.lanritec.platform.codegeneration.il.nodes.ILParamConstructor;
import com.lanritec.platform.codegeneration.il.nodes.ILReference;
import com.lanritec.platform.codegeneration.il.nodes.ILStatement;
import com.lanritec.platform.codegeneration.il.nodes.ILTernaryOperation;
import com.lanritec.platform.codegeneration.il.nodes.ILTracePoint;
import com.lanritec.platform.codegeneration.il.nodes.ILTypeConvert;
import com.lanritec.platform.codegeneration.il.nodes.ILUnaryOperation;
import com.lanritec.platform.codegeneration.il.nodes.ILUnit;
import com.lanritec.platform.codegeneration.il.nodes.ILVariableDeclaration;
import com.lanritec.platform.codegeneration.il.nodes.ParameterOutputDescriptor;
import com.lanritec.platform.codegeneration.il.nodes.Sink;
import com.lanritec.platform.codegeneration.il.nodes.builders.ILFieldRemoveBuilder;
import com.lanritec.platform.codegeneration.il.nodes.references.ILReturn;
import com.lanritec.platform.codegeneration.il.nodes.references.KeywordReferenceResolver;
import com.lanritec.platform.codegeneration.il.nodes.references.LegacyReferenceResolver;
import com.lanritec.platform.codegeneration.il.nodes.references.RuleReferenceResolver;
import com.lanritec.platform.codegeneration.il.types.ExceptionThrowingTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILCollectionType;
import com.lanritec.platform.codegeneration.il.types.ILFunctionType;
import com.lanritec.platform.codegeneration.il.types.ILGroupType;
import com.lanritec.platform.codegeneration.il.types.ILListType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.ILTypeVariable;
import com.lanritec.platform.codegeneration.il.types.ILValueType;
import com.lanritec.platform.codegeneration.il.types.UnsupportedTypeException;
import com.lanritec.platform.codegeneration.il.types.functions.ILFunctionDescriptor;
import com.lanritec.platform.codegeneration.il.types.functions.ILRuleDescriptor;
import com.lanritec.platform.codegeneration.il.types.functions.PlatformFunction;
import com.lanritec.platform.codegeneration.il.types.functions.PlatformFunctionRegistry;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILExceptionType;
import com.lanritec.platform.codegeneration.il.types.records.ILIteratorRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageDirectoryRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILParamRecordType;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Semantic analyzer is responsible for taking the <code>ASTUnit</code> from the parsing stage and doing an initial code
 * production pass.
 *
 * To mirror the <code>ASTUnit</code>, this visitor will produce an <code>ILUnit</code> with a corresponding <code>ILNode</code> tree.
 */
public class SemanticAnalyzer extends ExceptionThrowingASTNodeVisitor<ILNode> {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final Logger slf4jLog = LoggerFactory.getLogger(SemanticAnalyzer.class);

  /**
   * Key names read from rule-key records when building rule handles and descriptors for rule
   * references and rule calls.
   */
  public static final String PY_RULE_NAME = "pyRuleName";
  public static final String PY_CLASS_NAME = "pyClassName";
  public static final String PX_OBJ_CLASS = "pxObjClass";
  public static final String SOURCE_PAGE = "sourcePage";
  public static final String TARGET_PAGE = "targetPage";

  /**
   * Builds a by-name reference to the sourcePage variable for a given page type. Let and
   * ILEvaluateWithPage nodes use it so that source expressions are read against the source page.
   */
  private static final Function<ILType, ILReference> SOURCE_PAGE_REF =
    type -> new ILReference(new LegacyReferenceResolver(type, SOURCE_PAGE));

  /**
   * Builds a step-page keyword reference for a given type. Context-scope and loop translations use
   * it as the binding target of their ILLetPage frames.
   */
  private static final Function<ILType, ILReference> TARGET_PAGE_REF =
    type -> new ILReference(new KeywordReferenceResolver(type, KeywordReferenceResolver.Keyword.STEP_PAGE, false));

  /**
   * Scope keys for the current target and source page types. Context-scope and loop visits push
   * them; reference and assignment visits read them back.
   */
  private static final String TARGET_CONTEXT = "TARGET_CONTEXT";
  private static final String SOURCE_CONTEXT = "SOURCE_CONTEXT";

  /**
   * Stack of name-to-type frames. Each push in this class is matched by a pop in a finally block,
   * so a failed translation does not leave stale names visible to later nodes.
   */
  private final Scope scope;
  private final ILELBridge bridge;
  private final ILConstantFactory constantFactory;
  /**
   * Child nodes are translated through this wrapper rather than by calling this visitor directly.
   * It is built in the constructor around this analyzer.
   */
  private final DefaultActionASTNodeVisitor<ILNode> tracker;
  /**
   * Incremented before each use, so the first context or loop frame in an analyzer instance is
   * named stackFrame_1, the next stackFrame_2, and so on. This keeps frame names unique within one
   * analyzer.
   */
  private int frameVarSuffix = 0;
  private final PlatformFunctionRegistry platformFunctions;
  /**
   * Optional resolver for extension functions, keyed by the AST function object and the IL
   * argument types. When it is null, extension calls are rejected.
   */
  private final BiFunction<Object, List<ILType>, ILFunctionDescriptor> extensionResolver;
  /**
   * Set only by the unit visit when the unit declares thread page types. Page accesses for
   * non-primary pages read from it.
   */
  private ILPageDirectory pageDirectory;

  /**
   * Maps AST type names to IL types. Page types become record types created by the bridge,
   * parameter-page types are resolved through the bridge's page directory, and list and group
   * element types are translated recursively and bound to the type variable X.
   */
  protected ASTTypeNameVisitor<ILType> typeNameVisitor = new ExceptionThrowingASTTypeNameVisitor<ILType>() {
    @Override
    public ILType visit(ASTScalarType type) {
      return type.getType();
    }

    @Override
    public ILType visit(ASTPageType type) {
      return bridge.createRecordType(type.getClassName());
    }

    @Override
    public ILType visit(ASTParameterPageType astParameterPageType) {
      return bridge.getPageDirectoryRecordType().resolve(
        astParameterPageType.getParamType());
    }

    @Override
    public ILType visit(ASTListType type) {
      ASTTypeName valueType = type.getValueType();
      ILType ilType = valueType.accept(this);
      return ILListType.LIST.construct(ILTypeVariable.typeVar(ilType, "X"));
    }

    @Override
    public ILType visit(ASTGroupType type) {
      ASTTypeName valueType = type.getValueType();
      ILType ilType = valueType.accept(this);
      return ILGroupType.GROUP.construct(ILTypeVariable.typeVar(ilType, "X"));
    }

    @Override
    public ILType visit(ASTValueType type) {
      return ILValueType.VALUE;
    }
  };

  /**
   * Public entry point: starts with a fresh Scope and no extension resolver, so extension function
   * calls fail under this constructor.
   */
  public SemanticAnalyzer(ILELBridge bridge, ILConstantFactory constantFactory, PlatformFunctionRegistry platformFunctions) {
    this(bridge, constantFactory, platformFunctions, new Scope());
  }

  SemanticAnalyzer(ILELBridge bridge, ILConstantFactory constantFactory, PlatformFunctionRegistry platformFunctions, Scope scope) {
    this(bridge, constantFactory, platformFunctions, scope, null);
  }

  /**
   * Full constructor. The tracker is built here and wraps this same instance, so nodes reached
   * through the tracker are dispatched back into this analyzer.
   */
  SemanticAnalyzer(
          ILELBridge bridge,
          ILConstantFactory constantFactory,
          PlatformFunctionRegistry platformFunctions,
          Scope scope,
          BiFunction<Object, List<ILType>, ILFunctionDescriptor> functionResolver) {
    this.bridge = bridge;
    this.constantFactory = constantFactory;
    this.platformFunctions = platformFunctions;
    this.scope = scope;
    this.tracker = new MappingASTVisitor<>(new ValueLocationTracker<>(this));
    this.extensionResolver = functionResolver;
  }

  @Override
  public ILNode visit(ASTUnit astUnit) {
    // Circumstance expressions are translated only for their side effects through the tracker; the
    // resulting IL nodes are discarded.
    List<ASTTranslatableExpression> circumstanceExpressions = astUnit.getCircumstanceExpressions();
    if (circumstanceExpressions != null) {
      for (ASTTranslatableExpression circumstanceExpression : circumstanceExpressions) {
        circumstanceExpression.accept(this.tracker);
      }
    }

    ILPageRecordType ruleType = (ILPageRecordType) astUnit.getRuleType().accept(typeNameVisitor);
    List<ILVariableDeclaration> params = new ArrayList<>();
    ILPageRecordType selfType = (ILPageRecordType) astUnit.getSelfType().accept(typeNameVisitor);
    params.add(new ILVariableDeclaration("self", selfType));
    // The param record type resolves field names lazily. Each lookup rebuilds a name-to-type map
    // from the unit's parameters and throws SemanticAnalysisException for an unknown name.
    // Duplicate parameter names make Collectors.toMap throw IllegalStateException.
    params.add(new ILVariableDeclaration("param",
      new ILParamRecordType(
        input -> {
          ASTTypeName
            type =
            astUnit
              .getParameters()
              .stream()
              .collect(
                Collectors.toMap(ASTVariableDeclaration::getName, ASTVariableDeclaration::getType)
              )
              .get(input);
          if (type != null) {
            return type.accept(typeNameVisitor);
          }
          throw new SemanticAnalysisException("Unable to resolve to a param type: " + input);
        },
        (astUnit.getParameters() != null) ?
          astUnit.getParameters().stream()
            .map(this::toILVariableDeclaration)
            .collect(Collectors.toList())
          : new ArrayList<ILVariableDeclaration>()
      )));

    // When thread pages are declared, a page directory typed by page name and class name is
    // created and shared with the bridge, so later ASTPageAccess visits and bridge translations
    // see the same directory.
    if (astUnit.getThreadPageTypes() != null) {
      Map<String, String> pagesAndClasses = astUnit.getThreadPageTypes().entrySet().stream()
                                              .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()
                                                                                                  .getClassName()));
      ILPageDirectoryRecordType pageDirectoryRecordType = new ILPageDirectoryRecordType(pagesAndClasses::get,
        bridge.getDictionary());
      pageDirectory = new ILPageDirectory(pageDirectoryRecordType);
      bridge.setPageDirectory(pageDirectory);
    }

    // self and param are pushed before the body is translated, so references inside the logic
    // resolve against them; the finally block pops them even if translation throws.
    scope.push(params);
    try {
      List<ILExceptionType> exceptionTypes = astUnit.getExceptions().stream().map(x -> new ILExceptionType(x)).collect(
        Collectors.toList());
      // The return type depends on the aspect, except that flow rules always return TEXT; the
      // parameter types are those of self and param, in that order.
      ILFunctionType signature = new ILFunctionType(
        getReturnTypeFromAspect(astUnit.getAspect(), astUnit.getRuleType()),
        params.stream().map(ILVariableDeclaration::getType).collect(Collectors.toList())
      );
      ILBlock body = (ILBlock) astUnit.getLogic().accept(tracker);

      ILFunctionDefinition main = new ILFunctionDefinition(
        signature,
        params,
        body);

      return new ILUnit(
        astUnit.getAspect(),
        astUnit.getRuleName(),
        selfType,
        ruleType,
        main,
        params,
        astUnit.getRuleMetadata(),
        exceptionTypes);
    } finally {
      scope.pop();
    }
  }

  @Override
  public ILNode visit(ASTBlock astBlock) {
    List<ILStatement> stmts = new ArrayList<>();
    for (ASTStatement statement : astBlock.getStatements()) {
      stmts.add((ILStatement) statement.accept(tracker));
    }
    return createBlockIfNecessary(stmts);
  }

  @Override
  public ILNode visit(ASTStatement astStatement) {
    return astStatement.accept(tracker);
  }

  @Override
  public ILNode visit(ASTExpression astExpression) {
    return astExpression.accept(tracker);
  }

  @Override
  public ILNode visit(ASTTranslatableExpression astTranslatableExpression) {
    try {
      String expression = astTranslatableExpression.getExpression();
      ASTTypeName type = astTranslatableExpression.getExpectedType();
      if (expression.isEmpty() && type instanceof ASTScalarType && ((ASTScalarType) type).getType().equals(ILScalar.TEXT)) {
        return ILConstant.create("");
      }
      return bridge.translateExpression(expression, type, astTranslatableExpression.isAssignmentTarget());
    } catch (ILGenerationException | ConfigurationParserException e) {
      // The message prefers the exception's cause over its own message when a cause exists, and it
      // is logged at debug level before being rethrown wrapped.
      String errorMessage = String.format("TranslatableExpression: encountered exception while parsing: %n\t%s", e.getCause() == null ? e.getMessage() : e.getCause());
      slf4jLog.debug(errorMessage);
      throw new SemanticAnalysisException("Unable to compile expression: " + astTranslatableExpression.getExpression() +
                                            "\n" + errorMessage,
                                          e);
    }
  }

  @Override
  public ILNode visit(ASTReturn astReturn) {
    ASTExpression expression = astReturn.getValue();
    ILExpression ilExpression = (ILExpression) expression.accept(tracker);
    return new ILReturn(ilExpression);
  }

  @Override
  public ILNode visit(ASTBinaryOperation astBinary) {
    ILExpression left = (ILExpression) astBinary.getLeftExpression().accept(tracker);
    ILExpression right = (ILExpression) astBinary.getRightExpression().accept(tracker);
    left = stripOfFieldAddress(left);
    right = stripOfFieldAddress(right);

    // The symbol is mapped to an IL operator. Operators that do not force a TRUEFALSE result, for
    // example arithmetic ones, are rejected with UnsupportedOperationException.
    ILBinaryOperation.ILBinaryOp op = ILBinaryOperation.ILBinaryOp.getOperator(astBinary.getOperator()
                                                                                 .getSymbol());
    if (!op.forcesTrueFalseType()) {
      throw new UnsupportedOperationException(
        String.format(
          "The operator: %s is not supported in a binary operation",
          astBinary.getOperator()
        )
      );
    }

    // Promotion runs only when the operand types differ; equal types are passed through unchanged.
    if (!left.getType()
          .equals(right.getType())) {
      ILExpression[] operands = doTypePromotion(left, right);
      left = operands[0];
      right = operands[1];
    }

    return new ILBinaryOperation(
      left,
      right,
      ILScalar.TRUEFALSE,
      op
    );
  }

  /**
   * Promotes two scalar operands of different types to a common type by wrapping one or both in
   * ILTypeConvert. Non-scalar operands throw IllegalArgumentException. The pair is ordered by
   * ILScalar ordinal for the switch, then swapped back so the caller receives them in their
   * original left and right positions.
   */
  private ILExpression[] doTypePromotion(ILExpression left, ILExpression right) {
    //do type promotion if type of two operands are not same
    ILType leftType = left.getType();
    if (!(leftType instanceof ILScalar)) {
      throw new IllegalArgumentException(
        String.format(
          "Expect node type as ILScalar but getting %s.",
          left.getType()));
    }
    ILType rightType = right.getType();
    if (!(rightType instanceof ILScalar)) {
      throw new IllegalArgumentException(
        String.format(
          "Expect node type as ILScalar but gettingg %s.",
          right.getType()));
    }

    //if its type conversion of literal 
    if (isLiteralConversion(left, right)) {
      validateLiteralConversion((ILScalar) left.getType(), (String) ((ILConstant) right).getValue());
    }
    else if (isLiteralConversion(right, left)) {
      validateLiteralConversion((ILScalar) right.getType(), (String) ((ILConstant) left).getValue());
    }
    // Ordering by ordinal means each pair of types needs handling only once, under whichever type
    // has the lower ordinal.
    boolean inOrder = (((ILScalar) leftType).ordinal() < ((ILScalar) rightType).ordinal());
    ILExpression[] operands = new ILExpression[2];
    if (inOrder) {
      operands[0] = left;
      operands[1] = right;
    } else {
      operands[0] = right;
      operands[1] = left;
    }

    // operands[0] holds the operand whose type comes first in ILScalar order
    switch ((ILScalar) operands[0].getType()) {
      case TEXT:
        //other wise we always apply type conversion on the left operand
        //(0) text <= (1) text
        //(0) text <= (1) integer
        //(0) text <= (1) decimal
        //(0) text <= (1) double
        //(0) text <= (1) date
        //(0) text <= (1) date time
        //(0) text <= (1) time of day
        operands[0] = new ILTypeConvert(operands[1].getType(), operands[0]);
        break;
      case DOUBLE:
        // DATE and TIMEOFDAY fall through to the DATETIME case, so both operands end up as
        // DATETIME. Any other partner type gets the double converted to that type.
        switch ((ILScalar) operands[1].getType()) {
          case DATE:
          case TIMEOFDAY:
            //(0) double <= (1) date and (0) double <= (1) time of day, double can converted into datetime
            operands[1] = new ILTypeConvert(ILScalar.DATETIME, operands[1]);
            //(0) datetime <= (1), if the double is converted into datetime, it follows on both side of the parent being datetime
          case DATETIME:
            operands[0] = new ILTypeConvert(ILScalar.DATETIME, operands[0]);
            break;
          default:
            operands[0] = new ILTypeConvert(operands[1].getType(), operands[0]);
            break;
        }
        break;
      case DATE:
        // A TIMEOFDAY partner falls through to the DATETIME case: date with time of day becomes
        // DATETIME on both sides, while date with datetime converts only the date.
        switch ((ILScalar) operands[1].getType()) {
          case TIMEOFDAY:
            //(0) date <= (1) time of day, both are converted into datetime
            operands[1] = new ILTypeConvert(ILScalar.DATETIME, operands[1]);
          case DATETIME:
            operands[0] = new ILTypeConvert(ILScalar.DATETIME, operands[0]);
            break;
          default:
            //(0) date <= (1) everything else, no conversion
            break;
        }
        break;
      case TIMEOFDAY:
        // This mirrors the DATE case: a DATE partner falls through so both sides become DATETIME.
        switch ((ILScalar) operands[1].getType()) {
          case DATE:
            //(0) time of day <= (1) date, both are converted into datetime
            operands[1] = new ILTypeConvert(ILScalar.DATETIME, operands[1]);
          case DATETIME:
            operands[0] = new ILTypeConvert(ILScalar.DATETIME, operands[0]);
            break;
          default:
            //(0) time of day <= (1) everything else, no conversion
            break;
        }
        break;
      case DATETIME:
        //(0) datetime <= (1) w/e
        break;
      case INTEGER:
        // An integer paired with a double makes both operands DECIMAL, rather than converting the
        // integer to DOUBLE.
        switch ((ILScalar) operands[1].getType()) {
          case DOUBLE:
            //(0) integer <= (1) double
            //(0) decimal <= (1) double
            operands[0] = new ILTypeConvert(ILScalar.DECIMAL, operands[0]);
            operands[1] = new ILTypeConvert(ILScalar.DECIMAL, operands[1]);
            break;
          case DATE:
          case TIMEOFDAY:
            //(0) integer <= (1) date/time of day, integer can be converted into datetime
            operands[1] = new ILTypeConvert(ILScalar.DATETIME, operands[1]);
          case DATETIME:
            //(0) datetime <= (1) datetime
            operands[0] = new ILTypeConvert(ILScalar.DATETIME, operands[0]);
            break;
          default:
            //(0) integer <= (1) everything else except date, time of day and double, integer is converted into the type of the other operand
            operands[0] = new ILTypeConvert(operands[1].getType(), operands[0]);
            break;
        }
        break;
      case DECIMAL:
        // DATE and TIMEOFDAY fall through so both sides become DATETIME; any other partner
        // converts the decimal to that partner's type.
        switch ((ILScalar) operands[1].getType()) {
          case DATE:
          case TIMEOFDAY:
            //(0) decimal <= (1) date/time of day, decimal can be converted into datetime
            operands[1] = new ILTypeConvert(ILScalar.DATETIME, operands[1]);
          case DATETIME:
            //(0) datetime <= (1) datetime
            operands[0] = new ILTypeConvert(ILScalar.DATETIME, operands[0]);
            break;
          default:
            //(0) decimal <= (1) everything else except date and time of day, decimal is converted into the type of the other operand
            operands[0] = new ILTypeConvert(operands[1].getType(), operands[0]);
            break;
        }
        break;
      // A TRUEFALSE operand with the lower ordinal cannot be promoted, so the comparison is
      // rejected.
      case TRUEFALSE:
        throw new IllegalArgumentException(
          "Numerical types cannot be converted to TRUEFALSE"
        );
      default:
        throw new UnsupportedTypeException(operands[0].getType());
    }

    // Restores the caller's order, so that operands[0] again corresponds to the left argument.
    if(! inOrder) {
      ILExpression temp = operands[1];
      operands[1] = operands[0];
      operands[0] = temp;
    }
    return operands;
  }

  @Override
  public ILNode visit(ASTUnaryOperation astUnaryOperation) {
    ILExpression ilExpression = (ILExpression) astUnaryOperation.getExpression().accept(tracker);
    switch (astUnaryOperation.getOperator()) {
      case NOT:
        return new ILUnaryOperation(
          ilExpression,
          ILScalar.TRUEFALSE,
          ILUnaryOperation.ILUnaryOp.NOT.getSymbol()
        );
      default:
        throw new UnsupportedOperationException(
          String.format(
            "The operator: %s is not supported in a unary operator",
            astUnaryOperation.getOperator()
          )
        );
    }
  }

  @Override
  public ILNode visit(ASTVariableDeclaration astVariabledeclaration) {
    return new ILVariableDeclaration(
      astVariabledeclaration.getName(),
      astVariabledeclaration.getType().accept(typeNameVisitor)
    );
  }

  @Override
  public ILNode visit(ASTPlatformFunctionCall node) {
    List<ILExpression> arguments = new ArrayList<>();
    for (ASTExpression arg : node.getArguments()) {
      arguments.add((ILExpression) arg.accept(tracker));
    }

    //create a lambda to restore t from T on iterator<T> or list<T>
    Function<ILType, ILTypeVariable> f = t1 -> {
      //as long t is iterator
      ILType valueType = t1.accept(new ExceptionThrowingTypeVisitor<ILType>() {
        @Override
        public ILType visit(ILListType type) {
          return type.getValueType();
        }

        @Override
        public ILType visit(ILGroupType type) {
          return type.getValueType();
        }

        @Override
        public ILType visit(ILIteratorRecordType type) {
          return type.getValueType();
        }
      });

      //then T is record type of the page class
      return valueType.accept(
          new ExceptionThrowingTypeVisitor<ILTypeVariable>() {
            @Override
            public ILTypeVariable visit(ILPageRecordType type) {
              String className = type.getPageClass()
                                     .getClassName();
              ILPageRecordType pageRecordType = ILPageRecordType.safeCreate(bridge.getDictionary(),
                className);
              return ILTypeVariable.typeVar(pageRecordType, "T");
            }
          }

        );
    };

    // For iterator creation only, a field-address first argument is replaced by its underlying
    // value, so the iterator is built over the value rather than the address.
    if((
         PlatformFunction.LOOP_createIterator == node.getFunction()
         || PlatformFunction.LOOP_createIteratorGroup == node.getFunction()
       )
        &&
        arguments.get(0) instanceof ILFieldAddress) {
      ILFieldAddress expr = (ILFieldAddress) arguments.remove(0);
      arguments.add(0, expr.getValue());
    }

    switch (node.getFunction()) {
      case LOOP_createIterator:
      case LOOP_createIteratorGroup:
      case LOOP_hasNext:
      case LOOP_next:

        //the type witness is taken from the first argument
        ILType type = arguments.get(0).accept(
          new ExceptionThrowingNodeVisitor<ILType>() {
            @Override
            public ILType visit(ILFieldAccess node) {
              return node.getType();
            }

            @Override
            public ILType visit(ILFieldAddress node) {
              return node.getValue().getType();
            }

            @Override
            public ILType visit(ILTypeConvert node) {
              return node.getType();
            }

            @Override
            public ILType visit(ILReference node) {
              return node.getType();
            }
          }
        );
        PlatformFunction function = node.getFunction();
        // An iterator requested over a group type is switched to the group variant, so the caller
        // need not pick the right function.
        if(function == PlatformFunction.LOOP_createIterator) {
          //a group needs its own iterator
          if(type instanceof ILGroupType){
            function = PlatformFunction.LOOP_createIteratorGroup;
          }
        }
        ILTypeVariable t = f.apply(type);
        // The descriptor is parameterised by the element type T and by X bound to T.
        return new ILFunctionCall(
          platformFunctions.get(function, ILTypeVariable.typeVar(t, "X"), t),
          arguments
        );
      default:
        return new ILFunctionCall(platformFunctions.get(node.getFunction()), arguments);
    }
  }

  @Override
  public ILNode visit(ASTExtensionFunctionCall node) {
    if (this.extensionResolver == null) {
      throw new SemanticAnalysisException("ASTExtensionFunctionCall cannot be calculated using a SemanticAnalyzer initialized without an extensionResolver");
    }

    List<ILExpression> arguments = new ArrayList<>();
    for (ASTExpression arg : node.getArguments()) {
      arguments.add((ILExpression) arg.accept(tracker));
    }

    // Argument types are passed to the resolver, so overloads can be chosen by the types of the
    // translated arguments.
    List<ILType> argumentTypes = arguments.stream().map(ILExpression::getType).collect(Collectors.toList());
    ILFunctionDescriptor functionDescriptor = this.extensionResolver.apply(node.getFunction(), argumentTypes);
    return new ILFunctionCall(functionDescriptor, arguments);
  }

  /**
   * Handle local function calls, whose function descriptor is supplied by the AST node itself.
   * @param node ASTLocalFunctionCall
   * @return ILNode for the call, using a ILFunctionDescriptor for the local function
   */
  @Override
  public ILNode visit(ASTLocalFunctionCall node) {
    List<ILExpression> arguments = new ArrayList<>();
    for(ASTExpression arg : node.getArguments()) {
      arguments.add((ILExpression) arg.accept(tracker));
    }
    ILFunctionDescriptor descriptor = node.getFunction();
    return new ILFunctionCall(descriptor, arguments);
  }

  @Override
  public ILNode visit(ASTConstant node) {
    // Literal values are turned into IL nodes by the injected constant factory, using the AST's
    // declared type.
    return constantFactory.createILNodeFrom(
      node.getType(),
      node.getValue()
    );
  }

  @Override
  public ILNode visit(ASTReference node) {
    switch (node.getName()) {
      case "tools":
        return new ILReference(LegacyReferenceResolver.TOOLS);
      case "pega":
        return new ILReference(LegacyReferenceResolver.PEGA);
      case "myStepPage":
        return new ILReference(
          new KeywordReferenceResolver(
            scope.get("self"),
            KeywordReferenceResolver.Keyword.STEP_PAGE,
            false
          ));
      case "param": {
        // The param type is looked up in the scope each time a field is resolved, not when this
        // reference is built, so it follows whatever param declaration is innermost at resolve
        // time.
        ILParamRecordType paramRecordType = new ILParamRecordType(
          input -> ((ILParamRecordType) scope.get(node.getName())).resolve(input));

        return new ILReference(
          new KeywordReferenceResolver(
            paramRecordType,
            KeywordReferenceResolver.Keyword.PARAM_PAGE,
            false
          ));
      }

      case "ruleTracer":
        return new ILReference(LegacyReferenceResolver.TRACER_INFO);
      case "runtime":
        return new ILReference(LegacyReferenceResolver.RUNTIME);
      // Inside a context scope this yields the step-page reference typed by the target context;
      // outside one it yields the null value instead of failing.
      case TARGET_CONTEXT:
        if (scope.get(TARGET_CONTEXT) != null) {
          return TARGET_PAGE_REF.apply(scope.get(TARGET_CONTEXT));
        } else {
          return ILNullValue.NULL;
        }
      // Inside a context or loop that declared a source context this yields the sourcePage
      // reference; otherwise the null value.
      case SOURCE_CONTEXT:
        if (scope.get(SOURCE_CONTEXT) != null) {
          return SOURCE_PAGE_REF.apply(scope.get(SOURCE_CONTEXT));
        } else {
          return ILNullValue.NULL;
        }
      default:
        // Names bound by let, loop or unit declarations are found here; an undeclared name throws
        // UnsupportedOperationException.
        ILType type = scope.get(node.getName());
        if (type == null) {
          throw new UnsupportedOperationException(String.format(
            "Unsupported ASTReference %s, there is no reference in the scope",
            node.toString()));
        }

        return new ILReference(
          new LegacyReferenceResolver(type, node.getName())
        );
    }
  }

  @Override
  public ILNode visit(ASTRuleReference node) {
    if (!bridge.exist(node.getRuleKeys(), node.getAspect())) {
      throw new SemanticAnalysisException(
        "Implementation activity does not exist for the given key = " + node.getRuleKeys());
    }
    ILRuleDescriptor rule = new ILRuleDescriptor(
      new ILFunctionType(
        ILValueType.VALUE,
        Arrays.asList(
          bridge.createRecordType(node.getRuleKeys().getString(PY_CLASS_NAME)),
          ILParamRecordType.EMPTY
        )
      ),
      RuleDispatcher.StackBehavior.STEP_AND_PRIMARY,
      new ILRuleDescriptor.RuleHandle(
        bridge.createRecordType(node.getRuleKeys().getString(PX_OBJ_CLASS)),
        new String[]{node.getRuleKeys().getString(PY_RULE_NAME)}
      ), node.getAspect()
    );

    return new ILReference(
      new RuleReferenceResolver(rule)
    );
  }

  /**
   * Binds each value to its name in a new scope and translates the body within that scope.
   */
  @Override
  public ILNode visit(ASTLet node) {
    List<ILVariableDeclaration> parameters = new ArrayList<>();
    List<ILBinding<String>> bindings = new ArrayList<>();
    for (ASTBinding b : node.getBindings()) {
      // Binding values are translated before the new frame is pushed, so a value cannot refer to a
      // name bound by the same let.
      ILExpression value = (ILExpression) (b.getValue()).accept(tracker);

      ILType type = value.getType();

      ILBinding<String> t = new ILBinding(
        type,
        b.getName(),
        value);
      bindings.add(t);

      parameters.add(new ILVariableDeclaration(b.getName(), type));
    }

    // The bound names are visible only while the body is translated; the finally block removes
    // them afterwards.
    scope.push(parameters);
    try {
      List<ILStatement> stmts = new ArrayList<>();
      for (ASTStatement s : node.getLogic()
                                .getStatements()) {
        stmts.add((ILStatement) s.accept(tracker));
      }
      return new ILLet(
        bindings,
        createBlockIfNecessary(stmts));
    } finally {
      scope.pop();
    }
  }

  @Override
  public ILNode visit(ASTParamPageConstructor node) {
    List<ILBinding<String>> bindings = new ArrayList<>();
    for (ASTBinding b : node.getBindings()) {
      ILExpression value = (ILExpression) (b.getValue()).accept(tracker);

      if (value.getType() == null) {
        throw new SemanticAnalysisException(
          "Unable to create ILBinding for input as value is unknown = " + value);
      }
      ILBinding<String> t = new ILBinding(
        value.getType(),
        b.getName(),
        value);
      bindings.add(t);
    }

    List<ParameterOutputDescriptor<String>> outputTypes = new ArrayList();
    for (ASTVariableDeclaration variableDeclaration : node.getOutputTypes()) {
      if (variableDeclaration.getType() == null) {
        throw new SemanticAnalysisException(
          "Unable to create ParameterOutputDescriptor for output as variable type is unknown = " +
            variableDeclaration);
      }
      outputTypes.add(
        new ParameterOutputDescriptor<String>(variableDeclaration.getName(), variableDeclaration.getType()
                                                                                                .accept(typeNameVisitor))
      );
    }
    // Outputs are put after inputs, so an output with the same name as an input overrides the
    // input's type in the lookup.
    Map<String, ILType> typeMapping = new HashMap<>();
    for (ILBinding<String> binding : bindings) {
      typeMapping.put(binding.getName(), binding.getType());
    }
    for (ParameterOutputDescriptor<String> descriptor : outputTypes) {
      typeMapping.put(descriptor.getOutputName(), descriptor.getType());
    }

    // Resolving a name outside the inputs and outputs throws IllegalArgumentException when the
    // record is queried, not when it is built.
    ILParamRecordType paramType = new ILParamRecordType(
      input -> {
        if (typeMapping.containsKey(input)) {
          return typeMapping.get(input);
        }
        throw new IllegalArgumentException("Unable to resolve type for input = " + input);
      });

    return new ILParamConstructor(
      bindings,
      outputTypes,
      paramType
    );
  }

  @Override
  public ILNode visit(ASTListConstructor node) {
    // List elements can be raw String, Integer, Double or Boolean values, which become constants,
    // or AST expressions, which are translated; any other class is rejected.
    Function<Object, ILExpression> f = v -> {
      if (v instanceof String) {
        return ILConstant.create((String) v);
      } else if (v instanceof Integer) {
        return ILConstant.create((Integer) v);
      } else if (v instanceof Double) {
        return ILConstant.create((Double) v);
      } else if (v instanceof Boolean) {
        return ILConstant.create((Boolean) v);
      } else if (v instanceof ASTExpression) {
        return (ILExpression) ((ASTExpression) v).accept(tracker);
      } else {
        throw new IllegalArgumentException(v.getClass()
                                             .getName() + " is not supported now.");
      }
    };
    return new ILListConstructor(
      node.getValues()
        .stream()
        .map(f)
        .collect(Collectors.toList()),
      node.getType()
        .accept(typeNameVisitor)
    );
  }

  @Override
  public ILStatement visit(ASTRuleCall node) {

      if (node.areKeysConstant() && !bridge.exist(node.getRuleKeys(), node.getAspect())) {
        throw new SemanticAnalysisException(
          "Implementation rule does not exist for the given key = " + node.getRuleKeys());
      }

      // Key expressions are visited with this analyzer directly rather than through the tracker.
      Map<String, ILExpression> ilKeys = node.getKeyExpressions()
                                             .entrySet()
                                             .stream()
                                             .collect(Collectors.toMap(Map.Entry::getKey, e -> (ILExpression) e.getValue().accept(
                                               this)));


      // The object class key is read as a constant string; when it is absent, the class name
      // passed to the bridge is null.
      String pxObjClass = (ILConstant) ilKeys.get(PX_OBJ_CLASS) != null? (String) ((ILConstant) ilKeys.get(PX_OBJ_CLASS)).getValue(): null;

      ILExpression[] keys = new ILExpression[]{ilKeys.get(PY_RULE_NAME)};
      ILConstant objClass = (ILConstant) ilKeys.get(PX_OBJ_CLASS);
      // For when-rules called while a step page is active, the step page's class name is added as
      // a second key after the rule name, for example the keys become the rule name and the step
      // page class.
      if(objClass != null && "Rule-Obj-When".equals(objClass.getValue()) && bridge.getStepPage() != null)
      {
        keys = new ILExpression[]{ilKeys.get(PY_RULE_NAME), ILConstant.create(bridge.getStepPage().getClassName())};
      }

      ILRuleDescriptor.RuleHandle
        handle =
        new ILRuleDescriptor.RuleHandle(
          bridge.createRecordType(pxObjClass),
          keys);

      // Null parameter entries are skipped, so the parameter types line up with the parameters
      // that were actually translated.
      List<ILExpression>
        parameters =
        node.getParameterList()
            .stream()
            .filter(Objects::nonNull)
            .map(x -> (ILExpression) x.accept(this))
            .collect(Collectors.toList());
      List<ILType>
        parameterTypes =
        parameters.stream()
                  .map(ILExpression::getType)
                  .collect(Collectors.toList());

      // The call's return type follows the aspect only; the flow-rule override used for whole
      // units does not apply here.
      ILType
        returnType =
        getReturnTypeFromAspect(node.getAspect());
      ILFunctionType
        functionType =
        new ILFunctionType(
          returnType, parameterTypes);
      ILFunctionDescriptor
        descriptor =
        new ILRuleDescriptor(
          functionType,
          RuleDispatcher.StackBehavior.STEP_AND_PRIMARY,
          handle,
          node.getAspect());

      return new ILFunctionCall(
        functionType,
        descriptor,
        parameters
      );

  }

  @Override
  public ILStatement visit(ASTFieldAccess node) {
    ILReference ref = (ILReference) node.getReference().accept(tracker);
    if (ref.getType() instanceof ILParamRecordType) {
      ILParamRecordType resolver = (ILParamRecordType) ref.getType();
      return new ILFieldAccess(
        resolver.resolve(node.getFieldName()),
        ref,
        new ILIdentifierText(node.getFieldName()),
        false
      );
    } else if (ref.getType() instanceof ILIteratorRecordType) {
      // Any field name on an iterator resolves to the iterator's value type, while the emitted
      // identifier keeps the written field name.
      return new ILFieldAccess(
        ((ILIteratorRecordType) ref.getType()).resolve("value"),
        ref,
        new ILIdentifierText(node.getFieldName()),
        false
      );
    } else {
      throw new UnsupportedTypeException(ref.getType());
    }
  }

  @Override
  public ILNode visit(ASTPageAccess node) {
    if (node.getName().equalsIgnoreCase("Primary")) {
      return new ILReference(
        new KeywordReferenceResolver(
          scope.get("self"),
          KeywordReferenceResolver.Keyword.PRIMARY_PAGE,
          false
        ));
    }

    ILParamRecordType paramRecordType = new ILParamRecordType(
      input -> ((ILParamRecordType) scope.get("param")).resolve(input));    
    ILReference param = new ILReference(
          new KeywordReferenceResolver(
            paramRecordType,
            KeywordReferenceResolver.Keyword.PARAM_PAGE,
            false
          ));
    
    // The field type is resolved through the param declaration currently in scope. A null result
    // means the name is not a parameter, which is rejected.
    ILType type = ((ILParamRecordType) param.getType()).resolve(node.getName());
    
    if (type == null)
      throw new IllegalArgumentException(node.getName() +" isn't defined in parameter page");

    ILFieldAccess rec = new ILFieldAccess   (
        type,
        param,
        new ILIdentifierText(node.getName()),
        false
    );    
    
    // The final access indexes the page directory by the param field. This needs the unit visit to
    // have set the page directory from thread page types.
    return new ILFieldAccess(
      pageDirectory.getType().resolve(node.getName()),
      pageDirectory,
      rec,
      false
    );    
  }

  @Override
  public ILNode visit(ASTCallback callback) {

    ILExpression resolvedExpression = (ILExpression) callback.getExpressionToEvaluate().accept(this);

    ASTStatement calculated = (ASTStatement) callback.getCallbackStrategy().apply(
            this.bridge,
            resolvedExpression
    );

    return calculated.accept(this);
  }

  /**
   * Translates an assignment. When a source context is in scope, the source is translated with the
   * source context as step page and, unless it is a constant or a primary/param page field, evaluated
   * against the source page.
   *
   * @param assignment the assignment to translate
   * @return the translated assignment
   */
  @Override
  public ILNode visit(ASTAssignment assignment) {
    // Visit target and source in the original context
    ILExpression target = (ILExpression) assignment.getTarget().accept(tracker);

    ILPageRecordType sourceContext = (ILPageRecordType) scope.get("SOURCE_CONTEXT");
    ILExpression source;

    if (sourceContext == null) {
      source = (ILExpression) assignment.getSource().accept(tracker);
    } else {
      // Visit source in source context
      bridge.pushStepPage(sourceContext.getPageClass().getClassName(), false);
      try {
        source = (ILExpression) assignment.getSource().accept(tracker);
        // Constants and fields of the primary or param page stay unwrapped; any other source is
        // evaluated against the sourcePage reference.
        if (useSourceContext(source)) {
          source = new ILEvaluateWithPage(SOURCE_PAGE_REF.apply(sourceContext), source);
        }
      } finally {
        bridge.popStepPage();
      }
    }

    // Checking is turned off for page targets and for cells whose value is a page, even when the
    // AST asks for it.
    boolean
      checked =
      assignment.isChecked()
        && !(target.getType() instanceof ILCellRecordType
        && ((ILCellRecordType) target.getType()).resolve("value") instanceof ILPageRecordType)
        && !(target.getType() instanceof ILPageRecordType);

    if (!isValidAssignmentTypes(target.getType(), source.getType())) {
      throw new SemanticAnalysisException(
        "Invalid assignment for target type: " + target.getType() + " source type: " + source.getType()
      );
    }

    // Source adjustment applies to the inner expression, so an ILEvaluateWithPage wrapper is
    // rebuilt around the adjusted expression with the same page.
    if (source instanceof ILEvaluateWithPage) {
      source =
        new ILEvaluateWithPage(
          ((ILEvaluateWithPage) source).getPage(),
          processSourceAssignment(target, ((ILEvaluateWithPage) source).getExpression()));
    } else {
      source = processSourceAssignment(target, source);
    }

    return new ILAssignment(
      (Sink) target,
      source,
      checked
    );
  }

  /**
   * Adjusts compiler hints or conversions on a source based on its node kind and the target's
   * type; any other kind of source is returned unchanged.
   */
  private ILExpression processSourceAssignment(ILExpression target, ILExpression source) {
    ILType sType, tType;
    tType = null;
    if (source instanceof ILFieldAccess) {
      sType = source.getType();
      // The target's comparison type is the scalar value type of a cell, or TRUEFALSE for a
      // boolean field of a param record; otherwise it stays null, and the equality check below
      // fails.
      if (target.getType() instanceof ILCellRecordType && ((ILCellRecordType) target.getType())
                                                            .resolve("value") instanceof ILScalar) {
        tType = ((ILCellRecordType) target.getType()).resolve("value");
      } else if (target instanceof ILFieldAccess
        && ((ILFieldAccess) target).getRecord() instanceof ILReference) {
        ILReference ref = (ILReference) ((ILFieldAccess) target).getRecord();
        if (ref.getType() instanceof ILParamRecordType && target.getType() == ILScalar.TRUEFALSE) {
          tType = target.getType();
        }
      }
      // When the types match, the field access is rebuilt with the UNWRAPPED_TEXT_CONVERT hint and
      // otherwise keeps its record, name and checked flag.
      if (sType.equals(tType)) {
        // pyOptions.RemoveTrailingSpaces = HTML.pyOptions.RemoveTrailingSpaces;
        source =
          new ILFieldAccess(
            source.getType(),
            ((ILFieldAccess) source).getRecord(), ((ILFieldAccess) source).getName(),
            ((ILFieldAccess) source).isChecked(),
            ILExpression.CompilerHints.UNWRAPPED_TEXT_CONVERT
          );
      }
    } else if (source instanceof ILTypeConvert) {
      ILTypeConvert
        typeConvert =
        (ILTypeConvert) source;
      // A converted constant assigned to a date, datetime, time-of-day or boolean cell throws
      // UnsupportedTypeException; other converted constants are marked to convert through code.
      if (typeConvert.getSource() instanceof ILConstant) {
        if (fallBackForDateAndBooleanOnTarget(target)) {
          throw new UnsupportedTypeException(target.getType());
        }

        source = new ILTypeConvert(source.getType(), typeConvert.getSource(),
          ILExpression.CompilerHints.TYPE_CONVERT_VIA_CODE);
      } else if (typeConvert.getSource() instanceof ILFieldAccess || typeConvert.getSource() instanceof ILUnaryOperation) {
        if (fallBackForDateAndBooleanOnTarget(target)) {
          throw new UnsupportedTypeException(target.getType());
        }

        if (target.getType() == ILScalar.TRUEFALSE && typeConvert.getSource() instanceof ILFieldAccess && typeConvert.getSource().getType() == ILScalar.TEXT) {
          //a text field assigned to a TrueFalse target is used without the type conversion
          source = (((ILTypeConvert) source).getSource());
        }
      }
    } else if (source instanceof ILIndexedAccess) {
      // A cell target is compared through its value type. Matching date, datetime or time-of-day
      // types rebuild the indexed access with selector and unwrapped-text hints.
      ILType targetType = target.getType();
      targetType = targetType instanceof ILCellRecordType ? ((ILCellRecordType) targetType).resolve("value") : targetType;
      if (needUnwrappedTextConvert(source.getType(), targetType)) {
        ILIndexedAccess
          indexedAccess =
          (ILIndexedAccess) source;
        source = new ILIndexedAccess(indexedAccess.getCollection(), indexedAccess.getSelector(),
          ILExpression.CompilerHints.SELECTOR_EXPRESSION, ILExpression.CompilerHints.UNWRAPPED_TEXT_CONVERT);
      }
    }

    return source;
  }

  /**
   * True only when source and target are the same type and that type is DATE, DATETIME or
   * TIMEOFDAY; for example DATE to DATETIME gives false.
   */
  private boolean needUnwrappedTextConvert(ILType sourceType, ILType targetType) {
    return (targetType == ILScalar.DATE && sourceType == ILScalar.DATE)
      || (targetType == ILScalar.DATETIME && sourceType == ILScalar.DATETIME)
      || (targetType == ILScalar.TIMEOFDAY && sourceType == ILScalar.TIMEOFDAY);

  }

  /**
   * True when the target is a cell whose scalar value is DATE, DATETIME, TIMEOFDAY or TRUEFALSE;
   * targets that are not cells always give false.
   */
  private boolean fallBackForDateAndBooleanOnTarget(ILExpression target) {
    boolean fallback = false;
    if (target.getType() instanceof ILCellRecordType
      && ((ILCellRecordType) target.getType()).resolve("value") instanceof ILScalar) {
      ILType dType = ((ILCellRecordType) target.getType()).resolve("value");
      if ((ILScalar.DATE == dType) || (ILScalar.DATETIME == dType) || (ILScalar.TIMEOFDAY == dType) || ILScalar.TRUEFALSE == dType) {
        fallback = true;
      }
    }
    return fallback;
  }

  @Override
  public ILNode visit(ASTIf astIf) {
    return new ILIf(
      (ILExpression) astIf.getCondition().accept(tracker),
      (ILBlock) astIf.getLogic().accept(tracker)
    );
  }

  @Override
  public ILNode visit(ASTIfElse ifElse) {
    List<ASTIf> branches = ifElse.getBranches();

    if (branches.size() < 1) {
      throw new SemanticAnalysisException("Expected at least one ASTIf in ASTIfElse");
    }

    List<ILIf> ifs = new ArrayList<>();
    ILBlock elseBlock = null;

    for (int i = 0; i < branches.size(); i++) {
      ASTIf astIf = branches.get(i);

      try {
        // Only the last branch may act as the else; a condition-less branch in an earlier position
        // is translated as an ordinary if.
        if (i == branches.size() - 1 && astIf.getCondition() == null) {
          // a last branch without condition is the else branch
          elseBlock = (ILBlock) astIf.getLogic().accept(tracker);
        } else {
          ifs.add((ILIf) astIf.accept(tracker));
        }
      }
      catch (Exception e) {
        // The failure is recorded on the branch's value location, if it has one, before being
        // rethrown unchanged.
        recordError(astIf, e);
        throw e;
      }
    }

    return new ILIfElse(ifs, elseBlock);
  }

  @Override
  public ILNode visit(ASTTernaryOperation astTernary) {
    ILExpression trueBranch = (ILExpression) astTernary.getTrueBranch().accept(tracker);
    ILExpression falseBranch = (ILExpression) astTernary.getFalseBranch().accept(tracker);
    trueBranch = stripOfFieldAddress(trueBranch);
    falseBranch = stripOfFieldAddress(falseBranch);

    if (!trueBranch.getType().equals(falseBranch.getType())) {
      ILExpression[] operands = doTypePromotion(trueBranch, falseBranch);
      trueBranch = operands[0];
      falseBranch = operands[1];
    }
    ILType type;
    if (astTernary.getType() != ASTTypeName.UNKNOWN) {
      type = astTernary.getType().accept(typeNameVisitor);
    }
    else {
      type = trueBranch.getType();
    }
    return new ILTernaryOperation(
      (ILExpression) astTernary.getCondition().accept(tracker),
      trueBranch,
      falseBranch,
      type
    );
  }

  @Override
  public ILNode visit(ASTTracePoint astTracePoint) {
    ILStatement statement = (ILStatement) astTracePoint.getStatement().accept(tracker);

    // Each expression in the tracer metadata is translated through the tracker, giving metadata
    // over IL expressions for the trace point.
    Function<ASTExpression, ILExpression> f = s -> (ILExpression) s.accept(tracker);
    AbstractTracerMetaData
      <ILExpression>
      tracerMetaData =
      astTracePoint
        .getTracerMetaData()
        .transformData(f);

    return new ILTracePoint(statement, tracerMetaData);
  }

  @Override
  public ILNode visit(ASTNullValue nullValue) {
    return ILNullValue.NULL;
  }

  @Override
  public ILNode visit(ASTWithContextScope node) {
    ILExpression target = (ILExpression) node.getTarget().accept(tracker);
    // A target written as a param field is retyped with its page-directory record type.
    if (expStartsWithParam(node.getTarget()))
    {
      target = getFiledAccessWithParamPage(node.getTarget(), target);
    }
    ILExpression source = null;

    // A NULL source means no source page is bound, and the surrounding source context, or self, is
    // inherited for the body.
    if (node.getSource() != ASTNullValue.NULL) {
      ILPageRecordType sourceContext = (ILPageRecordType) scope.get("SOURCE_CONTEXT");

      if (sourceContext != null) {
        bridge.pushStepPage(sourceContext.getPageClass().getClassName(), false);
      }
      try {
        source = (ILExpression) node.getSource().accept(tracker);
        if (expStartsWithParam(node.getSource()))
        {
          source = getFiledAccessWithParamPage(node.getSource(), source);
        }

        // When the node asks to skip source creation, a field-access source gets the
        // DO_NOT_CREATE_PAGE hint added to its existing hints.
        if (node.skipSourceCreation()) {
          source = getFieldAccessWithCompilerHint(source,
            ILExpression.CompilerHints.DO_NOT_CREATE_PAGE
          );
        }

        if (sourceContext != null && useSourceContext(source)) {
          // The evaluate-with-page wrapper uses the enclosing source context's type for the
          // sourcePage reference.
          ILPageRecordType pageType = sourceContext == null ? (ILPageRecordType) scope.get("self") : sourceContext;
          source = new ILEvaluateWithPage(SOURCE_PAGE_REF.apply(pageType), source);
        }
      } finally {
        if (sourceContext != null) {
          bridge.popStepPage();
        }
      }
    }

    // Declares the context types the body will see: the target's type, plus either the source's
    // type, the inherited source context, or self when no source context exists.
    List<ILVariableDeclaration> contexts = new ArrayList<>();
    contexts.add(new ILVariableDeclaration(
      TARGET_CONTEXT,
      target.getType()));
    if (source != null) {
      contexts.add(new ILVariableDeclaration(
        SOURCE_CONTEXT,
        source.getType()));
    } else {
      ILPageRecordType sourceContext = (ILPageRecordType) scope.get(SOURCE_CONTEXT);
      if (sourceContext != null) {
        contexts.add(new ILVariableDeclaration(
          SOURCE_CONTEXT,
          sourceContext));
      }
      else {
        contexts.add(new ILVariableDeclaration(
          SOURCE_CONTEXT,
          scope.get("self")));
      }
    }

    // The cast that follows requires the target to be a page record type.
    scope.push(contexts);

    ILPageRecordType tmp = (ILPageRecordType) scope.get(TARGET_CONTEXT);
    String className = null;
    // The step page name comes from the target's type root: the page class name for a base class,
    // or the literal $Any or $None; any other root pushes a null class name.
    switch (tmp.getTypeRoot()) {
      case BASECLASS:
        className = tmp.getPageClass().getClassName();
        break;
      case DOLLAR_ANY:
        className = "$Any";
        break;
      case DOLLAR_NONE:
        className = "$None";
        break;
      default:
        break;
    }
    // The step page is pushed after the scope. The finally block pops the step page first and then
    // the scope, in reverse order.
    bridge.pushStepPage(className, false);
    try {
      List<ILStatement> stmts = new ArrayList<>();
      for (ASTStatement s : node.getLogic().getStatements()) {
        stmts.add((ILStatement) s.accept(tracker));
      }

      // The frame binds the step-page reference to the target expression. The source binding, when
      // present, wraps this frame so sourcePage is set before the target frame runs.
      ILLetPage letPage =
        new ILLetPage(
          "stackFrame_" + (++frameVarSuffix),
          new ILBinding(
            target.getType(),
            TARGET_PAGE_REF.apply(
              scope.get(TARGET_CONTEXT)),
            target),
          new ILBlock(stmts));
      if (source == null) {
        return letPage;
      }
      else {
        return new ILLet(
          Arrays.asList(
            new ILBinding(
              source.getType(),
              SOURCE_PAGE,
              source)),
          new ILBlock(
            Arrays.asList(
              letPage)));
      }
    } finally {
      bridge.popStepPage();

      scope.pop();
    }
  }

  /**
   * Adds a hint to a field access by rebuilding it with the merged hint set, where duplicate hints
   * collapse; any other expression is returned unchanged.
   */
  private ILExpression getFieldAccessWithCompilerHint(ILExpression source, ILExpression.CompilerHints hint) {
    if (source instanceof ILFieldAccess) {
      ILExpression.CompilerHints[] existingHints = source.getHints();
      EnumSet<ILExpression.CompilerHints> set = EnumSet.of(hint, existingHints);
      return new ILFieldAccess(source.getType(),
        ((ILFieldAccess) source).getRecord(), ((ILFieldAccess) source).getName(),
        ((ILFieldAccess) source).isChecked(), set.toArray(new ILExpression.CompilerHints[0]));
    }
    return source;
  }

  /**
   * True only for a callback whose expression text starts with param., compared without regard to
   * case. The callback's expression is cast to a translatable expression.
   */
  private boolean expStartsWithParam(ASTExpression astExp)
  {
    boolean startsWithParam = false;
    if(astExp instanceof ASTCallback)
      {
        String exp = ((ASTTranslatableExpression)((ASTCallback)astExp).getExpressionToEvaluate()).getExpression();
        // a field of the param page, e.g. param.CreateDateTime
        if (exp.toLowerCase().startsWith("param."))
          startsWithParam = true;
      }

    return startsWithParam;
  }
  /**
   * Rebuilds a field access over a param field so that its type is the page-directory record type
   * for the name held in the access's name. If the expression is not a callback field access, the
   * result is null.
   */
  private ILExpression getFiledAccessWithParamPage(ASTExpression astExp, ILExpression ilExpr)
  {
    ILExpression ilExprParamPage = null;
    
    if(astExp instanceof ASTCallback && ilExpr instanceof ILFieldAccess)
    {
      String paramPageName = ((ILIdentifierText)((ILFieldAccess)((ILFieldAccess)ilExpr).getName()).getName()).getValue();
      ILPageRecordType recordType = (ILPageRecordType )(bridge.getPageDirectoryRecordType().resolve(paramPageName));
      ilExprParamPage = new ILFieldAccess(recordType,
                                          ((ILFieldAccess)ilExpr).getRecord(),
                                          ((ILFieldAccess)ilExpr).getName(),
                                          ((ILFieldAccess)ilExpr).isChecked(), ilExpr.getHints());
    }  
    
    return ilExprParamPage;      
  }

  @Override
  public ILNode visit(ASTFieldRemove node) {
    ILExpression expr = (ILExpression) node.getRecord().accept(tracker);

    return ILFieldRemoveBuilder.fieldRemove(expr);
  }

  @Override
  public ILNode visit(ASTLoop loop) {
    ILExpression value = (ILExpression) loop.getBinding()
                                            .getValue()
                                            .accept(tracker);
    ILExpression target = (ILExpression) loop.getTarget().accept(tracker);

    ILType type = target.getType();
    // Only collection targets are accepted; the binding and both contexts take the element type,
    // and anything else falls through to the exception at the end.
    if (type instanceof ILCollectionType) {
      type = ((ILCollectionType) type).getValueType();
      ILBinding<String> binding = new ILBinding(
        type,
        loop.getBinding()
            .getName(),
        value);

      List<ILVariableDeclaration> contexts = new ArrayList<>();
      // With source context enabled, the loop variable and SOURCE_CONTEXT are both declared with
      // the element type; otherwise the enclosing source context, or self, is carried over.
      if (loop.srcCtxEnabled()) {
        contexts.add(new ILVariableDeclaration(
          binding.getName(),
          binding.getType()));
        contexts.add(new ILVariableDeclaration(
          SOURCE_CONTEXT,
          type));
      } else {
        if (scope.get(SOURCE_CONTEXT) != null) {
          contexts.add(new ILVariableDeclaration(
            SOURCE_CONTEXT,
            scope.get(SOURCE_CONTEXT)));
        }
        else {
          contexts.add(new ILVariableDeclaration(
            SOURCE_CONTEXT,
            scope.get("self")));
        }
      }

      contexts.add(new ILVariableDeclaration(
        TARGET_CONTEXT,
        type));

      scope.push(contexts);
      // The element type must be a page record type, since its class name becomes the step page
      // for the body.
      ILPageRecordType tmp = (ILPageRecordType) scope.get(TARGET_CONTEXT);

      bridge.pushStepPage(tmp.getPageClass().getClassName(), false);
      try {
        // The frame binds the step page to a by-name reference to the loop variable, and the body
        // is translated with the element page as step page.
        ILLetPage letPage =
          new ILLetPage(
            "stackFrame_" + (++frameVarSuffix),
            new ILBinding(
              type,
              TARGET_PAGE_REF.apply(
                scope.get(TARGET_CONTEXT)),
              new ILReference(
                new LegacyReferenceResolver(
                  value.getType(),
                  loop.getBinding().getName()))),
            (ILBlock) loop.getBody().accept(tracker));

        List<ILStatement> stmts = new ArrayList<>();
        if (loop.srcCtxEnabled()) {
          // the loop value is bound as source page
          ILReference ref = new ILReference(
            new LegacyReferenceResolver(
              scope.get(binding.getName()),
              binding.getName()
            ));

          ILLet
            let =
            new ILLet(
              Arrays.asList(
                new ILBinding(
                  ref.getType(),
                  SOURCE_PAGE,
                  ref)),
              new ILBlock(
                Arrays.asList(
                  letPage)));
          stmts.add(let);
        } else {
          stmts.add(letPage);
        }

        // The condition is translated while the loop's frame is still pushed, so it can refer to
        // the loop variable and the element contexts.
        return new ILLoop(
          (ILExpression) loop.getCondition().accept(tracker),
          binding,
          new ILBlock(stmts));
      } finally {
        bridge.popStepPage();
        scope.pop();
      }
    }

    throw new SemanticAnalysisException("Error in looping a non collection type: " + type);
  }

  @Override
  public ILNode visit(ASTExitLoop loop) {
    return new ILExitLoop();
  }

  /**
   * Registers the error on the value location of the node, if it has one.
   *
   * @param node the node that failed to translate
   * @param t the error
   */
  private void recordError(ASTNode node, Throwable t) {
    // Nodes without a value location are skipped. The error is registered with an empty first
    // argument and the throwable's message.
    ValueLocation vl = node.getValueLocation();
    if (vl != null) {
      vl.registerError("", t.getMessage());
    }
  }

  /**
   * Flow rules always return TEXT, whatever their aspect; other rule types defer to the aspect
   * mapping.
   */
  private ILType getReturnTypeFromAspect(Aspect aspect, ASTPageType ruleType) {
    if ("Rule-Obj-Flow".equals(ruleType.getClassName())) {
      return ILScalar.TEXT;
    } else {
      return getReturnTypeFromAspect(aspect);
    }
  }

  /**
   * Maps each supported aspect to its IL return type; any aspect not listed throws
   * UnsupportedOperationException.
   */
  private ILType getReturnTypeFromAspect(Aspect aspect) {
    switch (aspect) {
      case Validate:
      case Action:
      case Model:
        return ILValueType.VALUE;
      case ParamAction:
        return ILParamRecordType.EMPTY;
      case Decision:
        return ILScalar.TEXT;
      case When:
        return ILScalar.TRUEFALSE;
      default:
        throw new UnsupportedOperationException(
          String.format(
            "Aspect %s is not supported.",
            aspect)
        );
    }
  }

  /**
   * Checks that a text literal parses as the target scalar by attempting the parse and discarding
   * the result. Any failure is wrapped in SemanticAnalysisException; for example, 12.5 fails for
   * INTEGER.
   */
  private void validateLiteralConversion(ILScalar convertTo, String valueToConvert) {
    try {
      switch (convertTo) {
        case DECIMAL:
          new BigDecimal(valueToConvert);
          break;
        case DOUBLE:
          FUAUtil.parseDouble(valueToConvert);
          break;
        case INTEGER:
          Integer.parseInt(valueToConvert);
          break;
        // After the boolean check, control falls through to the default case, which does nothing
        // further.
        case TRUEFALSE:
          if (!isValidBoolean(valueToConvert)) {
            throw new IllegalArgumentException(
              "Invalid Boolean value has been provided: " + valueToConvert
            );
          }
        default:
          break;
      }
    } catch (Exception e) {
      throw new SemanticAnalysisException(
        "Error in validating literal value: " + valueToConvert, e
      );
    }
  }
  /**
   * True when the second expression is a TEXT constant and the first is not TEXT, meaning the
   * literal will be converted to the first expression's type.
   */
  private boolean isLiteralConversion(ILExpression left, ILExpression right) {
    return !ILScalar.TEXT.equals(left.getType()) && (right instanceof ILConstant) && ILScalar.TEXT.equals(right.getType());
  }
  private boolean isValidBoolean(String aValue) {
    // true and false match in any letter case, but the other spellings must match exactly; for
    // example Y is accepted and y is rejected.
    List<String> validBooleans = Arrays.asList("-1", "0", "1", "Y", "N");
    return aValue.equalsIgnoreCase("true") || aValue.equalsIgnoreCase("false") || validBooleans.contains(aValue);
  }

  /**
   * A statement list that is exactly one block is returned as that block, so blocks are not nested
   * one inside another.
   */
  private ILBlock createBlockIfNecessary(List<ILStatement> statements) {
    if (statements.size() == 1 && statements.get(0) instanceof ILBlock) {
      return (ILBlock) statements.get(0);
    } else {
      return new ILBlock(statements);
    }
  }

  /**
   * Cells are compared by their value types. Only list and group targets are actually restricted;
   * every other pair of types passes here.
   */
  private boolean isValidAssignmentTypes(ILType targetType, ILType sourceType) {
    if (targetType instanceof ILCellRecordType) {
      targetType = ((ILCellRecordType) targetType).resolve("value");
    }

    if (sourceType instanceof ILCellRecordType) {
      sourceType = ((ILCellRecordType) sourceType).resolve("value");
    }

    return isValidListOrGroupAssignment(targetType, sourceType);
  }

  //a list or group can only be assigned from a list or group of the same value type, or of pages
  private boolean isValidListOrGroupAssignment(ILType target, ILType source) {
    if (target instanceof ILListType) {
      if (source instanceof ILListType) {
        ILListType targetListType = (ILListType) target;
        ILListType sourceListType = (ILListType) source;
        // lists of pages are assignable regardless of page class
        if ((targetListType.getValueType() instanceof ILPageRecordType) && (sourceListType.getValueType() instanceof ILPageRecordType)) {
          return true;
        }
        // Other element types must be equal; for example a list of TEXT into a list of INTEGER is
        // rejected, and a group source for a list target is rejected too.
        return targetListType.getValueType().equals(sourceListType.getValueType());
      } else {
        return false;
      }
    } else if (target instanceof ILGroupType) {
      if (source instanceof ILGroupType) {
        ILGroupType targetGroupType = (ILGroupType) target;
        ILGroupType sourceGroupType = (ILGroupType) source;
        if ((targetGroupType.getValueType() instanceof ILPageRecordType) && (sourceGroupType.getValueType() instanceof ILPageRecordType)) {
          return true;
        }

        return targetGroupType.getValueType().equals(sourceGroupType.getValueType());
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * Binary and ternary operations work on values, so a field address is replaced by its underlying
   * value.
   */
  private ILExpression stripOfFieldAddress(ILExpression expression) {
    return (expression instanceof ILFieldAddress) ? ((ILFieldAddress) expression).getValue() : expression;
  }

  //Constants and fields of the primary or param page are not evaluated against the source page
  private boolean useSourceContext(ILExpression source) {
    return !(source instanceof ILConstant)
      && !useKeywordPage(source, KeywordReferenceResolver.Keyword.PRIMARY_PAGE)
      && !useKeywordPage(source, KeywordReferenceResolver.Keyword.PARAM_PAGE);
  }

  /**
   * Looks through one type conversion, then checks for a field access whose record is a reference
   * through the given keyword resolver.
   */
  private boolean useKeywordPage(ILExpression expr, KeywordReferenceResolver.Keyword keyword) {
    if (expr instanceof ILTypeConvert) {
      expr = ((ILTypeConvert) expr).getSource();
    }

    if (expr instanceof ILFieldAccess) {
      ILFieldAccess fieldAccess = (ILFieldAccess) expr;
      if (fieldAccess.getRecord() instanceof ILReference) {
        ILReference ref = (ILReference) fieldAccess.getRecord();
        if (ref.getResolver() instanceof KeywordReferenceResolver) {
          KeywordReferenceResolver resolver = (KeywordReferenceResolver) ref.getResolver();
          if (resolver.getName() == keyword) {
            return true;
          }
        }
      }
    }
    return false;
  }
  /**
   * Used for the unit's parameters, so each declared parameter type goes through the same
   * type-name mapping as other declarations.
   */
  private ILVariableDeclaration toILVariableDeclaration(ASTVariableDeclaration item) {
    return new ILVariableDeclaration(item.getName(), item.getType().accept(typeNameVisitor));
  }
}
