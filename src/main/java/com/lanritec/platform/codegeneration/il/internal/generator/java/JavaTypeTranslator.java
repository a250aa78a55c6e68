/*
 * Translates IL types into javaparser Type nodes for declarations in the generated Java, as a type
 * visitor whose entry point of dispatches to the matching visit method. Scalars become primitives,
 * String or BigDecimal, and records and collections become platform classes. Type variables are
 * translated through their bound. Most results are simple class names; platform records outside a
 * fixed set are written as fully qualified names.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java;

import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.PrimitiveType;
import com.github.javaparser.ast.type.Type;
import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.codegeneration.il.types.ExceptionThrowingTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILGroupType;
import com.lanritec.platform.codegeneration.il.types.ILListType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.ILTypeVariable;
import com.lanritec.platform.codegeneration.il.types.ILValueType;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILIteratorRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILParamRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;
import com.lanritec.platform.executionengine.runtime.PageIterator;

public class JavaTypeTranslator extends ExceptionThrowingTypeVisitor<Type> {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  @Override
  public Type visit(ILScalar scalar) {
    
    // DECIMAL and the three date/time scalars all become the simple name of the imported
    // BigDecimal class. This matches the BigDecimal getters JavaParserHelper emits for date
    // parameters without the date API. Any scalar not listed throws.
    switch (scalar) {
      case TEXT:
        return new ClassOrInterfaceType(String.class.getSimpleName());
      case INTEGER:
        return new PrimitiveType(PrimitiveType.Primitive.INT);
      case TRUEFALSE:
        return new PrimitiveType(PrimitiveType.Primitive.BOOLEAN);
      case DECIMAL:
      case DATE:
      case TIMEOFDAY:
      case DATETIME:
        return new ClassOrInterfaceType(BigDecimal.class.getSimpleName());
      case DOUBLE:
        return new PrimitiveType(PrimitiveType.Primitive.DOUBLE);
        
      default:
        throw new UnsupportedOperationException("Not yet handling scalar type " + scalar);
    }
  }

  @Override
  public Type visit(ILPageRecordType pageRecordType) {
    return new ClassOrInterfaceType(ClipboardPage.class.getSimpleName());
  }
  @Override
  public Type visit(ILParamRecordType paramRecordType) {
    return new ClassOrInterfaceType(ParameterPage.class.getSimpleName());
  }
  
  @Override
  public Type visit(ILTypeVariable typeVariable) {
    // A type variable is translated as its bound, recursively, so a variable bounded by TEXT
    // becomes String.
    return typeVariable.getBound().accept(this);
  }

  @Override
  public Type visit(ILCellRecordType cellRecordType) {
    return new ClassOrInterfaceType(ClipboardProperty.class.getSimpleName());
  }

  @Override
  public Type visit(ILPlatformRecordType platformRecordType) {
    // Only these five platform records use their simple class name. Any other platform record uses
    // getName, the binary class name, for example java.util.Date for a record wrapping Date.
    if(platformRecordType == PlatformRecords.PUBLIC_API || platformRecordType == PlatformRecords.PEGA_API || 
        platformRecordType == PlatformRecords.CLIPBOARDPAGE || platformRecordType == PlatformRecords.PARAMETERPAGE || 
        platformRecordType == PlatformRecords.RUNTIME) {
      return new ClassOrInterfaceType(platformRecordType.getPlatformType().getSimpleName());
    }
    return new ClassOrInterfaceType(platformRecordType.getPlatformType().getName());
  }
  public Type of(ILType type) {
    return type.accept(this);
  }

  @Override
  public Type visit(ILListType listRecordType) {
    // Lists and groups both map to ClipboardProperty, the same type as a cell record, so their
    // declarations look alike.
    return new ClassOrInterfaceType(ClipboardProperty.class.getSimpleName());
  }

  @Override
  public Type visit(ILGroupType groupRecordType) {
    return new ClassOrInterfaceType(ClipboardProperty.class.getSimpleName());
  }

  @Override
  public Type visit(ILValueType valueType) {
    // VALUE is declared as Object, matching the getObject read that JavaParserHelper emits for
    // value-typed parameters.
    return new ClassOrInterfaceType(Object.class.getSimpleName());
  }

  @Override
  public Type visit(ILIteratorRecordType iterType) {
    return new ClassOrInterfaceType(PageIterator.class.getSimpleName());
  }


}
