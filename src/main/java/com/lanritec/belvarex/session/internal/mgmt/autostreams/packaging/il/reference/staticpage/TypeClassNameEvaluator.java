/*
 * Returns the page class name of a page record type, which the reference visitor uses as the class
 * part of a static page identifier; every other type gets the inherited empty result.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.staticpage;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.internal.EmptyILTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;

public class TypeClassNameEvaluator extends EmptyILTypeVisitor<String>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public String visit(ILPageRecordType pageRecordType)
  {
    return pageRecordType.getPageClass().getClassName();
  }
}
