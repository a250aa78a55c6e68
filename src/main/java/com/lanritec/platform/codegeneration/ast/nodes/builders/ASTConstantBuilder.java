package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTConstant;
import com.lanritec.platform.codegeneration.il.types.ILScalar;

/**
 *
 * Builders for constants nodes.
 */
public class ASTConstantBuilder {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ASTConstantBuilder() {}

    /**
     * Builds a constant statement from string value and scalar type.
     * @param value string value of the constant
     * @param type scalar type
     * @return ASTConstant
     */
    public static ASTConstant astConstant(final String value, final ILScalar type) {
        return new ASTConstant(value, type);
    }
    
    /**
     * Builds a constant statement from string value and scalar type.
     * @param value string value of the constant
     * @param type scalar type
     * @param valueLoc value location for debugging
     * @return ASTConstant
     */
    public static ASTConstant astConstant(final String value, final ILScalar type, final ValueLocation valueLoc) {
        return new ASTConstant(value, type, valueLoc);
    }
}
