/*
 * Wraps a description and an ordered list of TopRunsWithCount entries as a JSON response. A
 * Builder from newBuilder collects entries across any number of withTopRunsWithCount calls. Its
 * build passes the builder itself to the public constructor, which reads the builder's fields
 * through the static accessors and snapshots the list.
 */
package com.lanritec.dsm.dnode.impl.dataflow.rest;

import com.google.common.collect.ImmutableList;
import com.lanritec.dsm.dnode.api.dataflow.rest.JsonResponse;
import com.lanritec.dsm.dnode.impl.dataflow.model.TopRunsWithCount;

import java.util.ArrayList;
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

    /**
     * Collects the runs with the most partitions, in order, under a description.
     */
    public static final class Builder {

        private final String description;
        /**
         * Empty until entries are added, so building with none gives an empty list.
         */
        private final List<TopRunsWithCount> topRunsWithCount = new ArrayList<>();

        Builder(String description) {
            this.description = description;
        }

        /**
         * Appends in the given order and keeps duplicates. A null list throws
         * NullPointerException, and an empty list adds nothing.
         */
        public Builder withTopRunsWithCount(List<TopRunsWithCount> runs) {
            topRunsWithCount.addAll(runs);
            return this;
        }

        /**
         * The list is copied on each call, so entries added after a build do not reach responses
         * already built.
         */
        public TopRunsWithCountJsonResponse build() {
            return new TopRunsWithCountJsonResponse(this);
        }

        static String getDescription(Builder builder) {
            return builder.description;
        }

        static List<TopRunsWithCount> getTopRunsWithCount(Builder builder) {
            return builder.topRunsWithCount;
        }
    }
}
