/*
 * Static factory that makes a page-access node from a page name alone; the private constructor
 * keeps the class from being instantiated.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.nodes.ASTPageAccess;

public final class ASTPageAccessBuilder {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ASTPageAccessBuilder() {
    }

    public static ASTPageAccess pageAccess(final String name) {
        return new ASTPageAccess(name);
    }
}
