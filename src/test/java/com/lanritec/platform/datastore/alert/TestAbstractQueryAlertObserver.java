package com.lanritec.platform.datastore.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanritec.belvarex.priv.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Checks that an observer built on AbstractQueryAlertObserver finds the Log annotation on an
 * alert's toString even when a subclass overrides that method without the annotation. The message
 * is built from the override's text, the annotation's level and the alert's query-only flag. An
 * alert with no annotated method must produce nothing. A second test checks the query value
 * helpers: multiValue joins scalars and optionalScalar is empty for null.
 */
public class TestAbstractQueryAlertObserver {

    private static class BaseAlert implements QueryExecutionAlert {
        /**
         * Only the base class carries the annotation, so DerivedAlert tests a look-up that climbs
         * to the overridden method.
         */
        @AlertAnnotations.Log(level = AlertAnnotations.Log.Level.WARN)
        @Override
        public String toString() {
            return "base";
        }

        @Override
        public boolean isQueryOnlyMode() {
            return true;
        }
    }

    private static class DerivedAlert extends BaseAlert {
        @Override
        public String toString() {
            return "derived";
        }
    }

    private static class CollectingObserver extends AbstractQueryAlertObserver<AlertAnnotations.Log, String> {
        final List<String> seen = new ArrayList<>();

        CollectingObserver() {
            super(AlertAnnotations.Log.class, String.class, new LogHelper(TestAbstractQueryAlertObserver.class));
        }

        @Override
        public void onNext(QueryExecutionAlert alert) {
            // getMessage is empty for an alert without the annotation, and then nothing is
            // recorded.
            getMessage(alert).ifPresent(m -> seen.add(m.getAnnotation().level() + ":" + m.getMessage() + ":" + m.isQueryOnlyMode()));
        }
    }

    @Test
    public void overrideOfAnnotatedMethodGivesMessageAndOnlyAnnotatedAlertsReport() {
        CollectingObserver observer = new CollectingObserver();
        // The alert reaches the observer through a composite that also holds an empty observer, so
        // the composite has to forward it.
        new CompositeQueryAlertObserver(observer, QueryAlertObserver.empty()).onNext(new DerivedAlert());
        // A lambda alert has no annotated toString and must add nothing, leaving only the derived
        // alert's entry.
        observer.onNext(() -> false);
        assertEquals(1, observer.seen.size());
        // The level WARN comes from the base annotation, while "derived" is the overriding
        // toString's result.
        assertEquals("WARN:derived:true", observer.seen.get(0));
    }

    @Test
    public void multiValueAndOptionalScalar() {
        // Two scalars "a" and "b" are joined with a comma into "a,b".
        assertEquals("a,b", com.lanritec.platform.datastore.query.model.value.Values.multiValue(
                com.lanritec.platform.datastore.query.model.value.Values.scalar("a"),
                com.lanritec.platform.datastore.query.model.value.Values.scalar("b")).getValue());
        assertFalse(com.lanritec.platform.datastore.query.model.value.Values.optionalScalar(null).isPresent());
        assertTrue(com.lanritec.platform.datastore.query.model.value.Values.optionalScalar("x").isPresent());
    }
}
