/*
 * Declares a named, typed variable. It is a plain node, neither a statement nor an expression, and
 * ASTUnit keeps its rule parameters as a list of these.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;
import com.lanritec.platform.codegeneration.ast.types.ASTTypeName;

/**
 * Represents a variable declaration.
 */
public class ASTVariableDeclaration extends AbstractASTNode implements ASTNode
{
	private static final String VERSION = ModuleVersion.register( "$Id:$" );
	
	/**
	 * Final like the name, so a declaration cannot be renamed or retyped after construction.
	 */
	private final ASTTypeName type;
    private final String name;
 
    @JsonCreator
    public ASTVariableDeclaration(@JsonProperty(value = "type") ASTTypeName a_typeName,
                                  @JsonProperty(value = "name") String an_identifier)
    {
        // The JSON form carries no location, so declarations read from JSON return null from
        // getValueLocation.
        this(null, a_typeName, an_identifier);
    }

    public ASTVariableDeclaration(ValueLocation pos, ASTTypeName a_typeName, String an_identifier)
    {
        super(pos);
        // Both values are stored unchecked. A null name or type is kept and shows up as "null" in
        // toString.
        this.name = an_identifier;
        this.type = a_typeName;
        
   
    }

    
    public String getName()
    {
        return this.name;
    }
    /**
     * Returns the type.
     * @return The type.
     */
    public ASTTypeName getType()
    {
        return this.type;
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
        return String.format( "ASTVariableDeclaration[name=%s, type=%s]", name, type );
    }
    
}
