/*
 * Routes a generic parse-tree node to the visit method written for its concrete type, so a
 * subclass writes one processNode overload per node kind and callers can pass any PRNodeInfo. The
 * context of type T and the level go through to the chosen overload unchanged, and its result of
 * type R is returned as is. The dispatcher tests node types one at a time and the first match
 * wins. If a subtype is tested after its supertype, it is handled by the supertype's overload.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr4;

import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRAssignmentNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRBlockNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRConstantNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRErrorNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRExpressionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRFunctionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PROperatorNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRPageNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRReferenceNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRSuffixNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.jspwhen.PRKeywordNodeInfo;
import com.lanritec.belvarex.priv.ModuleVersion;

public abstract class AbstractPRNodeVisitor <T, R> implements IPRNodeVisitor<T, R> {
	private static final String VERSION = ModuleVersion.register("$Id: AbstractPRNodeVisitor.java 69724 2013-09-24 19:19:02Z AlexMorgan $");
	
	// ----- IPRNodeVisitor implementations
    @Override
    public abstract R processNode(T aContext, PRConstantNodeInfo aNode, int aLevel);
    @Override
    public abstract R processNode(T aContext, PRExpressionNodeInfo aNode, int aLevel);
    @Override
    public abstract R processNode(T aContext, PRFunctionNodeInfo aNode, int aLevel);
    @Override
    public abstract R processNode(T aContext, PROperatorNodeInfo aNode, int aLevel);
    @Override
    public abstract R processNode(T aContext, PRPageNodeInfo aNode, int aLevel);
    @Override
    public abstract R processNode(T aContext, PRReferenceNodeInfo aNode, int aLevel);
    @Override
    public abstract R processNode(T aContext, PRSuffixNodeInfo aNode, int aLevel);
    @Override
    public abstract R processNode(T aContext, PRBlockNodeInfo aNode, int aLevel);
    @Override
    public abstract R processNode(T aContext, PRAssignmentNodeInfo aNode, int aLevel);
    @Override
    public abstract R processNode(T aContext, PRErrorNodeInfo aNode, int aLevel);
    /**
     * Keyword nodes come from the jspwhen package rather than antlr3, and the dispatcher below
     * tests for them last.
     */
    public abstract R processNode(T aContext, PRKeywordNodeInfo aNode, int aLevel);
    
    /**
     * Resolves the overload at run time: each instanceof test casts the node so that Java's
     * compile-time overload choice picks the typed abstract method. Page nodes are tested after
     * suffix nodes, and block nodes after assignment nodes, whatever order the declarations above
     * use.
     */
    public R processNode(T aContext, PRNodeInfo aNode, int aLevel) {
        if ( aNode instanceof PRConstantNodeInfo ) {
            return processNode(aContext, (PRConstantNodeInfo) aNode, aLevel);
        }
        if ( aNode instanceof PRExpressionNodeInfo ) {
            return processNode(aContext, (PRExpressionNodeInfo) aNode, aLevel);
        }
        if ( aNode instanceof PRFunctionNodeInfo ) {
            return processNode(aContext, (PRFunctionNodeInfo) aNode, aLevel);
        }
        if ( aNode instanceof PROperatorNodeInfo ) {
            return processNode(aContext, (PROperatorNodeInfo) aNode, aLevel);
        }
        if ( aNode instanceof PRReferenceNodeInfo ) {
            return processNode(aContext, (PRReferenceNodeInfo) aNode, aLevel);
        }
        if ( aNode instanceof PRSuffixNodeInfo ) {
            return processNode(aContext, (PRSuffixNodeInfo) aNode, aLevel);
        }
        if ( aNode instanceof PRPageNodeInfo ) {
            return processNode(aContext, (PRPageNodeInfo) aNode, aLevel);
        }
        if ( aNode instanceof PRAssignmentNodeInfo ) {
            return processNode(aContext, (PRAssignmentNodeInfo) aNode, aLevel);
        }
        if(aNode instanceof PRBlockNodeInfo) {
            return processNode(aContext, (PRBlockNodeInfo) aNode, aLevel);
        }
        if (aNode instanceof PRErrorNodeInfo ) { 
            return processNode(aContext, (PRErrorNodeInfo) aNode, aLevel); 
        }
        if (aNode instanceof PRKeywordNodeInfo)
        {
            return processNode(aContext, (PRKeywordNodeInfo) aNode, aLevel);
        }
        // Reached when the node is null, since instanceof is false for null, or when its type
        // matches none of the tests above. A plain PRNodeInfo of some other kind is therefore
        // skipped and yields null.
        return null;
    }
}
