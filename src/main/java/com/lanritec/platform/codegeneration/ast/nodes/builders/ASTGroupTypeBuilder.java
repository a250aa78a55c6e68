/*
 * A static factory for group types, so code that builds trees can write groupType(valueType)
 * instead of calling the constructor.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.types.ASTGroupType;
import com.lanritec.platform.codegeneration.ast.types.ASTTypeName;

public final class ASTGroupTypeBuilder {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Private, so the class serves only as a holder for the static factory.
     */
    private ASTGroupTypeBuilder() {
    }

    /** The type of a group (values keyed by name) of the given value type. */
    public static ASTGroupType groupType(final ASTTypeName valueType) {
        return new ASTGroupType(valueType);
    }
}
