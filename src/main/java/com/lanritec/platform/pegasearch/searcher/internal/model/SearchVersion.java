/*
 * The two search generations a request can target; this value selects which converters build the
 * search service's query.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model;

/**
 * The generation of search a request is made for: V6, the search of the embedded indexes (rules,
 * data and work with its attachments as nested documents), or V7, the search through the search
 * service. The converters to the search service's query are chosen by it.
 */
public enum SearchVersion {
    V6,
    V7
}
