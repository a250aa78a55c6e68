/*
 * Static builders of the alert texts, formatted independently of the default locale.
 */
package com.lanritec.decision.vbd.alert;

import com.lanritec.decision.vbd.query.Query;

import java.util.Locale;

/**
 * The texts of the alerts the VBD raises.
 */
public final class AlertMessage {

    private AlertMessage() {
    }

    /**
     * A node's collections take more memory than the share of its allocated memory the alert
     * threshold allows.
     */
    public static String allocatedMemoryAlertMessage(double usedMemoryInMb, int allocatedMemoryInMb) {
        // Locale.ROOT keeps a dot as the decimal mark: 512.3456 and 1024 give "VBD collections use
        // 512.35 MB of the 1024 MB allocated to them".
        return String.format(Locale.ROOT, "VBD collections use %.2f MB of the %d MB allocated to them", usedMemoryInMb,
                allocatedMemoryInMb);
    }

    /**
     * A query took longer than the alert threshold.
     */
    public static String queryTimeAlertMessage(Query query, double elapsedSeconds) {
        // The query is printed with its toString.
        return String.format(Locale.ROOT, "VBD query took %.3f s: %s", elapsedSeconds, query);
    }
}
