/*
 * Lists the known streams as an observable of names. Both execute and getTopics build the
 * observable from a StreamGetStreamsOperationClosure given this operation. The operation takes no
 * parameter class and reports itself as not exposed, and a package-level static method exposes its
 * stream API.
 */
package com.lanritec.dsm.dnode.impl.dataset.stream;

import com.lanritec.dsm.dnode.api.dataset.operation.Operation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class StreamGetStreamsOperation extends Operation<String> {

    public static final String NAME = "KafkaGetTopicsOperation";

    private static final String DESCRIPTION = "Gets all known streams";

    private final StreamAPI streamAPI;

    public StreamGetStreamsOperation(StreamAPI streamAPI) {
        super(NAME, DESCRIPTION, true);
        this.streamAPI = streamAPI;
    }

    @Override
    public DataObservable<String> execute(PublicAPI tools, ClipboardPage stepPage, ClipboardPage param) {
        // The arguments are ignored, so every call returns the same listing observable.
        return getTopics();
    }

    public DataObservable<String> getTopics() {
        return DataObservables.create(new StreamGetStreamsOperationClosure(this));
    }

    @Override
    public String getParamClass() {
        // A null parameter class means the operation defines no parameter page.
        return null;
    }

    @Override
    public boolean isExposed() {
        return false;
    }

    static StreamAPI access$000(StreamGetStreamsOperation operation) {
        return operation.streamAPI;
    }
}
