/*
 * Static factory for type descriptors that wrap a single ILScalar.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.types.ASTScalarType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;

/**
 *
 * Builders for scalar types.
 */
public class ASTScalarTypeBuilder {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The ILScalar is the same kind of value that ASTConstantBuilder pairs with the string value
     * of a constant.
     */
    public static ASTScalarType scalarType(final ILScalar type) {
        return new ASTScalarType(type);
    }

    private ASTScalarTypeBuilder() { }
}
