/*
 * Turns an IL function call into a JavaParser expression, choosing the form by the kind of
 * descriptor the call carries. Utility functions, and rule calls outside unit generation, become a
 * generic pega.resolveMethodCall(decoratedName, shortName, ruleSet, library, Object[] params)
 * call, whose result wrapIfNeeded unboxes for numeric, boolean and character scalars. Data page
 * references become pega.findDataPage, findPage or findPageWithException calls. Local functions
 * are called by name on the generated class, or on super for evaluateExpression. Rule calls during
 * unit generation, and any other descriptor, go to callers looked up in the delegate's
 * interconnect, and argument expressions are generated by passing them back to the delegate.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java;

import com.github.javaparser.ast.ArrayCreationLevel;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.expr.ArrayCreationExpr;
import com.github.javaparser.ast.expr.ArrayInitializerExpr;
import com.github.javaparser.ast.expr.CastExpr;
import com.github.javaparser.ast.expr.EnclosedExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NullLiteralExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.expr.SuperExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.PrimitiveType;
import com.github.javaparser.ast.type.Type;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.PlatformFunctionCaller;
import com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.RuleDispatchCaller;
import com.lanritec.platform.codegeneration.il.internal.util.SafeJavaParser;
import com.lanritec.platform.codegeneration.il.nodes.ILBinding;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFunctionCall;
import com.lanritec.platform.codegeneration.il.nodes.ILParamConstructor;
import com.lanritec.platform.codegeneration.il.types.ExceptionThrowingTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.ILValueType;
import com.lanritec.platform.codegeneration.il.types.UnsupportedTypeException;
import com.lanritec.platform.codegeneration.il.types.functions.DataPageDescriptor;
import com.lanritec.platform.codegeneration.il.types.functions.ILRuleDescriptor;
import com.lanritec.platform.codegeneration.il.types.functions.LocalFunctionDescriptor;
import com.lanritec.platform.codegeneration.il.types.functions.UtilityFunctionDescriptor;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Generates the Java code for IL function calls: utility functions, rule calls and data page
 * references go through the legacy runtime API, local functions are called directly.
 */
public class FunctionCallGenerator
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Turns IL argument expressions into JavaParser expressions via accept; its unitGeneration
     * flag and its javaInterconnect lookup decide how rule and platform calls are produced.
     */
    protected final JavaCodeGenerator delegate;

    public FunctionCallGenerator(JavaCodeGenerator delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Descriptor kinds are tested in a fixed order and the first match wins; a descriptor of none
     * of the four kinds falls through to the platform function caller.
     */
    public Node generateCall(ILFunctionCall ilFunctionCall, boolean findPageWithException)
    {
        if( ilFunctionCall.getDescriptor() instanceof UtilityFunctionDescriptor)
        {
            return generateRufCall(ilFunctionCall);
        }
        if( ilFunctionCall.getDescriptor() instanceof DataPageDescriptor )
        {
            // Whether a no-argument data page lookup throws comes from the descriptor itself.
            boolean callWithException = ((DataPageDescriptor)ilFunctionCall.getDescriptor()).isCallFindPageWithExcp();

            return generateDataPageCall(ilFunctionCall, callWithException);
        }
        if( ilFunctionCall.getDescriptor() instanceof ILRuleDescriptor)
        {
            return generateRuleCall(ilFunctionCall);
        }
        if( ilFunctionCall.getDescriptor() instanceof LocalFunctionDescriptor)
        {
            return generateLocalFunctionCall(ilFunctionCall);
        }
        else
        {
            return generatePlatformFunctionCall(ilFunctionCall);
        }
    }

    /**
     * Builds pega.<T>resolveMethodCall(decoratedName, methodName, ruleSet, library, new
     * Object[]{args...}), where T is the Java type of the call's IL type.
     */
    private Node generateRufCall(ILFunctionCall ilFunctionCall)
    {
        List<Type> typeArgs = new ArrayList<>();
        // The one type argument is the class type of the result, e.g. INTEGER gives Integer; IL
        // types the mapper rejects throw UnsupportedOperationException here.
        typeArgs.add(ilFunctionCall.getType().accept(new ILTypeToJavaType(ilFunctionCall)));

        List<Expression> args = new ArrayList<>();

        UtilityFunctionDescriptor desc = (UtilityFunctionDescriptor)ilFunctionCall.getDescriptor();
        String libraryName = desc.getLibraryName();
        String ruleSet = desc.getRuleSet();

        // Overwrite RuleSet/LibraryName in case of Unqualified/Library Qualified notation

        switch(desc.getCallingNotation())
        {
            // Unqualified calls pass null for both ruleset and library, so only the two names
            // identify the function.
            case UNQUALIFIED:
                ruleSet = null;
                libraryName = null;
                break;
            // Library-qualified calls keep the library but drop the ruleset; falling through into
            // default only breaks, so nothing else changes.
            case LIBRARY_QUALIFIED:
                ruleSet = null;
            default:
                break;
        }

        // RUF decorated name
        args.add(handleNull(desc.getDecoratedName()));

        // RUF Short Name
        args.add(handleNull(desc.getMethodName()));

        // Ruleset
        args.add(handleNull(ruleSet));

        // Library
        args.add(handleNull(libraryName));

        // Params
        NodeList<Expression> values = new NodeList<>();

        // Each IL argument is generated in order into the array initializer; a call with no
        // arguments gives an empty new Object[]{}.
        for( ILExpression e : ilFunctionCall.getArguments() )
        {
            values.add((Expression)e.accept(delegate));
        }

        NodeList<ArrayCreationLevel> level = new NodeList<>();
        level.add(new ArrayCreationLevel());

        // The last argument, Object[] params
        args.add(new ArrayCreationExpr(new ClassOrInterfaceType("Object"), level, new ArrayInitializerExpr(values)));

        // Example: a utility call of type DOUBLE yields
        // (pega.<Double>resolveMethodCall(...)).doubleValue().
        return generateLegacyResolveMethodCall(ilFunctionCall.getType(), typeArgs, args);
    }

    /**
     * Rule calls become resolveMethodCall invocations of fixed helper functions, chosen by the
     * rule's stack behavior and aspect, unless the delegate is generating a unit.
     */
    private Node generateRuleCall(ILFunctionCall ilFunctionCall)
    {
        if( delegate.unitGeneration )
        {
            // In unit generation the rule dispatch caller from the interconnect builds the whole
            // call, and none of the logic below runs.
            return delegate.javaInterconnect.lookup(RuleDispatchCaller.class).callInvoke(ilFunctionCall, delegate);
        }

        List<Expression> args = new ArrayList<>();

        ILRuleDescriptor desc = (ILRuleDescriptor)ilFunctionCall.getDescriptor();

        // only the first key of the rule handle is used
        String pyBlockName = desc.getRuleHandle().getKeys()[0];

        List<Type> typeArgs = new ArrayList<>();
        // When and Decision aspects give Boolean and String type arguments; any other aspect
        // leaves the type argument list empty.
        switch(desc.getAspect())
        {
            case When:
                typeArgs.add(new ClassOrInterfaceType("Boolean"));
                break;
            case Decision:
                typeArgs.add(new ClassOrInterfaceType("String"));
                break;
            default:
                break;
        }

        // Every case of this switch either assigns a method name or throws, so the switch on
        // methodName below never sees null.
        String methodName = null;
        switch(desc.getStackBehavior())
        {
            case NONE:
                methodName = "when";
                break;

            case PUSH_PRIMARY_IF_NOT_NULL:
                methodName = "evaluateWhen";
                break;

            // Only When and Decision aspects are allowed with this behavior: When maps to callWhen
            // and Decision to ObtainValue.
            case STEP_AND_PRIMARY:
                switch(desc.getAspect())
                {
                    case When:
                        methodName = "callWhen";
                        break;
                    case Decision:
                        methodName = "ObtainValue";
                        break;
                    default:
                        throw new IllegalArgumentException(String.format("Aspect %s is not supported here.", desc.getAspect().name()));
                }
                break;

            default:
                throw new UnsupportedOperationException("Can't handle stack behavior =" + desc.getStackBehavior());
        }

        NodeList<Expression> values = new NodeList<>();

        NodeList<ArrayCreationLevel> level = new NodeList<>();
        level.add(new ArrayCreationLevel());

        // UDF functions

        // decorated name
        String decoratedMethodName = "callWhen--(PublicAPI,String,ClipboardPage)";
        // libraryName
        String libraryName = "Utilities";
        // ruleset name
        String ruleSet = "Pega-RULES";

        switch(methodName)
        {
            // Parameters go in the order tools, step page, block name; the step page is the first
            // IL argument, so a call without arguments throws at get(0).
            case "ObtainValue":
                decoratedMethodName = "ObtainValue--(Activity,Page,String)";

                libraryName = "DecisionTable";

                ruleSet = "Pega-RULES";

                args.add(handleNull(decoratedMethodName));

                // UDFMethodName
                args.add(handleNull(methodName));

                // RuleSet
                args.add(handleNull(ruleSet));

                // LibraryName
                args.add(handleNull(libraryName));

                // params: tools, step page, pyBlockName
                values.add(SafeJavaParser.createNameExpr("tools"));

                values.add((Expression)ilFunctionCall.getArguments().get(0).accept(delegate));

                values.add(SafeJavaParser.createStringLiteral(pyBlockName));

                args.add(new ArrayCreationExpr(new ClassOrInterfaceType("Object"), level, new ArrayInitializerExpr(values)));

                break;

            // Here the block name comes before the step page, the reverse of the ObtainValue
            // order, matching the decorated signature (PublicAPI,String,ClipboardPage).
            case "callWhen":
                decoratedMethodName = "callWhen--(PublicAPI,String,ClipboardPage)";

                libraryName = "Utilities";

                ruleSet = "Pega-RULES";

                args.add(handleNull(decoratedMethodName));

                // UDFMethodName
                args.add(handleNull(methodName));

                // RuleSet
                args.add(handleNull(ruleSet));

                // LibraryName
                args.add(handleNull(libraryName));

                // tools
                values.add(SafeJavaParser.createNameExpr("tools"));

                // pyBlockName
                values.add(SafeJavaParser.createStringLiteral(pyBlockName));

                // step page argument
                values.add((Expression)ilFunctionCall.getArguments().get(0).accept(delegate));

                args.add(new ArrayCreationExpr(new ClassOrInterfaceType("Object"), level, new ArrayInitializerExpr(values)));

                break;

            // Reached for when and evaluateWhen; e.g. "when" gives the decorated name
            // "when--(String)" with only the block name as parameter, and the IL arguments are
            // never generated.
            default:
                decoratedMethodName = methodName + "--(String)";

                libraryName = "ExpressionEvaluators";

                ruleSet = "Pega-RULES";

                args.add(handleNull(decoratedMethodName));

                // UDFMethodName
                args.add(handleNull(methodName));

                // RuleSet
                args.add(handleNull(ruleSet));

                // LibraryName
                args.add(handleNull(libraryName));

                // pyBlockName
                values.add(SafeJavaParser.createStringLiteral(pyBlockName));
                args.add(new ArrayCreationExpr(new ClassOrInterfaceType("Object"), level, new ArrayInitializerExpr(values)));
                break;

        }

        // The result is unboxed according to the call's IL type, e.g. TRUEFALSE appends
        // booleanValue().
        return generateLegacyResolveMethodCall(ilFunctionCall.getType(), typeArgs, args);
    }
    
    /**
     * Shared by utility and rule calls; the scope is the plain name pega, which the generated
     * source must resolve, and the type arguments choose the generic result type.
     */
    private Node generateLegacyResolveMethodCall( final ILType returnType, List<Type> typeArgs, List<Expression> args )
    {
        MethodCallExpr call = new MethodCallExpr();

        call.setScope(SafeJavaParser.createNameExpr("pega"));

        call.setName("resolveMethodCall");

        call.setTypeArguments(NodeList.nodeList(typeArgs));

        call.setArguments(NodeList.nodeList(args));

        return wrapIfNeeded(call, returnType);
    }

    /**
     * With no scope, the name resolves against the generated class and its supertypes;
     * evaluateExpression, matched in any letter case, gets its own form.
     */
    private Node generateLocalFunctionCall(ILFunctionCall ilFunctionCall)
    {
        // find it in base class
        if( "evaluateExpression".equalsIgnoreCase(((LocalFunctionDescriptor)ilFunctionCall.getDescriptor()).getName()) )
        {
            return generateBaseClassLocalFunctionCall(ilFunctionCall);
        }

        MethodCallExpr call = new MethodCallExpr();

        // Implicit scope
        call.setName(((LocalFunctionDescriptor)ilFunctionCall.getDescriptor()).getName());

        NodeList<Expression> values = new NodeList<>();
        // Arguments pass through in order, and the result is not unboxed, unlike resolveMethodCall
        // calls.
        for( ILExpression e : ilFunctionCall.getArguments() )
        {
            values.add((Expression)e.accept(delegate));
        }

        call.setArguments(values);

        return call;
    }


    /**
     * Needs at least four IL arguments, since the fourth is read by index.
     */
    private Node generateBaseClassLocalFunctionCall(ILFunctionCall ilFunctionCall)
    {
        // Wrap the 4th argument in an anonymous EvaluateFunction whose apply method returns it
        Expression exp = (Expression) ilFunctionCall.getArguments().get(3).accept(delegate);

        // Java evaluates the returned expression only when apply is invoked, not when the super
        // method is called.
        ReturnStmt returnStmt = new ReturnStmt(exp);

        MethodDeclaration method = new MethodDeclaration(
                EnumSet.of( Modifier.PUBLIC ), new NodeList<>(), new NodeList<>(), PrimitiveType.booleanType().toBoxedType(),
                new SimpleName("apply"),
                new NodeList(new Parameter(new ClassOrInterfaceType("ClipboardPage"), new SimpleName("myStepPage"))),
                new NodeList<>(), new BlockStmt(new NodeList(returnStmt)));

        ObjectCreationExpr anonymousClass = new ObjectCreationExpr(
                null, new ClassOrInterfaceType(null, new SimpleName("EvaluateFunction"),                         // Name
                new NodeList(PrimitiveType.booleanType().toBoxedType())), // Type argument
                new NodeList(),                                                    // Type arguments
                new NodeList(),                                                    // Arguments
                new NodeList(method));                                             // Anonymous class body

        MethodCallExpr call = new MethodCallExpr();
        // The call goes to the superclass method and keeps the descriptor's letter case for the
        // name.
        call.setScope(new SuperExpr());
        call.setName(((LocalFunctionDescriptor)ilFunctionCall.getDescriptor()).getName());
        int idx = 0;
        for( ILExpression expression : ilFunctionCall.getArguments() )
        {
            // Post-increment compares the old index, so only the argument at index 3 is replaced;
            // e.g. arguments a,b,c,d,e give super.evaluateExpression(a, b, c, new
            // EvaluateFunction<Boolean>(){... return d; ...}, e).
            if( idx++ == 3 )
                call.addArgument(anonymousClass);
            else
                call.addArgument((Expression)expression.accept(delegate));
        }

        return call;
    }

    /**
     * Fallback for descriptor kinds not handled above; the platform function caller from the
     * interconnect builds the expression.
     */
    private Node generatePlatformFunctionCall(ILFunctionCall ilFunctionCall)
    {
        return delegate.javaInterconnect.lookup(PlatformFunctionCaller.class)
                .call(ilFunctionCall, delegate);
    }

    /**
     * A null string becomes the null literal; an empty string still gives a string literal.
     */
    private Expression handleNull(String s)
    {
        return (s == null) ? new NullLiteralExpr() : SafeJavaParser.createStringLiteral(s);
    }

    /**
     * Unwraps a boxed scalar result of the call with the matching xxxValue() call.
     */
    public static Expression wrapIfNeeded(MethodCallExpr call, ILType ilType)
    {
        try
        {
            // The visitor handles only scalar and value types; value types, and scalars without a
            // listed unboxer such as TEXT or DECIMAL, keep the call unchanged.
            return ilType.accept(new ExceptionThrowingTypeVisitor<MethodCallExpr>()
            {
                @Override
                public MethodCallExpr visit(ILScalar scalar)
                {
                    switch(scalar)
                    {
                        case DOUBLE:
                            // The parentheses keep the unboxing method applied to the whole call
                            // result.
                            return JavaParserHelper.createMethodCallExpr(new EnclosedExpr(call), "doubleValue");
                        case INTEGER:
                            return JavaParserHelper.createMethodCallExpr(new EnclosedExpr(call), "intValue");
                        case TRUEFALSE:
                            return JavaParserHelper.createMethodCallExpr(new EnclosedExpr(call), "booleanValue");
                        case CHARACTER:
                            return JavaParserHelper.createMethodCallExpr(new EnclosedExpr(call), "charValue");
                        default:
                            return call;
                    }
                }

                @Override
                public MethodCallExpr visit(ILValueType valueType)
                {
                    return call;
                }
            });
        }
        catch( UnsupportedTypeException e )
        {
            return call;
        }
    }

    /* Generates a data page lookup */
    private Node generateDataPageCall(ILFunctionCall ilFunctionCall, boolean withException)
    {
        // With no arguments the page is looked up by name and class instead.
        if( ilFunctionCall.getArguments().isEmpty() )
        {
            return generateDataPageCallWithNoParam(ilFunctionCall, withException);
        }

        MethodCallExpr call = new MethodCallExpr();
        call.setScope(SafeJavaParser.createNameExpr("pega"));

        call.setName("findDataPage");

        List<Expression> args = new ArrayList<>();

        DataPageDescriptor desc = (DataPageDescriptor)ilFunctionCall.getDescriptor();

        // DataPage Name
        args.add(handleNull(desc.getName()));

        // now walk through the arguments
        for( ILExpression e : ilFunctionCall.getArguments() )
        {
            // Any argument that is not a constant must be an ILParamConstructor, or the cast
            // throws ClassCastException.
            if( e instanceof ILConstant )
            {
                args.add((Expression)e.accept(delegate));
            }
            else
            {
                ILParamConstructor c = (ILParamConstructor)e;

                // name/value pair per binding
                for( ILBinding b : c.getBindings() )
                {
                    // Example: bindings a=x and b=y on data page N give pega.findDataPage(N, "a",
                    // x, "b", y).
                    String name = b.getName().toString();

                    // parameter name is taken from the data page definition at runtime
                    if( "DP_PARAMETER_NAME_NOT_AVAILABLE_GET_IT_FROM_DEF____".equals(name) )
                    {
                        // The emitted reference is a Java field name, not a quoted string.
                        args.add(SafeJavaParser.createNameExpr("ClipboardPage.DP_PARAMETER_NAME_NOT_AVAILABLE"));
                    }
                    else
                    {
                        args.add(SafeJavaParser.createStringLiteral(name));
                    }

                    // value of the binding
                    args.add((Expression)b.getValue().accept(delegate));
                }
            }
        }

        call.setArguments(NodeList.nodeList(args));

        return call;
    }

    /**
     * Builds pega.findPage(name, className) or pega.findPageWithException(name, className); the
     * call's type must be a page record type, or the cast throws.
     */
    private Node generateDataPageCallWithNoParam(ILFunctionCall ilFunctionCall, boolean withException)
    {
        MethodCallExpr call = new MethodCallExpr();
        call.setScope(SafeJavaParser.createNameExpr("pega"));
        List<Expression> args = new ArrayList<>();

        DataPageDescriptor desc = (DataPageDescriptor)ilFunctionCall.getDescriptor();

        // DataPage Name
        args.add(handleNull(desc.getName()));

        // Class name
        ILPageRecordType type = (ILPageRecordType)ilFunctionCall.getType();
        Expression className;
        // A class name that is null, empty or "@baseclass" is passed only when forced by the hint;
        // otherwise the null literal goes in its place.
        if( type.getPageClass().getClassName() != null && !type.getPageClass().getClassName().isEmpty() && !type.getPageClass().getClassName().equals("@baseclass") )
        {
            className = SafeJavaParser.createStringLiteral(type.getPageClass().getClassName());
        }
        // class name forced by compiler hint, even for @baseclass
        else if( ilFunctionCall.hasHint(ILExpression.CompilerHints.FORCE_BASECLASS_NAME) )
        {
            // With the hint the class name is emitted as it is, so @baseclass yields the literal
            // "@baseclass".
            className = SafeJavaParser.createStringLiteral(type.getPageClass().getClassName());
        }
        else
        {
            className = new NullLiteralExpr();
        }

        if( withException )
        {
            // On this path the null literal is passed without a cast.
            call.setName("findPageWithException");
            args.add(className);
        }
        else
        {
            call.setName("findPage");
            // cast null to String to select the right overload
            if( className instanceof NullLiteralExpr )
            {
                args.add(new CastExpr(new ClassOrInterfaceType("String"), className));
            }
            else
            {
                args.add(className);
            }
        }

        call.setArguments(NodeList.nodeList(args));

        return call;
    }
}
