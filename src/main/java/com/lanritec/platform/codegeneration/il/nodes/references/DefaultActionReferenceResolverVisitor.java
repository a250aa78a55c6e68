/*
 * Base visitor that sends every resolver kind to the single handle method, so a subclass overrides
 * only the visit methods it cares about and shares one fallback for the rest. Each visit method
 * passes its argument, upcast to ILReferenceResolver, to handle and returns its result.
 */
package com.lanritec.platform.codegeneration.il.nodes.references;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Default visitor for ILReferenceResolver Returns T.
 *
 */
public abstract class DefaultActionReferenceResolverVisitor<T> implements ReferenceResolverVisitor<T>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Receives the resolver from any visit method a subclass has not overridden; its return value
   * becomes that visit's result.
   */
  protected abstract T handle(ILReferenceResolver resolver);

  @Override
  public T visit(KeywordReferenceResolver keywordReference)
  {
    return handle(keywordReference);
  }

  @Override
  public T visit(LegacyReferenceResolver legacyExpressionReference)
  {
    return handle(legacyExpressionReference);
  }

  @Override
  public <E extends Enum<E>> T visit(PlatformEnumReferenceResolver<E> platformEnumReference)
  {
    return handle(platformEnumReference);
  }

  @Override
  public T visit(PlatformFieldReferenceResolver platformFieldReference)
  {
    return handle(platformFieldReference);
  }

  @Override
  public T visit(LegacyActivityLocalResolver legacyActivityLocal)
  {
    return handle(legacyActivityLocal);
  }

  @Override
  public T visit(RuleReferenceResolver ruleReferenceResolver) {
    return handle(ruleReferenceResolver);
  }
}
