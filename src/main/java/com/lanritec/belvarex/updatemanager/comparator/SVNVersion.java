/*
 * Plain integer SVN revision with no overrides, so it uses the base comparison, which parses both
 * strings as Integer.
 */
package com.lanritec.belvarex.updatemanager.comparator;

import com.lanritec.belvarex.priv.ModuleVersion;

public class SVNVersion extends SCMVersion {
    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id: SVNVersion.java 183610 2016-03-24 14:29:41Z builduser $");

    public SVNVersion(String version) {
        this.version = version;
    }
}
