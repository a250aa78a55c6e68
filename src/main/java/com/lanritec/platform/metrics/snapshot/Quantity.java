/*
 * Represents a number tied to a unit from one family: time, storage size, rate or plain constant.
 * Each unit carries its scale relative to the family's base unit (nanoseconds, bytes) and a
 * constructor for the family's subclass, so quantify always builds the matching subclass.
 * normalize converts to the base value and rewrites it in the largest unit of the family's ordered
 * list that keeps it at least one. Equality between quantities of the same subclass compares base
 * values, so differently written amounts can be equal.
 */
package com.lanritec.platform.metrics.snapshot;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

public abstract class Quantity {
    final private static String VERSION = "$Id:$";

    private final Number value;
    final Unit unit;

    Quantity(Number value, Unit unit) {
        this.value = value;
        this.unit = unit;
    }

    public static Quantity constant(Number value) {
        // The constant unit has an empty name, so toString prints only the number.
        return Constant.CONSTANT_UNIT.quantify(value);
    }

    /**
     * Trace for 1500 millis: base is 1.5e9 nanos; micros gives 1.5e6, millis 1500, seconds 1.5,
     * minutes 0.025 which is below one, so the previous unit wins and the result is 1.5 seconds. A
     * zero or sub-base value falls below one at the first step and ends in the base unit; if no
     * unit falls below one, the last, largest unit is used.
     */
    public Quantity normalize() {
        List<Quantity.Unit> units = units();
        double baseValue = unit.scale * value.doubleValue();

        Quantity.Unit candidate = unit;
        for (int i = 1; i < units.size(); i++) {
            candidate = units.get(i);
            if (baseValue / candidate.scale < 1) {
                Quantity.Unit target = units.get(i - 1);
                double targetValue = baseValue / target.scale;
                return target.quantify(normalizeDouble(targetValue));
            }
        }
        // Reached when no larger unit dropped below one, including single-unit families where the
        // loop never runs and candidate stays the quantity's own unit.
        return candidate.quantify(normalizeDouble(baseValue / candidate.scale));
    }

    /**
     * Whole results become Integer, or Long when above Integer.MAX_VALUE, so 3.0 prints as 3 while
     * 1.5 stays a Double.
     */
    private Number normalizeDouble(double value) {
        if (Double.compare(value, Math.floor(value)) == 0) {
            long longValue = (long) value;
            if (longValue > Integer.MAX_VALUE) {
                return longValue;
            }
            return (int) longValue;
        } else {
            return value;
        }
    }

    protected abstract List<Quantity.Unit> units();

    public Unit unit() {
        return unit;
    }

    public Number value() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Quantity quantity = (Quantity) o;
        if (unit.getClass().equals(quantity.unit.getClass())) {
            // Both sides are scaled to base units, so 1 second and 1000 millis both give 1e9 and
            // compare equal.
            double v1 = value.doubleValue() * unit.scale;
            double v2 = quantity.value.doubleValue() * quantity.unit.scale;
            return Double.compare(v1, v2) == 0;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the base value only, so two quantities that equals treats as equal, such as 1 second
        // and 1000 millis, hash the same.
        return Objects.hash(unit.getClass(), value.doubleValue() * unit.scale);
    }

    /**
     * Names longer than two characters get a space, giving "5 millis" or "5 r/s" but "5KB"; the
     * constant's empty name yields the bare number.
     */
    @Override
    public final String toString() {
        if (unit.name.isEmpty()) {
            return value + "";
        } else if (unit.name.length() > 2) {
            return value + " " + unit.name;
        } else {
            return value + unit.name;
        }
    }

    public final static class Unit {
        private final long scale;
        private final String name;
        private final BiFunction<Number, Unit, Quantity> quantityConstructor;

        /**
         * The constructor is private, so the only units are the constants declared inside
         * Quantity.
         */
        private Unit(String name, long scale, BiFunction<Number, Unit, Quantity> quantityConstructor) {
            this.name = name;
            this.scale = scale;
            this.quantityConstructor = quantityConstructor;
        }

        public static Unit constant() {
            return Constant.CONSTANT_UNIT;
        }

        public String name() {
            return name;
        }

        public Quantity quantify(Number value) {
            return quantityConstructor.apply(value, this);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Unit unit = (Unit) o;
            // Only the name decides unit equality; scale and family play no part.
            return name.equals(unit.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class Time extends Quantity {
        /**
         * Scales are nanoseconds per unit through TimeUnit, so MINUTES has scale 60_000_000_000.
         */
        public static final Unit NANOSECONDS = new Unit("nanos", 1, Time::new);
        public static final Unit MICROSECONDS = new Unit("micros", TimeUnit.MICROSECONDS.toNanos(1), Time::new);
        public static final Unit MILLISECONDS = new Unit("millis", TimeUnit.MILLISECONDS.toNanos(1), Time::new);
        public static final Unit SECONDS = new Unit("seconds", TimeUnit.SECONDS.toNanos(1), Time::new);
        public static final Unit MINUTES = new Unit("minutes", TimeUnit.MINUTES.toNanos(1), Time::new);
        public static final Unit HOURS = new Unit("hours", TimeUnit.HOURS.toNanos(1), Time::new);
        /**
         * Listed in ascending scale, the order normalize relies on when stepping up through units.
         */
        private final static ImmutableList<Unit> TIME_UNITS = ImmutableList.of(
                NANOSECONDS, MICROSECONDS, MILLISECONDS, SECONDS, MINUTES, HOURS
        );

        private Time(Number value, Unit unit) {
            super(value, unit);
        }

        @Override
        public List<Unit> units() {
            return TIME_UNITS;
        }
    }

    public static class StorageSize extends Quantity {
        public static final Unit BYTES = new Unit("bytes", 1, StorageSize::new);
        public static final Unit KB = new Unit("KB", 1_024, StorageSize::new);
        public static final Unit MB = new Unit("MB", 1_024 * 1_024, StorageSize::new);
        /**
         * 1_024 cubed is 1_073_741_824, which still fits in the int arithmetic used here before
         * widening to long.
         */
        public static final Unit GB = new Unit("GB", 1_024 * 1_024 * 1_024, StorageSize::new);

        /**
         * Ascending order again, so normalize moves from bytes up to GB.
         */
        private final static ImmutableList<Unit> SIZE_UNITS = ImmutableList.of(
                BYTES, KB, MB, GB
        );

        private StorageSize(Number value, Unit unit) {
            super(value, unit);
        }

        @Override
        public List<Unit> units() {
            return SIZE_UNITS;
        }
    }

    public static class Rate extends Quantity {
        /**
         * The family has just this unit, so normalize keeps the value and only changes its number
         * type.
         */
        public static final Unit PER_SECOND = new Unit("r/s", 1, Rate::new);

        private Rate(Number value, Unit unit) {
            super(value, unit);
        }

        @Override
        public List<Unit> units() {
            return Collections.singletonList(PER_SECOND);
        }
    }

    /**
     * Private, so instances come only through the constant factories; its single unit of scale 1
     * leaves values unchanged under normalize.
     */
    private static class Constant extends Quantity {
        private static final Unit CONSTANT_UNIT = new Unit("", 1, Constant::new);

        private Constant(Number value, Unit unit) {
            super(value, unit);
        }

        @Override
        public List<Quantity.Unit> units() {
            return Collections.singletonList(CONSTANT_UNIT);
        }
    }


}
