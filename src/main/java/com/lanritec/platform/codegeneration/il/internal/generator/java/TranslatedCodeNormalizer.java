/*
 * Rewrites a generated JavaParser tree into a normalized form. Names accepted by the predicate
 * become var0, var1 and so on, in order of first sight. Names the bridge maps to a value are
 * replaced by that value parsed as Java, double literals are re-rendered, comments are removed and
 * parentheses around string literals are dropped. The rewrite map lives as long as the instance,
 * so a name maps to the same replacement across every visit made with it, and a new instance
 * starts again at var0.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseProblemException;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.comments.BlockComment;
import com.github.javaparser.ast.comments.JavadocComment;
import com.github.javaparser.ast.comments.LineComment;
import com.github.javaparser.ast.expr.DoubleLiteralExpr;
import com.github.javaparser.ast.expr.EnclosedExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.visitor.ModifierVisitor;
import com.google.common.base.Predicate;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILELBridge;
import com.lanritec.platform.codegeneration.il.internal.util.SafeJavaParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Transforms the output of the JavaCodeGenerator slightly to normalize the variable names.
 */
public class TranslatedCodeNormalizer extends ModifierVisitor<Void> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final String REWRITE_PREFIX = "var";

    /**
     * Maps each original name to its assigned replacement; the map's size gives the next numeric
     * suffix.
     */
    private final Map<String, String> rewrites;
    private final Predicate<String> rewriteVar;
    private final ILELBridge bridge;

    /**
     * Constructor
     *
     * @param rewriteVar A predicate that determines whether a specific name should be replaced.
     * @param bridge The bridge that looks up the referenced value of a variable name
     *               when rewriting.
     */
    public TranslatedCodeNormalizer(Predicate<String> rewriteVar, ILELBridge bridge) {
        this.rewriteVar = rewriteVar;
        this.rewrites = new HashMap<>();
        this.bridge = bridge;
    }

    @Override
    public Node visit(SimpleName n, Void arg) {
        // Every SimpleName, method and type names included, passes through rewrite; only FUAUtil
        // and names accepted by the predicate change.
        return new SimpleName(rewrite(n.asString()));
    }

    @Override
    public Node visit(NameExpr n, Void arg) {
        // A bridge value takes precedence over renaming and replaces the whole name with the
        // parsed expression. A value that does not parse raises UnsupportedOperationException
        // naming the variable.
        String value = bridge.lookupRefByVar(n.getName().asString());
        if (value != null) {
            try {
                return JavaParser.parseExpression(value);
            } catch (ParseProblemException e) {
                throw new UnsupportedOperationException("Value for " + n.getName().asString() + " did not contain valid Java: " + value);
            }
        }
        return SafeJavaParser.createNameExpr(rewrite(n.getName().asString()));
    }

    @Override
    public Node visit(DoubleLiteralExpr n, Void arg) {
        // Parsing and re-printing normalizes the spelling, e.g. 1.50 becomes 1.5 and 1e3 becomes
        // 1000.0.
        return new DoubleLiteralExpr(String.valueOf(Double.parseDouble(n.getValue())));
    }

    @Override
    public Node visit(BlockComment n, Void arg) {
        // Returning null from a ModifierVisitor removes the node, so all three comment kinds are
        // dropped.
        return null;
    }

    @Override
    public Node visit(LineComment n, Void arg) {
        return null;
    }

    @Override
    public Node visit(JavadocComment n, Void arg) {
        return null;
    }

    @Override
    public Node visit(EnclosedExpr n, Void arg) {
        // ("a") becomes "a"; any other parenthesized expression keeps its parentheses and has only
        // its inner expression visited.
        if (n.getInner() instanceof StringLiteralExpr) {
            return n.getInner();
        } else {
            n.setInner((Expression) n.getInner().accept(this, arg));
            return n;
        }
    }

    /**
     * FUAUtil is first expanded to its qualified name, and that qualified name is what the
     * predicate tests and the map stores. For example, if a and b match, they become var0 and
     * var1, and a later a becomes var0 again.
     */
    private String rewrite(String name) {
        String varName = name;
        if ("FUAUtil".equals(name)) {
            varName = "com.lanritec.belvarex.priv.FUAUtil";
        }
        if (rewriteVar.apply(varName)) {
            String rewritten = rewrites.get(varName);
            if (rewritten == null) {
                rewrites.put(varName, rewritten = REWRITE_PREFIX + rewrites.size());
            }
            return rewritten;
        }
        return varName;
    }
}
