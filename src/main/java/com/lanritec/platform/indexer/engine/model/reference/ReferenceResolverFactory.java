package com.lanritec.platform.indexer.engine.model.reference;

import com.lanritec.platform.indexer.engine.model.IndexableGroup;

/**
 * A fresh resolver is built per parent group, so resolution is scoped to the references inside
 * that group.
 */
@FunctionalInterface
public interface ReferenceResolverFactory {

  /**
   * Creates a new reference resolver for the indicated group.
   * @param parentGroup the group in which the references are present.
   * @return a new reference resolver
   */
  ReferenceResolver create(IndexableGroup parentGroup);

}
