/*
 * Resolves a report filter clipboard page in two phases. A fresh ReferenceInReportFilterResolver
 * resolves references first and hands back a LiteralsResolver, which then resolves the literals.
 */
package com.lanritec.platform.pegasearch.searcher.internal.resolve;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.FilterValueReferenceResolverAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.pegasearch.searcher.internal.facade.PublicToolsFacade;

import javax.inject.Inject;

public class FilterValueReferenceResolver implements FilterValueReferenceResolverAPI {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * A LiteralsResolver whose resolveLiterals has no effect when called.
     */
    static final LiteralsResolver NO_LITERALS_FOR_RESOLVER = () -> {};
    private final PublicToolsFacade toolsFacade;
    private final CapabilityChecker capabilityChecker;

    @Inject
    public FilterValueReferenceResolver(PublicToolsFacade toolsFacade, CapabilityChecker capabilityChecker){
        this.toolsFacade = toolsFacade;
        this.capabilityChecker = capabilityChecker;
    }

    @Override
    public void resolve(ClipboardPage filter) {
        // The order is fixed because the literal step is the object returned by the reference
        // step, so it cannot run first.
        resolveReference(filter)
                .resolveLiterals();
    }

    private LiteralsResolver resolveReference(ClipboardPage reportFilter) {
        return new ReferenceInReportFilterResolver(reportFilter, toolsFacade, capabilityChecker).resolve();
    }

}
