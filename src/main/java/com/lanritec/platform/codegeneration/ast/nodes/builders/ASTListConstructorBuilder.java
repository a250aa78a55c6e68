/*
 * Static factory for list-constructor nodes of the AST. It passes the element values and the
 * list's type name straight to the node's constructor and adds no checks of its own.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.nodes.ASTListConstructor;
import com.lanritec.platform.codegeneration.ast.types.ASTTypeName;

import java.util.List;

public final class ASTListConstructorBuilder {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ASTListConstructorBuilder() {
    }

    public static ASTListConstructor astListConstructor(final List<?> values, final ASTTypeName type) {
        return new ASTListConstructor(values, type);
    }
}
