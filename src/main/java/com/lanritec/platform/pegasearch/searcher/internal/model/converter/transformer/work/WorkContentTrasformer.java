/*
 * Groups the work-search transformers under ContentTransformer without adding members.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work;

import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.ContentTransformer;

public interface WorkContentTrasformer extends ContentTransformer {
}
