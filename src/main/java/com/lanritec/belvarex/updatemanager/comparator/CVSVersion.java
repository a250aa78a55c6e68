/*
 * Orders dotted CVS revisions such as "1.2.3" by comparing their segments as integers from left to
 * right. It is reached through the base compareTo only after both sides are found to have the same
 * SCM type.
 */
package com.lanritec.belvarex.updatemanager.comparator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Represents CVS revision being comparable to other versions
 */
public class CVSVersion extends SCMVersion {
    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id: CVSVersion.java 183610 2016-03-24 14:29:41Z builduser $");

    public CVSVersion(String version) {
        this.version = version;
    }
    
    @Override
    protected int compareVersionSpecificRevision(SCMVersion aSCMVersion) {
        String[] strParentSplit = version.trim().split("\\.");
        String[] strDependentSplit = aSCMVersion.getVersion().trim().split("\\.");
        
        int iMinimumVersionSegments = Math.min(strParentSplit.length, 
                                               strDependentSplit.length);
        // Numeric comparison means "1.10" against "1.9" returns 1 at the second segment (10 > 9),
        // where string order would say the opposite.
        for (int iCurrentSegmentIndex = 0; iCurrentSegmentIndex < iMinimumVersionSegments; iCurrentSegmentIndex++) {
            int iParentValue = Integer.parseInt(strParentSplit[iCurrentSegmentIndex]);
            int iDependentValue = Integer.parseInt(strDependentSplit[iCurrentSegmentIndex]);
            if (iParentValue > iDependentValue) {
                return 1;
            } else if (iParentValue < iDependentValue) {
                return -1;
            }
        }
        
        // All shared segments are equal here, so the longer revision counts as newer: "1.2.1"
        // against "1.2" returns 1.
        if ( strParentSplit.length > strDependentSplit.length) {
            return 1;
        } else if (strParentSplit.length < strDependentSplit.length) {
            return -1;
        }
        
        return 0;
    }
}
