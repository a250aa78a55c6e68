/*
 * Routes copy requests to an archival strategy chosen by type. A type name is turned into an
 * ArchivalType constant and handed to the injected ArchivalStrategyProvider, whose strategy then
 * does the archiving.
 */
package com.lanritec.platform.datastoreexecutor.copier.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.datastore.model.DataArchivalBatch;
import com.lanritec.platform.datastoreexecutor.copier.DataCopier;
import com.lanritec.platform.datastoreexecutor.copier.internal.model.ArchivalType;

public class DataCopierImpl implements DataCopier {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private ArchivalStrategyProvider strategyProvider;

    @Inject
    public DataCopierImpl(ArchivalStrategyProvider strategyProvider) {
        this.strategyProvider = strategyProvider;
    }

    @Override
    public void doCopy(String archivalType) {
        // ArchivalType.valueOf needs the exact constant name; any other text throws
        // IllegalArgumentException, and null throws NullPointerException.
        ArchivalStrategy archivalStrategy = strategyProvider.getArchivalStrategy(ArchivalType.valueOf(archivalType));
        archivalStrategy.doArchive();
    }

    @Override
    public void doCopy(DataArchivalBatch archivalBatch, String batchNumber) {
        // Batch copies use the CASE strategy whatever the batch holds.
        ArchivalStrategy archivalStrategy = strategyProvider.getArchivalStrategy(ArchivalType.CASE);
        archivalStrategy.doArchive(archivalBatch, batchNumber);
    }
}
