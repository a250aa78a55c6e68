/*
 * Abstract base that holds the signature shared by the data-page, rule and utility descriptors and
 * returns it from getSignature; each subclass supplies its own accept.
 */
package com.lanritec.platform.codegeneration.il.types.functions;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILFunctionType;

public abstract class ResolvedFunctionDescriptor implements ILFunctionDescriptor {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Protected so subclasses can read it directly, as ILRuleDescriptor.toString does.
     */
    protected final ILFunctionType signature;

    public ResolvedFunctionDescriptor(final ILFunctionType signature) {
        this.signature = signature;
    }

    @Override
    public ILFunctionType getSignature() {
        return this.signature;
    }

    @Override
    public String toString() {
        return String.format("ResolvedFunctionDescriptor[signature=%s]", this.signature);
    }
}
