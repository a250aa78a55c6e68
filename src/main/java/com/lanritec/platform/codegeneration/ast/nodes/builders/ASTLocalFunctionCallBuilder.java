/*
 * Static factory for calls to a function described by an ILFunctionDescriptor, with a list of
 * argument expressions and an optional value location. Both overloads go straight to
 * ASTLocalFunctionCall constructors, with the location as the last parameter.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTLocalFunctionCall;
import com.lanritec.platform.codegeneration.il.types.functions.ILFunctionDescriptor;

import java.util.List;

/**
 *
 * Builder for local function call.
 */
public class ASTLocalFunctionCallBuilder {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ASTLocalFunctionCallBuilder() { }

    /**
     * Builds the call without a value location; the arguments are kept in the given list order.
     */
    public static ASTLocalFunctionCall astLocalFunctionCallBuilder(final ILFunctionDescriptor function, final List<ASTExpression> arguments) {
        return new ASTLocalFunctionCall(function, arguments);
    }
    
    /**
     * Same as the overload above, but also records the value location for debugging.
     */
    public static ASTLocalFunctionCall astLocalFunctionCallBuilder(final ILFunctionDescriptor function, final List<ASTExpression> arguments, final ValueLocation valueLoc) {
        return new ASTLocalFunctionCall(function, arguments, valueLoc);
    }

}
