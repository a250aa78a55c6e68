/*
 * Describes a function identified only by a name and a signature. Unlike the data-page, rule and
 * utility descriptors, it implements ILFunctionDescriptor directly rather than extending
 * ResolvedFunctionDescriptor. accept routes to the visitor's LocalFunctionDescriptor overload.
 */
package com.lanritec.platform.codegeneration.il.types.functions;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILFunctionType;

public class LocalFunctionDescriptor implements ILFunctionDescriptor {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final String name;
    private final ILFunctionType signature;

    public LocalFunctionDescriptor(String name, ILFunctionType signature) {
        this.name = name;
        this.signature = signature;
    }

    public String getName() {
        return name;
    }

    @Override
    public ILFunctionType getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return String.format("LocalFunctionDescriptor[name=%s, signature=%s]", name, signature);
    }

    @Override
    public <V> V accept(final ILFunctionDescriptorVisitor<V> visitor) {
        return visitor.visit(this);
    }
}
