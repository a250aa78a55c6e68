/*
 * Reads the value of an IL constant node as a string; every other kind of node gets the inherited
 * empty visitor result.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.EmptyILVisitor;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;

public class ConstantILEvaluator extends EmptyILVisitor<String>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public String visit(ILConstant constant)
  {
    // A non-string constant, such as a number, comes back in its toString form.
    return constant.getValue().toString();
  }
}
