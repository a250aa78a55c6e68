/*
 * Package-private resolver created for one report filter page, together with a tools facade and a
 * capability checker; its resolve method is typed to hand back a LiteralsResolver for the filter's
 * values.
 */
package com.lanritec.platform.pegasearch.searcher.internal.resolve;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.pegasearch.searcher.internal.facade.PublicToolsFacade;

/**
 * Resolves the property references in the values of a report filter.
 */
class ReferenceInReportFilterResolver {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  ReferenceInReportFilterResolver(ClipboardPage reportFilter, PublicToolsFacade toolsFacade, CapabilityChecker capabilityChecker) {
  }

  LiteralsResolver resolve() {
    throw new UnsupportedOperationException("ReferenceInReportFilterResolver.resolve: not shipped");
  }
}
