/*
 * Enumerates error categories, each with a distinct power-of-two code so several fit in one int,
 * e.g. CONNECTION with STORAGE gives 1 | 8 = 9.
 */
package com.lanritec.belvarex.priv.biindexing;

public enum ErrorCategory
{
    CONNECTION(1), AUTHENTICATION(2), DATABASE(4), STORAGE(8), QUEUE(16), INTERNAL(32);

    ErrorCategory(int bitmaskCode) {
        this.bitmaskCode = bitmaskCode;
    }

    public int getBitmaskCode() {
        return bitmaskCode;
    }

    private final int bitmaskCode;
}
