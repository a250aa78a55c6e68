/*
 * IL statement node for a return, holding the returned expression exactly as given, with no null
 * check. accept dispatches to the ILVisitor overload for ILReturn.
 */
package com.lanritec.platform.codegeneration.il.nodes.references;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILStatement;

public class ILReturn implements ILStatement
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private ILExpression expr;

  public ILReturn(ILExpression expr)
  {
    this.expr = expr;
  }

  @Override
  public <T> T accept(ILVisitor<T> visitor)
  {
    return visitor.visit(this);
  }

  public ILExpression getExpr()
  {
    return expr;
  }

  @Override
  public String toString()
  {
    // String.format prints "null" when the constructor was given null.
    return String.format("ILReturn[expr=%s]", this.expr);
  }
}
