/*
 * Contract for writing queue messages into a named data set and for topic, lag and broker queries.
 * The two queueToDataSet forms differ in result: the varargs form returns a list of pages, while
 * the Iterable form maps each message page to an Optional<Throwable>.
 */
package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface QueueProcessorDataSetOperations
{
    public static final String VERSION = ModuleVersion.register("$Id:$");

    List<ClipboardPage> queueToDataSet(String dataSetName, String messages, PublicAPI api, ClipboardPage... message);

    Map<ClipboardPage, Optional<Throwable>> queueToDataSet(String dataSetName, String queueName, PublicAPI api,
            Iterable<ClipboardPage> messages);

    void deleteTopic(PublicAPI api, final String operation, final String dataFlowRunName);

    long getLag(PublicAPI api, QueueProcessorConfig config);

    /**
     * Batch form of getLag that returns one value per key for many configurations at once.
     */
    Map<String, Long> getLag(PublicAPI api, Collection<QueueProcessorConfig> configs);

    boolean hasEnoughActiveBrokers(PublicAPI api);

    /**
     * Returns Guava's Optional rather than the java.util.Optional used elsewhere in this
     * interface, so callers need Guava's isPresent and get.
     */
    com.google.common.base.Optional<Map<Integer, Long>> getEndOffsetOfPartitions(PublicAPI api, String queueName,
            String cronKeyName);

    void removeDataSetInMemory(String dataSetName);
}
