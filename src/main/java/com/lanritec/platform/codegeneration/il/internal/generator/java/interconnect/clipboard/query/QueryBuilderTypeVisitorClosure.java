/*
 * Maps a list's element type to the name of the method that builds its query in the generated
 * query chain. The name is returned as a string for the caller to emit.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.clipboard.query;

import com.lanritec.platform.codegeneration.il.types.ExceptionThrowingTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;

/**
 * The build method of the query chain for a list, chosen by the list's element type: a page list
 * or a scalar list query. Other element types are not supported and throw.
 */
class QueryBuilderTypeVisitorClosure extends ExceptionThrowingTypeVisitor<String> {

  QueryBuilderTypeVisitorClosure(QueryBuilderTypeVisitor outer) {
  }

  @Override
  public String visit(ILPageRecordType pageRecordType) {
    // Because this is returned as a method name, it must match the builder method that the
    // generated code calls.
    return "buildPageListQuery";
  }

  @Override
  public String visit(ILScalar scalar) {
    return "buildScalarListQuery";
  }
}
