/*
 * Marks the transformers that also apply to V7 data searches; it adds no members.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.v7data;

import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.ContentTransformer;

public interface V7DataSearchContentTransformer extends ContentTransformer {
}
