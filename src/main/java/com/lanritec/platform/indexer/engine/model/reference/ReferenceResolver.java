package com.lanritec.platform.indexer.engine.model.reference;

import com.lanritec.platform.indexer.engine.model.IndexableProperty;

/**
 * Turns a property holding a reference into its resolved form.
 */
public interface ReferenceResolver {

  /**
   * Attempts to resolve a reference and returns an instance of ResolvedReference.
   * Always returns a non-null value.
   * Assumes input is valid and does not handle in case of null inputs.
   */
  ResolvedReference resolveReference(IndexableProperty property);

}
