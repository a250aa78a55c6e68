package com.lanritec.belvarex.priv.mobile.certificate;

import java.util.LinkedList;
import java.util.List;

/**
 * Operation result wrapper. Supposed for operation cases with use of internal
 * App Studio instance. It usually returns nothing in case of success operation
 * or list of Apps (references) in case of error.
 */
public class OperationResult {

    /**
     * Copyright info
     */
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Ltd.";
    /**
     * Version info
     */
    public static final String VERSION   = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: OperationResult.java 0 2019-10-10 14:59:47Z - $");

    /**
     * The live list is returned to callers, so edits through getReferencedApps change the result
     * and isSuccess.
     */
    List<String> referencedApps = new LinkedList<String>();

    /**
     * Get referenced App list instances
     * @return
     */
    public List<String> getReferencedApps() {
        return referencedApps;
    }

    /**
     * Add App ID to list of reference App instances
     * @param instance
     */
    public void addReferencedApp(String instance) {
        // Duplicates and null are stored as given; no check is made.
        referencedApps.add(instance);
    }

    /**
     * Check operation result
     * @return
     */
    public boolean isSuccess() {
        // Success means no referencing apps were recorded; a fresh result is therefore successful.
        return referencedApps.isEmpty();
    }
}
