/*
 * Turns parsed function-call and page-reference nodes into IL call nodes. The function-call entry
 * point tries four things in order: special built-ins (if, and, or, java) when the node has
 * neither rule set nor library, then intrinsic implementations, then the one supported fully
 * qualified platform method, and finally a generic rule or utility-function call. Each child
 * operand is converted by calling back into the shared ILTransformer with level + 1, so this
 * handler and the transformer recurse into each other. The page-reference entry point builds a
 * data-page lookup call whose signature may carry a keyed-parameter record.
 */
package com.lanritec.belvarex.generation.internal.assembly.il;

import com.google.common.base.Function;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.AssemblyContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRFunctionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRPageNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRReferenceNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesJavaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.IIntrinsicFunction;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.CallingNotation;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.codegeneration.il.SemanticAnalysisException;
import com.lanritec.platform.codegeneration.il.nodes.ILBinaryOperation;
import com.lanritec.platform.codegeneration.il.nodes.ILBinaryOperation.ILBinaryOp;
import com.lanritec.platform.codegeneration.il.nodes.ILBinding;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression.CompilerHints;
import com.lanritec.platform.codegeneration.il.nodes.ILFunctionCall;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;
import com.lanritec.platform.codegeneration.il.nodes.ILParamConstructor;
import com.lanritec.platform.codegeneration.il.nodes.ILProgramText;
import com.lanritec.platform.codegeneration.il.nodes.ILReference;
import com.lanritec.platform.codegeneration.il.nodes.references.ILReferenceResolver;
import com.lanritec.platform.codegeneration.il.nodes.references.PlatformReferences;
import com.lanritec.platform.codegeneration.il.types.ILFunctionType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.functions.DataPageDescriptor;
import com.lanritec.platform.codegeneration.il.types.functions.ILFunctionDescriptor;
import com.lanritec.platform.codegeneration.il.types.functions.ILRuleDescriptor;
import com.lanritec.platform.codegeneration.il.types.functions.PlatformFunction;
import com.lanritec.platform.codegeneration.il.types.functions.UtilityFunctionDescriptor;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILParamRecordType;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FunctionNodeHandler {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(FunctionNodeHandler.class);
  /**
   * Transformer used for every recursive child conversion; it also supplies the platform function
   * descriptors and the parameter-page reference used by rule calls.
   */
  protected final ILTransformer delegate;

  public FunctionNodeHandler(ILTransformer delegate) {
    this.delegate = delegate;
  }

  /**
   * Special names are matched case-insensitively, and only when both rule set and library are
   * null, so a library function called "if" still goes to handleRuf. An intrinsic with neither a
   * custom emitter nor a rewrite falls through to handleRuf, as does a node with no intrinsic and
   * no qualified method name.
   */
  public ILNode process(final AssemblyContext ctxt, PRFunctionNodeInfo el, int level) {
    if (el.getRuleSet() == null && el.getLibrary() == null) {
      // handle special cases like @if
      switch (el.getFunctionName().toLowerCase()) {
        case "if":
          return createTernaryNode(ctxt, el, level);
        case "and":
        case "or":
          return createBinaryNode(ctxt, el, level);
        case "java":
          // The first actual parameter's text is emitted verbatim as program text; a call with no
          // parameters throws IndexOutOfBoundsException from get(0).
          return new ILProgramText(el.getActualParameters().get(0).getText());
        default:
          // fall through
      }
    }
    // if available, use "custom" intrinsic implementation
    final IIntrinsicFunction intrinsic = el.getIntrinsicImplementation();
    if (intrinsic != null) {
      if (intrinsic.hasCustomCodeEmitter())
        return handleIntrinsic(ctxt, el, level, intrinsic);
      else if (el.getIntrinsicRewrite() != null) {
        return delegate.processNode(ctxt, el.getIntrinsicRewrite(), level + 1);
      }
    } else if (el.getFullyQualifiedMethodName() != null) {

      switch (el.getFullyQualifiedMethodName()) {
        // Arguments are built in the order left operand, operator reference, right operand. The
        // overload is chosen from the first operand's IL type only: TRUEFALSE picks the boolean
        // variant, DOUBLE the double variant, and any other type the string variant.
        case "FUAUtil.compareTwoValues": {

          List<ILExpression> arguments = new ArrayList<ILExpression>();
          List<PRNodeInfo> elArgs = el.getActualParameters();

          arguments.add((ILExpression) delegate
              .processNode(ctxt, elArgs.get(0), level + 1));
          arguments
              .add(new ILReference(convertToC2VEnum((ILConstant<String>) delegate.processNode(ctxt, elArgs.get(1), level + 1))));
          arguments.add((ILExpression) delegate
              .processNode(ctxt, elArgs.get(2), level + 1));

          if (arguments.get(0).getType() == ILScalar.TRUEFALSE)
            return new ILFunctionCall(
                delegate.platformFunctions.get(PlatformFunction.FUAUTIL_CompareTwoValues_boolean),
                arguments);

          else if (arguments.get(0).getType() == ILScalar.DOUBLE)
            return new ILFunctionCall(
                delegate.platformFunctions.get(PlatformFunction.FUAUTIL_CompareTwoValues_double),
                arguments);
          else
            return new ILFunctionCall(
                this.delegate.platformFunctions.get(PlatformFunction.FUAUTIL_CompareTwoValues_string),
                arguments);
        }
        // Any other non-null qualified method name is rejected, so supporting a new platform
        // method needs its own case here.
        default:
          throw new IllegalStateException("FullyQualifiedMethodName:"
              + el.getFullyQualifiedMethodName()
              + " is not supported IL PlatformFunction.");
      }
    }

    return handleRuf(ctxt, el, level);
  }

  /**
   * Builds a call to a data page. The result type is the page's class, and the argument list is
   * empty unless the page has keyed parameters.
   */
  public ILNode process(final AssemblyContext ctxt, PRReferenceNodeInfo elRef, int level) {
    boolean ispageparam = elRef.getPageParam();
    boolean isClipboardPage = false;
    String pageVar = elRef.getPageVarName();
    // A reference counts as a clipboard page only when it has exactly one element info and its
    // promoted Java type is CLIPBOARD_PAGE.
    if (elRef.getElementInfo().size() == 1 &&
        elRef.getPromotedJavaType() == TypeCodesJavaImpl.CLIPBOARD_PAGE)
      isClipboardPage = true;

    PRPageNodeInfo el = elRef.getParameterizedPage();

    boolean needForceBaseclass = false;
    String className = null;

    // The class name comes from the context's page descriptor first; only if that is absent or has
    // no class name is the parameterized page's own class name used, with a debug log.
    PageDescriptor pageDescriptor = ctxt.getPageDescriptor(el.getPageName(), false);
    if (pageDescriptor != null)
      className = pageDescriptor.getClassName();
    if (className == null) {
      className = el.getClassName();
      oLog.debug(
          "Could not find Pages & Classes Entry for %s. Class Name gotten from EL's ParameterizedPage: %s. \n Full PRRefrenceNodeInfo: %s",
          el.getPageName(), el.getClassName(), elRef.toString());
    }

    // The "@baseclass" marker is still used as the class name for the record type, but it also
    // adds FORCE_BASECLASS_NAME to the returned call.
    if ("@baseclass".equals(className)) {
      needForceBaseclass = true;
    }

    ILPageRecordType returnType = ILPageRecordType.safeCreate(ctxt.getDictionary(), className);
    List<ILType> parameters = new ArrayList<ILType>();
    List<ILExpression> arguments = new ArrayList<ILExpression>();
    // With keyed parameters the signature has exactly two parameters: a TRUEFALSE flag carrying
    // isUseIfPresent, then the parameter record.
    if (el.getKeyedParams() != null) {

      parameters.add(ILScalar.TRUEFALSE);
      arguments.add(ILConstant.create(elRef.isUseIfPresent()));

      List<ILBinding<String>> bindings = new ArrayList<ILBinding<String>>();

      for (Map.Entry<String, PRNodeInfo> e : el.getKeyedParams().entrySet()) {
        // Each keyed value is converted recursively, and its binding takes the converted value's
        // IL type.
        ILExpression value = (ILExpression) delegate.processNode(ctxt, e.getValue(), level + 1);
        bindings.add(new ILBinding<String>(value.getType(), e.getKey(), value));
      }
      // The record type resolves a field's type lazily by a linear search of the bindings by name;
      // a name with no binding yields null.
      ILParamRecordType paramType =
          new ILParamRecordType(new Function<String, ILType>() {
            @Override
            public ILType apply(String name) {
              for (ILBinding<String> b : bindings) {
                // The binding whose name is looked up gives its value's type.
                if (b.getName().equals(name))
                  return b.getType();
              }
              return null;
            }
          });

      ILParamConstructor param = new ILParamConstructor(bindings, paramType);
      parameters.add(paramType);
      arguments.add(param);

    }

    ILFunctionType signature = new ILFunctionType(returnType, parameters);

    // The flag given to the descriptor is true only when the reference has no page variable, is
    // not a page parameter and is not a clipboard page; if any one of these holds it is false.
    boolean callFindPageWithException = false;
    if (pageVar == null && !ispageparam && !isClipboardPage) {
      callFindPageWithException = true;
    }

    DataPageDescriptor descriptor = new DataPageDescriptor(signature,
        el.getPageName(),
        returnType,
        callFindPageWithException);

    if (needForceBaseclass) {
      return new ILFunctionCall(signature, descriptor, arguments,
          new CompilerHints[] { CompilerHints.FORCE_BASECLASS_NAME });
    } else {
      return new ILFunctionCall(signature, descriptor, arguments, new CompilerHints[0]);
    }
  }

  /**
   * Maps the exact operator text, for example "FUAUtil.C2VOp.GE", to a platform reference. The
   * match is case-sensitive, and any other text throws UnsupportedOperationException.
   */
  private ILReferenceResolver convertToC2VEnum(ILConstant<String> constant) {
    switch (constant.getValue()) {
      case "FUAUtil.C2VOp.LT":
        return PlatformReferences.createC2VOpRef(FUAUtil.C2VOp.LT);
      case "FUAUtil.C2VOp.LE":
        return PlatformReferences.createC2VOpRef(FUAUtil.C2VOp.LE);
      case "FUAUtil.C2VOp.EQ":
        return PlatformReferences.createC2VOpRef(FUAUtil.C2VOp.EQ);
      case "FUAUtil.C2VOp.NE":
        return PlatformReferences.createC2VOpRef(FUAUtil.C2VOp.NE);
      case "FUAUtil.C2VOp.GE":
        return PlatformReferences.createC2VOpRef(FUAUtil.C2VOp.GE);
      case "FUAUtil.C2VOp.GT":
        return PlatformReferences.createC2VOpRef(FUAUtil.C2VOp.GT);
      default:
        throw new UnsupportedOperationException("Unknown C2VOp constant: " + constant.getValue());
    }
  }

  /**
   * Dispatches on the intrinsic's simple class name, so renaming an intrinsic class breaks this
   * lookup. Each supported intrinsic becomes one platform call whose single argument is a nested
   * zero-argument call. currentTimeMillis is used for currentdatetime, the time-of-day stamp and
   * the timestamp. The Date constructor is used for the date stamp and the time-of-day-only stamp.
   */
  private ILNode handleIntrinsic(AssemblyContext ctxt, PRFunctionNodeInfo el, int level,
      IIntrinsicFunction intrinsic) {
    List<ILExpression> arguments = new ArrayList<ILExpression>();
    switch (intrinsic.getClass().getSimpleName()) {
      case "DATETIME_currentdatetime":
        arguments.add(
            new ILFunctionCall(
                delegate.platformFunctions.get(PlatformFunction.SYSTEM_currentTimeMillis),
                new ArrayList<>()));
        return new ILFunctionCall(
            delegate.platformFunctions.get(PlatformFunction.DATETIME_currentDateTime), arguments);
      case "DATETIME_getcurrentdatestamp":
        arguments.add(
            new ILFunctionCall(
                delegate.platformFunctions.get(PlatformFunction.DATE_constructor),
                new ArrayList<>()));
        return new ILFunctionCall(
            delegate.platformFunctions.get(PlatformFunction.DATETIME_getCurrentDateStamp), arguments);
      case "DATETIME_getcurrenttimeofdayonlystamp":
        arguments.add(
            new ILFunctionCall(
                delegate.platformFunctions.get(PlatformFunction.DATE_constructor),
                new ArrayList<>()));
        return new ILFunctionCall(
            delegate.platformFunctions.get(PlatformFunction.DATETIME_getCurrentTimeOfDayOnlyStamp),
            arguments);
      case "DATETIME_getcurrenttimeofdaystamp":
        arguments.add(
            new ILFunctionCall(
                delegate.platformFunctions.get(PlatformFunction.SYSTEM_currentTimeMillis),
                new ArrayList<>()));
        return new ILFunctionCall(
            delegate.platformFunctions.get(PlatformFunction.DATETIME_getCurrentTimeOfDayStamp),
            arguments);
      case "DATETIME_getcurrenttimestamp":
        arguments.add(
            new ILFunctionCall(
                delegate.platformFunctions.get(PlatformFunction.SYSTEM_currentTimeMillis),
                new ArrayList<>()));
        return new ILFunctionCall(
            delegate.platformFunctions.get(PlatformFunction.DATETIME_getCurrentTimeStamp), arguments);
    }
    throw new IllegalStateException("Intrinsic function:" + intrinsic.getClass().getCanonicalName()
        + " is not supported IL PlatformFunction.");
  }

  private ILNode handleRuf(final AssemblyContext ctxt, PRFunctionNodeInfo el, int level) {
    // A "long" return type is rejected, case-insensitively, before any operand is converted.
    String elJavaReturnTypeName = el.getReturnType().getJavaType().getName();
    if ("long".equalsIgnoreCase(elJavaReturnTypeName))
      throw new SemanticAnalysisException(
          String.format("%s is not a supported RUF return type", elJavaReturnTypeName));
    ILType returnType = TransformerHelper.getILTypeFromEL(ctxt, el.getReturnType());
    List<ILType> parameters = new ArrayList<ILType>();
    // Formal parameter types are taken from the node's formal parameters, each of which must be a
    // reference node.
    for (Object param : el.getFormalParameters()) {
      parameters.add(TransformerHelper.getILTypeFromEL(ctxt, (PRReferenceNodeInfo) param));
    }
    String libraryName = el.getLibrary();
    String ruleSet = el.getRuleSet();
    String methodName = el.getFunctionName();
    String decoratedName = el.getDecoratedFunctionName();
    String functionName = el.getPyFunctionName();
    ILFunctionType type = null;
    List<ILExpression> arguments = new ArrayList<ILExpression>();
    // Each actual is converted and then promoted to the formal type at the same index. More
    // actuals than formals throws IndexOutOfBoundsException from parameters.get(i).
    for (int i = 0; i < el.getActualParameters().size(); i++) {
      Object param = el.getActualParameters().get(i);
      ILExpression ilParameter = (ILExpression) delegate.processNode(ctxt, (PRNodeInfo) param,
          level + 1);
      ILType parameterJavaType = parameters.get(i);
      arguments.add(JavaOnlyTypePromoter.promoteAlongJavaDimension(ilParameter, parameterJavaType));
    }

    ILFunctionDescriptor descriptor = null;
    ILFunctionDescriptor callDescriptor;

    // Rule-call candidates get a rule descriptor: the literal rule-name argument is removed and
    // the call is rewritten to take page arguments instead.
    if (isRuleCallCandidate(libraryName, ruleSet, methodName, arguments)) {
      // Special case for when and its sibling methods: generate a rule descriptor directly.
      String ruleName = null;
      switch (methodName) {
        case "when":
        case "evaluateWhen":
          // replace arguments: when("RuleName") => when(stepPage)
          ruleName = ((ILConstant<String>) arguments.get(0)).getValue();
          arguments = new ArrayList<ILExpression>();
          arguments.add(TransformerHelper.createStepPageReference(ctxt, true));
          break;
        case "callWhen":
          // replace arguments: callWhen(arg0, "RuleName", inputPage) => callWhen(inputPage)
          ruleName = ((ILConstant<String>) arguments.get(1)).getValue();
          ILExpression inputPage = arguments.get(2);
          arguments = new ArrayList<ILExpression>();
          arguments.add(inputPage);
          break;
        case "ObtainValue":
          // replace arguments: ObtainValue(arg0, stepPage, "RuleName", ...) => ObtainValue(stepPage)
          ILExpression stepPage = arguments.get(1);
          ruleName = ((ILConstant<String>) arguments.get(2)).getValue();
          arguments = new ArrayList<ILExpression>();
          arguments.add(stepPage);
          break;
        default:
          throw new SemanticAnalysisException(
              "Can't create a when rule descriptor, unable to handle methodName=" + methodName);
      }
      // now add the parameter page reference
      arguments.add(this.delegate.getParamReference());
      // Parameter types are recomputed from the rewritten arguments, so the rule signature matches
      // what is actually passed rather than the utility's formal parameters.
      parameters = arguments.stream().map(ILExpression::getType).collect(Collectors.toList());
      // pick the rule type for the descriptor
      ILPageRecordType ruleType = null;
      // ObtainValue selects the decision-table rule type, the pyPurpose key and the Decision
      // aspect. All other names use Rule-Obj-When, pyBlockName and the When aspect.
      if (!"ObtainValue".equals(methodName))
        ruleType = ILPageRecordType.safeCreate(ctxt.getDictionary(), "Rule-Obj-When");
      else
        ruleType = ILPageRecordType.safeCreate(ctxt.getDictionary(), "Rule-Declare-DecisionTable");

      // The stack behavior depends only on the method name: when pushes nothing, evaluateWhen
      // pushes the primary page if it is not null, and callWhen and ObtainValue push both the step
      // page and the primary page.
      RuleDispatcher.StackBehavior behavior = null;
      switch (methodName) {
        case "when":
          behavior = RuleDispatcher.StackBehavior.NONE;
          break;
        case "evaluateWhen":
          behavior = RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL;
          break;
        case "callWhen":
        case "ObtainValue":
          behavior = RuleDispatcher.StackBehavior.STEP_AND_PRIMARY;
          break;
        default:
          behavior = RuleDispatcher.StackBehavior.NONE;
          break;
      }
      StringMap keys = new HashStringMap();

      if (!"ObtainValue".equals(methodName))
        keys.putString("pyBlockName", ruleName);
      else
        keys.putString("pyPurpose", ruleName);

      type = new ILFunctionType(returnType, parameters);
      // The handle names the rule by its type and a single name, the extracted rule name.
      ILRuleDescriptor.RuleHandle handle = new ILRuleDescriptor.RuleHandle(ruleType,
          new String[] { ruleName });

      if (!"ObtainValue".equals(methodName))
        callDescriptor = new ILRuleDescriptor(type, behavior, handle, Aspect.When);
      else
        callDescriptor = new ILRuleDescriptor(type, behavior, handle, Aspect.Decision);
    }

    else {
      // Non-rule calls keep the converted and promoted arguments and the formal parameter types,
      // plus the library, rule set, the three name forms and the calling notation.
      CallingNotation callingNotation = el.getCallingNotationUsed();
      type = new ILFunctionType(returnType, parameters);
      callDescriptor =
          new UtilityFunctionDescriptor(type, libraryName, ruleSet, methodName, decoratedName,
              functionName, callingNotation);
    }

    // A "void" return type, matched case-sensitively here unlike the long check, marks the call
    // with VALUE_AS_VOID.
    if (!"void".equals(elJavaReturnTypeName)) {
      return new ILFunctionCall(type, callDescriptor, arguments, new CompilerHints[0]);
    } else {
      return new ILFunctionCall(type, callDescriptor, arguments,
          new CompilerHints[] { CompilerHints.VALUE_AS_VOID });
    }

  }

  /**
   * Only when or evaluateWhen with exactly one TEXT constant argument, or callWhen with three
   * arguments whose second is a TEXT constant, qualifies, and only for the specific library and
   * rule-set names checked. Any other method returns false.
   */
  private boolean isRuleCallCandidate(String libraryName, String ruleSet, String methodName,
      List<ILExpression> arguments) {
    if ("when".equals(methodName) || "evaluateWhen".equals(methodName)) {
      return "ExpressionEvaluators".equals(libraryName) &&
          "Pega-RULES".equals(ruleSet) && arguments.size() == 1 &&
          arguments.get(0) instanceof ILConstant &&
          arguments.get(0).getType() == ILScalar.TEXT;
    } else if ("callWhen".equals(methodName)) {
      return "Utilities".equals(libraryName) && "Pega-RULES".equals(ruleSet) &&
          arguments.size() == 3 && arguments.get(1) instanceof ILConstant &&
          arguments.get(1).getType() == ILScalar.TEXT;
    } else {
      return false;
    }
  }

  /**
   * Exactly three parameters are required. The condition and both branches are converted before
   * the shared ternary builder combines them.
   */
  private ILNode createTernaryNode(AssemblyContext ctxt, PRFunctionNodeInfo el, int level) {
    List<PRNodeInfo> params = el.getActualParameters();
    if (params.size() != 3)
      throw new UnsupportedOperationException("Expecting 3 parameters for special function @"
          + el.getFunctionName());
    ILExpression condition = (ILExpression) delegate.processNode(ctxt, params.get(0), level + 1);
    ILExpression trueBranch = (ILExpression) delegate.processNode(ctxt, params.get(1), level + 1);
    ILExpression falseBranch = (ILExpression) delegate.processNode(ctxt, params.get(2), level + 1);
    return ILTransformer.createTernaryOperationNode(ctxt, el, condition, trueBranch, falseBranch);
  }

  /**
   * Example: and(a, b, c) builds (a AND b) with DO_NOT_GENERATE_PARENS, then wraps it as ((a AND
   * b) AND c) with no hints. Only the outermost operation can emit parentheses, and with two
   * operands the no-parens hint is never used.
   */
  private ILNode createBinaryNode(AssemblyContext ctxt, PRFunctionNodeInfo el, int level) {
    // fold the operands left to right into a chain of binary operations
    List<PRNodeInfo> params = el.getActualParameters();
    if (params.size() < 2) {
      throw new UnsupportedOperationException("Expecting at least 2 parameters for special function @"
          + el.getFunctionName());
    }
    ILBinaryOp operator = null;
    switch (el.getFunctionName().toLowerCase()) {
      case "and":
        operator = ILBinaryOp.AND;
        break;
      case "or":
        operator = ILBinaryOp.OR;
        break;
      default:
        throw new UnsupportedOperationException("@" + el.getFunctionName()
            + " is not expected here");
    }
    // The result type comes from the function node itself and is reused for every link in the
    // chain.
    ILType type = TransformerHelper.getILTypeFromEL(ctxt, el);
    ILExpression node = (ILExpression) delegate.processNode(ctxt, params.get(0), level + 1), rightNode = null;
    for (int i = 1; i < params.size(); i++) {
      rightNode = (ILExpression) delegate.processNode(ctxt, params.get(i), level + 1);
      if (i != params.size() - 1) {
        node = new ILBinaryOperation(node, rightNode, type, operator.getSymbol(),
            new CompilerHints[] { CompilerHints.DO_NOT_GENERATE_PARENS });
      } else {
        node = new ILBinaryOperation(node, rightNode, type, operator.getSymbol(), new CompilerHints[0]);
      }
    }
    return node;
  }

}
