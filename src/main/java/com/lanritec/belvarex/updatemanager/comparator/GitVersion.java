/*
 * Git stamps have the form "<number>-<id>". They are ordered by the number before the hyphen, and
 * a repository revision is matched against the id after it.
 */
package com.lanritec.belvarex.updatemanager.comparator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Represents Git revision being comparable to other versions
 *
 */
public class GitVersion extends SCMVersion {
    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id: GitVersion.java 183610 2016-03-24 14:29:41Z builduser $");

    public GitVersion(String version) {
        this.version = version;
    }
    
    @Override
    protected int compareVersionSpecificRevision(SCMVersion aSCMVersion) {
        // For "120-ab3" against "95-ff1", 120 is compared to 95 and a positive value is returned;
        // the id part is ignored.
        String[] oGitVersion1 = this.version.split("-");
        String[] oGitVersion2 = aSCMVersion.getVersion().split("-");
        
        // compare the 1st part of Git version String before '-'
        Integer oFirstVersion = new Integer(oGitVersion1[0]);
        Integer oSecondVersion = new Integer(oGitVersion2[0]);
        return oFirstVersion.compareTo(oSecondVersion);
    }
    
    @Override
    public boolean matchesRepoVersion(String revisionString) {
        // A revision string matches when it begins with the id part, so "ab3" matches a longer
        // string starting with "ab3".
        return revisionString.startsWith(version.split("-")[1]);
    }
}
