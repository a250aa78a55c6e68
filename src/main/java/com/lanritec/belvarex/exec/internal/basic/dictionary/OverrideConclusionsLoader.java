/*
 * Loads override conclusions through batchLoadConclusionsWithNameFilter, with the name filter "%"
 * and the flag false, under the type ID that OverriddenBelvaRexConclusion reports.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.dictionary.OverriddenBelvaRexConclusion;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * {@link ConclusionsLoader} implementation for override conclusions
 * 
 */
public class OverrideConclusionsLoader extends AbstractConclusionsLoader {

    /**
     * "Subversion" version control string
     */
    private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
    static final LogHelper oLog = new LogHelper(OverrideConclusionsLoader.class);

    public OverrideConclusionsLoader(Supplier<EngineDatabase> databaseSupplier) {
        super(databaseSupplier, oLog);
    }

    @Override
    public List<Conclusion> loadConclusions(@Nullable IPRThread aThread) {
          return batchLoadConclusionsWithNameFilter(aThread, getTypeID(), "%", false);
    }

    @Override
    public int getTypeID() {
        // waitForClassMapToGetInitialized runs before the type ID is read. Because loadConclusions
        // goes through getTypeID, every load takes this step first.
        waitForClassMapToGetInitialized();
        return OverriddenBelvaRexConclusion.get().getTypeID();
    }
}
