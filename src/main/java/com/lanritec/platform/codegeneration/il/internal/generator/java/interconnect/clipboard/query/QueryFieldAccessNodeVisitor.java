/*
 * Turns an IL field access into one link of a generated query chain: a call on the given parent
 * scope. The call's name depends on the accessed type and, for indexed access, also on the
 * collection kind. The property name, produced by the delegate generator, is always the first
 * argument. An indexed access with a constant selector adds that constant as the second argument.
 * Type combinations not handled here fall back to the inherited ExceptionThrowingTypeVisitor
 * behaviour.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.clipboard.query;

import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ExceptionThrowingNodeVisitor;
import com.lanritec.platform.codegeneration.il.internal.IndexedPropertyAccess;
import com.lanritec.platform.codegeneration.il.internal.generator.java.JavaCodeGenerator;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.types.ExceptionThrowingTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILGroupType;
import com.lanritec.platform.codegeneration.il.types.ILListType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;

public class QueryFieldAccessNodeVisitor extends ExceptionThrowingNodeVisitor<MethodCallExpr> {
  @SuppressWarnings("unused")
  private static final String VERSION =
      ModuleVersion.register("$Id:$");

  private final JavaCodeGenerator delegate;

  /**
   * The receiver of every call this visitor builds; it is set once, in the constructor.
   */
  private MethodCallExpr parentScope;

  public QueryFieldAccessNodeVisitor(JavaCodeGenerator delegate, MethodCallExpr parentScope) {
    this.delegate = delegate;
    this.parentScope = parentScope;
  }

  @Override
  public MethodCallExpr visit(ILFieldAccess fieldAccess) {
    NodeList<Expression> args = new NodeList<>();
    MethodCallExpr methodCall = new MethodCallExpr();
    methodCall.setScope(parentScope);

    // The name is itself an IL node, so it is translated by the delegate rather than used as a
    // plain string.
    Expression propertyName = (Expression) fieldAccess.getName().accept(delegate);
    args.add(propertyName);

    // Indexed accesses are checked first because their method name depends on the collection type
    // as well as the element type.
    if (fieldAccess instanceof IndexedPropertyAccess) {
      methodCall.setName(handleIndexedPropertyAccess((IndexedPropertyAccess) fieldAccess, args));
    }
    else {
      // For a non-indexed access, a page yields page(name), and a scalar or a cell record yields
      // scalarProperty(name).
      methodCall.setName(fieldAccess.getType().accept(new ExceptionThrowingTypeVisitor<String>() {
        @Override
        public String visit(ILPageRecordType pageRecordType) {
          return "page";
        }

        @Override
        public String visit(ILScalar scalar) {
          return "scalarProperty";
        }

        @Override
        public String visit(ILCellRecordType cellRecordType) {
          return "scalarProperty";
        }
      }));
    }

    // Arguments are set last because handleIndexedPropertyAccess may have appended the selector to
    // args.
    methodCall.setArguments(args);
    return methodCall;
  }

  /**
   * Picks scalarGroup, pageGroup, scalarList or pageList from the collection type (group or list)
   * and the element type (scalar or page). For example, a list of pages indexed by a constant
   * gives parentScope.pageList(name, selector). With a non-constant selector, the call receives
   * only the name.
   */
  private String handleIndexedPropertyAccess(IndexedPropertyAccess fieldAccess, NodeList<Expression> args) {
    ILExpression selector = fieldAccess.getSelector();
    if (selector instanceof ILConstant) {
      args.add((Expression) selector.accept(delegate));
    }

    return fieldAccess.getCollectionType().accept(new ExceptionThrowingTypeVisitor<String>() {
      @Override
      public String visit(ILGroupType groupRecordType) {
        return fieldAccess.getType().accept(new ExceptionThrowingTypeVisitor<String>() {
          @Override
          public String visit(ILScalar scalar) {
            return "scalarGroup";
          }

          @Override
          public String visit(ILPageRecordType pageRecordType) {
            return "pageGroup";
          }
        });
      }

      @Override
      public String visit(ILListType listRecordType) {
        return fieldAccess.getType().accept(new ExceptionThrowingTypeVisitor<String>() {
          @Override
          public String visit(ILScalar scalar) {
            return "scalarList";
          }

          @Override
          public String visit(ILPageRecordType pageRecordType) {
            return "pageList";
          }
        });
      }
    });
  }
}
