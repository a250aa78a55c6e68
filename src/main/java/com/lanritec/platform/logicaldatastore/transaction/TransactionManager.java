package com.lanritec.platform.logicaldatastore.transaction;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * An object that can run code inside a transaction.
 */
public class TransactionManager {

    /** Constant/utility class version **/
    private static final String VERSION = ModuleVersion.register("$Id: TransactionManager.java 207390 2016-08-08 18:26:08Z AuthorOne $");

    private final TransactionProvider txnProvider;
    private final QueryPlanExecutor queryPlanExecutor;

    @Inject
    TransactionManager(final QueryPlanExecutor queryPlanExecutor, final TransactionProvider txnProvider) {
        this.queryPlanExecutor = queryPlanExecutor;
        this.txnProvider = txnProvider;
    }

    /**
     * Execute the supplied action with a new Transaction set as the current one; the previous Transaction is restored afterwards.
     *
     * @param action the action to run
     * @param <T>    action result type
     * @return action result
     */
    public <T> T doInTransaction(Supplier<T> action) {
        // The previous Transaction, which may be null, is captured before the new one is
        // installed. The finally block restores it even if the action throws, so nested calls
        // unwind correctly on this thread.
        final Transaction oldTransaction = txnProvider.set(new Transaction(queryPlanExecutor));
        try {
            return action.get();
        } finally {
            txnProvider.set(oldTransaction);
        }
    }
}
