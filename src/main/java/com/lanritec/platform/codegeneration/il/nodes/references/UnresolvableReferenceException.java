/*
 * Runtime error thrown by ExceptionThrowingReferenceResolverVisitor. The message ends with the
 * resolver's toString, for example "Unable to resolve reference PARAM_PAGE".
 */
package com.lanritec.platform.codegeneration.il.nodes.references;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ILRuntimeException;

public class UnresolvableReferenceException extends ILRuntimeException
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final long serialVersionUID = 1L;

  public UnresolvableReferenceException(ILReferenceResolver resolver) {
    super("Unable to resolve reference " + resolver);
  }
}
