/*
 * Marker type for statement nodes that sets how Jackson reads them polymorphically. The
 * "@nodekind" property names the concrete class, which ASTStatementTypeResolver maps, and a
 * statement object without that property is read as an ASTBlock.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ASTStatementTypeResolver;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.CUSTOM,
        include = JsonTypeInfo.As.PROPERTY,
        property = "@nodekind",
        defaultImpl = ASTBlock.class
)
@JsonTypeIdResolver(ASTStatementTypeResolver.class)
public interface ASTStatement extends ASTNode
{
    public static final String VERSION = ModuleVersion.register("$Id:$");
}
