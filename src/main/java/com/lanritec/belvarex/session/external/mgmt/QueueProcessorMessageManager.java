/*
 * Extends the queue processor provider with commit and rollback, and with a map form of the queued
 * messages that can be exported and adopted.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.List;
import java.util.Map;

public interface QueueProcessorMessageManager extends QueueProcessorInstanceProvider {
    static final String VERSION = "$Id:$";

    void commit();

    void rollback() throws DatabaseException;

    /**
     * Messages are grouped under string keys as lists of byte arrays; adoptSerializedForm takes a
     * map of this same shape.
     */
    Map<String, List<byte[]>> getSerializedForm();

    void adoptSerializedForm(Map<String, List<byte[]>> messageMap);
}
