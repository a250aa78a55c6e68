/*
 * Immutable record of one disk's space figures, made only through its Builder: chained setters
 * collect the values and build copies them into a new DiskState. Nothing here checks the figures
 * against each other; hasEnoughDiskSpace is whatever the caller set, not computed from free and
 * required space.
 */
package com.lanritec.dsm.dnode.metric.healthcheck.disk;

/**
 * Disk usage of a node's data directories as judged by a {@link DiskSpaceStrategy}: the bytes
 * used, free and required, and whether there is enough space.
 */
public final class DiskState {

    private final String diskName;
    private final long usedDiskSpace;
    private final long freeDiskSpace;
    private final long requiredDiskSpace;
    /**
     * Set by the builder, never derived: a state with 100 free and 200 required bytes still
     * reports true if true was set.
     */
    private final boolean hasEnoughDiskSpace;

    private DiskState(Builder builder) {
        this.diskName = builder.diskName;
        this.usedDiskSpace = builder.usedDiskSpace;
        this.freeDiskSpace = builder.freeDiskSpace;
        this.requiredDiskSpace = builder.requiredDiskSpace;
        this.hasEnoughDiskSpace = builder.hasEnoughDiskSpace;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getDiskName() {
        return diskName;
    }

    public long getUsedDiskSpace() {
        return usedDiskSpace;
    }

    public long getFreeDiskSpace() {
        return freeDiskSpace;
    }

    public long getRequiredDiskSpace() {
        return requiredDiskSpace;
    }

    public boolean isHasEnoughDiskSpace() {
        return hasEnoughDiskSpace;
    }

    /**
     * Collects the values of a DiskState; the ones not set stay 0, empty or false.
     */
    public static final class Builder {
        /**
         * Starts empty rather than null, so getDiskName returns "" when no name was set.
         */
        private String diskName = "";
        private long usedDiskSpace;
        private long freeDiskSpace;
        private long requiredDiskSpace;
        private boolean hasEnoughDiskSpace;

        private Builder() {
        }

        public Builder setDiskName(String diskName) {
            this.diskName = diskName;
            return this;
        }

        public Builder setUsedDiskSpace(long usedDiskSpace) {
            this.usedDiskSpace = usedDiskSpace;
            return this;
        }

        public Builder setFreeDiskSpace(long freeDiskSpace) {
            this.freeDiskSpace = freeDiskSpace;
            return this;
        }

        public Builder setRequiredDiskSpace(long requiredDiskSpace) {
            this.requiredDiskSpace = requiredDiskSpace;
            return this;
        }

        public Builder setHasEnoughDiskSpace(boolean hasEnoughDiskSpace) {
            this.hasEnoughDiskSpace = hasEnoughDiskSpace;
            return this;
        }

        /**
         * Copies the current values, so one builder can go on being changed and build further
         * states without affecting those already built.
         */
        public DiskState build() {
            return new DiskState(this);
        }
    }
}
