/*
 * Builds JavaParser statement blocks for an IL let, or for a let page that wraps a let. Each bound
 * variable is declared with a type default and then assigned its translated value. The nested let
 * page's body is wrapped in a try/finally that pushes a stack frame, sets myStepPage from it and
 * pops the frame in the finally. Both handle methods share the private helpers, and the delegate
 * generator turns each IL value and statement into Java nodes.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java;

import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.BooleanLiteralExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.NullLiteralExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.stmt.TryStmt;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.internal.util.SafeJavaParser;
import com.lanritec.platform.codegeneration.il.nodes.ILBinding;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILLet;
import com.lanritec.platform.codegeneration.il.nodes.ILLetPage;
import com.lanritec.platform.codegeneration.il.nodes.ILReference;
import com.lanritec.platform.codegeneration.il.nodes.ILStatement;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class for performing the identical process of doing "multi step" generation of a Let Page Source or a plain
 * Let Statement.
 */
@Deprecated
public class RitualisticMultiStepContextGenerator
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Supplies the initial value of each declared let variable, chosen by IL type.
     */
    private final DefaultJavaValue defaultValue;
    /**
     * Maps IL types to the Java types used in the variable declarations.
     */
    private final JavaTypeTranslator javaType;
    /**
     * Translates IL values and statements into JavaParser nodes; callers cast the result to
     * Expression or Statement.
     */
    private final JavaCodeGenerator delegate;

    /**
     * Do NOT use.
     * This class has been DEPRECATED.
     */
    public RitualisticMultiStepContextGenerator(DefaultJavaValue defaultValue, JavaCodeGenerator delegate, JavaTypeTranslator javaType) {
        this.defaultValue = defaultValue;
        this.delegate = delegate;
        this.javaType = javaType;
    }

    /**
     * Declares every binding, assigns them unless the empty-text case applies, then wraps the
     * let's first logic statement as a page step. For example, a single TEXT binding to the
     * constant "" yields only its declaration plus the page block. The first binding is read with
     * get(0) before any check, so the let is assumed to have at least one binding.
     */
    public BlockStmt handle(ILLet let) {
        List<Statement> stmts = new ArrayList<>();
        declareLetVariables(stmts, let);

        // This implements an inlined, fast path in some instances.
        ILBinding binding = (ILBinding) let.getBindings().get(0);

        // An empty TEXT constant is skipped because the declaration already gave the variable its
        // default value; this applies only when it is the let's sole binding.
        boolean skip = false;
        //We're doing this a static scope via type
        if (binding.getType() == ILScalar.TEXT && let.getBindings().size() == 1) {
            //If it's constant
            if (binding.getValue() instanceof ILConstant && binding.getValue().getType() == ILScalar.TEXT) {
                //Is it empty?
                skip = ((String) ((ILConstant) binding.getValue()).getValue()).isEmpty();
            }
        }

        if (!skip) {
            performLetAssignments(stmts, let);
        }

        // The let's logic must begin with a let page or the cast fails; only that first statement
        // is generated here.
        ILLetPage sourceSet = (ILLetPage) let.getLogic().getStatements().get(0);

        letStepPageBoilerplate(stmts, sourceSet);
        return new BlockStmt(NodeList.nodeList(stmts));
    }

    /**
     * Handles the reverse nesting: the page's logic begins with a let whose own logic begins with
     * another let page. The assignments are built into a separate list and placed inside this
     * page's try block. Their right-hand sides therefore run with this page as myStepPage, before
     * the inner page gets its own block.
     */
    public BlockStmt handle(ILLetPage letPage) {
        List<Statement> stmts = new ArrayList<>();

        ILLet nestedLet = (ILLet) letPage.getLogic().getStatements().get(0);
        ILBinding binding = (ILBinding) nestedLet.getBindings().get(0);

        // Declarations are emitted before any try block, so the variables stay in scope after the
        // outer frame is popped.
        declareLetVariables(stmts, nestedLet);

        // Same rule as in handle(ILLet): a sole TEXT binding to an empty constant needs no
        // assignment.
        boolean skip = false;
        //We're doing this a static scope via type
        if (binding.getType() == ILScalar.TEXT && nestedLet.getBindings().size() == 1) {
            //If it's constant
            if (binding.getValue() instanceof ILConstant && binding.getValue().getType() == ILScalar.TEXT) {
                //Is it empty?
                skip = ((String) ((ILConstant) binding.getValue()).getValue()).isEmpty();
            }
        }

        // When the assignment is skipped, no frame is pushed for the outer page at all, since
        // there is nothing to run inside it.
        if (!skip) {
            List<Statement> rhsReads = new ArrayList<>();
            performLetAssignments(rhsReads, nestedLet);
            letStepPageBoilerplate(stmts, letPage, rhsReads);
        }

        ILLetPage sourceSet = (ILLetPage) nestedLet.getLogic().getStatements().get(0);
        letStepPageBoilerplate(stmts, sourceSet);
        return new BlockStmt(NodeList.nodeList(stmts));
    }

    /**
     * Emits one declaration per binding, in binding order, in the form Type name = default.
     */
    private void declareLetVariables(List<Statement> collector, ILLet let) {
        for (ILBinding<String> binding : let.getBindings()) {
            collector.add(new ExpressionStmt(
                new VariableDeclarationExpr(
                    new VariableDeclarator(
                        javaType.of(
                            binding.getType()),
                        new SimpleName(binding.getName()),
                        defaultValue.of(binding.getType())))));
        }
    }

    /**
     * Emits one plain assignment per binding, in binding order; each variable must already have
     * been declared by declareLetVariables.
     */
    private void performLetAssignments(List<Statement> collector, ILLet let) {
        for (ILBinding<String> binding : let.getBindings()) {
            collector.add(new ExpressionStmt(new AssignExpr(
                SafeJavaParser.createNameExpr(binding.getName()),
                (Expression) binding.getValue().accept(delegate),
                AssignExpr.Operator.ASSIGN)));
        }
    }


    /**
     * Uses the translation of the page's first logic statement as the only action inside the try
     * block.
     */
    private void letStepPageBoilerplate(List<Statement> collector, ILLetPage letPage) {
        letStepPageBoilerplate(collector, letPage, Arrays.asList((Statement) letPage.getLogic().getStatements().get(0).accept(delegate)));
    }

    /**
     * Emits PRStackFrame ctx = null; try { ctx = pega.pushStackFrame(...); myStepPage =
     * ctx.getStepPage(); actions } finally { myStepPage =
     * pega.popStackFrameAndReturnStepPage(ctx); }, where ctx is the page's context variable name.
     */
    private void letStepPageBoilerplate(List<Statement> collector, ILLetPage letPage, List<Statement> actions) {
        ILBinding<ILReference> page = letPage.getPage();
        String ctxtFrameVar = letPage.getContextVariable();

        // The frame variable is declared outside the try and set to null so that the finally block
        // can refer to it.
        collector.add(new ExpressionStmt(new VariableDeclarationExpr(new VariableDeclarator(
            new ClassOrInterfaceType("PRStackFrame"),
            new SimpleName(ctxtFrameVar),
            new NullLiteralExpr()))));

        NodeList<Statement> tryBlock = new NodeList<>();

        tryBlock.add(new ExpressionStmt(new AssignExpr(
            SafeJavaParser.createNameExpr(ctxtFrameVar),
            buildPushStepPage(page.getValue()),
            AssignExpr.Operator.ASSIGN)));

        tryBlock.add(new ExpressionStmt(new AssignExpr(
            new NameExpr("myStepPage"),
            buildGetStepFromFrame(ctxtFrameVar),
            AssignExpr.Operator.ASSIGN)));

        // The actions come after myStepPage is set, so they run against the pushed page.
        tryBlock.addAll(actions);

        NodeList<Statement> finBlock = new NodeList<>();
        finBlock.add(new ExpressionStmt(new AssignExpr(
            new NameExpr("myStepPage"),
            buildPopStepPage(ctxtFrameVar),
            AssignExpr.Operator.ASSIGN)));

        // There are no catch clauses; an exception propagates only after the finally block has
        // popped the frame and restored myStepPage.
        TryStmt tryStmt = new TryStmt(new BlockStmt(tryBlock), new NodeList<>(), new BlockStmt(finBlock));
        // An empty resource list keeps this a plain try/finally rather than a try-with-resources.
        tryStmt.setResources(new NodeList<>());
        collector.add(tryStmt);

    }

    private MethodCallExpr buildGetStepFromFrame(String ctxtFrameVar) {
        MethodCallExpr call = new MethodCallExpr();
        call.setScope(SafeJavaParser.createNameExpr(ctxtFrameVar));
        call.setName("getStepPage");
        return call;
    }

    private MethodCallExpr buildPopStepPage(String ctxtFrameVar) {
        MethodCallExpr call = new MethodCallExpr();
        call.setScope(new NameExpr("pega"));
        call.setName("popStackFrameAndReturnStepPage");
        call.addArgument(SafeJavaParser.createNameExpr(ctxtFrameVar));
        return call;
    }

    /**
     * The arguments are the page class name (or an empty string literal when the type root is not
     * BASECLASS), null, the translated page expression, false and false. The cast assumes the page
     * expression has a page record type.
     */
    private MethodCallExpr buildPushStepPage(ILExpression page) {
        MethodCallExpr call = new MethodCallExpr();
        call.setScope(new NameExpr("pega"));
        call.setName("pushStackFrame");
        if (((ILPageRecordType) page.getType()).getTypeRoot() == ILPageRecordType.TypeRoot.BASECLASS) {
            call.addArgument(SafeJavaParser.createStringLiteral(((ILPageRecordType) page.getType()).getPageClass().getClassName()));
        } else {
            call.addArgument(new StringLiteralExpr(""));
        }
        call.addArgument(new NullLiteralExpr());
        call.addArgument((Expression) page.accept(delegate));
        call.addArgument(new BooleanLiteralExpr(false));
        call.addArgument(new BooleanLiteralExpr(false));
        return call;
    }
}
