/*
 * Serializable page of a browse: a copy of the records plus the token that asks for the next page,
 * with hasMore true just when that token is present.
 */
package com.lanritec.decision.vbd.browse;

import com.lanritec.decision.vbd.client.VBDRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One batch of the records of a browse, with the token of the next batch; no next token once the
 * collection has been read to its end.
 */
public class BrowseResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<VBDRecord> records;
    private final BrowseToken nextToken;

    public BrowseResult(List<VBDRecord> records, BrowseToken nextToken) {
        // Copied, so later changes to the caller's list do not show here; getRecords hands out a
        // read-only view of this copy.
        this.records = new ArrayList<>(records);
        this.nextToken = nextToken;
    }

    public List<VBDRecord> getRecords() {
        return Collections.unmodifiableList(records);
    }

    /**
     * @return the token of the next batch, null when there is none
     */
    public BrowseToken getNextToken() {
        return nextToken;
    }

    public boolean hasMore() {
        return nextToken != null;
    }
}
