/*
 * Defines a double-dispatch visitor over the parse-tree node kinds: one processNode overload per
 * node class, each taking a caller-chosen context of type T, the node and a nesting level, and
 * returning a result of type R. The overloads differ only in the node parameter's class, so Java
 * picks the overload from the static type of the node argument at the call site.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr4;

import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRAssignmentNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRBlockNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRConstantNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRErrorNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRExpressionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRFunctionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PROperatorNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRPageNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRReferenceNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRSuffixNodeInfo;
import com.lanritec.belvarex.priv.ModuleVersion;

public interface IPRNodeVisitor <T,R> {
	/**
	 * Evaluated once when the interface is initialized, and registering the revision string with
	 * ModuleVersion happens as part of that initialization.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: IPRNodeVisitor.java 69724 2013-09-24 19:19:02Z PaulKinsky $");

	public R processNode(T aContext, PRConstantNodeInfo aNode, int aLevel);
	public R processNode(T aContext, PRExpressionNodeInfo aNode, int aLevel);
	public R processNode(T aContext, PRFunctionNodeInfo aNode, int aLevel);
	public R processNode(T aContext, PROperatorNodeInfo aNode, int aLevel);
	public R processNode(T aContext, PRReferenceNodeInfo aNode, int aLevel);
	public R processNode(T aContext, PRSuffixNodeInfo aNode, int aLevel);
	public R processNode(T aContext, PRPageNodeInfo aNode, int aLevel);
	public R processNode(T aContext, PRBlockNodeInfo aNode, int aLevel);
	public R processNode(T aContext, PRAssignmentNodeInfo aNode, int aLevel);
	public R processNode(T aContext, PRErrorNodeInfo aNode, int aLevel);
}
