package com.lanritec.platform.datastore.query;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;

import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * Represents a {@link QueryDefinition} as parsed by a {@link PhysicalQueryExecutor}.
 * Executor could be executed by calling: {@link QueryExecutor#executable()}
 * In case this {@link QueryExecutor} does not represent a specific execution plan, {@link java.util.Optional#empty()} shall be returned.
 */
public interface QueryExecutor {

    /**
     * @return executable plan after query executor parsed it, or an empty {@link Optional} if it does not represent any execution plan
     */
    Optional<Callable<ClipboardPage>> executable();

    /**
     * Returns the resolved query this executor was built from.
     */
    ResolvedQuery getResolvedQuery();
}
