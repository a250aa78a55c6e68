package com.lanritec.platform.codegeneration.ast.types;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.types.visitors.ASTTypeNameVisitor;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.ILValueType;

/**
 *
 * Represents a value type (wrapper of a T)
 *
 */
public class ASTValueType extends ASTTypeName
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Returns a ILType VALUE
   * 
   * @return ILValueType
   */
  public ILType getType()
  {
    // Every instance reports the same IL type; the class holds no state of its own.
    return ILValueType.VALUE;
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
    // The output uses the ASTScalarType label even though this is a value type, so the text alone
    // cannot tell the two types apart.
    return String.format("ASTScalarType[type=%s]", ILValueType.VALUE);
  }

}
