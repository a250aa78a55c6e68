package com.lanritec.platform.pegasearch.internal;

import com.lanritec.belvarex.priv.search.nextgen.IndexRequestContent;

/**
 * An interface to create various index mappings
 *
 */
public interface IndexBuilder {

  static final String VERSION = "$Id:$";

  /**
   * Creates the standard index mapping
   *
   * @return request index builder
   */
  IndexRequestContent createIndexBuilder();

  /**
   * storeAllProps controls whether dynamic string fields are stored and given raw subfields.
   */
  IndexRequestContent createTypedIndexBuilder(final boolean storeAllProps);

  String getIndexName();
}
