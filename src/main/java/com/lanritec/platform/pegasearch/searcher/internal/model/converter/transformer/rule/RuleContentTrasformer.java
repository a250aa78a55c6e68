/*
 * Groups the rule-search transformers, the class name, collapse and filter ones, under
 * ContentTransformer without adding members.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.rule;

import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.ContentTransformer;

public interface RuleContentTrasformer extends ContentTransformer {
}
