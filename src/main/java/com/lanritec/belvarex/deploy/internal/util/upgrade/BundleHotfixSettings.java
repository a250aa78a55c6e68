/*
 * Serializable holder for a bundle code set name, its version and a list of jar override strings.
 * Its getters and setters store and return the given values as is, including null.
 */
package com.lanritec.belvarex.deploy.internal.util.upgrade;

import java.io.Serializable;
import java.util.List;

public class BundleHotfixSettings implements Serializable {
    private static final String VERSION = "$Id: $";

    private static final long serialVersionUID = 0;

    private String bundleCodeSet;
    private String bundleCodeSetVersion;
    /**
     * The setter keeps the caller's list reference and the getter returns that same reference, so
     * later changes a caller makes to the list show through here.
     */
    private List<String> jarOverrides;

    public String getBundleCodeSet() {
        return bundleCodeSet;
    }

    public void setBundleCodeSet(String bundleCodeSet) {
        this.bundleCodeSet = bundleCodeSet;
    }

    public String getBundleCodeSetVersion() {
        return bundleCodeSetVersion;
    }

    public void setBundleCodeSetVersion(String bundleCodeSetVersion) {
        this.bundleCodeSetVersion = bundleCodeSetVersion;
    }

    public List<String> getJarOverrides() {
        return jarOverrides;
    }

    public void setJarOverrides(List<String> jarOverrides) {
        this.jarOverrides = jarOverrides;
    }
}
