/*
 * Makes the relational query executor available in two ways: as a singleton under the RDBMS
 * qualifier, and as one element of the shared Set<DatastoreQueryExecutor> that Multibinder merges
 * from every module adding to it.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.logicalqueryservice.DatastoreQueryExecutor;
import com.lanritec.platform.logicalqueryservice.rdbms.inject.RDBMS;
import com.lanritec.platform.logicalqueryservice.rdbms.internal.RDBMSQueryExecutor;

public class RDBMSQueryServiceModule extends AbstractModule {

    /** The Constant VERSION. */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    protected void configure() {
        bind(DatastoreQueryExecutor.class).annotatedWith(RDBMS.class).to(RDBMSQueryExecutor.class).in(Singleton.class);
        Multibinder<DatastoreQueryExecutor> queryExecutorSetBinder = Multibinder.newSetBinder(binder(), DatastoreQueryExecutor.class);
        queryExecutorSetBinder.addBinding().to(RDBMSQueryExecutor.class);
    }

}
