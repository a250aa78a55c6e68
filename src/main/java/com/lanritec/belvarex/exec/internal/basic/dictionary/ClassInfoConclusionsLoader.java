/*
 * Loads every class-info conclusion by passing the match-all filter % to the inherited pattern
 * loader, with the type ID taken from the ClassInfoConclusion singleton.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.dictionary.ClassInfoConclusion;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

public class ClassInfoConclusionsLoader extends AbstractConclusionsLoader{

    private static final String VERSION = ModuleVersion.register("$Id:$");
    public ClassInfoConclusionsLoader(Supplier<EngineDatabase> databaseSupplier) {
        super(databaseSupplier, oLog);
    }

    static final LogHelper oLog = new LogHelper(ClassInfoConclusionsLoader.class);

    @Override
    public List<Conclusion> loadConclusions(@Nullable IPRThread aThread) {
        // Passing false for isInvalidation means that, in a multi-tenant environment, rows are
        // limited to the caller's tenant, or to the default shared tenant when there is no thread.
        return batchLoadConclusionsWithNameFilter(aThread, getTypeID(), "%", false);
    }

    @Override
    public int getTypeID() {
        return ClassInfoConclusion.get().getTypeID();
    }
}
