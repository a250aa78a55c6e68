/*
 * Turns IL calls to platform functions into JavaParser expressions for generated Java source.
 * Library members are looked up by reflection when the class loads. A static identity map gives
 * each direct-call function a scope name and a member. A per-instance handler map sends each
 * function either to the shared direct handler or to a lambda that builds a specialised call: page
 * list utilities, sandboxed rule execution or iterator operations. Arguments are built by visiting
 * IL nodes with the generator passed in or, in some handlers, with the delegate code generator.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect;

import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.Type;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.internal.generator.java.JavaCodeGenerator;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFunctionCall;
import com.lanritec.platform.codegeneration.il.nodes.ILListConstructor;
import com.lanritec.platform.codegeneration.il.nodes.ILReference;
import com.lanritec.platform.codegeneration.il.nodes.references.LegacyReferenceResolver;
import com.lanritec.platform.codegeneration.il.nodes.references.RuleReferenceResolver;
import com.lanritec.platform.codegeneration.il.types.functions.PlatformFunction;
import com.lanritec.platform.codegeneration.il.types.functions.PlatformFunctionDescriptor;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.integrationengine.automation.AutomationUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class PlatformFunctionCaller implements JavaInterconnect {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Reflective handles for the library members emitted by direct calls; the generated code names
	 * them only by text, and the handle is used for its name and to tell a method from a
	 * constructor.
	 */
	private static final Member methodFormatIDT;
	private static final Member methodFormatInternalDate;
	private static final Member methodFormatInternalTime;
	private static final Member constructorDate;
	private static final Member methodSystemCurrentTimeMillis;
	private static final Member methodCompareTwoValuesBoolean;
	private static final Member methodCompareTwoValuesDouble;
	private static final Member methodCompareTwoValuesString;
	private static final Member methodPropertyReferenceFilter;
	private static final Member methodValidateInputWrapper;
	private static final Member methodValidateInput;
	private static final Member methodExecuteRuleWrapper;
	private static final Member methodCopyPageListParam;
	private static final Member methodCopyPageParam;
	private static final Member methodGetResourcePage;
	private static final Method methodParseStringAsDateTime;
	private static final Method methodParseStringAsDate;
	private static final Method methodIsNotBlankString;
	private static final Method methodAllowMissingPropertyException;
	private static final Method methodCopyDataPageParam;
	private static final Method methodCopyListTypeDataPageParam;
	
	
	static {
		// Looking these up at class load means a renamed or re-typed library member stops this
		// class from initialising at all.
		try {
			methodFormatIDT = PRDateFormat.class.getMethod("formatIDT", long.class);
			methodFormatInternalDate = PRDateFormat.class.getMethod("formatInternalDate", Date.class);
			methodFormatInternalTime = PRDateFormat.class.getMethod("formatInternalTime", Date.class);
			constructorDate = Date.class.getConstructor();
			methodSystemCurrentTimeMillis = System.class.getMethod("currentTimeMillis");
			// The three compareTwoValues overloads are told apart only by parameter types boolean,
			// double and String.
			methodCompareTwoValuesBoolean = FUAUtil.class.getMethod("compareTwoValues", boolean.class, FUAUtil.C2VOp.class, boolean.class);
			methodCompareTwoValuesDouble = FUAUtil.class.getMethod("compareTwoValues", double.class, FUAUtil.C2VOp.class, double.class);
			methodCompareTwoValuesString = FUAUtil.class.getMethod("compareTwoValues", String.class, FUAUtil.C2VOp.class, String.class);
			methodParseStringAsDateTime = FUAUtil.class.getMethod("parseStringAsDateTime", PegaAPI.class, String.class);
			methodParseStringAsDate = FUAUtil.class.getMethod("parseStringAsDate", PegaAPI.class, String.class);
			methodPropertyReferenceFilter = PegaAPI.class.getMethod("propertyReferenceFilter", String.class, ClipboardPage.class, char.class);
			methodValidateInputWrapper = AutomationUtils.class.getMethod("validateInputWrapper", boolean[].class);
			methodValidateInput = AutomationUtils.class.getMethod("validateInput", String.class, String.class, String.class, boolean.class, PublicAPI.class, List.class, String.class);
			methodExecuteRuleWrapper = AutomationUtils.class.getMethod("execute", com.lanritec.platform.executionengine.runtime.Runtime.class, RuleHandle.class, ClipboardPage.class, ParameterPage.class, Aspect.class, List.class);
			methodCopyPageListParam = AutomationUtils.class.getMethod("copyPageListParam", PublicAPI.class, String.class);
			methodCopyPageParam = AutomationUtils.class.getMethod("copyPageParam", PublicAPI.class, String.class, String.class);
			methodCopyDataPageParam = AutomationUtils.class.getMethod("copyDataPageParam", PublicAPI.class, String.class, String.class);
			methodCopyListTypeDataPageParam = AutomationUtils.class.getMethod("copyListTypeDataPageParam", PublicAPI.class, String.class);
			methodGetResourcePage = AutomationUtils.class.getMethod("getResourcePage", PublicAPI.class, String.class, String.class);
			methodIsNotBlankString = StringUtils.class.getMethod("isNotBlank", String.class);
			methodAllowMissingPropertyException = PegaAPI.class.getMethod("allowMissingPropertyException", boolean.class);
		} catch (NoSuchMethodException | SecurityException e) {
			// Wrapping in an unchecked exception inside a static initialiser makes class
			// initialisation fail with ExceptionInInitializerError.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Pairs the text written as the static scope of a direct call with the member whose name is
	 * emitted.
	 */
	private static class DirectCall {

		/**
		 * Emitted verbatim as a simple name, e.g. "FUAUtil" yields FUAUtil.compareTwoValues(...);
		 * ignored for constructors and for calls whose descriptor has no call scope.
		 */
		private final String scope;
		private final Member member;

		public DirectCall(String scope, Member member) {
			this.scope = scope;
			this.member = member;
		}

	}

	/**
	 * Keyed by reference identity of PlatformFunction constants; DIRECT_HANDLER reads it, so every
	 * function routed to DIRECT_HANDLER needs an entry here.
	 */
	private static final Map<PlatformFunction, DirectCall> MEMBER_MAP = new IdentityHashMap<>();

	static {
		MEMBER_MAP.put(PlatformFunction.DATETIME_currentDateTime, new DirectCall("PRDateFormat", methodFormatIDT));
		// Three current-time functions share formatIDT, so they emit the same call name and differ
		// only in the arguments the IL supplies.
		MEMBER_MAP.put(PlatformFunction.DATETIME_getCurrentTimeOfDayStamp, new DirectCall("PRDateFormat", methodFormatIDT));
		MEMBER_MAP.put(PlatformFunction.DATETIME_getCurrentTimeStamp, new DirectCall("PRDateFormat", methodFormatIDT));
		MEMBER_MAP.put(PlatformFunction.DATE_constructor, new DirectCall("Date", constructorDate));
		MEMBER_MAP.put(PlatformFunction.SYSTEM_currentTimeMillis, new DirectCall("System", methodSystemCurrentTimeMillis));
		MEMBER_MAP.put(PlatformFunction.DATETIME_getCurrentDateStamp, new DirectCall("PRDateFormat", methodFormatInternalDate));
		MEMBER_MAP.put(PlatformFunction.DATETIME_getCurrentTimeOfDayOnlyStamp, new DirectCall("PRDateFormat", methodFormatInternalTime));
		MEMBER_MAP.put(PlatformFunction.FUAUTIL_CompareTwoValues_boolean, new DirectCall("FUAUtil", methodCompareTwoValuesBoolean));
		MEMBER_MAP.put(PlatformFunction.FUAUTIL_CompareTwoValues_double, new DirectCall("FUAUtil", methodCompareTwoValuesDouble));
		MEMBER_MAP.put(PlatformFunction.FUAUTIL_CompareTwoValues_string, new DirectCall("FUAUtil", methodCompareTwoValuesString));
		MEMBER_MAP.put(PlatformFunction.FUAUTIL_parseStringAsDateTime_decimal, new DirectCall("FUAUtil", methodParseStringAsDateTime));
		MEMBER_MAP.put(PlatformFunction.FUAUTIL_parseStringAsDate_decimal, new DirectCall("FUAUtil", methodParseStringAsDate));
		// Emitted with the plain name pega as scope, giving pega.propertyReferenceFilter(...) when
		// the descriptor has a call scope.
		MEMBER_MAP.put(PlatformFunction.propertyReferenceFilter, new DirectCall("pega", methodPropertyReferenceFilter));
		MEMBER_MAP.put(PlatformFunction.AUTOMATION_validateInputWrapper, new DirectCall("AutomationUtils", methodValidateInputWrapper));
		MEMBER_MAP.put(PlatformFunction.AUTOMATION_validateInput, new DirectCall("AutomationUtils", methodValidateInput));
		MEMBER_MAP.put(PlatformFunction.AUTOMATION_executeRuleWrapper, new DirectCall("AutomationUtils", methodExecuteRuleWrapper));
		MEMBER_MAP.put(PlatformFunction.AUTOMATION_copyPageListParam, new DirectCall("AutomationUtils", methodCopyPageListParam));
		MEMBER_MAP.put(PlatformFunction.AUTOMATION_copyPageParam, new DirectCall("AutomationUtils", methodCopyPageParam));
		MEMBER_MAP.put(PlatformFunction.AUTOMATION_copyDataPageParam, new DirectCall("AutomationUtils", methodCopyDataPageParam));
		MEMBER_MAP.put(PlatformFunction.AUTOMATION_copyListTypeDataPageParam, new DirectCall("AutomationUtils", methodCopyListTypeDataPageParam));
		MEMBER_MAP.put(PlatformFunction.AUTOMATION_getResourcePage, new DirectCall("AutomationUtils", methodGetResourcePage));
		MEMBER_MAP.put(PlatformFunction.STRINGUTILS_isNotBlank, new DirectCall("StringUtils", methodIsNotBlankString));
		MEMBER_MAP.put(PlatformFunction.DECLARATIVERULE_allMissingProperty, new DirectCall("pega", methodAllowMissingPropertyException));
	}
	
	/**
	 * Builds either a method call or an object creation from the MEMBER_MAP entry; a function with
	 * no entry leaves callInformation null and fails when its member is read.
	 */
	private static final BiFunction<ILFunctionCall, ILVisitor<Node>, Expression> DIRECT_HANDLER =
			(callNode, generator) -> {
				PlatformFunctionDescriptor platformFunctionDesc = (PlatformFunctionDescriptor)callNode.getDescriptor();
				DirectCall callInformation = MEMBER_MAP.get(platformFunctionDesc.getFunction());
				Member methodOrConstructor = callInformation.member;
				
				// create arguments
				List<Expression> args = callNode.getArguments().stream()
					.map(n -> n.accept(generator))
					.map(Expression.class::cast)
					.collect(Collectors.toList());
				
				// create call to the method or constructor
				if (methodOrConstructor instanceof Method) {
					Method method = (Method)methodOrConstructor;
					MethodCallExpr call = new MethodCallExpr();
					// A null call scope means an instance call on the first argument, e.g. IL
					// arguments [s, t] become s.name(t); at least one argument is then required.
					if (platformFunctionDesc.getCallScope() == null) {
						// this is call on some object, we need scope, that means, the first argument
						call.setScope(args.get(0));
						// Without removing it, the receiver would also be passed as the first
						// argument.
						args.remove(0);
					} else {
						// Only the nullness of the descriptor's call scope is checked; the text
						// emitted comes from the DirectCall entry.
						call.setScope(new NameExpr(callInformation.scope));
					}
					call.setName(method.getName());
					call.setArguments(NodeList.nodeList(args));
					return call;
				} else {
					// Any member that is not a Method is taken to be a constructor.
					Constructor constructor = (Constructor)methodOrConstructor;
					ObjectCreationExpr creation = new ObjectCreationExpr();
					// Constructor.getName returns the fully qualified class name, so the Date
					// entry emits new java.util.Date(...), and the DirectCall scope is not used
					// here.
					creation.setType(new ClassOrInterfaceType(constructor.getName()));
					creation.setArguments(NodeList.nodeList(args));
					return creation;
				}
			}; 

	/**
	 * Held per instance because several handlers capture runtime, ruleHandle or this object's
	 * delegate.
	 */
	private final Map<PlatformFunction, BiFunction<ILFunctionCall, ILVisitor<Node>, Expression>> handlers = new HashMap<>();
	private final RuleHandleReference ruleHandle;
	private final RuntimeReference runtime;
	/**
	 * Visitor used for some arguments in place of the generator passed to call.
	 */
	private final JavaCodeGenerator delegate;

	/**
	 * Registers a handler for each supported function; the direct-call group must stay in step
	 * with the keys of MEMBER_MAP.
	 */
	public PlatformFunctionCaller(RuntimeReference runtime, RuleHandleReference ruleHandle, JavaCodeGenerator delegate) {
		this.delegate = delegate;
		// direct calls
		handlers.put(PlatformFunction.DATETIME_currentDateTime, DIRECT_HANDLER);
		handlers.put(PlatformFunction.DATETIME_getCurrentTimeOfDayStamp, DIRECT_HANDLER);
		handlers.put(PlatformFunction.DATETIME_getCurrentTimeStamp, DIRECT_HANDLER);
		handlers.put(PlatformFunction.DATE_constructor, DIRECT_HANDLER);
		handlers.put(PlatformFunction.SYSTEM_currentTimeMillis, DIRECT_HANDLER);
		handlers.put(PlatformFunction.DATETIME_getCurrentDateStamp, DIRECT_HANDLER);
		handlers.put(PlatformFunction.DATETIME_getCurrentTimeOfDayOnlyStamp, DIRECT_HANDLER);
		handlers.put(PlatformFunction.FUAUTIL_CompareTwoValues_boolean, DIRECT_HANDLER);
		handlers.put(PlatformFunction.FUAUTIL_CompareTwoValues_double, DIRECT_HANDLER);
		handlers.put(PlatformFunction.FUAUTIL_CompareTwoValues_string, DIRECT_HANDLER);
		handlers.put(PlatformFunction.FUAUTIL_parseStringAsDateTime_decimal, DIRECT_HANDLER);
		handlers.put(PlatformFunction.FUAUTIL_parseStringAsDate_decimal, DIRECT_HANDLER);
		handlers.put(PlatformFunction.propertyReferenceFilter, DIRECT_HANDLER);
		handlers.put(PlatformFunction.AUTOMATION_validateInputWrapper, DIRECT_HANDLER);
		handlers.put(PlatformFunction.AUTOMATION_validateInput, DIRECT_HANDLER);
		handlers.put(PlatformFunction.AUTOMATION_copyPageListParam, DIRECT_HANDLER);
		handlers.put(PlatformFunction.AUTOMATION_copyPageParam, DIRECT_HANDLER);
		handlers.put(PlatformFunction.AUTOMATION_copyDataPageParam, DIRECT_HANDLER);
		handlers.put(PlatformFunction.AUTOMATION_copyListTypeDataPageParam, DIRECT_HANDLER);
		handlers.put(PlatformFunction.AUTOMATION_getResourcePage, DIRECT_HANDLER);
		handlers.put(PlatformFunction.STRINGUTILS_isNotBlank, DIRECT_HANDLER);
		handlers.put(PlatformFunction.DECLARATIVERULE_allMissingProperty, DIRECT_HANDLER);
		
		// page list utilities
		handlers.put(PlatformFunction.WHEN_IsInPageListWhen, pageListUtility(runtime, ruleHandle, "isInPageListWhen"));
		handlers.put(PlatformFunction.WHEN_CountInPageListWhen, pageListUtility(runtime, ruleHandle, "countInPageListWhen"));
		handlers.put(PlatformFunction.WHEN_IndexInPageListWhen, pageListUtility(runtime, ruleHandle, "indexInPageListWhen"));
		
		// runtime sandbox execution
		handlers.put(PlatformFunction.AUTOMATION_executeRuleWrapper, executeInSandBox(runtime, ruleHandle, "execute"));
		
		// create iterator
		handlers.put(PlatformFunction.LOOP_createIterator, createIterator());
		handlers.put(PlatformFunction.LOOP_createIteratorGroup, createIterator());
		
		handlers.put(PlatformFunction.LOOP_hasNext, hasNext());
		handlers.put(PlatformFunction.LOOP_next, next());
		
		this.ruleHandle = ruleHandle;
		this.runtime = runtime;
	}

	/**
	 * Emits <page list utility api>.methodName(runtime, rule, arg1, params). Argument 0 must be an
	 * ILReference with a RuleReferenceResolver, otherwise the casts fail. The rule is passed as
	 * the expression ruleHandle gives for its handle, not by visiting the node. The name params is
	 * emitted bare, so the generated code needs a variable of that name in scope.
	 */
	private BiFunction<ILFunctionCall, ILVisitor<Node>, Expression> pageListUtility(RuntimeReference runtime, RuleHandleReference ruleHandle, String methodName) {
		return (callNode, generator) -> {
			MethodCallExpr call = new MethodCallExpr();
			call.setScope(runtime.api(RuntimeReference.API.PAGELIST_UTILITY));
			call.setName(methodName);
			call.addArgument(runtime.runtime());
			ILReference ruleReference = (ILReference)callNode.getArguments().get(0);
			RuleReferenceResolver ruleReferenceResolver = (RuleReferenceResolver)ruleReference.getResolver();
			call.addArgument(ruleHandle.getRuleReference(ruleReferenceResolver.getRuleDescriptor().getRuleHandle()));
			call.addArgument((Expression)callNode.getArguments().get(1).accept(generator));
			call.addArgument(new NameExpr("params"));
			return call;
		};
	}
	
	/**
	 * Emits AutomationUtils.execute(runtime, rule, page, paramPage, Aspect.X, list), matching the
	 * six parameters of the execute signature looked up above. The IL arguments must be: 0 a rule
	 * reference, 1 any expression, 2 a reference with a LegacyReferenceResolver, and 3 a list
	 * constructor.
	 */
	private BiFunction<ILFunctionCall, ILVisitor<Node>, Expression> executeInSandBox(RuntimeReference runtime, RuleHandleReference ruleHandle, String methodName) {
		return (callNode, generator) -> {
			MethodCallExpr call = new MethodCallExpr();
			call.setScope(new NameExpr("AutomationUtils"));
			call.setName(methodName);
			
			ILReference ruleReference = (ILReference)callNode.getArguments().get(0);
			RuleReferenceResolver ruleReferenceResolver = (RuleReferenceResolver)ruleReference.getResolver();
			
			call.addArgument(runtime.runtime());
			call.addArgument(ruleHandle.getRuleReference(ruleReferenceResolver.getRuleDescriptor().getRuleHandle()));
			// Visited with the delegate, not with the generator passed to this lambda.
			call.addArgument((Expression)callNode.getArguments().get(1).accept(delegate));
			
			ILReference paramPageReference = (ILReference)callNode.getArguments().get(2);
			LegacyReferenceResolver paramPageReferenceResolver = (LegacyReferenceResolver) paramPageReference.getResolver();
			// The parameter page is emitted by its resolver's name, not by visiting the reference.
			call.addArgument(new NameExpr(paramPageReferenceResolver.getName()));
			
			// The aspect comes from the rule descriptor's enum constant name, so a constant FOO
			// becomes the field access Aspect.FOO.
			call.addArgument(new FieldAccessExpr(new NameExpr("Aspect"), ruleReferenceResolver.getRuleDescriptor().getAspect().name()));

			
			ILListConstructor listConstructor = (ILListConstructor) callNode.getArguments().get(3);
			
			
			List<Expression> values = (List) listConstructor.getValues().stream().map(v -> v.accept(delegate)).collect(Collectors.toList());
			// Non-empty values become Arrays.asList(v1, v2, ...). With no values,
			// Collections.<String>emptyList() is emitted so the argument still has a concrete List
			// type. Both are written with simple class names.
			if(values != null && !values.isEmpty()) {
				MethodCallExpr asList = new MethodCallExpr();
				asList.setScope(new NameExpr("Arrays"));
				asList.setName("asList");
				asList.setArguments(NodeList.nodeList(values));
				
				call.addArgument(asList);
			} else {
				MethodCallExpr emptyList = new MethodCallExpr();
				emptyList.setScope(new NameExpr("Collections"));
				emptyList.setName("emptyList");
				emptyList.setTypeArguments(NodeList.nodeList(new Type[]{new ClassOrInterfaceType("String")}));
				call.addArgument(emptyList);
			}
			
			return call;
		};
	}

	/**
	 * Emits runtime.createIterator(arg0) with the literal name runtime, not an expression from
	 * RuntimeReference; shared by the plain and group iterator functions.
	 */
	private BiFunction<ILFunctionCall, ILVisitor<Node>, Expression> createIterator() {
		return (callNode, generator) -> {
			MethodCallExpr call = new MethodCallExpr();
			call.setScope(new NameExpr("runtime"));
			call.setName("createIterator"); 
			call.addArgument((Expression)callNode.getArguments().get(0).accept(generator));
			return call;
		};
	}

	/**
	 * The receiver is argument 0, an ILReference visited with the delegate, e.g. a variable it
	 * becomes it.hasNext().
	 */
	private BiFunction<ILFunctionCall, ILVisitor<Node>, Expression> hasNext() {
		return (callNode, generator) -> {
			MethodCallExpr call = new MethodCallExpr();
			ILReference varReference = (ILReference) callNode.getArguments().get(0);
			
			call.setScope((Expression) varReference.accept(delegate));
			call.setName("hasNext"); 
			return call;
		};
	}

	/**
	 * Same shape as hasNext, emitting <iterator>.next() with no arguments.
	 */
	private BiFunction<ILFunctionCall, ILVisitor<Node>, Expression> next() {
		return (callNode, generator) -> {
			MethodCallExpr call = new MethodCallExpr();
			ILReference varReference = (ILReference) callNode.getArguments().get(0);
			call.setScope((Expression) varReference.accept(delegate));
			call.setName("next"); 
			return call;
		};
	}
	

	/**
	 * Contributes no imports and leaves the generated class unchanged.
	 */
	@Override
	public Set<ImportDeclaration> post(ClassOrInterfaceDeclaration clazz, ConstructorDeclaration ctorDeclaration, MethodDeclaration mainMethod) {
		return Collections.emptySet();
	}

	/**
	 * The descriptor must be a PlatformFunctionDescriptor; a function with no registered handler
	 * gets null from the map and fails when applied.
	 */
	public Expression call(ILFunctionCall call, ILVisitor<Node> generator) {
		PlatformFunctionDescriptor descriptor = (PlatformFunctionDescriptor) call.getDescriptor();
		return handlers.get(descriptor.getFunction()).apply(call, generator);
	}

}
