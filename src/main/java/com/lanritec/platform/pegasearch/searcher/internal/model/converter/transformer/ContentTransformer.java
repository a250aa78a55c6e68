package com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer;

import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.search.searcher.QueryContent;

/**
 * Interface for transforming parts of {@link PegaSearchContent} to {@link QueryContent}
 */
public interface ContentTransformer {

    /**
     * Transformers with a lower number are expected to run first. Order two can then overwrite
     * builder values set at order one.
     */
    int EXECUTION_ORDER_ONE = 1;
    int EXECUTION_ORDER_TWO = 2;

    /**
     * @param queryContent       to modify
     * @param pegaSearchContent
     */
    void transform(final QueryContent.Builder queryContent, final PegaSearchContent pegaSearchContent);

    /**
     * @return execution order
     */
    int getExecutionOrder();

}
