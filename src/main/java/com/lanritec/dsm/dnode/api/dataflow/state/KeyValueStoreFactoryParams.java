/*
 * Immutable settings for creating a key/value store factory, built through the nested Builder:
 * category and leveled compaction have defaults, and the store name is supplied only at build
 * time.
 */
package com.lanritec.dsm.dnode.api.dataflow.state;

/**
 * Factory parameters of the key/value store. 
 * 
 */
public class KeyValueStoreFactoryParams {
    public static final String DEFAULT_CATEGORY_NAME = "states";
    
    private final String kvsName;
    private final String category;
    private final boolean useLeveledCompaction;
    
    private KeyValueStoreFactoryParams(Builder builder) {
        this.kvsName = builder.kvsName;
        this.category = builder.category;
        this.useLeveledCompaction = builder.useLeveledCompaction;
    }

    public String getKvsName() {
        return kvsName;
    }

    public String getCategory() {
        return category;
    }
    
    public boolean isUseLeveledCompaction() {
        return useLeveledCompaction;
    }

    public static class Builder {
        private String kvsName = null;
        private String category = DEFAULT_CATEGORY_NAME;
        private boolean useLeveledCompaction = true;

        public Builder withCategory(String category) {
            this.category = category;
            return this;
        }
        
        public Builder withUseLeveledCompaction(boolean useLeveledCompaction) {
            this.useLeveledCompaction = useLeveledCompaction;
            return this;
        }

        /**
         * Each call copies the builder's current values into a new instance, so one builder can
         * produce params for several store names; the name may be null, as nothing here checks it.
         */
        public KeyValueStoreFactoryParams build(String kvsName) {
            this.kvsName = kvsName;
            return new KeyValueStoreFactoryParams(this);
        }
    }
}
