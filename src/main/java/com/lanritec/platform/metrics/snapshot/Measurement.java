/*
 * Pairs a required name with a value of any type; two measurements are equal only when both name
 * and value match. The static factories build measurements from a quantity, from a raw number
 * wrapped as a unitless constant, from a number tagged with a unit, from any other value, or from
 * a metric snapshot named after itself.
 */
package com.lanritec.platform.metrics.snapshot;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class Measurement<T> {
    private final static String VERSION = "$Id:$";

    private final String name;
    private final T value;

    private Measurement(String name, T value) {
        // Only the name is checked; a null value is accepted, and equals, hashCode and toString
        // all handle it, toString printing "name=null".
        this.name = Preconditions.checkNotNull(name, "Measurement's name cannot be null");
        this.value = value;
    }

    public static Measurement<Quantity> measurement(String name, Quantity quantity) {
        return new Measurement<>(name, quantity);
    }

    public static Measurement<Quantity> measurement(String name, Number quantity) {
        return new Measurement<>(name, Quantity.constant(quantity));
    }

    public static Measurement<Quantity> measurement(String name, Number quantity, Quantity.Unit unit) {
        // The unit picks the Quantity subclass, so passing a time unit yields a Time quantity.
        return new Measurement<>(name, unit.quantify(quantity));
    }

    public static <T> Measurement<T> measurement(String name, T value) {
        return new Measurement<>(name, value);
    }

    public static Measurement<MetricSnapshot> measurement(MetricSnapshot snapshot) {
        // Takes the name from the snapshot, so the snapshot itself must not be null.
        return new Measurement<>(snapshot.name(), snapshot);
    }

    public String name() {
        return name;
    }

    public T value() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Measurement<?> that = (Measurement<?>) o;
        return Objects.equal(name, that.name)
                && Objects.equal(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name, value);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
