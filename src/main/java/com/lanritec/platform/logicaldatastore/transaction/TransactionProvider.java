package com.lanritec.platform.logicaldatastore.transaction;

import com.google.inject.Provider;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Provider storage (yes, this is a ThreadLocal) for {@code Transaction} objects.
 */
public class TransactionProvider implements Provider<Transaction> {

    /** Constant/utility class version **/
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** Thread local storage of current {@code Transaction}, if any */
    private static final ThreadLocal<Transaction> txn = new ThreadLocal<>();

    @Override
    public Transaction get() {
        // Returns null when no doInTransaction call is active on the current thread.
        return txn.get();
    }

    /**
     * Returns the replaced value so the caller can restore it. Passing null clears the current
     * transaction for this thread.
     */
    Transaction set(Transaction newTransaction) {
        Transaction old = txn.get();
        txn.set(newTransaction);
        return old;
    }

}
