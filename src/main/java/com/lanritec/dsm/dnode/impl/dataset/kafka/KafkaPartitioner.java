/*
 * Kafka producer partitioner that picks a partition by hashing the key bytes with murmur2, modulo
 * a fixed count. The count starts at 20 and configure may replace it from the partitioner.count
 * setting, so configure must run before partition for a custom count to apply. The cluster
 * argument is not read.
 */
package com.lanritec.dsm.dnode.impl.dataset.kafka;

import java.util.Map;

import org.apache.kafka.clients.producer.Partitioner;
import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.utils.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaPartitioner implements Partitioner {
    private static final Logger log = LoggerFactory.getLogger(KafkaPartitioner.class);
    public final static String PARTITION_COUNT_CONFIG = "partitioner.count";
    /**
     * Defaults to 20; configure replaces it with the partitioner.count setting when present.
     */
    private int partitionCount = 20;
    
    public KafkaPartitioner() {
        log.debug("Constructing instance of KafkaPartitioner");
    }
    
    @Override
    public void configure(Map<String, ?> configs) {
        // Keeps the default if the configs have no partitioner.count entry.
        Object count = configs.get(PARTITION_COUNT_CONFIG);
        if (count != null) {
            log.debug("Class of partition.count is [{}]", count.getClass());
            // A Number is cut to an int; any other value is parsed from its trimmed text, so " 8 "
            // gives 8 and non-numeric text throws NumberFormatException.
            partitionCount = count instanceof Number ? ((Number) count).intValue() : Integer.parseInt(count.toString().trim());
        }
    }

    @Override
    public int partition(String topic, Object key, byte[] keyBytes, Object value, byte[] valueBytes, Cluster cluster) {
        // toPositive clears the sign bit so the remainder is never negative; a hash of 45 with a
        // count of 20 gives partition 5.
        int partition = Utils.toPositive(Utils.murmur2(keyBytes)) % partitionCount;
        if(log.isDebugEnabled()) log.debug("KafkaPartitioner.partition called for topic [{}] with key[{}] with partitions [{}]", new Object[]{topic, getBytesString(keyBytes), partition});
        return partition;
    }

    @Override
    public void close() {
        log.debug("KafkaPartitioner.close called");
    }
    
    private String getBytesString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2 + 2);
        sb.append("0x");
        for(byte b : bytes)
            sb.append((b & 0xF0) >> 4).append(b & 0x0F);
        return sb.toString();
    }
}
