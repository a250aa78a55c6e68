/*
 * Maps page identifiers to page pairs, exposes the whole map for export, and can release its
 * state.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.staticpage;

import java.util.Map;

public interface PagePairProvider
{
  PagePair getPagePair(InsID insID);

  Map<InsID, PagePair> getStaticPagesMap();

  void cleanup();
}
