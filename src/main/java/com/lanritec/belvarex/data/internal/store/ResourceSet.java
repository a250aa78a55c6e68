/*
 * Collects resource name strings in a hash set, so a repeated name is kept once and insertion
 * order is lost; add returns the same instance so calls can be chained.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashSet;
import java.util.Set;

public final class ResourceSet {

    private static final String VERSION = ModuleVersion.register("$Id: ResourceSet.java 206089 2016-07-30 16:01:03Z AlexMorgan $");
    private static final LogHelper oLog = new LogHelper(ResourceSet.class); // For logging
    private final Set<String> resources = new HashSet<>();

    /** Adds aResource to this ResourceSet and returns this set */
    public ResourceSet add(String aResource) {

        this.resources.add(aResource);
        return this;
    }

    /**
     * Returns the backing set itself, not a copy, so changes made by a caller change this set.
     */
    public Set<String> getResources() {

        return resources;
    }
}
