/*
 * Keeps at most one reusable object per RulePool in a VicariousThreadLocal slot. borrow hands out
 * the stored object and empties the slot, returning null if nothing is stored. release puts an
 * object back, replacing whatever was there.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.bootstrap.util.VicariousThreadLocal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class RulePool<T> {

    public static final String COPYRIGHT = "Copyright (c)" + " 2013 " + " Example Software Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: RulePool.java 0 2019-10-10 14:59:52Z - $");

    private static final LogHelper oLog = new LogHelper(RulePool.class);

    private final VicariousThreadLocal<T> mPool = new VicariousThreadLocal<T>();

    public T borrow() {
        T result = mPool.get();

        if (result != null) {
            // The pooled object is handed out only once until it is released again.
            mPool.set(null);
        }

        return result;
    }

    public void release(T aObject) {
        mPool.set(aObject);
    }

}
