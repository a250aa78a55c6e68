/*
 * Two matching modes, exact or fuzzy, for a search's words.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model;

/**
 * How the words of a search match: exactly, or fuzzily within the fuzzy attributes' edit
 * distance.
 */
public enum SearchType {
    EXACT,
    FUZZY
}
