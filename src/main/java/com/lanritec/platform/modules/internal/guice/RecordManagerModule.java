/*
 * Binds the record management services. RecordManager and IRecordAPI resolve to singleton
 * implementations, and the helper utilities are singletons too, so each injector shares one
 * instance of each.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.recordmanagement.IRecordAPI;
import com.lanritec.platform.recordmgmt.RecordManager;
import com.lanritec.platform.recordmgmt.internal.RecordManagerImpl;
import com.lanritec.platform.recordmgmt.internal.utils.BranchUtils;
import com.lanritec.platform.recordmgmt.internal.utils.RulesetUtils;
import com.lanritec.platform.recordmgmt.recordapi.internal.RecordAPI;
import com.lanritec.platform.recordmgmt.recordapi.internal.utils.ChooseBestRulesetUtils;
import com.lanritec.platform.recordmgmt.recordapi.internal.utils.DeleteOrWithdrawRecordHelpers;

/**
 * Guice module that wires together all the components from record management package
 */
public class RecordManagerModule extends AbstractModule {
    /** The Constant VERSION. */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    protected void configure() {
        bind(RecordManagerImpl.class).in(Singleton.class);
        bind(RecordManager.class).to(RecordManagerImpl.class);

        bind(RecordAPI.class).in(Singleton.class);
        bind(IRecordAPI.class).to(RecordAPI.class);

        // These helpers have no interface binding, so they are injected by their concrete type.
        bind(BranchUtils.class).in(Singleton.class);
        bind(RulesetUtils.class).in(Singleton.class);
        bind(ChooseBestRulesetUtils.class).in(Singleton.class);
        bind(DeleteOrWithdrawRecordHelpers.class).in(Singleton.class);
    }
}
