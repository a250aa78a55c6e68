/*
 * Static factories for parameter-page constructor nodes, with one overload for each constructor of
 * the node: bindings alone, or bindings together with the declarations of the output values.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBinding;
import com.lanritec.platform.codegeneration.ast.nodes.ASTParamPageConstructor;
import com.lanritec.platform.codegeneration.ast.nodes.ASTVariableDeclaration;

import java.util.List;

public final class ASTParamPageConstructorBuilder {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ASTParamPageConstructorBuilder() {
    }

    /** A parameter page holding the given bindings, with no output parameters. */
    public static ASTParamPageConstructor paramPageCtor(final List<ASTBinding> bindings) {
        return new ASTParamPageConstructor(bindings);
    }

    /**
     * Both lists go to the node as given. The one-argument overload above is how a caller asks for
     * no outputs.
     */
    public static ASTParamPageConstructor paramPageCtor(final List<ASTBinding> bindings, final List<ASTVariableDeclaration> outputTypes) {
        return new ASTParamPageConstructor(bindings, outputTypes);
    }
}
