/*
 * Drops a named stream. Both drop and execute return an observable built from a
 * StreamDropOperationClosure given this operation, and execute ignores its arguments. The
 * package-level static methods expose the stream name, the stream API and the logger of an
 * instance.
 */
package com.lanritec.dsm.dnode.impl.dataset.stream;

import com.lanritec.dsm.dnode.api.dataset.operation.DropDatasourceOperation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamDropOperation extends DropDatasourceOperation {

    private static final Logger LOGGER = LoggerFactory.getLogger(StreamDropOperation.class);

    private final StreamAPI streamAPI;
    private final String streamName;

    public StreamDropOperation(final StreamAPI streamAPI, String streamName) {
        this.streamAPI = streamAPI;
        this.streamName = streamName;
    }

    @Override
    public DataObservable<Void> drop() {
        return DataObservables.create(new StreamDropOperationClosure(this));
    }

    @Override
    public DataObservable<Void> execute(PublicAPI tools, ClipboardPage stepPage, ClipboardPage param) {
        // The tools, step page and parameter page are not used; every call performs the same drop.
        return drop();
    }

    static String access$000(StreamDropOperation operation) {
        return operation.streamName;
    }

    static StreamAPI access$100(StreamDropOperation operation) {
        return operation.streamAPI;
    }

    static Logger access$200() {
        return LOGGER;
    }
}
