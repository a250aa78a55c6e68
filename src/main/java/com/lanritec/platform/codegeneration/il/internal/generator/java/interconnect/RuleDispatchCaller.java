/*
 * Builds JavaParser call expressions that run rules from generated Java code. callInvoke checks
 * the rule descriptor's aspect. Model calls target pega.applyModel. Every other call targets the
 * runtime's rule dispatch API: resolveMethodCall picks the invoke method name from the call's
 * return type, and fillArsForOperation then picks the argument builder from that name. The
 * builders share helpers for the step page expression, the parameter page name and the stack
 * behavior constant, and each appends to one NodeList in the order the target method expects. post
 * contributes nothing.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect;

import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.internal.generator.java.JavaCodeGenerator;
import com.lanritec.platform.codegeneration.il.internal.util.SafeJavaParser;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFunctionCall;
import com.lanritec.platform.codegeneration.il.nodes.ILReference;
import com.lanritec.platform.codegeneration.il.nodes.references.LegacyReferenceResolver;
import com.lanritec.platform.codegeneration.il.types.ExceptionThrowingTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.ILValueType;
import com.lanritec.platform.codegeneration.il.types.functions.ILRuleDescriptor;
import com.lanritec.platform.codegeneration.il.types.records.ILParamRecordType;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

public class RuleDispatchCaller implements JavaInterconnect {

    /**
     * Registered with ModuleVersion when the class is initialized.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Turns a rule handle into the Java expression naming the rule, passed second in each dispatch
     * call.
     */
    private final RuleHandleReference ruleHandleReference;
    /**
     * Supplies the scope expression for the rule dispatch API.
     */
    private final RuntimeReference runtime;

    @Inject
    public RuleDispatchCaller(final RuleHandleReference ruleHandleReference, final RuntimeReference runtime) {
        this.ruleHandleReference = ruleHandleReference;
        this.runtime = runtime;
    }

    /**
     * Returns an empty set, so this interconnect adds no import declarations and leaves the class,
     * constructor and main method as they are.
     */
    @Override
    public Set<ImportDeclaration> post(final ClassOrInterfaceDeclaration clazz, final ConstructorDeclaration ctorDeclaration, final MethodDeclaration mainMethod) {
        return Collections.emptySet();
    }

    /**
     * Model-aspect calls become pega.applyModel; all others go through the rule dispatch API with
     * an invoke method chosen by return type.
     */
    public Expression callInvoke(final ILFunctionCall ilFunctionCall, final JavaCodeGenerator delegate) {
        // Filled in place by whichever builder runs, then attached to the call once at the end.
        final NodeList<Expression> args = new NodeList<>();
        MethodCallExpr invoke = new MethodCallExpr();
        // The cast assumes each call routed here carries an ILRuleDescriptor; any other descriptor
        // throws ClassCastException.
        if (((ILRuleDescriptor) ilFunctionCall.getDescriptor()).getAspect() == Aspect.Model) {
            // Emitted as a bare name, so the generated code needs something named pega in scope.
            invoke.setScope(new NameExpr("pega"));
            invoke.setName("applyModel");
            fillArgsForInvokeModel(args, ilFunctionCall, delegate);

        } else {
            invoke.setScope(runtime.api(RuntimeReference.API.RULE_DISPATCH));

            // This sets the method name that the switch in fillArsForOperation reads, so it must
            // run first.
            resolveMethodCall(invoke, ilFunctionCall.getDescriptor().getSignature().getReturnType(), ((ILRuleDescriptor) ilFunctionCall.getDescriptor()).getAspect());

            // Example: a non-Model rule returning ILScalar.TEXT gets the name invokeString, so the
            // string builder runs; an ILValueType return gets invokeActivity.
            fillArsForOperation(ilFunctionCall, delegate, args, invoke);

        }

        // Replaces any arguments already on the call with the list just built.
        invoke.setArguments(args);
        return invoke;
    }

    private void fillArsForOperation(final ILFunctionCall ilFunctionCall, final JavaCodeGenerator delegate,
                                     final NodeList<Expression> args, final MethodCallExpr invoke) {
        // Only the boolean, activity and string variants have argument builders; invokeModel and
        // any unset name fall to the exception.
        switch (invoke.getName().asString()) {
            case "invokeBoolean":
                fillArgsForInvokeBoolean(args, ilFunctionCall, delegate);
                break;
            case "invokeActivity":
                fillArgsForInvokeActivity(args, ilFunctionCall, delegate);
                break;
            case "invokeString":
                fillArgsForInvokeString(args, ilFunctionCall, delegate);
                break;
            default:
                throw new UnsupportedOperationException("Not supporting method call: " + invoke.getName().asString());
        }
    }

    /**
     * Argument order must match the runtime invokeBoolean signature: runtime, rule, step page,
     * params, aspect, stack behavior and an optional second key.
     */
    private void fillArgsForInvokeBoolean(final List<Expression> args, final ILFunctionCall ilFunctionCall, final JavaCodeGenerator delegate) {
        final ILRuleDescriptor desc = (ILRuleDescriptor) ilFunctionCall.getDescriptor();
        // Emitted as a bare name, so the generated method must have a variable named runtime in
        // scope.
        args.add(new NameExpr("runtime"));
        args.add(ruleHandleReference.getRuleReference(desc.getRuleHandle()));
        setStepPage(args, ilFunctionCall, delegate);
        args.add(getParamPageName(ilFunctionCall));
        // Renders the aspect as a constant access, for example Aspect.Action, so the generated
        // file must resolve the Aspect type.
        args.add(new FieldAccessExpr(new NameExpr("Aspect"), desc.getAspect().name()));
        args.add(getStepPageBehavior(desc));
        // The second rule-handle key is passed only when the handle has more than one key.
        if (desc.getRuleHandle().getKeys().length > 1) {
            // Example: keys {"A", "B", "C"} add "B" as a string literal; keys past the second are
            // never passed.
            args.add(new StringLiteralExpr(desc.getRuleHandle().getKeys()[1]));
        }
    }

    private void fillArgsForInvokeString(final List<Expression> args, final ILFunctionCall ilFunctionCall, final JavaCodeGenerator delegate) {
        final ILRuleDescriptor desc = (ILRuleDescriptor) ilFunctionCall.getDescriptor();
        args.add(new NameExpr("runtime"));
        args.add(ruleHandleReference.getRuleReference(desc.getRuleHandle()));
        setStepPage(args, ilFunctionCall, delegate);
        args.add(getParamPageName(ilFunctionCall));
        args.add(new FieldAccessExpr(new NameExpr("Aspect"), desc.getAspect().name()));
        args.add(getStepPageBehavior(desc));
        // A trailing true/false constant is forwarded as an extra argument; an empty argument list
        // adds nothing.
        final ILExpression lastArg = ilFunctionCall.getArguments().isEmpty() ? null : ilFunctionCall.getArguments().get(ilFunctionCall.getArguments().size() - 1);
        if (lastArg instanceof ILConstant && lastArg.getType().equals(ILScalar.TRUEFALSE)) {
            args.add((Expression) lastArg.accept(delegate));
        }
    }

    /**
     * Passes only runtime, rule, step page and parameter page; there is no aspect, stack behavior
     * or trailing flag.
     */
    private void fillArgsForInvokeActivity(final List<Expression> args, final ILFunctionCall ilFunctionCall, final JavaCodeGenerator delegate) {
        final ILRuleDescriptor desc = (ILRuleDescriptor) ilFunctionCall.getDescriptor();
        args.add(new NameExpr("runtime"));
        args.add(ruleHandleReference.getRuleReference(desc.getRuleHandle()));
        setStepPage(args, ilFunctionCall, delegate);
        args.add(getParamPageName(ilFunctionCall));
    }

    /**
     * Unlike the dispatch variants, no runtime or rule reference is passed; the first expression
     * key is evaluated and passed last.
     */
    private void fillArgsForInvokeModel(final List<Expression> args, final ILFunctionCall ilFunctionCall, final JavaCodeGenerator delegate) {
        final ILRuleDescriptor desc = (ILRuleDescriptor) ilFunctionCall.getDescriptor();
        // Here the step page comes first, followed by the applies-to class of the code being
        // generated, as a string literal.
        setStepPage(args, ilFunctionCall, delegate);
        args.add(SafeJavaParser.createStringLiteral(delegate.getAppliesToClass()));
        args.add(getParamPageName(ilFunctionCall));
        // Throws ArrayIndexOutOfBoundsException when the rule handle has no expression keys.
        args.add((Expression) (desc.getRuleHandle().getExpressionKeys()[0]).accept(delegate));
    }

    /**
     * Works only through side effects on invoke; the visitor's return value is discarded.
     */
    private void resolveMethodCall(final MethodCallExpr invoke, final ILType returnType, final Aspect aspect) {


        // Only true/false, text, value and param-record types are handled; other scalars throw,
        // and param records leave the name unset.
        returnType.accept(new ExceptionThrowingTypeVisitor<ILType>() {

            @Override
            public ILType visit(final ILScalar scalar) {
                if (ILScalar.TRUEFALSE == scalar) {
                    invoke.setName("invokeBoolean");
                    return null;
                } else if (ILScalar.TEXT == scalar) {
                    invoke.setName("invokeString");
                    return null;
                }
                throw new UnsupportedOperationException(scalar + " is not supported here.");
            }

            @Override
            public ILType visit(final ILValueType valueType) {
                // When called from callInvoke, Model calls have already taken the applyModel
                // branch, so on that path a value type always maps to invokeActivity.
                if (Aspect.Model == aspect) {
                    invoke.setName("invokeModel");
                } else {
                    invoke.setName("invokeActivity");
                }
                return null;
            }

            @Override
            public ILType visit(final ILParamRecordType paramRecordType) {
                // Leaves the call's name as it was created, so fillArsForOperation reaches its
                // default case.
                return null;
            }
        });
    }

    /**
     * Appends exactly one expression in every case, keeping the positions of later arguments
     * fixed.
     */
    private void setStepPage(final List<Expression> args, final ILFunctionCall ilFunctionCall, final JavaCodeGenerator delegate) {
        final ILRuleDescriptor desc = (ILRuleDescriptor) ilFunctionCall.getDescriptor();
        final List<ILExpression> functionCallArgs = ilFunctionCall.getArguments();
        // Only STEP_AND_PRIMARY lets the first call argument supply the step page; without
        // arguments it falls back to myStepPage.
        switch (desc.getStackBehavior()) {
            case STEP_AND_PRIMARY:
                if (!functionCallArgs.isEmpty()) {
                    // Example: for arguments [customerPage, ...], the generated expression for
                    // customerPage becomes the step page.
                    args.add((Expression) functionCallArgs.get(0).accept(delegate));
                } else {
                    args.add(new NameExpr("myStepPage"));
                }
                break;
            default:
                args.add(new NameExpr("myStepPage"));
                break;
        }
    }

    /**
     * Example: an Action call with three arguments whose second resolves through a legacy resolver
     * named localParams yields localParams; a two-argument call yields params.
     */
    private NameExpr getParamPageName(final ILFunctionCall ilFunctionCall) {
        String paramsName = "params";
        final ILRuleDescriptor desc = (ILRuleDescriptor) ilFunctionCall.getDescriptor();
        // For Action or Model calls with exactly three arguments whose second is a legacy
        // reference, that reference's name replaces "params"; the cast assumes the second argument
        // is an ILReference.
        if ((desc.getAspect().equals(Aspect.Action) || desc.getAspect().equals(Aspect.Model))
            && ilFunctionCall.getArguments() != null && ilFunctionCall.getArguments().size() == 3
            && ((ILReference) ilFunctionCall.getArguments().get(1)).getResolver() instanceof LegacyReferenceResolver) {
            // The resolver's name is used verbatim as the generated variable name.
            LegacyReferenceResolver resolver = (LegacyReferenceResolver) ((ILReference) ilFunctionCall.getArguments().get(1)).getResolver();
            paramsName = resolver.getName();
        }

        return new NameExpr(paramsName);
    }

    private NameExpr getStepPageBehavior(final ILRuleDescriptor desc) {
        // Builds the constant from the stack behavior's string form, for example
        // StackBehavior.STEP_AND_PRIMARY.
        return SafeJavaParser.createNameExpr("StackBehavior." + desc.getStackBehavior());
    }
}
