/*
 * Models a call to a rule as an expression node. The rule is chosen by an aspect plus a map from
 * key names to key expressions, and it is invoked with a fixed argument list. The shorter
 * constructors chain down to the HashMap one. Along the way they fill in a null location and a
 * false ignore flag, and transform wraps plain string keys as text constants. getRuleKeys turns
 * the key expressions back into strings, but only when every one of them is a constant.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTConstantBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ASTRuleCall	extends AbstractASTNode
		implements ASTExpression
{
	private static final String VERSION = ModuleVersion.register( "$Id:$" );	

	/**
	 * Maps each key name to its expression. getKeyExpressions hands out this same map, so edits
	 * made through it change this node.
	 */
	private Map<String, ASTExpression> ruleKeys;
    private Aspect                     aspect;
    private List<ASTExpression>        parameterList;
    private boolean                    ignoreCircumstancedRules;
    
    public ASTRuleCall ( StringMap   ruleKeys,
            Aspect      aspect,
            ASTExpression      selfPage,
            ASTExpression      parameterPage )
    {
        this ( ruleKeys, aspect, selfPage, parameterPage, null );
    }
    
    public ASTRuleCall ( StringMap   a_ruleKeys,
                         Aspect      a_aspect,
                         ASTExpression      a_selfPage,
                         ASTExpression      a_parameterPage,
                         ValueLocation a_valueLoc )
    {
    	this ( a_ruleKeys, a_aspect, a_selfPage, a_parameterPage, a_valueLoc, false );
    }

    public ASTRuleCall ( StringMap   a_ruleKeys,
            Aspect      a_aspect,
            ASTExpression      a_selfPage,
            ASTExpression      a_parameterPage,
            ValueLocation a_valueLoc,
            boolean ignoreCircumstancedRules )
    {
    	// Plain string keys become TEXT constants here, so {"name": "X"} yields a map whose only
    	// entry holds a constant "X". A null map gives an empty one.
    	this( transform(a_ruleKeys),a_aspect,a_selfPage,a_parameterPage,a_valueLoc, ignoreCircumstancedRules);
    }

    public ASTRuleCall ( HashMap<String,ASTExpression>   a_ruleKeys,
            			 Aspect      a_aspect,
            			 ASTExpression      a_selfPage,
            			 ASTExpression      a_parameterPage,
            			 ValueLocation a_valueLoc,
            			 boolean a_ignoreCircumstancedRules)
    {
		super(a_valueLoc);
		this.ruleKeys = a_ruleKeys;
		this.aspect = a_aspect;

		this.ignoreCircumstancedRules = a_ignoreCircumstancedRules;
		// Always holds three elements in this order: the self page, the parameter page, then the
		// ignore flag as a TRUEFALSE constant of "true" or "false". Arrays.asList gives a
		// fixed-size list, so adding to or removing from the list returned by getParameterList
		// throws.
		this.parameterList = Arrays.asList ( a_selfPage,
				a_parameterPage,
				ASTConstantBuilder.astConstant( Boolean.toString(a_ignoreCircumstancedRules), ILScalar.TRUEFALSE ) );    	
    }

	public Aspect getAspect()
	{
		return this.aspect;
	}

	public StringMap getRuleKeys()
	{
		// Builds a fresh map on each call. If any key is not a constant, the result is empty
		// rather than partial; for example, one constant key plus one variable key gives an empty
		// map.
		return this.toStringMap();
	}

	public List<ASTExpression> getParameterList()
	{
		return this.parameterList;
	}

	public boolean isIgnoreCircumstancedRules()
	{
		return  this.ignoreCircumstancedRules;
	}
    
	 /** {@inheritDoc}
     * @pre None
     * @post None
     */
    @Override
    public <V> V accept(DefaultActionASTNodeVisitor<V> visitor) 
    {
        return visitor.visit(this);
    }
    @Override
    public String toString()
    {
        return String.format("ASTRuleCall[ruleKeys=%s, aspect=%s, parameterList=%s]", ruleKeys, aspect, parameterList);
    }

	public boolean areKeysConstant()
	{
		// Starts as true, so a call with no keys counts as constant. The loop stops at the first
		// value that is not an ASTConstant.
		boolean areKeysConstant = true;

		for( Map.Entry< String, ASTExpression > entry: this.ruleKeys.entrySet() )
		{
			if( !(entry.getValue() instanceof ASTConstant) )
			{
				areKeysConstant = false;
				break;
			}
		}

		return areKeysConstant;
	}

	public Map< String, ASTExpression > getKeyExpressions()
	{
		return ruleKeys;
	}

	static HashMap<String, ASTExpression> transform( StringMap keyMap )
	{
		HashMap<String, ASTExpression> map = new HashMap<>();
		if( keyMap != null )
		{
			keyMap.forEach( ( key, value ) -> {
				map.put( (String) key, ASTConstantBuilder.astConstant( (String) value, ILScalar.TEXT ) );
			} );

		}
		return map;
	}

	private StringMap toStringMap()
	{
		StringMap rulekeys = new HashStringMap();
		if( areKeysConstant() )
		{
			ruleKeys.forEach( ( key, value ) -> {
				rulekeys.putString( key, ( (ASTConstant) value ).getValue() );
			} );
		}
		return rulekeys;
	}
}
