/*
 * Common contract for function descriptors: each one exposes its signature and dispatches itself
 * to an ILFunctionDescriptorVisitor through accept.
 */
package com.lanritec.platform.codegeneration.il.types.functions;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILFunctionType;

public interface ILFunctionDescriptor {

    String VERSION = ModuleVersion.register("$Id:$");

    ILFunctionType getSignature();

    <V> V accept(ILFunctionDescriptorVisitor<V> visitor);
}
