/*
 * Wraps a visitor as a Function over AST nodes and keeps a stack of the source locations of nodes
 * currently being visited. When a visit throws, the exception is registered as an error on the
 * nearest known location and then rethrown unchanged.
 */
package com.lanritec.platform.codegeneration.sa;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTNode;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Function;

public class ValueLocationTracker<V> implements Function<ASTNode, V> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Deque<ValueLocation> context = new ArrayDeque<>();
    private final DefaultActionASTNodeVisitor<V> delegate;

    public ValueLocationTracker(DefaultActionASTNodeVisitor<V> delegate) {
        this.delegate = delegate;
    }

    @Override
    public V apply(ASTNode node) {
        ValueLocation src = node.getValueLocation();
        if (src != null) {
            context.push(src);
        }
        try {
            return node.accept(delegate);
        } catch (Exception e) {
            // Finally pops only after this catch, so peek still sees this node's own location, or
            // an ancestor's if this node has none. As the exception rethrows through enclosing
            // apply calls, each of them registers it again on its own top location.
            ValueLocation srcForError = context.peek();
            if (srcForError != null) {
                srcForError.registerError(
                        "pyCaughtUnexpectedException",
                        e.getMessage() == null ? e.toString() : e.getMessage());
            }
            throw e;
        } finally {
            if (src != null) {
                context.pop();
            }
        }
    }
}
