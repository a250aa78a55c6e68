/*
 * Static factory for calls to a PlatformFunction with a list of argument expressions. It mirrors
 * ASTLocalFunctionCallBuilder, again with the value location as the optional last parameter.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTPlatformFunctionCall;
import com.lanritec.platform.codegeneration.il.types.functions.PlatformFunction;

import java.util.List;

/**
 *
 * Builder for platform function call.
 */
public class ASTPlatformFunctionCallBuilder {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ASTPlatformFunctionCallBuilder() { }

    /**
     * Builds the call node without a value location; the arguments are kept in list order.
     */
    public static ASTPlatformFunctionCall astPlatformFunctionCallBuilder(final PlatformFunction function, final List<ASTExpression> arguments) {
        return new ASTPlatformFunctionCall(function, arguments);
    }
    
    /**
     * Adds a value location, which is used as debugging information for the call.
     */
    public static ASTPlatformFunctionCall astPlatformFunctionCallBuilder(final PlatformFunction function, final List<ASTExpression> arguments, final ValueLocation valueLoc) {
        return new ASTPlatformFunctionCall(function, arguments, valueLoc);
    }

}
