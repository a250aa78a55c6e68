package com.lanritec.platform.codegeneration.ast.nodes;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;

/**
 * Applies one unary operator to one operand; only NOT exists so far.
 */
public class ASTUnaryOperation extends AbstractASTNode implements ASTExpression
{
	private static final String VERSION = ModuleVersion.register( "$Id:$" );
	
    private ASTExpression expression;
    private ASTUnaryOperator operator;
    
    /**
     * Default Constructor.
     * 
     * @param a_expression
     * @param an_operator
     * @param a_valueLocation
     */
    public ASTUnaryOperation(@JsonProperty(value = "expression") ASTExpression a_expression,
                             @JsonProperty(value = "operator") ASTUnaryOperator an_operator, 
                             @JsonProperty(value = "valueLocation") ValueLocation a_valueLocation)
    {
    	super(a_valueLocation);
        this.expression = a_expression;
        this.operator   = an_operator;
      
    }
    
    public ASTExpression getExpression()
    {
        return this.expression;
    }

    public ASTUnaryOperator getOperator()
    {
        return this.operator;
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
        return String.format("ASTUnaryOperation[expression=%s,operator=%s]", expression, operator);
    }
    
    /**
     * Encapsulates unary operator semantics.
     */
    public enum ASTUnaryOperator {
        
        /**
         * Adding an operator needs a matching case in getOperator, or parsing its symbol throws.
         */
        NOT("!", Associativity.RIGHT);
        
        /**
         * Private, so callers outside the enum cannot name the type returned by getAssociativity.
         */
        private enum Associativity {
            LEFT, RIGHT, NONE;
        }
        
        private final Associativity associativity;
        
        private final String symbol;

        ASTUnaryOperator(final String an_op, final Associativity an_associativity) 
        {
            this.symbol = an_op;
            this.associativity = an_associativity;
        }

        /**
         * Returns the symbol for this unary operator.
         * @return The symbol for this unary operator.
         */
        public String getSymbol()
        {
            return this.symbol;
        }
        
        /**
         * Returns the associativity of this unary operator.
         * @return The associativity for this unary operator.
         */
        public Associativity getAssociativity()
        {
            return this.associativity;
        }

        /**
         * Converts a unary operator symbol into its corresponding ASTUnaryOperator.
         * 
         * @param an_op
         * 
         * @return The ASTUnaryOperator corresponding to an_op.
         */
        static ASTUnaryOperator getOperator(final String an_op) 
        {
            // Switching on a null symbol throws NullPointerException; any symbol other than "!"
            // throws UnsupportedOperationException.
            switch(an_op) {
                case "!":
                    return NOT;
              default:
                  throw new UnsupportedOperationException();
                    
            }
        }
    }
}
