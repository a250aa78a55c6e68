/*
 * Stand-in for com.wintertree.ssce.LicenseKey of the commercial spelling checker library, which
 * no registry serves. Holds the key set by the program.
 */
package com.wintertree.ssce;

public final class LicenseKey {
    private static int key;

    private LicenseKey() {
    }

    public static synchronized void setKey(int aKey) {
        key = aKey;
    }
}
