package com.lanritec.platform.codegeneration.ast.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.types.visitors.ASTTypeNameVisitor;

/**
 *
 * Represents a page type.
 *
 */
public class ASTPageType extends ASTTypeName
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String className;

  /**
   * Constructs a ASTPageType with the specified class name.
   * @param className
   */
  @JsonCreator
  public ASTPageType(
      @JsonProperty("className") String className)
  {
    this.className = className;
  }

  public String getClassName()
  {
    return className;
  }

  /**
   * Invokes the appropriate visit method on visitor.
   * @param visitor the visitor for specific node
   */
  @Override
  public <V> V accept(ASTTypeNameVisitor<V> visitor)
  {
    return visitor.visit(this);
  }

  @Override
  public String toString()
  {
    return String.format("ASTPageType[className=%s]", className);
  }

  /**
   * Equality and hashing use only className, so two page types of the same class count as the same
   * key in hash collections.
   */
  @Override
  public boolean equals(Object o)
  {
    if (o == this)
      return true;
    if (!(o instanceof ASTPageType))
      return false;

    ASTPageType pageType = (ASTPageType)o;
    // A null className on the other instance throws NullPointerException here.
    return pageType.getClassName().equals(this.className);
  }

  @Override
  public int hashCode()
  {
    // Throws NullPointerException when className is null. This must stay consistent with equals,
    // which compares only className.
    return this.className.hashCode();
  }
}
