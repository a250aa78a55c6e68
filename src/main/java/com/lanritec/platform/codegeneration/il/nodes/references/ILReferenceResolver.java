/*
 * Contract shared by every reference resolver: each reports its IL type and dispatches to its
 * matching ReferenceResolverVisitor overload.
 */
package com.lanritec.platform.codegeneration.il.nodes.references;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILType;

public interface ILReferenceResolver
{
    String VERSION = ModuleVersion.register("$Id:$");

    ILType getType();

    <T> T accept(ReferenceResolverVisitor<T> visitor);
}
