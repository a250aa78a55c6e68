package com.lanritec.platform.codegeneration.ast.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.types.visitors.ASTTypeNameVisitor;
import com.lanritec.platform.codegeneration.il.types.ILScalar;

/**
 *
 * Represents a scalar type.
 *
 */
public class ASTScalarType extends ASTTypeName
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The IL scalar kind taken from the "type" JSON property. It can be null if that property is
   * absent.
   */
  private final ILScalar type;

  /**
   * Constructs a ASTScalar node with the specified type.
   * 
   * @param type
   */
  @JsonCreator
  public ASTScalarType(@JsonProperty("type") ILScalar type)
  {
    this.type = type;
  }

  public ILScalar getType()
  {
    return type;
  }

  /**
   * Invokes the appropriate visit method on visitor.
   * 
   * @param visitor
   *          the visitor for specific node
   */
  @Override
  public <V> V accept(ASTTypeNameVisitor<V> visitor)
  {
    return visitor.visit(this);
  }

  @Override
  public String toString()
  {
    return String.format("ASTScalarType[type=%s]", type);
  }

}
