/*
 * Entry point that hands the same stream service to a new create, alter or describe clause object
 * on every call, so no clause instance is shared between calls.
 */
package com.lanritec.fnx.stream.api;

import com.lanritec.fnx.stream.api.clause.AlterClause;
import com.lanritec.fnx.stream.api.clause.CreateClause;
import com.lanritec.fnx.stream.api.clause.DescribeClause;
import com.lanritec.fnx.stream.spi.StreamSPI;

public final class StreamAPI {
    private final StreamSPI spi;

    public StreamAPI(StreamSPI spi) {
        this.spi = spi;
    }

    public CreateClause create() {
        return new CreateClause(spi);
    }

    public AlterClause alter() {
        return new AlterClause(spi);
    }

    public DescribeClause describe() {
        return new DescribeClause(spi);
    }
}
