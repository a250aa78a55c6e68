/*
 * Resolves a property's reference against one indexable group by looking up the referenced class
 * name in that group. Only embedded references ever yield content. A matching entity gives its
 * flat structure along with the entity mapping, and with no match the property's associated bag is
 * used when it is non-empty. Every other case gives EMPTY_REFERENCE.
 */
package com.lanritec.platform.indexer.internal.engine.model.reference;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.engine.model.reference.ReferenceResolver;
import com.lanritec.platform.indexer.engine.model.reference.ReferenceResolverFactory;
import com.lanritec.platform.indexer.engine.model.reference.ResolvedReference;

public class FlatReferenceResolver implements ReferenceResolver {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The factory binds each new resolver to the group it is given; that group is the only place
   * class names are looked up.
   */
  public static final ReferenceResolverFactory FACTORY = FlatReferenceResolver::new;

  private final IndexableGroup resolver;

  public FlatReferenceResolver(IndexableGroup resolver) {
    this.resolver = resolver;
  }

  @Override
  public ResolvedReference resolveReference(IndexableProperty property) {
    // Because orElse takes a value, selectDefaultReference is computed before the lookup result is
    // known, but its result is used only when no entity has the class name.
    return resolver.findByClassName(property.getReferencedClass().getClassName())
        .map(entity -> selectOriginalClassContent(entity, property))
        .orElse(selectDefaultReference(property));
  }

  private ResolvedReference selectOriginalClassContent(IndexableEntity entity, IndexableProperty property) {
    // A non-embedded reference is not expanded here, even when the group contains the referenced
    // entity.
    if (property.getReferencedClass().isEmbed()) {
      // even if the property bag is defined as nested, there is a "class mapping in", we consider this as "overriden flat"
      return ResolvedReference.withEntityMapping(entity, entity.getFlatStructure());
    }
    return ResolvedReference.EMPTY_REFERENCE;
  }

  /**
   * Example: an embedded reference whose bag has size 0 gives EMPTY_REFERENCE, while a bag of size
   * 3 gives a reference without an entity mapping.
   */
  private ResolvedReference selectDefaultReference(IndexableProperty property) {
    if (property.getReferencedClass().isEmbed()) {
      return property.getAssociatedBag()
          .filter(it -> it.size() > 0)
          .map(ResolvedReference::withoutEntityMapping)
          .orElse(ResolvedReference.EMPTY_REFERENCE);
    }
    return ResolvedReference.EMPTY_REFERENCE;
  }
}
