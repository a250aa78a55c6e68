/*
 * Converts an argument expression to a parameter's IL type when building function calls. The
 * static entry point returns the expression unchanged when the types are already equal. Otherwise
 * a private instance holding that expression dispatches on the target type through the visitor. A
 * null literal is converted directly, scalars and page records get a plain conversion, and cell
 * records accept only cell or collection-typed sources. Target types not overridden here go to the
 * base visitor.
 */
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
 * Wraps an expression in a type conversion to a target type when its own type differs from
 * that target.
 */
public class JavaOnlyTypePromoter extends ExceptionThrowingTypeVisitor<ILExpression> {

  /**
   * The expression being promoted; each promotion creates a new instance, so this never changes.
   */
  private final ILExpression source;

  public static ILExpression promoteAlongJavaDimension(final ILExpression source,
      final ILType javaOnlyTypeCode) {
    if (!source.getType().equals(javaOnlyTypeCode)) {
      return new JavaOnlyTypePromoter(source).promoteTo(javaOnlyTypeCode);
    }
    return source;
  }

  public ILExpression promoteTo(ILType input) {
    // A null literal is wrapped for any target type without visiting it, so a null passed to a
    // cell parameter never reaches the cell-record rules.
    if (source instanceof ILNullValue) {
      return new ILTypeConvert(input, source, new ILExpression.CompilerHints[0]);
    }
    return input.accept(this);
  }

  private JavaOnlyTypePromoter(final ILExpression source) {
    super();
    this.source = source;
  }

  // Scalar types

  @Override
  public ILExpression visit(ILScalar scalar) {
    // The source is first passed through unwrapSingleTypeConvert, and the result is wrapped in a
    // conversion to the scalar type.
    return new ILTypeConvert(scalar, TransformerHelper.unwrapSingleTypeConvert(source),
        new ILExpression.CompilerHints[0]);
  }

  // Records

  @Override
  public ILExpression visit(ILPageRecordType pageRecordType) {
    return new ILTypeConvert(pageRecordType, source, new ILExpression.CompilerHints[0]);
  }

  @Override
  public ILExpression visit(ILCellRecordType cellRecordType) {
    // If the value is already a cell, convert that expression directly.
    final ILType sourceType = source.getType();
    if (sourceType instanceof ILCellRecordType) {
      return new ILTypeConvert(cellRecordType, source, new ILExpression.CompilerHints[0]);
    }
    // A collection-typed source must unwrap to a field access, otherwise the cast fails; its field
    // address, not its value, is converted to the cell type.
    if ((sourceType instanceof ILCollectionType)) {
      // collection field access: convert the address of the accessed field
      return new ILTypeConvert(cellRecordType, new ILFieldAddress(
          (ILFieldAccess) TransformerHelper.unwrapSingleTypeConvert(source)),
          new ILExpression.CompilerHints[0]);
    }
    // Any other source type cannot become a cell and is rejected.
    throw new UnsupportedOperationException("Unexpected collapse of " + source.getType()
        + " to property");
  }

}
