/*
 * Converts JSON text into a clipboard page whose class follows the data flow, for use as a
 * transformation step in a stream.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import com.lanritec.dsm.dnode.api.stream.DataOperator;
import com.lanritec.dsm.dnode.util.ClipboardPageJsonConverter;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.nio.charset.StandardCharsets;

/**
 * Turns a page given as JSON into a page of the data flow's class.
 */
final class DataFlowClosure8 implements DataOperator.Transformation<String, ClipboardPage> {

    private final DataFlow dataFlow;
    private final ClipboardPageJsonConverter converter;

    DataFlowClosure8(DataFlow dataFlow, ClipboardPageJsonConverter converter) {
        this.dataFlow = dataFlow;
        this.converter = converter;
    }

    @Override
    public ClipboardPage transform(PublicAPI tools, String jsonPage) {
        // The text is encoded as UTF-8 bytes for the converter, and the class name comes from what
        // DataFlow.access$2400 returns for this flow; a null string fails with
        // NullPointerException at getBytes.
        return (ClipboardPage) converter.createPage(tools, jsonPage.getBytes(StandardCharsets.UTF_8),
                DataFlow.access$2400(dataFlow).getClassName());
    }
}
