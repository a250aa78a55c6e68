/*
 * Resolves every reference from the property's own associated bag, with no lookup in any group, so
 * the result depends only on the property.
 */
package com.lanritec.platform.indexer.internal.engine.model.reference;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.engine.model.reference.ReferenceResolver;
import com.lanritec.platform.indexer.engine.model.reference.ReferenceResolverFactory;
import com.lanritec.platform.indexer.engine.model.reference.ResolvedReference;

/**
 * Resolver for nested references, it does NOT use any "target" indexable group!
 */
public class NestedReferenceResolver implements ReferenceResolver {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The group argument is discarded, so every resolver built by this factory behaves identically.
   */
  public static final ReferenceResolverFactory FACTORY = group -> new NestedReferenceResolver();

  @Override
  public ResolvedReference resolveReference(IndexableProperty indexableProperty) {
    // An absent bag and a bag of size 0 both give EMPTY_REFERENCE; any other bag becomes a
    // reference without an entity mapping.
    return indexableProperty.getAssociatedBag()
        .filter(it -> it.size() > 0)
        .map(ResolvedReference::withoutEntityMapping)
        .orElse(ResolvedReference.EMPTY_REFERENCE);
  }
}
