/*
 * Describes a call to a utility function. On top of the signature it records a library name, a
 * rule-set name, a method name, a decorated name, a function name and the CallingNotation to use.
 * All fields are final and set once by the constructor. accept routes to the visitor's
 * UtilityFunctionDescriptor overload.
 */
package com.lanritec.platform.codegeneration.il.types.functions;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.CallingNotation;
import com.lanritec.platform.codegeneration.il.types.ILFunctionType;

public class UtilityFunctionDescriptor extends ResolvedFunctionDescriptor {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String libraryName;
    private final String ruleSet;
    private final String methodName;
    private final String decoratedName;
    private final String functionName;
    private final CallingNotation callingNotation;

    /**
     * The arguments are stored as given, with no null checks or copying, so each getter returns
     * exactly what the caller passed in.
     */
    public UtilityFunctionDescriptor(final ILFunctionType signature, final String libraryName, final String ruleSet, final String methodName,
                                     final String decoratedName, final String functionName, final CallingNotation callingNotation) {
        super(signature);
        this.libraryName = libraryName;
        this.ruleSet = ruleSet;
        this.methodName = methodName;
        this.decoratedName = decoratedName;
        this.functionName = functionName;
        this.callingNotation = callingNotation;
    }

    @Override
    public <V> V accept(final ILFunctionDescriptorVisitor<V> visitor) {
        return visitor.visit(this);
    }

    public String getLibraryName() {
        return libraryName;
    }

    public String getRuleSet() {
        return ruleSet;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getDecoratedName() {
        return decoratedName;
    }

    public String getFunctionName() {
        return functionName;
    }

    public CallingNotation getCallingNotation() {
        return callingNotation;
    }

    @Override
    public String toString() {
        // functionName and the signature are left out, so two descriptors that differ only in
        // those print the same.
        return String.format("UtilityFunctionDescriptor[ruleSet=%s, libraryName=%s, methodName=%s, decoratedName=%s, callingNotation=%s]", this.ruleSet, this.libraryName,
                this.methodName, this.decoratedName, this.callingNotation);
    }
}
