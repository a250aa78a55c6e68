/*
 * Maps an IL value type to the name of the QueryBuilder method that builds a query for it. It also
 * maps a generated call back to the query type that the call returns. Page records, scalars and
 * cell records map directly, lists defer to their element type, and the date platform record is
 * the only platform record accepted. The visitor has no instance fields, so one shared instance is
 * exposed.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.clipboard.query;

import com.github.javaparser.ast.expr.MethodCallExpr;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.clipboard.query.QueryBuilder;
import com.lanritec.platform.codegeneration.il.types.ExceptionThrowingTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILListType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

public class QueryBuilderTypeVisitor extends ExceptionThrowingTypeVisitor<String> {
  @SuppressWarnings("unused")
  private static final String VERSION =
      ModuleVersion.register("$Id:$");

  private static final Class queryBuilderApi = QueryBuilder.class;

  public static final QueryBuilderTypeVisitor BUILD_METHOD_TYPE_VISITOR = new QueryBuilderTypeVisitor();

  private QueryBuilderTypeVisitor() {
  }

  @Override
  public String visit(ILPageRecordType pageRecordType) {
    return "buildPageQuery";
  }

  @Override
  public String visit(ILScalar scalar) {
    return "buildScalarValueQuery";
  }

  @Override
  public String visit(ILListType listRecordType) {

    // The element type decides the name, through a QueryBuilderTypeVisitorClosure that wraps this
    // visitor.
    return listRecordType.getValueType().accept(new QueryBuilderTypeVisitorClosure(this));
  }

  @Override
  public String visit(ILCellRecordType cellRecordType) {
    return "buildPropertyQuery";
  }

  @Override
  public String visit(ILPlatformRecordType platformRecordType) {

    // A date is built as a scalar-value query; any other platform record throws
    // IllegalStateException.
    if (PlatformRecords.DATE_RECORD.equals(platformRecordType)) {
      return "buildScalarValueQuery";
    }
    throw new IllegalStateException();
  }

  /**
   * Finds the public QueryBuilder method with the call's name. getMethod with no parameter types
   * matches only a no-argument method; otherwise it throws PRRuntimeException. The method's return
   * type is then mapped through QueryFieldInfo.lookup, which returns null for a class it does not
   * register.
   */
  public static QueryFieldInfo getFieldInfoForExpr(MethodCallExpr expression) {
    try {
      return QueryFieldInfo.lookup(queryBuilderApi.getMethod(expression.getName().toString()).getReturnType());
    }
    catch(NoSuchMethodException ex) {
      throw new PRRuntimeException("Unsupported " + queryBuilderApi.getSimpleName() + " API: " + expression.getName());
    }
  }

}
