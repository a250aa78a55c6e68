/*
 * Static factory for list type descriptors parameterized by the type of their elements.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.types.ASTListType;
import com.lanritec.platform.codegeneration.ast.types.ASTTypeName;

/**
 *
 * Builders for list types.
 */
public class ASTListTypeBuilder {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Takes the element type as an ASTTypeName, such as ASTTypeName.UNKNOWN, which is used
     * elsewhere in this package.
     */
    public static ASTListType listType(final ASTTypeName valueType) {
        return new ASTListType(valueType);
    }

    private ASTListTypeBuilder() { }
}
