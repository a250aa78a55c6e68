/*
 * Holds a single value and notifies each registered listener with the old and new value, but only
 * when setValue changes it by Objects.equals.
 */
package com.lanritec.platform.pegamanagement.backgroundprocess;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

class ObservableValue<T> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * A HashSet, so adding the same listener instance twice registers it once, and the
     * notification order is unspecified.
     */
    private final Set<BiConsumer<T, T>> listeners = new HashSet<>();
    private T value;

    public ObservableValue() {
        this(null);
    }

    public ObservableValue(T value) {
        this.value = value;
    }

    public void addListener(final BiConsumer<T, T> listener) {
        Objects.requireNonNull(listener);
        listeners.add(listener);
    }

    public void removeListener(final BiConsumer<T, T> listener) {
        Objects.requireNonNull(listener);
        listeners.remove(listener);
    }

    /**
     * Example: setting true while the value is true notifies no one; changing null to false calls
     * each listener with (null, false).
     */
    public void setValue(final T newValue) {
        if (!Objects.equals(value, newValue)) {
            final T oldValue = value;
            value = newValue;
            listeners.forEach(listener -> listener.accept(oldValue, newValue));
        }
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("value", value)
                          .add("listenersCount", listeners.size())
                          .toString();
    }
}
