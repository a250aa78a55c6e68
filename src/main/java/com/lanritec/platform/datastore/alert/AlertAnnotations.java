/*
 * Groups the annotations, one per reporting channel, that AbstractQueryAlertObserver subclasses
 * look up on alert methods. Each has RUNTIME retention so getAnnotation can see it, and each
 * targets methods only. Each carries what its channel needs besides the method's result: a level,
 * a code, or message formats.
 */
package com.lanritec.platform.datastore.alert;

import com.lanritec.belvarex.priv.monitor.tracer.EventType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the methods of a {@link QueryExecutionAlert} that give the text for one channel: the
 * log, PDC, the tracer, guardrails or the query issues. The annotated method takes no arguments;
 * its result is the message (or the format arguments) for that channel.
 */
public final class AlertAnnotations {

    /**
     * Stores the current version of this file
     */
    private static final String VERSION = "$Id:$";

    /**
     * Private so the holder of the nested annotations cannot be instantiated.
     */
    private AlertAnnotations() {
    }

    /**
     * The method returns the text to write to the log.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Log {

        /**
         * Log levels; the names are those of the logging library.
         */
        enum Level {
            /**
             * Listed from most to least severe.
             */
            FATAL, ERROR, WARN, INFO, DEBUG, TRACE
        }

        /**
         * Unless a level is given, the text is logged at INFO.
         */
        Level level() default Level.INFO;
    }

    /**
     * The method returns the message of a PDC performance alert with the given code.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface PDC {

        String code();
    }

    /**
     * The method returns the list of arguments for the two message formats of a tracer event.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Tracer {

        EventType eventType() default EventType.QUERY_RESOLUTION;

        String eventName() default "Query Resolution Alert";

        /**
         * Both formats must be given, as they have no default; eventType and eventName can be left
         * out.
         */
        String highLevelOpMessageFormat();

        String detailMessageFormat();
    }

    /**
     * The method returns the parameters of a guardrail warning with the given code.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Guardrail {

        String code();
    }

    /**
     * The method returns the list of arguments for the message formats of a query issue.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Issue {

        /**
         * Unlike the PDC and guardrail codes, which are strings, the issue code is an int.
         */
        int code();

        String messageFormat();

        String displayMessageFormat();
    }
}
