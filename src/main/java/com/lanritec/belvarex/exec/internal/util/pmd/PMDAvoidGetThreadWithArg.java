/*
 * PMD rule that walks the token chain starting at a class or interface body's first token,
 * following next until it runs out. It reports getThread calls whose parentheses are not empty. It
 * also reports string literals that name two requestor-level properties. Every violation is
 * attached to the body node with a fixed message, and a match is reported once for each time it
 * appears.
 */
package com.lanritec.belvarex.exec.internal.util.pmd;

import net.sourceforge.pmd.AbstractJavaRule;
import net.sourceforge.pmd.ast.ASTClassOrInterfaceBody;
import net.sourceforge.pmd.ast.JavaParserConstants;
import net.sourceforge.pmd.ast.Token;
import com.lanritec.belvarex.priv.ModuleVersion;

public class PMDAvoidGetThreadWithArg extends AbstractJavaRule
{
    public static final String COPYRIGHT = "Copyright (c) 2010  Acme Software Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: PMDAvoidGetThreadWithArg.java 0 2019-10-10 14:59:04Z - $"); //$NON-NLS-1$
    
    
    /**
     * Walks all tokens of the class or interface body and reports getThread calls with an argument
     * and string literals referring to requestor level properties.
     */
    public Object visit(ASTClassOrInterfaceBody node, Object data)
    {
    	Token tok = node.jjtGetFirstToken();
    	Token temp;
    	
    	if(null!=tok)
    	{
    		do
    		{
    			// The kinds are the PMD grammar's token constants for an identifier and a string
    			// literal.
    			if(tok.kind == JavaParserConstants.IDENTIFIER && tok.image.equals("getThread")) // identifier token
    			{
    				temp = tok.next;
    				if(temp.image.equals("("))
    				{
    					temp = temp.next;
    					// The token after the open parenthesis decides the case. getThread() has )
    					// there and passes. getThread("worker") has a string literal there and is
    					// reported.
    					if(!temp.image.equals(")"))
    					{
    						addViolationWithMessage(data, node, "Multi Threading feature Compatibility check:The java code pattern getThread(threadName); was detected in the rule.  It could potentially cause problems when Multi Threading feature is enabled.Refer to upgrade documentation for better alternatives.");
    					}
    				}
    			}
    			else if(tok.kind == JavaParserConstants.STRING_LITERAL) // string literal token
    			{
    				// Literal token images keep their surrounding double quotes, so the comparison
    				// text includes them. Because of that, a longer literal such as
    				// pxRequestor.pxSecuritySnapshot.x does not match.
    				if(tok.image.equals("\"pxRequestor.pxSecuritySnapshot\""))
    				{
    					addViolationWithMessage(data, node, "Multi Threading feature Compatibility check:References to pxRequestor.pxSecuritySnapshot were found in the rule (in java code). It could potentially cause problems when Multi Threading feature is enabled.Change pxRequestor.pxSecuritySnapshot to pxThread.pxSecuritySnapshot for Multi Threading enabled.");
    				}
    				else if(tok.image.startsWith("\"pxRequestor.pxApplicationRuleSets\""))
    				{
    					addViolationWithMessage(data, node, "Multi Threading feature Compatibility check:References to pxRequestor.pxApplicationRuleSets were found in the rule (likely in java code). It could potentially cause problems when Multi Threading feature is enabled.Change pxRequestor.pxApplicationRuleSets to pxThread.pxApplicationRuleSets for Multi Threading enabled.");
    				}
    			}
    		}while(null != (tok = tok.next));
    	}
    	
    	// Returning data without calling super.visit means this visitor does not descend into the
    	// body's child nodes.
    	return data;
    }
    
}
