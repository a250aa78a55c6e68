package com.lanritec.platform.codegeneration.ast.types;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.types.visitors.ASTTypeNameVisitor;

/**
 *
 * Represents a 'Group' type
 *
 */
public class ASTGroupType extends ASTTypeName
{
  
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The element type of the group, which may be any ASTTypeName, including another group or list.
   */
  private ASTTypeName valueType;

  /**
   * Constructs a ASTGroupType with the specified type name
   */
  public ASTGroupType(ASTTypeName valueType)
  {
    this.valueType = valueType;
  }

  public ASTTypeName getValueType()
  {
    return valueType;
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
    // The nested type prints through its own toString, so nested groups render recursively.
    return String.format("ASTGroupType[valueType=%s]", valueType);
  }
}
