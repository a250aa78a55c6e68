/*
 * Declares subscribe and unsubscribe for SearchEventObserver, each returning a boolean, plus
 * notify taking a SearchEvent.
 */
package com.lanritec.belvarex.data.external.service;

public interface SearchEventService {
    boolean subscribe(SearchEventObserver observer);

    boolean unsubscribe(SearchEventObserver observer);

    /**
     * It takes a SearchEvent, so it overloads Object.notify() rather than overriding it.
     */
    void notify(SearchEvent event);
}
