/*
 * Adapts a plain Function to the AST visitor hierarchy: the overridden handle hook applies the
 * stored function to the node and returns its value.
 */
package com.lanritec.platform.codegeneration.sa;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.nodes.ASTNode;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;

import java.util.function.Function;

public class MappingASTVisitor<V> extends DefaultActionASTNodeVisitor<V> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The function is set once at construction and is not null-checked, so a null only fails when
     * a node is handled.
     */
    private final Function<ASTNode, V> function;

    public MappingASTVisitor(Function<ASTNode, V> function) {
        this.function = function;
    }

    @Override
    protected V handle(ASTNode node) {
        return function.apply(node);
    }

}
