package com.lanritec.dsm.dnode.impl.dataflow.rest;

import com.google.common.collect.ImmutableList;
import com.lanritec.dsm.dnode.api.dataflow.rest.JsonResponse;
import com.lanritec.dsm.dnode.impl.dataflow.model.TopRunsWithCount;

import java.util.List;

public final class TopRunsWithCountJsonResponse extends JsonResponse {

    private final String description;
    private final List<TopRunsWithCount> topRunsWithCount;

    /**
     * Public, but needs a Builder, normally obtained from newBuilder with a description.
     */
    public TopRunsWithCountJsonResponse(Builder builder) {
        description = Builder.getDescription(builder);
        // Copies into an immutable list; a null list or null element throws.
        topRunsWithCount = ImmutableList.copyOf(Builder.getTopRunsWithCount(builder));
    }

    public static Builder newBuilder(String description) {
        return new Builder(description);
    }

    public String getDescription() {
        return description;
    }

    public List<TopRunsWithCount> getTopRunsWithCount() {
        return topRunsWithCount;
    }
}
