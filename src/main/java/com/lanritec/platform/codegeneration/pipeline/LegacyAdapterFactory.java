/*
 * Contract for building an ILELBridge from a parsed ASTUnit, with an overload that adds an
 * inlineMode flag. Failures are reported through the checked LegacyAdapterCreationException.
 */
package com.lanritec.platform.codegeneration.pipeline;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnit;
import com.lanritec.platform.codegeneration.il.ILELBridge;

public interface LegacyAdapterFactory {
    public static final String VERSION = ModuleVersion.register("$Id:$");

    public ILELBridge create(ASTUnit ast) throws LegacyAdapterCreationException;

    public ILELBridge create(ASTUnit ast, boolean inlineMode) throws LegacyAdapterCreationException;
}
