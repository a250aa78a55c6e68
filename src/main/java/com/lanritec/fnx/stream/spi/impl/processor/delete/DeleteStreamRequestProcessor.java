/*
 * Fixes the generic RequestProcessor types to stream deletion, so the factory can return either
 * the truncating or the dropping implementation under one type.
 */
package com.lanritec.fnx.stream.spi.impl.processor.delete;

import com.lanritec.fnx.stream.spi.impl.processor.RequestProcessor;
import com.lanritec.fnx.stream.spi.request.DeleteStreamRequest;
import com.lanritec.fnx.stream.spi.response.DeleteStreamResponse;

public interface DeleteStreamRequestProcessor
        extends RequestProcessor<DeleteStreamRequest, DeleteStreamResponse> {
}
