package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;

/**
 * Provides default implementations of plumbing code for ASTNodes.
 */
public abstract class AbstractASTNode implements ASTNode
{
	private static final String VERSION = ModuleVersion.register( "$Id:$" );	
	
	/**
     * Tracks the position in the source code.
     */
	private final ValueLocation valueLocation;

	/**
	 * Constructor.
	 * 
	 * @param valueLocation
	 */
	protected AbstractASTNode(ValueLocation valueLocation)
	{
		// May be null; several subclasses pass null when no position is known, so callers of
		// getValueLocation must handle that.
		this.valueLocation = valueLocation;
	}

    @Override
    public ValueLocation getValueLocation()
    {
        return this.valueLocation;
    }

}
