package com.lanritec.belvarex.data.internal.rd.query.resolution;

import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.datastore.alert.QueryExecutionAlert;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.datastore.query.model.PropertyReference;

import java.util.Objects;

/**
 * Resolves (string) representations of property references within the context of a query execution.
 *
 * @param <T> Type of resolved query containing information supporting interpretation of source application syntax.
 * @param <R> Implementing type of property reference(s) being resolved.
 * @param <S> Implementing type of field expression(s) being resolved.
 */
public interface PropertyReferenceResolver<T extends ResolvedQuery, R extends PropertyReference, S extends com.lanritec.platform.datastore.query.model.Field> {

    /**
     * Resolve a named property (or field) and other details from a simple string.
     *
     * Use the {@link ValueOrAlert} object returned from the method to arbitrate alert processing.
     *
     * @param input       The inputs representation.
     * @param field       The field expression against which the property will be evaluated.
     * @param className   A default class as the implicit context against which the property should be
     *                    evaluated.
     * @param resolved    The resolved query being processed.
     * @param thread      The thread the resolution runs on.
     * @return A value or alert.
     */
    ValueOrAlert<R> resolve(final String input, final S field, final String className, final T resolved, final PRThread thread);

    /**
     * Discriminated union (value or alert) type for representing the results of a resolution.
     *
     * @param <A> The type of the resulting value.
     */
    interface ValueOrAlert<A> {

        /**
         * Tests if this result contains a value.
         *
         * @return true result contains a value; otherwise, false.
         */
        boolean hasValue();

        /**
         * @return The value if the object represents a result.
         */
        A getValue();

        /**
         * Create an alert of the relevant form given the construction model of this alert.
         *
         * @param className  - Class name of the report.
         * @param reportName - Name of the report.
         */
        QueryExecutionAlert createAlert(String className, String reportName);

        /**
         * Convenience helper that'll either return the value assuming it existed or
         * throw the created alert.
         *
         * @param className  - Class name of the report.
         * @param reportName - Name of the report.
         */
        A orElseThrow(String className, String reportName);

        /**
         * Repackages the alert to allow it to pass as an alert when mapped to another type.
         *
         * @param <B> The other type to pass as an alert.
         */
        <B> ValueOrAlert<B> propagateAlert();

        /**
         * Factory method for an object representing the resolved presence of a value.
         *
         * @param value The value as constructed by the resolver.
         * @param <A>   The type of the value.
         */
        static <A> ValueOrAlert<A> of(final A value) {
            // of rejects null, because HasValue requires a non-null value.
            return new HasValue<>(value);
        }

        /**
         * The factory is held and called only when an alert is created or thrown, so building an
         * alert result costs little.
         */
        static <A> ValueOrAlert<A> alert(final QueryExecutionAlert.QueryExecutionAlertFactory factory) {
            return new HasAlert<>(factory);
        }
    }

    /**
     * Immutable container for a present value.
     *
     * @param <A> Type of the value contained.
     */
    class HasValue<A> implements ValueOrAlert<A> {

        private final A value;

        HasValue(final A value) {
            this.value = Objects.requireNonNull(value);
        }

        @Override
        public boolean hasValue() {
            return true;
        }

        @Override
        public A getValue() {
            return value;
        }

        @Override
        public QueryExecutionAlert createAlert(final String className, final String reportName) {
            // A value result has no alert, so asking it for one is a state error.
            throw new IllegalStateException("No alert factory installed");
        }

        @Override
        public A orElseThrow(String className, String reportName) {
            return value;
        }

        @Override
        public <B> ValueOrAlert<B> propagateAlert() {
            // Only alert results can be re-typed; a value result cannot be carried across as an
            // alert.
            throw new IllegalStateException("No alert factory installed");
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) return true;
            if (other == null || getClass() != other.getClass()) return false;
            final HasValue<?> hasValue = (HasValue<?>) other;
            return Objects.equals(value, hasValue.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(value);
        }
    }

    /**
     * Container for an alert raised when no value could be resolved.
     *
     * @param <A> Placeholder for type for compatibility.
     */
    class HasAlert<A> implements ValueOrAlert<A> {

        private final QueryExecutionAlert.QueryExecutionAlertFactory factory;

        public HasAlert(QueryExecutionAlert.QueryExecutionAlertFactory factory) {
            this.factory = factory;
        }

        @Override
        public boolean hasValue() {
            return false;
        }

        @Override
        public A getValue() {
            throw new IllegalStateException("No value installed.");
        }

        @Override
        public QueryExecutionAlert createAlert(final String className, final String reportName) {
            return factory.createAlert(className, reportName);
        }

        @Override
        public A orElseThrow(String className, String reportName) {
            // The cast assumes the factory's alert is a RuntimeException; any other type fails
            // with ClassCastException.
            throw (RuntimeException) factory.createAlert(className, reportName);
        }

        @Override
        public <B> ValueOrAlert<B> propagateAlert() {
            // A new alert result with the same factory is safe to re-type, since it never holds a
            // value.
            return ValueOrAlert.alert(factory);
        }
    }
}
