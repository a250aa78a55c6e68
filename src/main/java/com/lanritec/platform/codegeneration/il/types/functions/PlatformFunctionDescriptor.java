/*
 * Describes a call to a built-in platform function. It pairs a PlatformFunction constant with the
 * call's signature, and also keeps a reflective Member and a call-scope string, both marked
 * deprecated. The constructor is package-private, so only code in this package can create
 * instances. accept routes to the visitor's PlatformFunctionDescriptor overload.
 */
package com.lanritec.platform.codegeneration.il.types.functions;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILFunctionType;

import java.lang.reflect.Member;

public class PlatformFunctionDescriptor implements ILFunctionDescriptor {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Typed as java.lang.reflect.Member, so it can hold either a Method or a Constructor.
     */
    @Deprecated
    private final Member methodOrConstructor;
    private final ILFunctionType signature;

    @Deprecated
    private final String callScope;

    private final PlatformFunction function;

    /**
     * Stores all four arguments as given, without null checks.
     */
    PlatformFunctionDescriptor(final PlatformFunction function, final String callScope, final Member methodOrConstructor,
                               final ILFunctionType signature) {
        this.callScope = callScope;
        this.methodOrConstructor = methodOrConstructor;
        this.signature = signature;
        this.function = function;
    }

    @Deprecated
    public Member getMethodOrConstructor() {
        return this.methodOrConstructor;
    }

    @Deprecated
    public String getCallScope() {
        return this.callScope;
    }

    @Override
    public ILFunctionType getSignature() {
        return this.signature;
    }

    public PlatformFunction getFunction() {
        return function;
    }

    @Override
    public String toString() {
        // The text shows the member and the signature but not the PlatformFunction constant.
        return String.format("PlatformFunctionDescriptor[methodOrConstructor=%s, signature=%s]", this.methodOrConstructor, this.signature);
    }

    @Override
    public <V> V accept(final ILFunctionDescriptorVisitor<V> visitor) {
        return visitor.visit(this);
    }
}
