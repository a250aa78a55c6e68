package com.lanritec.platform.codegeneration.ast.types;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ASTTypeNameResolver;
import com.lanritec.platform.codegeneration.ast.ParserException;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTNode;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTScalarTypeBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;
import com.lanritec.platform.codegeneration.ast.types.visitors.ASTTypeNameVisitor;
import com.lanritec.platform.codegeneration.il.types.ILScalar;

/**
 * A node that represents a datatype. It is analogous to
 * {@link com.lanritec.platform.codegeneration.il.types.ILType}.
 * 
 */
@JsonTypeInfo(  
    use = JsonTypeInfo.Id.CUSTOM,  
    include = JsonTypeInfo.As.PROPERTY,  
    property = "@nodekind")
@JsonTypeIdResolver(ASTTypeNameResolver.class)  
public class ASTTypeName implements ASTNode
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /** UNKNOWN type represents a type whose name is unknown. */
  public static final ASTTypeName UNKNOWN = new ASTTypeName();

  @Override
  public ValueLocation getValueLocation()
  {
    // Type names carry no source location, so this is always null.
    return null;
  }

  /**
   * Accept method; not supported on the base type name.
   * 
   * @return status
   */
  public <T> T accept(ASTTypeNameVisitor<T> visitor)
  {
    // Subclasses override this. Calling it on UNKNOWN or a plain ASTTypeName throws.
    throw new UnsupportedOperationException("Visitor not yet implemented.");
  }

  @Override
  public <V> V accept(DefaultActionASTNodeVisitor<V> visitor)
  {
    return visitor.visit(this);
  }

  /**
   * Make a new {@link ASTTypeName} instance that knows its type based on the string passed.
   *
   * @return the typeName; throws {@link ParserException} for an unsupported type
   */
  public static ASTTypeName typeOf(String paramType)
  {
    // Matching ignores case, so "Text" and "text" both resolve to TEXT. A null paramType throws
    // NullPointerException before any case is tested.
    switch (paramType.toUpperCase())
    {
      // STRING and TEXT are aliases for the same scalar, and BOOLEAN and TRUEFALSE are aliases
      // below.
      case "STRING":
      case "TEXT":
        return ASTScalarTypeBuilder.scalarType(ILScalar.TEXT);

      case "INTEGER":
        return ASTScalarTypeBuilder.scalarType(ILScalar.INTEGER);

      case "BOOLEAN":
      case "TRUEFALSE":
        return ASTScalarTypeBuilder.scalarType(ILScalar.TRUEFALSE);

      case "DOUBLE":
        return ASTScalarTypeBuilder.scalarType(ILScalar.DOUBLE);

      case "DECIMAL":
        return ASTScalarTypeBuilder.scalarType(ILScalar.DECIMAL);

      case "DATE":
        return ASTScalarTypeBuilder.scalarType(ILScalar.DATE);

      case "DATETIME":
        return ASTScalarTypeBuilder.scalarType(ILScalar.DATETIME);

      case "TIMEOFDAY":
        return ASTScalarTypeBuilder.scalarType(ILScalar.TIMEOFDAY);

      case "PAGE":
        // Each call returns a new instance. The stored paramType keeps the original casing.
        return new ASTParameterPageType(paramType);

      case "VALUE":
        // Return untyped TypeName Node to represent input parameter type as Object. As java dynamic typing will reconcilate all events at runtime.
        return new ASTValueType();
        
      default:
        // Any name that matches no case, including an empty string, fails here instead of falling
        // back to UNKNOWN.
        throw new ParserException("Unsupported parameter type, parameterType = " + paramType);
    }

  }

}
