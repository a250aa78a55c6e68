/*
 * Wraps an IL expression in an ILFieldRemove node, choosing the wrapped form by the expression's
 * type and node kind. Scalar-typed expressions are cast to ILConstant and wrapped at once.
 * Everything else goes through FieldRemoveVisitor, which wraps field addresses, field accesses and
 * function calls as they are, and strips type conversions to reach their source. Any other node
 * kind gets the inherited ExceptionThrowingNodeVisitor handling.
 */
package com.lanritec.platform.codegeneration.il.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ExceptionThrowingNodeVisitor;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAddress;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldRemove;
import com.lanritec.platform.codegeneration.il.nodes.ILFunctionCall;
import com.lanritec.platform.codegeneration.il.nodes.ILTypeConvert;
import com.lanritec.platform.codegeneration.il.types.ILScalar;

public class ILFieldRemoveBuilder
{
  public static final String COPYRIGHT = "Copyright (c) 2019  Example Vendor";
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private ILFieldRemoveBuilder()
  {
  }

  public static ILFieldRemove fieldRemove(ILExpression expression)
  {
    if (expression.getType() instanceof ILScalar)
    {
      // The cast requires that every ILScalar-typed expression reaching here is an ILConstant; any
      // other scalar-typed node fails with ClassCastException.
      return new ILFieldRemove((ILConstant)expression);
    }
    return expression.accept(new FieldRemoveVisitor());
  }

  private static class FieldRemoveVisitor extends ExceptionThrowingNodeVisitor<ILFieldRemove> {

    @Override
    public ILFieldRemove visit(ILFieldAddress fieldAddress)
    {
      return new ILFieldRemove(fieldAddress);
    }

    @Override
    public ILFieldRemove visit(ILFieldAccess fieldAccess)
    {
      return new ILFieldRemove(fieldAccess);
    }

    @Override
    public ILFieldRemove visit(ILTypeConvert ilTypeConvert)
    {
      // A fresh visitor recurses into the source, so nested conversions are peeled one layer per
      // call and the conversion itself is left out of the result.
      return ilTypeConvert.getSource().accept(new FieldRemoveVisitor());
    }

    @Override
    public ILFieldRemove visit(ILFunctionCall functionCall)
    {
      return new ILFieldRemove(functionCall);
    }
  }

}
