/*
 * Converts parsed function-call nodes and parameterized-page reference nodes into IL expression
 * nodes for code generation. For a function node, the checks run in a fixed order: the logic
 * keywords if/and/or/java when neither rule set nor library is set, then intrinsic functions, then
 * the FUAUtil.compareTwoValues method name, and finally the general RUF path in handleRuf.
 * handleRuf builds either a rule-dispatch descriptor, for calls that isRuleCallCandidate accepts,
 * or a utility-function descriptor. A reference node becomes a data-page function call whose
 * signature can carry a use-if-present flag and a keyed parameter record. Child nodes are
 * converted recursively through the shared ILTransformer delegate at level + 1, and the same
 * delegate supplies platform function descriptors and the param reference.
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
import com.lanritec.platform.codegeneration.il.nodes.ILBinding;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FunctionNodeHandler
{

  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Used only to log a debug message when a page has no page descriptor and the class name falls
   * back to the parameterized page's own value.
   */
  private static final LogHelper oLog = new LogHelper(FunctionNodeHandler.class);

  /**
   * Shared transformer that recursively converts every child node. It also provides the
   * platformFunctions lookup and getParamReference used when building calls.
   */
  protected final ILTransformer delegate;

  public FunctionNodeHandler(ILTransformer delegate)
  {
    this.delegate = delegate;
  }

  /**
   * Order matters: the keyword checks must come before the intrinsic and RUF paths. An intrinsic
   * that has neither a custom emitter nor a rewrite does not reach the method-name switch; it
   * falls through to handleRuf.
   */
  public ILNode process(AssemblyContext ctxt, PRFunctionNodeInfo el, int level)
  {
    // First process special handling for logic functions.
    if (el.getRuleSet() == null && el.getLibrary() == null)
    {
      // The name is lower-cased, so "IF", "If" and "if" all match. Any other name leaves the
      // switch and continues to the intrinsic checks below.
      switch (el.getFunctionName().toLowerCase())
      {
        case "if":
          return createTernaryNode(ctxt, el, level);
        case "and":
        case "or":
          return createBinaryNode(ctxt, el, level);
        case "java":
          // The first actual parameter's text is emitted verbatim as program text without further
          // conversion, so that parameter must exist.
          return new ILProgramText(((PRNodeInfo)el.getActualParameters().get(0)).getText());
      }
    }

    IIntrinsicFunction intrinsic = el.getIntrinsicImplementation();

    if (intrinsic != null)
    {
      if (intrinsic.hasCustomCodeEmitter())
      {
        return handleIntrinsic(ctxt, el, level, intrinsic);
      }
      else if (el.getIntrinsicRewrite() != null)
      {
        // The rewrite node is converted instead of the original node, one level deeper.
        return delegate.processNode(ctxt, el.getIntrinsicRewrite(), level + 1);
      }
    }
    else if ( el.getFullyQualifiedMethodName() != null )
    {
      // Only compareTwoValues has a mapping here; any other qualified method name throws
      // IllegalStateException.
      switch (el.getFullyQualifiedMethodName())
      {
      case "FUAUtil.compareTwoValues":
        {
          // Arguments keep source order. Parameters 0 and 2 are converted normally, while
          // parameter 1 must convert to a String ILConstant naming a C2VOp, which is replaced by
          // an enum reference.
          List<ILExpression> arguments = new ArrayList<>();
          List<PRNodeInfo> elArgs = el.getActualParameters();

          // process parameter 0
          arguments.add((ILExpression)delegate.processNode(ctxt, elArgs.get(0), level + 1));

          // process parameter 1
          arguments.add(new ILReference(convertToC2VEnum((ILConstant)delegate.processNode(ctxt, elArgs.get(1), level + 1))));

          // process parameter 2
          arguments.add((ILExpression)delegate.processNode(ctxt, elArgs.get(2), level + 1));

          // based on value of parameter 0 identify ILPlatformFunction Name.
          if (arguments.get(0).getType() == ILScalar.TRUEFALSE)
          {
            // The overload is chosen only from the type of argument 0: TRUEFALSE selects the
            // boolean variant, DOUBLE the double variant, and any other type, such as TEXT, the
            // string variant. The type of argument 2 is not checked.
            return new ILFunctionCall(delegate.platformFunctions.get(PlatformFunction.FUAUTIL_CompareTwoValues_boolean), arguments);
          }
          else if (arguments.get(0).getType() == ILScalar.DOUBLE)
          {
            return new ILFunctionCall(delegate.platformFunctions.get(PlatformFunction.FUAUTIL_CompareTwoValues_double), arguments);
          }
          else
          {
            return new ILFunctionCall(delegate.platformFunctions.get(PlatformFunction.FUAUTIL_CompareTwoValues_string), arguments);
          }
        }
      default:
        throw new IllegalStateException("FullyQualifiedMethodName:" + el.getFullyQualifiedMethodName() + " is not supported IL PlatformFunction.");
      }
    }

    return handleRuf(ctxt, el, level);
  }

  /**
   * Builds a call that fetches a data page. The return type comes from the page's class, and the
   * parameters exist only when the page has keyed params.
   */
  public ILNode process(AssemblyContext ctxt, PRReferenceNodeInfo elRef, int level)
  {
    boolean ispageparam = elRef.getPageParam();
    boolean isClipboardPage = false;

    String pageVar = elRef.getPageVarName();
    // Treated as a clipboard page only when there is exactly one element info and the promoted
    // Java type is CLIPBOARD_PAGE. That flag later suppresses the find-page-with-exception mode.
    if (elRef.getElementInfo().size() == 1 && elRef.getPromotedJavaType() == TypeCodesJavaImpl.CLIPBOARD_PAGE)
    {
      isClipboardPage = true;
    }

    PRPageNodeInfo el = elRef.getParameterizedPage();

    boolean needForceBaseclass = false;

    String className = null;
    // The class name from the context's page descriptor takes priority. The parameterized page's
    // own class name is used only when there is no descriptor or the descriptor has no class name.
    PageDescriptor pageDescriptor = ctxt.getPageDescriptor(el.getPageName(), false);
    if (pageDescriptor != null)
    {
      className = pageDescriptor.getClassName();
    }

    if (className == null)
    {
      className = el.getClassName();
      oLog.debug("Could not find Pages & Classes Entry for %s. Class Name gotten from EL's ParameterizedPage: %s. \n Full PRRefrenceNodeInfo: %s", el.getPageName(), el.getClassName(), elRef.toString());
    }

    // The "@baseclass" name itself is still passed to safeCreate; the flag only adds the
    // FORCE_BASECLASS_NAME hint to the returned call.
    if ("@baseclass".equals(className))
    {
      needForceBaseclass = true;
    }

    ILPageRecordType returnType = ILPageRecordType.safeCreate(ctxt.getDictionary(), className);

    List<ILType> parameters = new ArrayList<>();  // parameters passed to the function (the two below)
    List<ILExpression> arguments = new ArrayList<>();   // actual arguments to the function

    // With keyed params, the signature gets exactly two parameters in this order: the boolean
    // use-if-present flag, then the param record. Without them, both lists stay empty.
    if (el.getKeyedParams() != null)
    {
      parameters.add(ILScalar.TRUEFALSE);   // boolean "Use If Present"
      arguments.add(ILConstant.create(Boolean.valueOf(elRef.isUseIfPresent())));

      List<ILBinding<String>> bindings = new ArrayList<>();
      Map<String, ILType> keyTypes = new HashMap<>();
      // Each keyed value is converted, and its IL type is recorded under its key, both for the
      // binding and for the record type's lookup.
      for (Map.Entry<String, PRNodeInfo> e : el.getKeyedParams().entrySet())
      {
        ILExpression value = (ILExpression)delegate.processNode(ctxt, e.getValue(), level + 1);
        bindings.add(new ILBinding<String>(value.getType(), e.getKey(), value));
        keyTypes.put(e.getKey(), value.getType());
      }

      // The record type resolves a field's type by scanning the recorded key types. A key that was
      // not among the keyed params yields null.
      ILParamRecordType paramType = new ILParamRecordType(new Function<String, ILType>()
      {
        @Override
        public ILType apply(String input)
        {
          // Compares each binding's key against the requested key.
          for (Map.Entry<String, ILType> k : keyTypes.entrySet())
          {
            if (k.getKey().equals(input))
            {
              return k.getValue();
            }
          }
          return null;
        }
      });
      ILParamConstructor param = new ILParamConstructor(bindings, paramType);

      parameters.add(paramType);
      arguments.add(param);
    }

    ILFunctionType signature = new ILFunctionType(returnType, parameters);

    boolean callFindPageWithException = false;

    // Only a plain reference, meaning no page variable, not a page parameter and not a clipboard
    // page, asks the descriptor for the find-page-with-exception behaviour.
    if (pageVar == null && ispageparam == false && isClipboardPage == false)
    {
      callFindPageWithException = true;
    }

    DataPageDescriptor descriptor = new DataPageDescriptor(signature, el.getPageName(), returnType, callFindPageWithException);

    if (needForceBaseclass)
    {
      return new ILFunctionCall(signature, descriptor, arguments, ILExpression.CompilerHints.FORCE_BASECLASS_NAME);
    }
    else
    {
      return new ILFunctionCall(signature, descriptor, arguments);
    }
  }

  /**
   * Maps the fully qualified operator text to a C2VOp reference by exact, case-sensitive match.
   * For example, "FUAUtil.C2VOp.GE" yields the GE reference, while "GE" alone throws
   * UnsupportedOperationException. A null value makes the string switch throw
   * NullPointerException.
   */
  private ILReferenceResolver convertToC2VEnum(ILConstant<String> constant)
  {
    switch (constant.getValue())
    {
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
   * Dispatches on the intrinsic class's simple name, so renaming one of those classes makes it
   * fall to the default. Each supported case passes the result of a zero-argument platform call,
   * either currentTimeMillis or the Date constructor, as the single argument to the matching
   * date-time platform function.
   */
  private ILNode handleIntrinsic(AssemblyContext ctxt, PRFunctionNodeInfo el, int level, IIntrinsicFunction intrinsic)
  {
    List<ILExpression> arguments = new ArrayList<>();

    switch (intrinsic.getClass().getSimpleName())
    {
      case "DATETIME_currentdatetime":
        // First call System.currentTimeMillis() and use its return value.
        arguments.add(new ILFunctionCall(delegate.platformFunctions.get(PlatformFunction.SYSTEM_currentTimeMillis), new ArrayList<>()));

        // Now call the intrinsic ILPlatformFunction.
        return new ILFunctionCall(delegate.platformFunctions.get(PlatformFunction.DATETIME_currentDateTime), arguments);

      case "DATETIME_getcurrentdatestamp":
        // First call java.util.Date() and use it as the parameter for the required intrinsic.
        arguments.add(new ILFunctionCall(delegate.platformFunctions.get(PlatformFunction.DATE_constructor), new ArrayList<>()));

        // Now call the intrinsic ILPlatformFunction.
        return new ILFunctionCall(delegate.platformFunctions.get(PlatformFunction.DATETIME_getCurrentDateStamp), arguments);

      case "DATETIME_getcurrenttimeofdayonlystamp":
        // First call java.util.Date() and use it as the parameter for the required intrinsic.
        arguments.add(new ILFunctionCall(delegate.platformFunctions.get(PlatformFunction.DATE_constructor), new ArrayList<>()));

        // Now call the intrinsic ILPlatformFunction.
        return new ILFunctionCall(delegate.platformFunctions.get(PlatformFunction.DATETIME_getCurrentTimeOfDayOnlyStamp), arguments);

      case "DATETIME_getcurrenttimeofdaystamp":
        // First call System.currentTimeMillis() and use its return value.
        arguments.add(new ILFunctionCall(delegate.platformFunctions.get(PlatformFunction.SYSTEM_currentTimeMillis), new ArrayList<>()));

        // Now call the intrinsic ILPlatformFunction.
        return new ILFunctionCall(delegate.platformFunctions.get(PlatformFunction.DATETIME_getCurrentTimeOfDayStamp), arguments);

      case "DATETIME_getcurrenttimestamp":
        // First call System.currentTimeMillis() and use its return value.
        arguments.add(new ILFunctionCall(delegate.platformFunctions.get(PlatformFunction.SYSTEM_currentTimeMillis), new ArrayList<>()));

        // Now call the intrinsic ILPlatformFunction.
        return new ILFunctionCall(delegate.platformFunctions.get(PlatformFunction.DATETIME_getCurrentTimeStamp), arguments);
      // Reached for any intrinsic with a custom emitter whose class name is not listed above.
      default:
        throw new IllegalStateException("Intrinsic function:" + intrinsic.getClass().getCanonicalName() + " is not supported IL PlatformFunction.");
    }
  }

  /**
   * Produces a call to a RUF. Rule-shaped calls are redirected to rule dispatch, and everything
   * else becomes a utility-function call that keeps all of its naming forms.
   */
  private ILNode handleRuf(AssemblyContext ctxt, PRFunctionNodeInfo el, int level)
  {
    // When rules invoked through a RUF get special handling; everything else is a plain function call.

    String elJavaReturnTypeName = el.getReturnType().getJavaType().getName();

    // A "long" return type is rejected before any parameter is converted.
    if ("long".equalsIgnoreCase(elJavaReturnTypeName))
    {
      throw new SemanticAnalysisException(String.format("%s is not a supported RUF return type", elJavaReturnTypeName));
    }

    ILType returnType = TransformerHelper.getILTypeFromEL(ctxt, el.getReturnType());

    List<ILType> parameters = new ArrayList<>();
    // Every formal parameter must be a PRReferenceNodeInfo; the cast fails otherwise. The list is
    // indexed in step with the actual parameters below.
    for (Object param : el.getFormalParameters())
    {
      parameters.add(TransformerHelper.getILTypeFromEL(ctxt, ((PRReferenceNodeInfo)param)));
    }

    String libraryName = el.getLibrary();
    String ruleSet = el.getRuleSet();
    String methodName = el.getFunctionName();
    String decoratedName = el.getDecoratedFunctionName();
    String functionName = el.getPyFunctionName();

    ILFunctionType type = null;
    ILFunctionDescriptor descriptor = null;

    // Arguments start as raw values, but may be massaged later on if we identify a When rule.
    List<ILExpression> arguments = new ArrayList<>();
    // Each actual argument is promoted to the formal type at the same index. More actual than
    // formal parameters makes parameters.get(i) throw IndexOutOfBoundsException.
    for (int i = 0; i < el.getActualParameters().size(); i++)
    {
      Object param = el.getActualParameters().get(i);
      ILExpression ilParameter = (ILExpression)delegate.processNode(ctxt, (PRNodeInfo)param, level + 1);

      ILType parameterJavaType = parameters.get(i);

      // promote the argument to the Java type of the formal parameter
      arguments.add(JavaOnlyTypePromoter.promoteAlongJavaDimension(ilParameter, parameterJavaType));
    }

    // Special handling for Rules invoked through RUF
    if (isRuleCallCandidate(libraryName, ruleSet, methodName, arguments))
    {
      String ruleName = null;

      // The argument list is rebuilt for dispatch. For when or evaluateWhen, the rule name comes
      // from constant argument 0 and is replaced by a step page reference. For callWhen, the rule
      // name comes from argument 1, and only argument 2, the input page, is kept. For example,
      // callWhen(x, "IsActive", page) becomes [page] before the param reference is appended.
      switch (methodName)
      {
      case "when":
      case "evaluateWhen":
        ruleName = (String)((ILConstant)arguments.get(0)).getValue();
        arguments = new ArrayList<>();
        arguments.add(TransformerHelper.createStepPageReference(ctxt, true));
        break;
      case "callWhen":
        ruleName = (String)((ILConstant)arguments.get(1)).getValue();
        ILExpression inputPage = arguments.get(2);
        arguments = new ArrayList<>();
        arguments.add(inputPage);
        break;
      case "ObtainValue":
    	ILExpression stepPage = arguments.get(1); 
        ruleName = (String)((ILConstant)arguments.get(2)).getValue(); //purpose param is passed along
        arguments = new ArrayList<>();
        arguments.add(stepPage);
        break;
      default:
        throw new SemanticAnalysisException("Can't create a when rule descriptor, unable to handle methodName=" + methodName);
      }

      // The param reference always goes last. The parameter types are then recomputed from the
      // rebuilt arguments, so the signature matches them and not the formal parameter list.
      arguments.add(delegate.getParamReference());
      parameters = arguments.stream().map(ILExpression::getType).collect(Collectors.toList());

      ILPageRecordType ruleType = null;
      if (!"ObtainValue".equals(methodName)) {
          ruleType = ILPageRecordType.safeCreate(ctxt.getDictionary(), "Rule-Obj-When");
      } else
      {
          ruleType = ILPageRecordType.safeCreate(ctxt.getDictionary(), "Rule-Declare-DecisionTable");
      }
       RuleDispatcher.StackBehavior behavior = null;
      // Stack behaviour per method: when uses NONE, evaluateWhen uses PUSH_PRIMARY_IF_NOT_NULL,
      // and callWhen uses STEP_AND_PRIMARY.
      switch (methodName)
      {
      case "when":
        behavior = RuleDispatcher.StackBehavior.NONE;
        break;
      case "evaluateWhen":
        behavior = RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL;
        break;
      case "callWhen":
      case "ObtainValue" :
        behavior = RuleDispatcher.StackBehavior.STEP_AND_PRIMARY;
        break;
      default:
        behavior = RuleDispatcher.StackBehavior.NONE;
        break;
      }

      StringMap keys = new HashStringMap();
      if (!"ObtainValue".equals(methodName))
      {
          keys.putString("pyBlockName", ruleName);
      } else
      {
          keys.putString("pyPurpose", ruleName);
      }
       
      type = new ILFunctionType(returnType, parameters);
      // The handle names a single rule by its extracted name, under the rule type chosen above.
      ILRuleDescriptor.RuleHandle handle = new ILRuleDescriptor.RuleHandle(ruleType, new String[] {ruleName});
      
      if (!"ObtainValue".equals(methodName)) {
          descriptor = new ILRuleDescriptor(type, behavior, handle, Aspect.When);
      } else
      {
	      descriptor = new ILRuleDescriptor(type, behavior, handle, Aspect.Decision);
	  } 
    }
    else
    {
      // The non-rule path keeps the formal parameter types and the promoted arguments unchanged.
      CallingNotation callingNotation = el.getCallingNotationUsed();

      type = new ILFunctionType(returnType, parameters);
      descriptor = new UtilityFunctionDescriptor(type,
        libraryName, ruleSet, methodName, decoratedName, functionName, callingNotation);
    }

    // A "void" return type still produces a call node, but with the VALUE_AS_VOID hint. Every
    // other type yields a plain valued call.
    if (!"void".equals(elJavaReturnTypeName))
    {
      return new ILFunctionCall(type, descriptor, arguments);        
    }
    else
    {
      return new ILFunctionCall(type, descriptor, arguments, ILExpression.CompilerHints.VALUE_AS_VOID);          
    }

  }
  
  /**
   * A call qualifies only when the library, the rule set and the argument count match exactly, and
   * the rule-name argument is a TEXT constant. This lets the name be read at generation time. Any
   * other method name returns false, which sends the call to the utility-function path.
   */
  private boolean isRuleCallCandidate(String libraryName, String ruleSet, String methodName, List<ILExpression> arguments)
  {
    if ("when".equals(methodName) || "evaluateWhen".equals(methodName)) 
    {
      // these only show up in ExpressionEvaluators
      return "ExpressionEvaluators".equals(libraryName) && "Pega-RULES".equals(ruleSet) && arguments.size() == 1
          && arguments.get(0) instanceof ILConstant && arguments.get(0).getType() == ILScalar.TEXT;
    }
    else if ("callWhen".equals(methodName)) 
    {
      // should be in Utilities library
      return "Utilities".equals(libraryName) && "Pega-RULES".equals(ruleSet) && arguments.size() == 3
          && arguments.get(1) instanceof ILConstant && arguments.get(1).getType() == ILScalar.TEXT;
    }
    return false;
  }

  /**
   * Needs exactly three parameters, converted in condition, true, false order; the ILTransformer
   * helper then combines them into one node.
   */
  private ILNode createTernaryNode(AssemblyContext ctxt, PRFunctionNodeInfo el, int level)
  {
    List<PRNodeInfo> params = el.getActualParameters();
    if (params.size() != 3)
    {
      throw new UnsupportedOperationException("Expecting 3 parameters for special function @" + el.getFunctionName());
    }

    ILExpression condition = (ILExpression)delegate.processNode(ctxt, params.get(0), level + 1);
    ILExpression trueBranch = (ILExpression)delegate.processNode(ctxt, params.get(1), level + 1);
    ILExpression falseBranch = (ILExpression)delegate.processNode(ctxt, params.get(2), level + 1);

    return ILTransformer.createTernaryOperationNode(ctxt, el, condition, trueBranch, falseBranch);
  }

  /**
   * Folds two or more operands from the left. For and(a, b, c), pass i=1 builds (a AND b) with
   * DO_NOT_GENERATE_PARENS, and pass i=2, the last one, wraps it as ((a AND b) AND c) without that
   * hint. With exactly two operands, the single node has no hint.
   */
  private ILNode createBinaryNode(AssemblyContext ctxt, PRFunctionNodeInfo el, int level)
  {
    List<PRNodeInfo> params = el.getActualParameters();
    if (params.size() < 2)
    {
      throw new UnsupportedOperationException("Expecting at least 2 parameters for special function @" + el.getFunctionName());
    }
    ILBinaryOperation.ILBinaryOp operator = null;
    switch (el.getFunctionName().toLowerCase())
    {
    case "and":
      operator = ILBinaryOperation.ILBinaryOp.AND;
      break;
    case "or":
      operator = ILBinaryOperation.ILBinaryOp.OR;
      break;
    default:
      throw new UnsupportedOperationException("@" + el.getFunctionName() + " is not expected here");
    }
    
    // The type comes from the function node itself and is reused for every nested operation in the
    // chain.
    ILType type = TransformerHelper.getILTypeFromEL(ctxt, el);
    ILExpression leftNode = (ILExpression)delegate.processNode(ctxt, params.get(0), level + 1);
    ILExpression rightNode = null;

    // Populate node hierachy for multiple set of parameters for the binary logic function.
    for (int i = 1; i < params.size(); i++)
    {
      rightNode = (ILExpression)delegate.processNode(ctxt, params.get(i), level + 1);
      
      if (i != params.size() - 1)
        leftNode = new ILBinaryOperation(leftNode, rightNode, type, operator.getSymbol(), ILExpression.CompilerHints.DO_NOT_GENERATE_PARENS);
      else
        leftNode = new ILBinaryOperation(leftNode, rightNode, type, operator.getSymbol());
    }
    
    return leftNode;
  }
}
