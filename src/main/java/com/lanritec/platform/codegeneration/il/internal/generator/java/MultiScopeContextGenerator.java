/*
 * Generates Java for IL nodes that open a scope around a list of statements, and returns each
 * result as a block so that the Java variables declared inside it end with the block. Expression
 * and statement generation is handed back to the shared JavaCodeGenerator, whose variable stack
 * maps IL names to Java names. Java types and default values come from the translator and the
 * DefaultJavaValue passed in.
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
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILLet;
import com.lanritec.platform.codegeneration.il.nodes.ILLetPage;
import com.lanritec.platform.codegeneration.il.nodes.ILReference;
import com.lanritec.platform.codegeneration.il.nodes.ILStatement;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;

/**
 * Generates lets and let-pages that open a scope for all of their logic: a let's single binding
 * (the source page of a data transform, say) is declared under a fresh name from the variable stack
 * for every statement of the logic; a let-page pushes its page as the step page, runs every
 * statement of its logic with it, and pops it again even when a statement throws.
 */
public class MultiScopeContextGenerator {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final JavaCodeGenerator delegate;

    private final JavaTypeTranslator javaType;

    private final DefaultJavaValue defaultValue;

    public MultiScopeContextGenerator(DefaultJavaValue defaultValue, JavaCodeGenerator delegate, JavaTypeTranslator javaType) {
        this.defaultValue = defaultValue;
        this.delegate = delegate;
        this.javaType = javaType;
    }

    /**
     * Only the first binding is generated, so the let must have at least one; List.get throws on
     * an empty list. A binding without a value is declared with its type's default value.
     */
    public BlockStmt handle(ILLet let) {
        final NodeList<Statement> stmts = new NodeList<>();
        final ILBinding<String> binding = let.getBindings().get(0);
        final String name = binding.getName();
        // The value is generated before the name is pushed, so it still reads an outer scope's
        // variable of the same name.
        Expression value = binding.getValue() == null ? defaultValue.of(binding.getType()) : (Expression) binding.getValue().accept(delegate);
        delegate.variableStack.push(name);
        try {
            // peek gives the Java name that the push just mapped the IL name to. The logic below
            // resolves its references through the same stack, so it refers to this variable.
            stmts.add(new ExpressionStmt(new VariableDeclarationExpr(new VariableDeclarator(
                    javaType.of(binding.getType()), new SimpleName(delegate.variableStack.peek(name)), value))));
            for (ILStatement stmt : let.getLogic().getStatements()) {
                // addNodeToStmtList decides how each generated node joins the list. Popping in the
                // finally keeps the shared stack balanced even when generating a statement throws.
                delegate.addNodeToStmtList(stmts, stmt.accept(delegate));
            }
        } finally {
            delegate.variableStack.pop(name);
        }
        return new BlockStmt(stmts);
    }

    /**
     * Emits "PRStackFrame ctx = null; try { ctx = pega.pushStackFrame(...); myStepPage =
     * ctx.getStepPage(); logic } finally { myStepPage = pega.popStackFrameAndReturnStepPage(ctx); }".
     */
    public BlockStmt handle(ILLetPage letPage) {
        final NodeList<Statement> stmts = new NodeList<>();
        final String frame = letPage.getContextVariable();

        // The frame is declared before the try and set to null because a local declared inside the
        // try block would not be visible in the finally block.
        stmts.add(new ExpressionStmt(new VariableDeclarationExpr(new VariableDeclarator(
                new ClassOrInterfaceType("PRStackFrame"), new SimpleName(frame), new NullLiteralExpr()))));

        final NodeList<Statement> tryBlock = new NodeList<>();
        tryBlock.add(new ExpressionStmt(new AssignExpr(SafeJavaParser.createNameExpr(frame),
                pushStepPage(letPage.getPage()), AssignExpr.Operator.ASSIGN)));
        // myStepPage is switched to the frame's step page only after the push has returned, so
        // every statement of the logic runs against the pushed page.
        tryBlock.add(new ExpressionStmt(new AssignExpr(new NameExpr("myStepPage"),
                new MethodCallExpr(SafeJavaParser.createNameExpr(frame), "getStepPage"), AssignExpr.Operator.ASSIGN)));
        for (ILStatement stmt : letPage.getLogic().getStatements()) {
            delegate.addNodeToStmtList(tryBlock, stmt.accept(delegate));
        }

        // The finally block restores myStepPage from the value the pop returns, whether the logic
        // completed or threw.
        final MethodCallExpr pop = new MethodCallExpr(new NameExpr("pega"), "popStackFrameAndReturnStepPage");
        pop.addArgument(SafeJavaParser.createNameExpr(frame));
        final NodeList<Statement> finBlock = new NodeList<>();
        finBlock.add(new ExpressionStmt(new AssignExpr(new NameExpr("myStepPage"), pop, AssignExpr.Operator.ASSIGN)));

        // With no catch clauses and an empty resource list, this prints as a plain try/finally, so
        // exceptions from the logic propagate after the pop.
        final TryStmt tryStmt = new TryStmt(new BlockStmt(tryBlock), new NodeList<>(), new BlockStmt(finBlock));
        tryStmt.setResources(new NodeList<>());
        stmts.add(tryStmt);
        return new BlockStmt(stmts);
    }

    /**
     * Builds pega.pushStackFrame(className, null, page, false, false). The page's IL type must be
     * an ILPageRecordType, or the cast throws ClassCastException. Only the first argument varies;
     * the other literals are fixed.
     */
    private MethodCallExpr pushStepPage(ILBinding<ILReference> pageBinding) {
        final ILExpression page = pageBinding.getValue();
        final ILPageRecordType pageType = (ILPageRecordType) page.getType();
        final MethodCallExpr call = new MethodCallExpr(new NameExpr("pega"), "pushStackFrame");
        // Only pages rooted at @baseclass name their class; the others leave it to the page.
        if (pageType.getTypeRoot() == ILPageRecordType.TypeRoot.BASECLASS) {
            call.addArgument(SafeJavaParser.createStringLiteral(pageType.getPageClass().getClassName()));
        } else {
            call.addArgument(new StringLiteralExpr(""));
        }
        call.addArgument(new NullLiteralExpr());
        // The page expression is generated by the delegate in the current scope.
        call.addArgument((Expression) page.accept(delegate));
        call.addArgument(new BooleanLiteralExpr(false));
        call.addArgument(new BooleanLiteralExpr(false));
        return call;
    }
}
