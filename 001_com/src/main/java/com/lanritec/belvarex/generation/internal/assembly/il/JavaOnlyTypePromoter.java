package com.lanritec.belvarex.generation.internal.assembly.il;

import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAddress;
import com.lanritec.platform.codegeneration.il.nodes.ILNullValue;
import com.lanritec.platform.codegeneration.il.nodes.ILTypeConvert;
import com.lanritec.platform.codegeneration.il.types.ExceptionThrowingTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILCollectionType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;

/**
 * 
 * Bridges across a couple of type code worlds.
 * 
 * If the Java type presented by the source expression is different to the java type presented by the target type code,
 * then this will promote the source up to the java type presented by the target.
 *
 */
public class JavaOnlyTypePromoter extends ExceptionThrowingTypeVisitor<ILExpression>
{
  /**
   * 
   * Given a Java source type, and a target Java type code, produces an IL expression that is accurately 'promoted' as
   * per the Java source type.
   * 
   * @throws UnsupportedOperationException if the promotion isn't defined.
   */
  public static ILExpression promoteAlongJavaDimension(ILExpression source, ILType javaOnlyTypeCode)
  {
    // no promotion needed when the types already match
    if (source.getType().equals(javaOnlyTypeCode))
    {
      // Equal types return the same expression object with no convert node.
      return source;
    }

    return new JavaOnlyTypePromoter(source).promoteTo(javaOnlyTypeCode);
  }

  /**
   * Null literals are always wrapped in a convert to the target type, whatever that type is, since
   * no visitor case applies to them.
   */
  public ILExpression promoteTo(ILType input)
  {
    // special case to disregard nulls.
    if (source instanceof ILNullValue)
    {
      return new ILTypeConvert(input, source);
    }

    ILExpression result = input.accept(this);
    return result;
  }

  private final ILExpression source;

  private JavaOnlyTypePromoter(ILExpression source)
  {
    this.source = source;
  }

  @Override
  public ILExpression visit(ILScalar scalar)
  {
    // Strips one existing convert around the source so scalar promotion does not stack
    // conversions.
    return new ILTypeConvert(scalar, TransformerHelper.unwrapSingleTypeConvert(source));
  }

  @Override
  public ILExpression visit(ILPageRecordType pageRecordType)
  {
    return new ILTypeConvert(pageRecordType, source);
  }

  @Override
  public ILExpression visit(ILCellRecordType cellRecordType)
  {
    final ILType sourceType = source.getType();
    if (sourceType instanceof ILCellRecordType)
    {
      return new ILTypeConvert(cellRecordType, source);
    }
    else if (sourceType instanceof ILCollectionType)
    {
      // A collection-typed source must be a field access, which is addressed as a property before
      // the convert; any other source kind fails the cast.
      return new ILTypeConvert(cellRecordType, new ILFieldAddress((ILFieldAccess)TransformerHelper.unwrapSingleTypeConvert(source)));
    }
    else
    {
      // Only cell or collection sources can become a property type.
      throw new UnsupportedOperationException("Unexpected collapse of " + source.getType() + " to property");
    }
  }

}
