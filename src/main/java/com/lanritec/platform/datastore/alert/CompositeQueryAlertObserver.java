/*
 * Fans one stream of alerts out to a fixed list of observers, so several channels are reported
 * through a single QueryAlertObserver.
 */
package com.lanritec.platform.datastore.alert;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Passes each alert to several observers, in the order they were given.
 */
public class CompositeQueryAlertObserver implements QueryAlertObserver {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final List<QueryAlertObserver> observers;

    public CompositeQueryAlertObserver(QueryAlertObserver... observers) {
        // The copy keeps later changes to the array out of the list; ImmutableList.copyOf throws
        // NullPointerException on a null element, which ofNullable avoids.
        this.observers = ImmutableList.copyOf(observers);
    }

    /**
     * Builds a composite of the observers that are not null.
     */
    public static CompositeQueryAlertObserver ofNullable(QueryAlertObserver[] observers) {
        // Drops nulls first: [a, null, b] becomes a composite of a, then b.
        List<QueryAlertObserver> present = Arrays.stream(observers)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        return new CompositeQueryAlertObserver(present.toArray(new QueryAlertObserver[0]));
    }

    @Override
    public void onNext(QueryExecutionAlert alert) {
        // An exception from one observer ends the loop, so the observers after it miss that alert.
        observers.forEach(observer -> observer.onNext(alert));
    }
}
