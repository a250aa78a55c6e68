/*
 * Fallback visitor that throws UnresolvableReferenceException for every resolver kind, so a
 * subclass must override each visit method it expects to be reached.
 */
package com.lanritec.platform.codegeneration.il.nodes.references;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Default visitor for ILReferenceResolver Throws ILRuntimeException.
 *
 */
public class ExceptionThrowingReferenceResolverVisitor<T> extends DefaultActionReferenceResolverVisitor<T>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  protected T handle(ILReferenceResolver resolver)
  {
    throw new UnresolvableReferenceException(resolver);
  }
}
