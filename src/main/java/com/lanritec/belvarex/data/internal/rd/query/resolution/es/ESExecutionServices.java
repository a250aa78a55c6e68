/*
 * Bundles the collaborators that ESExecutable uses while running a query: the modules bridge
 * supplier, the results page resolver, and the mapping, prepared value and paging updaters. The
 * constructor builds one instance of each and binds the page resolver to the given thread. Each
 * getter returns that same instance on every call.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.PreparedValuesUpdater;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ResultsPageResolver;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.modules.ModulesBridge;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

class ESExecutionServices {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Supplier<ModulesBridge> moduleBridgeSupplier;
    private final Function<ReportContent, ClipboardPage> pageResolver;
    private final ESMappingsUpdater mappingsUpdater;
    private final PreparedValuesUpdater preparedValuesUpdater;
    private final ESPagingUpdater esPagingUpdater;

    /**
     * A null thread or supplier fails at construction rather than when the query runs.
     */
    ESExecutionServices(PRThread thread, Supplier<ModulesBridge> moduleBridgeSupplier) {
        this.moduleBridgeSupplier = Objects.requireNonNull(moduleBridgeSupplier);
        // The page resolver is tied to this thread, so a bundle belongs to the thread it was built
        // for.
        this.pageResolver = new ResultsPageResolver(Objects.requireNonNull(thread));
        this.mappingsUpdater = new ESMappingsUpdater();
        this.preparedValuesUpdater = new PreparedValuesUpdater();
        this.esPagingUpdater = new ESPagingUpdater();
    }

    Supplier<ModulesBridge> getModuleBridgeSupplier() {
        return moduleBridgeSupplier;
    }

    Function<ReportContent, ClipboardPage> getPageResolver() {
        return pageResolver;
    }

    ESMappingsUpdater getMappingsUpdater() {
        return mappingsUpdater;
    }

    PreparedValuesUpdater getPreparedValuesUpdater() {
        return preparedValuesUpdater;
    }

    ESPagingUpdater getPagingUpdater() {
        return esPagingUpdater;
    }
}
