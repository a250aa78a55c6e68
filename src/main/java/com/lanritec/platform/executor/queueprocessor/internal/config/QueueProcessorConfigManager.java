package com.lanritec.platform.executor.queueprocessor.internal.config;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Manager for Queue processor configurations. The following info is encapsulated:
 * <li>List of queue processor instances. (QueueProcessorConfig)</li>
 */
public class QueueProcessorConfigManager {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * In memory store of queueProcessors(Map: Key- Queue Name, Value- QueueProcessor config)
     */
    private final ConcurrentMap<String, QueueProcessorConfigImpl> configsMap = new ConcurrentHashMap<>();

    /**
     * Returns the snapshot of QP configurations present in cache
     *
     * @return snapshot of QP configurations present in cache
     */
    public Collection<QueueProcessorConfig> getConfigs() {
        // The returned list is an immutable copy. Later changes to the map are not reflected in
        // it.
        return ImmutableList.copyOf(configsMap.values());
    }

    /**
     * @param queueName name of the queue, matched case-insensitively
     * @return the stored configuration, or null if none is stored for the queue
     */
    public QueueProcessorConfigImpl getConfig(String queueName) {
        // The key is upper-cased to match how entries are stored. A null queueName throws
        // NullPointerException.
        return configsMap.get(queueName.toUpperCase());
    }

    /**
     * Returns the QP configurations information stored internally
     *
     * @return internal queue processor config store
     */
    public ConcurrentMap<String, QueueProcessorConfigImpl> getConfigsMap() {
        // This exposes the live map itself. Writes through it bypass the upper-casing of keys, so
        // callers must store upper-cased names.
        return configsMap;
    }

    /**
     * Returns a new HashMap containing all of the mappings in this map
     * @return Map Clone of QueueProcessor Configs stored internally
     */
    public Map<String, QueueProcessorConfigImpl> getConfigsMapClone() {
        return new HashMap<>(configsMap);
    }

    /**
     * Populates the in memory configurations map with fresh QueueProcessor content
     * @param queueProcessor the ClipboardPage of a QueueProcessor
     * @param nodeClassification the NodeClassification of the current node.
     */
    public void populateConfig(ClipboardPage queueProcessor, NodeClassification nodeClassification) {
        // Construction fails with InvalidQueueProcessorConfigurationException before anything is
        // stored, so an invalid page leaves the previous entry for that queue in place.
        QueueProcessorConfigImpl queueConfig = new QueueProcessorConfigImpl(queueProcessor, nodeClassification);
        // An existing entry with the same name in any case is replaced.
        configsMap.put(queueConfig.getQueueName().toUpperCase(), queueConfig);
    }

    /**
     * Updates the in memory configurations map with fresh QueueProcessor content
     * @param queueConfig content of QueueProcessor
     */
    public void updateConfig(QueueProcessorConfigImpl queueConfig) {
        configsMap.put(queueConfig.getQueueName().toUpperCase(), queueConfig);
    }

    /**
     * Removes the QueueProcessor content from in memory configurations map
     * @param queueName associated with the QueueProcessor being removed
     */
    public void removeConfig(String queueName) {
        configsMap.remove(queueName.toUpperCase());
    }
}
