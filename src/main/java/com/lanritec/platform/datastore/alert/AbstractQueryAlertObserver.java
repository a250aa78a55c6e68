/*
 * Reads an alert's message for one annotation type by reflection. getMessage picks the alert's
 * annotated method, invoke calls it, and the result is wrapped with the annotation and the alert's
 * query-only flag in an AlertMessage for the subclass to report.
 */
package com.lanritec.platform.datastore.alert;

import com.google.common.base.Throwables;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

/**
 * Base of the observers that report one channel of an alert. The channel is named by an
 * annotation of {@link AlertAnnotations}: the alert's method that carries it (on the alert's
 * class or on a method it overrides) is called, and its result becomes the message.
 *
 * @param <A> the annotation that marks the method
 * @param <M> the type of the message the method returns
 */
public abstract class AbstractQueryAlertObserver<A extends Annotation, M> implements QueryAlertObserver {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    protected final LogHelper oLog;

    private final Class<A> annotationType;

    private final Class<M> messageType;

    protected AbstractQueryAlertObserver(Class<A> annotationType, Class<M> messageType, LogHelper log) {
        this.annotationType = annotationType;
        this.messageType = messageType;
        this.oLog = log;
    }

    /**
     * Returns the message of the alert for this observer's annotation, or empty if the alert has
     * no method with that annotation or the method returned null.
     */
    protected Optional<AlertMessage> getMessage(QueryExecutionAlert alert) {
        // Searches from the alert's runtime class upward, so a method the subclass declares is
        // tried before a superclass's; getDeclaredMethods gives no particular order within one
        // class.
        for (Class<?> type = alert.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                A annotation = method.getAnnotation(annotationType);
                // A method qualifies only if it carries the annotation, is not a bridge method,
                // and takes no arguments, since invoke passes none. It must also return a type
                // assignable to M: with M as List, a method returning ArrayList qualifies and one
                // returning Object does not.
                if (annotation == null || method.isBridge() || method.getParameterCount() != 0
                        || !messageType.isAssignableFrom(method.getReturnType())) {
                    continue;
                }
                // The first qualifying method ends the search even if it yields nothing, so an
                // empty result here does not fall back to a superclass's annotated method.
                return invoke(alert, method).map(message -> new AlertMessage(annotation, message, alert.isQueryOnlyMode()));
            }
        }
        return Optional.empty();
    }

    private Optional<M> invoke(QueryExecutionAlert alert, Method method) {
        try {
            method.setAccessible(true);
            // The call is virtual, so an override of the annotated method gives the message.
            return Optional.ofNullable(messageType.cast(method.invoke(alert)));
        } catch (IllegalAccessException | RuntimeException e) {
            oLog.warn("Cannot read alert message from " + method, e);
            return Optional.empty();
        } catch (InvocationTargetException e) {
            // An exception thrown by the alert method itself propagates: unchecked ones unchanged,
            // checked ones wrapped in IllegalStateException.
            Throwables.throwIfUnchecked(e.getCause());
            throw new IllegalStateException(e.getCause());
        }
    }

    /**
     * The message of one alert together with the annotation that describes its channel.
     */
    protected class AlertMessage {

        private final A annotation;

        private final M message;

        private final boolean queryOnlyMode;

        AlertMessage(A annotation, M message, boolean queryOnlyMode) {
            this.annotation = annotation;
            this.message = message;
            this.queryOnlyMode = queryOnlyMode;
        }

        public A getAnnotation() {
            return annotation;
        }

        public M getMessage() {
            return message;
        }

        public boolean isQueryOnlyMode() {
            return queryOnlyMode;
        }
    }
}
