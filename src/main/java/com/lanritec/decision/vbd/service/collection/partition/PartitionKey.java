/*
 * Maps a record to a partition number. It takes a CRC32 checksum of the UTF-8 bytes of the
 * record's id, or of only the first keyByteRange of those bytes, and reduces it modulo the
 * partition count. Records whose ids share the same leading bytes therefore land in the same
 * partition.
 */
package com.lanritec.decision.vbd.service.collection.partition;

import com.lanritec.decision.vbd.client.VBDRecord;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Decides which partition of a collection a record goes to, from the first bytes of its id (the
 * collection's partition.keybyterange), so that the records of one id stay together.
 */
public class PartitionKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String collectionName;
    private final int keyByteRange;
    private final int numberOfPartitions;

    public PartitionKey(String collectionName, int keyByteRange, int numberOfPartitions) {
        this.collectionName = collectionName;
        this.keyByteRange = keyByteRange;
        this.numberOfPartitions = numberOfPartitions;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public int getKeyByteRange() {
        return keyByteRange;
    }

    public int getNumberOfPartitions() {
        return numberOfPartitions;
    }

    /**
     * The partition, from 0, of the record; a record without an id goes to partition 0.
     */
    public int partitionOf(VBDRecord record) {
        if (record.getId() == null) {
            return 0;
        }
        byte[] id = record.getId().getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        // A range of 0 or less hashes the whole id, and a range longer than the id is capped at
        // the id's length; for example, a range of 3 on the id "ab" hashes 2 bytes.
        crc.update(id, 0, keyByteRange > 0 ? Math.min(keyByteRange, id.length) : id.length);
        // getValue is never negative and stays below 2^32, so the remainder lies between 0 and
        // numberOfPartitions minus 1 before the cast; a count of 0 partitions throws
        // ArithmeticException.
        return (int) (crc.getValue() % numberOfPartitions);
    }

    @Override
    public String toString() {
        return collectionName + " keyBytes=" + keyByteRange + " partitions=" + numberOfPartitions;
    }
}
