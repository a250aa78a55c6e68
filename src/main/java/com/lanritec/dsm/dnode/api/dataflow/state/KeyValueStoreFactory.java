package com.lanritec.dsm.dnode.api.dataflow.state;

/**
 * When the flow opens a {@link StatefulProcessor}, it needs to create a backing {@link MainKeyValueStore} (within the constraints specified by its format).  This class manages creation of {@code MainKeyValueStore}'s by that process.
 */
public abstract class KeyValueStoreFactory<K, V> {
    /**
     * The run identifier passed to the constructor. Every store that this factory creates belongs
     * to this run.
     */
    protected final String runId;

    /** Creates a factory for {@code MainKeyValueStore} instances.
     * 
     * @param runId runId of the operation that will handle interactions with all {@code MainKeyValueStore} instances managed.
     */
    public KeyValueStoreFactory(String runId) {
        // The value is stored exactly as given and is not checked, so it may be null.
        this.runId = runId;
    }

    /**
     * Returns a {@link MainKeyValueStore} by name.
     * @param name the human-readable name of the MainKeyValueStore, not null, not blank.
     * @return a pointer to a MainKeyValueStore.
     */
    public abstract MainKeyValueStore<K, V> getStore(String name);

    /**
     * Clears all storage associated with the run, regardless of whether is actually existed.
     */
    public abstract void clear();
}
