package com.lanritec.belvarex.priv.biindexing;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Bean class used to store indexed data entity usage.
 *
 */
public class StorageUsage {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    @JsonProperty
    private String originalName;

    @JsonProperty
    private int docCount;

    @JsonProperty
    private float size;

    public StorageUsage() {
    	//do nothing
    }

    public StorageUsage(String name, int count, float size) {
        this.originalName = name;
        this.docCount = count;
        this.size = size;
    }

    /**
     * @return the name
     */
    public String getOriginalName() {
        return originalName;
    }

    /**
     * @return the docCount
     */
    public int getDocCount() {
        return docCount;
    }

    /**
     * @return the size
     */
    public float getSize() {
        return size;
    }
}
