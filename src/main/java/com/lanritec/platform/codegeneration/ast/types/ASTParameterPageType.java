package com.lanritec.platform.codegeneration.ast.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.types.visitors.ASTTypeNameVisitor;

/**
 * 
 * Represents a parameter page type
 *
 */
public class ASTParameterPageType extends ASTTypeName
{
  /**
   * ASTParameterPageType overrides neither equals nor hashCode, so two instances with the same
   * paramType compare by identity.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /** Parameter Type of the Parameter page */
  private String paramType;

  /**
   * Constructs a ASTParameterPageType with the specified parameter type.
   */
  public ASTParameterPageType(@JsonProperty("paramType") String paramType)
  {
    // typeOf passes the caller's original spelling here, for example "page" or "Page", not the
    // upper-cased form.
    this.paramType = paramType;
  }

  public String getParamType()
  {
    return paramType;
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
    return String.format("ASTParameterPageType[paramType=%s]", paramType);
  }

}
