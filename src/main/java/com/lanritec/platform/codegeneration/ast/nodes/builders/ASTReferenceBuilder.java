/*
 * Static factory for nodes that refer to a variable by name.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.nodes.ASTReference;

/**
 *
 * Builder for expression variable reference.
 */
public class ASTReferenceBuilder {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Only the name is stored; no value location or type is attached here.
     */
    public static ASTReference reference(final String name) {
        return new ASTReference(name);
    }

    private ASTReferenceBuilder() { }
}
