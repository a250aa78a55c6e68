/*
 * Injectable singleton that builds SemanticAnalyzer instances. The create method passes its four
 * arguments straight through and adds a fresh Scope. As a result, each analyzer gets its own
 * variable stack, and no scope state is shared between analyzers made by this factory.
 */
package com.lanritec.platform.codegeneration.sa;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILConstantFactory;
import com.lanritec.platform.codegeneration.il.ILELBridge;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.functions.ILFunctionDescriptor;
import com.lanritec.platform.codegeneration.il.types.functions.PlatformFunctionRegistry;

import java.util.List;
import java.util.function.BiFunction;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SemanticAnalyzerFactory {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Inject
    public SemanticAnalyzerFactory() {
    }

    public SemanticAnalyzer create(
            ILELBridge bridge,
            ILConstantFactory constantFactory,
            PlatformFunctionRegistry platformFunctions,
            BiFunction<Object, List<ILType>, ILFunctionDescriptor> extensionResolver
            ) {
        // The new Scope starts with only its empty base frame.
        return new SemanticAnalyzer(bridge, constantFactory, platformFunctions, new Scope(), extensionResolver);
    }

}
