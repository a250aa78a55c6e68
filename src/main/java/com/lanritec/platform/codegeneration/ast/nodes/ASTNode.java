/*
 * The common contract of every tree node: a source value location, and an accept method through
 * which a visitor computes a result of its chosen type V.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;

public interface ASTNode {

	static final String VERSION = ModuleVersion.register("$Id:$");

	ValueLocation getValueLocation();

	<V> V accept(DefaultActionASTNodeVisitor<V> visitor);

}
