/*
 * Static helpers shared by the DAOs: getting PublicAPI from the current thread context, getting a
 * native SQL builder with its security setting off, and deleting all rows of a class.
 */
package com.lanritec.dsm.kafka.impl.server.dao;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.internal.sqlapi.NativeSQLBuilderImpl;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class PegaDaoUtils {

    public static final String AND = " AND ";

    public static PublicAPI getPublicAPI() {
        // Throws NullPointerException with this message when the calling thread has no context, so
        // every DAO call must run on such a thread.
        PRThread currentThread = Preconditions.checkNotNull(ThreadContainer.get(),
                "There is no proper Pega thread context");
        return currentThread.getPublicAPI();
    }

    public static INativeSQLBuilder getNativeSQLBuilder() {
        NativeSQLBuilderImpl builder = (NativeSQLBuilderImpl) NativeSQLBuilderImpl.getInstance();
        builder.setSecurityEnabled(false);
        return builder;
    }

    /**
     * No where filter is added, so every row of the class is deleted.
     */
    public static void truncate(String className) throws Exception {
        INativeSQLBuilder queryBuilder = getNativeSQLBuilder().deleteFromClass(className);
        PREngineProvider.getData().executeNativeSQL(queryBuilder, getPublicAPI().getThread());
    }

}
