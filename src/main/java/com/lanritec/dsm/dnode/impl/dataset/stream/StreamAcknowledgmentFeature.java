/*
 * Forwards the partition positions handed to this acknowledgment feature, tagged with its stream
 * name, to a StreamAcknowledgmentService. The one-argument constructor uses the service held by
 * the default StreamServerService instance, so all features built that way share one service.
 */
package com.lanritec.dsm.dnode.impl.dataset.stream;

import com.lanritec.dsm.dnode.api.dataset.operation.features.AcknowledgmentFeature;
import com.lanritec.dsm.dnode.api.server.StreamServerService;

import java.util.Map;

public class StreamAcknowledgmentFeature extends AcknowledgmentFeature {

    private final String streamName;
    private final StreamAcknowledgmentService streamAcknowledgmentService;

    public StreamAcknowledgmentFeature(String streamName) {
        this(streamName, StreamServerService.getDefaultInstance().getStreamAcknowledgmentService());
    }

    public StreamAcknowledgmentFeature(String streamName, StreamAcknowledgmentService streamAcknowledgmentService) {
        this.streamName = streamName;
        this.streamAcknowledgmentService = streamAcknowledgmentService;
    }

    @Override
    public void toAcknowledge(Map<String, String> partitionPositions) {
        streamAcknowledgmentService.toAcknowledge(streamName, partitionPositions);
    }

}
