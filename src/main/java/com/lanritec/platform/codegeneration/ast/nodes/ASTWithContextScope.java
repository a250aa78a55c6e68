package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;

/**
 * Represents a withcontext statement.
 */
public class ASTWithContextScope extends AbstractASTNode implements ASTStatement
{
	private static final String VERSION = ModuleVersion.register( "$Id:$" );	
	
	private final ASTExpression target;
	
	private final ASTExpression source;
	
	private final ASTBlock logic;
	
	/**
	 * False for an explicit withcontext call; true when the scope is implied by a target and
	 * source pair and the source need not be created.
	 */
	private boolean skipSourceCreation;

	/**
	 * Constructor.
	 * 
	 * @param a_target
	 * @param a_source
	 * @param a_logic
	 * @param a_valueLoc
	 */
	public ASTWithContextScope( ASTExpression a_target, ASTExpression a_source, ASTBlock a_logic, ValueLocation a_valueLoc)
	{
		super(a_valueLoc);
		this.target = a_target;
		this.source = a_source;
		this.logic = a_logic;
		// The four-argument form always describes an explicit withcontext call.
		this.skipSourceCreation = false;
	}


	public ASTWithContextScope( ASTExpression a_target, ASTExpression a_source, ASTBlock a_logic, boolean skipSourceCreation, ValueLocation a_valueLoc)
	{
		super(a_valueLoc);
		this.target = a_target;
		this.source = a_source;
		this.logic = a_logic;
		this.skipSourceCreation = skipSourceCreation;
	}
	/**
	 * Returns the target.
	 * @return The target.
	 */
	public ASTExpression getTarget()
	{
		return this.target;
	}
	
	/**
	 * Returns the source.
	 * @return The source.
	 */
	public ASTExpression getSource()
	{
		return this.source;
	}

	/**
	 * Returns the logic.
	 * @return The logic.
	 */
	public ASTBlock getLogic()
	{
		return this.logic;
	}

	/**
	 * Api to check what type of withcontext it is. Most of the time, it will be for withcontext call, but sometimes it will be implicit.
	 * @pre None
	 * @return True if this is implicit withcontext of target source combination,false otherwise(withcontext call)
	 * @post None
	 */
	public boolean skipSourceCreation()
	{
		return this.skipSourceCreation;
	}
	
	/** {@inheritDoc}
	 * @pre None
	 * @post None
	 */
	@Override
	public <V> V accept( DefaultActionASTNodeVisitor<V> visitor )
	{
		return visitor.visit( this );
	}
		
	@Override
	public String toString()
	{
		return String.format( "ASTWithContextScope[target=%s, source=%s, logic=%s, skipSourceCreation = %s]", target, source, logic,skipSourceCreation); 
	}
}
