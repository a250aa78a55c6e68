/*
 * Turns a page directory node into a new, uninitialised page identifier; every other kind of node
 * gets the inherited empty result, which the reference visitor checks for null.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.staticpage;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.EmptyILVisitor;
import com.lanritec.platform.codegeneration.il.nodes.ILPageDirectory;

public class PageResolutionVisitor extends EmptyILVisitor<InsID>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public PageResolutionVisitor()
  {
  }

  public InsID visit(ILPageDirectory node)
  {
    // A fresh instance on each visit is needed because the reference visitor calls init on it with
    // a class name and a field name.
    return new InsID();
  }
}
