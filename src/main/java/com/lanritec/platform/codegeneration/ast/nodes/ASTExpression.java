/*
 * Marks value-producing nodes. Because it extends ASTStatement, any expression can stand where a
 * statement is expected, and Jackson tags each subtype in an "@nodekind" property.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.lanritec.belvarex.priv.ModuleVersion;

@JsonTypeInfo(use= JsonTypeInfo.Id.CUSTOM, property="@nodekind", include = JsonTypeInfo.As.PROPERTY)
public interface ASTExpression extends ASTStatement {

	static final String VERSION = ModuleVersion.register("$Id:$");

}
