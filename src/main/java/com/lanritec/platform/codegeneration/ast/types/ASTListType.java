package com.lanritec.platform.codegeneration.ast.types;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.types.visitors.ASTTypeNameVisitor;

/**
 *
 * Represents a 'List' type
 *
 */
public class ASTListType extends ASTTypeName
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The element type of the list. Nesting works the same way as in ASTGroupType.
   */
  private ASTTypeName valueType;

  /**
   * Constructs a ASTListType with the specified value type name
   */
  public ASTListType(ASTTypeName valueType)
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
    // The element type prints recursively, for example
    // ASTListType[valueType=ASTPageType[className=X]].
    return String.format("ASTListType[valueType=%s]", valueType);
  }
}
