/*
 * Visitor over the five kinds of function descriptor. Adding a kind needs a new method here and in
 * every implementation, because each method is abstract.
 */
package com.lanritec.platform.codegeneration.il.types.functions;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * One method per kind of function descriptor, dispatched by ILFunctionDescriptor.accept.
 */
public interface ILFunctionDescriptorVisitor<V> {

    String VERSION = ModuleVersion.register("$Id:$");

    V visit(PlatformFunctionDescriptor platformFunction);

    V visit(UtilityFunctionDescriptor utilityFunction);

    V visit(ILRuleDescriptor rule);

    V visit(DataPageDescriptor dataPage);

    V visit(LocalFunctionDescriptor localFunction);
}
