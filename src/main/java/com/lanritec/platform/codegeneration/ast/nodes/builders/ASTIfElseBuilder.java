/*
 * Static factory that wraps a list of ASTIf branches into one ASTIfElse node.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.nodes.ASTIf;
import com.lanritec.platform.codegeneration.ast.nodes.ASTIfElse;

import java.util.List;

public final class ASTIfElseBuilder {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ASTIfElseBuilder() {}

    /**
     * The list goes to the constructor as is; nothing here checks for a null or empty list.
     */
    public static ASTIfElse astIfElse(final List<ASTIf> branches) {
        return new ASTIfElse(branches);
    }
}
