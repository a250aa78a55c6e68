/*
 * Static factory for let nodes that combine a list of name bindings with a block.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBinding;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBlock;
import com.lanritec.platform.codegeneration.ast.nodes.ASTLet;

import java.util.List;

public final class ASTLetBuilder {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ASTLetBuilder() {}

    /**
     * The bindings and the block are passed through unchanged; the list holds ASTBinding elements
     * such as those from ASTBindingBuilder.bind.
     */
    public static ASTLet let(final List<ASTBinding> bindings, final ASTBlock paramCtorBlock) {
        return new ASTLet(bindings, paramCtorBlock);
    }
}
