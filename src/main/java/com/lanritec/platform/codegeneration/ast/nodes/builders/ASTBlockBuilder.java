/*
 * Static factory for ASTBlock nodes, built either from a ready list of statements or from a single
 * statement wrapped in a new list.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBlock;
import com.lanritec.platform.codegeneration.ast.nodes.ASTStatement;

import java.util.ArrayList;
import java.util.List;

public final class ASTBlockBuilder {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ASTBlockBuilder() {
        // should never be instantiated
    }

    public static ASTBlock block(final List<ASTStatement> statements) {
        return new ASTBlock(statements);
    }
    
    /**
     * Creates a fresh one-element list that the caller never holds; a null statement would still
     * be added as an element.
     */
    public static ASTBlock block(final ASTStatement statement)
    {
    	List<ASTStatement> statementList = new ArrayList<ASTStatement>();
    	statementList.add(statement);
    	
    	return new ASTBlock(statementList);
    }
}
