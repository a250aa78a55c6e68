/*
 * Declares one callback that receives a SearchEvent, so a lambda can implement it.
 */
package com.lanritec.belvarex.data.external.service;

@FunctionalInterface
public interface SearchEventObserver {
    void onEvent(SearchEvent e);
}
