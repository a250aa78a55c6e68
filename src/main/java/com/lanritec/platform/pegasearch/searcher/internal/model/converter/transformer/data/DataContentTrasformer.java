/*
 * Groups the data-search transformers, DataClassNameTransformer and DataFilterTransformer, under
 * ContentTransformer without adding members.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.data;

import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.ContentTransformer;

public interface DataContentTrasformer extends ContentTransformer {
}
