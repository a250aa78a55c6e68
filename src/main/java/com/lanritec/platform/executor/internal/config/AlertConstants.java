/*
 * Lists the two known alert IDs, each with an enabled flag and a default threshold fixed at
 * compile time.
 */
package com.lanritec.platform.executor.internal.config;

public enum AlertConstants {
    PEGA0117(true, 2000),
    PEGA0118(true, 10000);

    private final boolean isEnabled;
    private final int defaultThreshold;

    AlertConstants(boolean isEnabled, int defaultThreshold) {
        this.isEnabled = isEnabled;
        this.defaultThreshold = defaultThreshold;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public int getDefaultThreshold() {
        return defaultThreshold;
    }
}
