package com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.datatransform;

import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.BooleanLiteralExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.Name;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.CatchClause;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.stmt.ThrowStmt;
import com.github.javaparser.ast.stmt.TryStmt;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.Type;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.ExceptionDescriptor;
import com.lanritec.platform.codegeneration.il.internal.generator.java.CompilationUnitBuilder;
import com.lanritec.platform.codegeneration.il.internal.generator.java.JavaCodeGenerator;
import com.lanritec.platform.codegeneration.il.nodes.ILFunctionDefinition;
import com.lanritec.platform.codegeneration.il.nodes.ILUnit;
import com.lanritec.platform.executionengine.intrinsic.PageUtility;
import com.lanritec.platform.executionengine.intrinsic.PropertyUtility;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.PageIterator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Code generator for data transform rules.
 * This class is responsible for generating the compilation unit for a data transform rule.
 * It wraps the generated main method body in a try/catch block that records errors
 * in the runtime trace context.
 */
public class DataTransformCompilationUnitBuilder extends CompilationUnitBuilder
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public static final String runtimeTraceContextReference = "runtimeTraceContext";

    public DataTransformCompilationUnitBuilder(JavaCodeGenerator delegate)
    {
        super(delegate);
        // Registers the trace context name for the builder's lifetime so generated code that
        // refers to runtimeTraceContext resolves against the variable stack; it is never popped
        // here.
        delegate.variableStack.push(runtimeTraceContextReference);
    }

    @Override
    protected String getPackage()
    {
        return "com.belvarex.generated.datatransform";
    }

    /**
     * Returns the package declaration for the generated class.
     * @return a {@link PackageDeclaration} for the generated class.
     */
    @Override
    protected PackageDeclaration getPackageDeclaration()
    {
        return new PackageDeclaration(new Name(getPackage()));
    }

    /**
     * Returns the import declarations for the generated class.
     * @return a list of {@link ImportDeclaration} for the generated class.
     */
    @Override
    protected List<ImportDeclaration> getImportDeclarations()
    {
        // Arrays.asList returns a fixed-size list, but the stream collects into a new list, so
        // addAll below can grow it.
        List<ImportDeclaration> importDeclaration = Arrays.asList(
                                "com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform",
                                "com.lanritec.belvarex.priv.util.OutputType", "com.lanritec.belvarex.priv.util.InputBinding",
                                List.class.getCanonicalName(), ExceptionDescriptor.class.getCanonicalName(),
                                Arrays.class.getCanonicalName(), Collections.class.getCanonicalName(),
                                PropertyUtility.class.getCanonicalName(), PageUtility.class.getCanonicalName(),
                                PageIterator.class.getCanonicalName())
                .stream().map(s -> new ImportDeclaration(new Name(s), false, false))
                .collect(Collectors.toList());
        importDeclaration.addAll(getStandardImportDeclarations());
        return importDeclaration;
    }

    /**
     * Returns the abstract class declaration for the generated class.
     * @return a {@link ClassOrInterfaceType} representing the abstract class declaration.
     */
    @Override
    protected ClassOrInterfaceType getAbstractClassDeclaration()
    {
        return new ClassOrInterfaceType("AbstractDataTransform");
    }



    /**
     * Returns the arguments for the base class constructor.
     * @param ilUnit The intermediate language unit containing the data transform definition.
     * @return a {@link NodeList} of {@link Expression} representing the arguments for the base class constructor.
     */
    @Override
    protected NodeList<Expression> getBaseClassConstructorArgs(ILUnit ilUnit)
    {
        boolean callSuperClassModel = false;

        // The cast assumes the metadata value is a String when present; another type throws
        // ClassCastException.
        String pyCallSuperClassModel = ilUnit.getRuleMetadata().getAdditionalKeyValues()
                .get("pyCallSuperClassModel");

        if (pyCallSuperClassModel != null)
        {
            // Any value other than a case-insensitive "true", such as "yes" or "1", leaves the
            // flag false.
            callSuperClassModel = "true".equalsIgnoreCase(pyCallSuperClassModel);
        }

        // Passes the generated code's ruleTracer variable and the flag as literals, for example
        // (ruleTracer, true).
        return NodeList.nodeList(new NameExpr("ruleTracer"),
                callSuperClassModel ? new BooleanLiteralExpr(true) : new BooleanLiteralExpr(false));
    }

    /**
     * Generates the main method for the data transform.
     * This method is responsible for generating the code that will be executed when the data transform is invoked.
     * @param ilFunctionDefinition the function definition of the main method.
     * @param aspect the aspect in which the method is to be generated.
     * @return a {@link MethodDeclaration} representing the main method.
     */
    @Override
    protected MethodDeclaration generateMainMethod(ILFunctionDefinition ilFunctionDefinition, Aspect aspect)
    {
        try
        {
            // Pushed before super.generateMainMethod so the body is generated while "e" is on the
            // variable stack, and the catch variable name is taken from the stack with peek later.
            delegate.variableStack.push("e");
            MethodDeclaration mainDeclaration = super.generateMainMethod(ilFunctionDefinition, aspect);
            // A method without a body is treated as an empty block, which then fails on the
            // first-two-statements step.
            BlockStmt mainBlock = mainDeclaration.getBody().orElse(new BlockStmt());
            NodeList<Statement> updatedMainBlock = new NodeList();

            // wrap main code in try catch block
            NodeList<Statement> tryStmts = new NodeList();
            // Every statement after the first two moves into the try body; a body with two or
            // fewer statements yields an empty try block.
            IntStream.range(2, mainBlock.getStatements().size()).forEach(i -> tryStmts.add(mainBlock.getStatement(i)));
            TryStmt tryStmt = new TryStmt(new BlockStmt(tryStmts), generateMainCatchStatements(), null);

            // keep the first two statements, then declare the runtimeTraceContext object
            IntStream.range(0, 2).forEach(i -> updatedMainBlock.add(mainBlock.getStatement(i)));
            // Declared outside the try so the catch clause can still reach it, and before the try
            // so it exists whenever the catch runs.
            updatedMainBlock.add(getRuntimeTraceContextDeclaration());
            updatedMainBlock.add(tryStmt);

            mainDeclaration.setBody(new BlockStmt(updatedMainBlock));
            return mainDeclaration;
        }
        finally
        {
            // Popped in finally so the stack stays balanced even when generation throws.
            delegate.variableStack.pop("e");
        }
    }

    /**
     * Generates the statement to declare the runtime trace context.
     * This method creates the necessary code to set up the runtime trace context.
     * @return a {@link ExpressionStmt} representing the runtime trace context declaration.
     */
    private ExpressionStmt getRuntimeTraceContextDeclaration()
    {
        NodeList<Expression> ctorArgs = new NodeList<>();
        ctorArgs.add(new NameExpr("runtime"));
        ctorArgs.add(new NameExpr("tracerInfo"));
        ClassOrInterfaceType runtimeTraceContextType = new ClassOrInterfaceType("RuntimeTraceContext");
        // A second ClassOrInterfaceType is built for the constructor call instead of reusing the
        // declared type node, so each AST node has a single parent.
        ObjectCreationExpr traceContextCtor = new ObjectCreationExpr(null, new ClassOrInterfaceType("RuntimeTraceContext"),
                        ctorArgs);
        VariableDeclarator runtimeTraceContextDaclarator = new VariableDeclarator(runtimeTraceContextType,
                new SimpleName(runtimeTraceContextReference), traceContextCtor);
        // Declared final so the generated catch block and any lambdas in the body can capture it.
        VariableDeclarationExpr runtimeTraceContextDeclarationExpr = new VariableDeclarationExpr(runtimeTraceContextDaclarator,new Modifier[] {Modifier.FINAL});
        return new ExpressionStmt(runtimeTraceContextDeclarationExpr);
    }

    /**
     * Generates the catch statements for handling exceptions in the main method.
     * This method creates the code that will be executed when an exception is thrown during the execution.
     * @return a {@link NodeList} of {@link CatchClause} representing the catch statements.
     */
    private NodeList<CatchClause> generateMainCatchStatements()
    {
        NodeList<CatchClause> catchClauses = new NodeList<>();
        // Uses the name the stack currently yields for "e", which may differ from "e" if the stack
        // renames to avoid clashes.
        String exceptionVarName = delegate.variableStack.peek("e");
        Type exceptionType = new ClassOrInterfaceType("Exception");

        Parameter catchParam = new Parameter(exceptionType, exceptionVarName);

        NodeList<Statement> catchStatements = new NodeList();
        // Records the error, ends the trace action, then rethrows the same exception, so callers
        // still see the original failure.
        catchStatements.add(createSetErrorCall(exceptionVarName));
        catchStatements.add(createTraceActionEndCall());
        catchStatements.add(new ThrowStmt(new NameExpr(exceptionVarName)));

        catchClauses.add(new CatchClause(catchParam, new BlockStmt(catchStatements)));
        return catchClauses;
    }

    /**
     * Creates a statement to set the error in the runtime trace context.
     * This method generates the code that sets the error in the runtime trace context.
     * @param exceptionVarName the name of the exception variable.
     * @return a {@link Statement} representing the set error call.
     */
    public static Statement createSetErrorCall(String exceptionVarName)
    {
        MethodCallExpr setErrorCall = new MethodCallExpr();
        setErrorCall.setScope(new NameExpr(runtimeTraceContextReference));
        setErrorCall.setName("setError");
        setErrorCall.addArgument(new NameExpr(exceptionVarName));
        return new ExpressionStmt(setErrorCall);
    }

    /**
     * Creates a statement that calls traceActionEnd with the runtime and the runtime trace context.
     * @return a {@link Statement} representing the trace action end call.
     */
    private static Statement createTraceActionEndCall()
    {
        // No scope is set, so the generated call resolves against the generated class or its base
        // class.
        MethodCallExpr traceActionEnd = new MethodCallExpr();
        traceActionEnd.setName("traceActionEnd");
        traceActionEnd.addArgument(new NameExpr("runtime"));
        traceActionEnd.addArgument(new NameExpr(runtimeTraceContextReference));
        return new ExpressionStmt(traceActionEnd);
    }

}
