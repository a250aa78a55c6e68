package com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work.paramsearch;

import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.ContentTransformer;

/**
 * Generic transformer interface for V6 work search requests
 */
public interface V6WorkSearchContentTransformer extends ContentTransformer {

}
