/*
 * Shared plumbing for database data set operations. It wraps a two-strategy operation into a lazy
 * DataObservable, choosing the strategy per subscription. It also provides helpers that stream
 * records to a subscriber, either from a browse with where conditions or from a batched native SQL
 * reader. Errors are wrapped into DNodeException with the class name, except
 * ExceptionWithInputRecord, which passes through unchanged.
 */
package com.lanritec.dsm.dnode.impl.dataset.database;

import com.lanritec.dsm.dnode.api.DNodeException;
import com.lanritec.dsm.dnode.api.ExceptionWithInputRecord;
import com.lanritec.dsm.dnode.api.data.LookupKeys;
import com.lanritec.dsm.dnode.api.metrics.PerformanceMetrics;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.impl.core.PegaObjectBrowser;
import com.lanritec.dsm.dnode.util.ClipboardPageAdapter;
import com.lanritec.dsm.dnode.util.DatabaseAPIUtils;
import com.lanritec.dsm.dnode.util.NativeSQLBatchReader;
import com.lanritec.belvarex.data.external.access.ListCondition;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseOperationsUtil {


    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final Logger log = LoggerFactory
            .getLogger(DatabaseOperationsUtil.class);

    public static final int DEFAULT_BATCH_SIZE = 250;
    public static final int ALL_RECORDS = 0;

    private DatabaseOperationsUtil() {
    }

    /**
     * With the flag false, the choice rests only on whether the class is mapped to an external
     * table.
     */
    static <T> DataObservable<T> observableForDatabaseOperation(final DatabaseOperationLogic<T> logic, final String className) {
        return observableForDatabaseOperation(logic, className, false);
    }

    /**
     * Nothing runs until subscription. At that point the exposed logic runs when the flag is true
     * or the class is externally mapped, and the blob logic runs otherwise. If the logic returns
     * without throwing, the subscriber is then completed.
     */
    static <T> DataObservable<T> observableForDatabaseOperation(final DatabaseOperationLogic<T> logic, final String className, final boolean forceBlobLogic) {
        return DataObservables.create((DataEmitter<T>) (tools, subscriber) -> {
            try {
                if (forceBlobLogic || DatabaseAPIUtils.isMappedToExternalTable(tools, className)) {
                    logic.executeExposedLogic(tools, subscriber);
                } else {
                    logic.executeBlobLogic(tools, subscriber);
                }
            } catch(ExceptionWithInputRecord e) {
                // Rethrown as is so the record attached to the exception reaches the caller
                // instead of being wrapped.
                throw e;
            } catch (Exception e) {
                throw new DNodeException(e, "Could not perform database dataset operation on %s", className);
            }
            subscriber.onCompleted(tools);
            log.debug("Finished database operation");
        });
    }

    /*package*/static void readBlob(PublicAPI tools, String className, DataSubscriber<ClipboardPage> subscriber, LookupKeys lookupKeys, Map<String, ListCondition.Operator> operators) {
        // Null lookupKeys adds no conditions, so every instance of the class is browsed; a key
        // missing from the operators map falls back to EQUALS.
        final PegaObjectBrowser.BuilderWithWhereClause builder = PegaObjectBrowser.getBuilderWithWhereClause(className);
        if (lookupKeys != null) {
            for (String key : lookupKeys.keys()) {
                String value = lookupKeys.get(key);
                ListCondition.Operator operator = operators.get(key);
                addConditionToBrowser(builder, key, value, operator);
            }
        }
        DataObservable<ClipboardPage> observableRecords = DataObservables.create(builder.build().execute(tools));
        observableRecords.subscribe(tools, subscriber);
    }

    private static void addConditionToBrowser(PegaObjectBrowser.BuilderWithWhereClause builder, String key, String value, ListCondition.Operator operator) {
        // A null value ignores any supplied operator and uses LESS_THAN_OR_EQUAL_TO_OR_NULL with
        // no value.
        if (value == null) {
            builder.where(key, ListCondition.Operator.LESS_THAN_OR_EQUAL_TO_OR_NULL);
        } else if (operator != null) {
            builder.where(key, operator, value);
        } else {
            builder.where(key, ListCondition.Operator.EQUALS, value);
        }
    }

    /*package*/static void readFromDatabase(PublicAPI tools, DataSubscriber<ClipboardPage> subscriber, NativeSQLBuilder queryBuilder,
                                            String className, int nRecords, int batchSize, PerformanceMetrics metricsReporter) {
        // The reader is released in finally, so it is freed even when the subscriber throws during
        // delivery.
        NativeSQLBatchReader reader = new NativeSQLBatchReader(tools, queryBuilder, className, nRecords, batchSize, metricsReporter);
        try {
            sendDataToSubscriber(tools, subscriber, reader);
        } finally {
            reader.release();
        }
    }

    /**
     * Delivery stops early once the subscriber unsubscribes, yet onCompleted is still called in
     * that case. Each record is adapted before it is passed on.
     */
    public static void sendDataToSubscriber(PublicAPI tools, DataSubscriber<ClipboardPage> subscriber, final Iterator<ClipboardPage> dataIterator) {
        while (subscriber.isSubscribed() && dataIterator.hasNext()) {
            final ClipboardPage element = ClipboardPageAdapter.adapt(tools, dataIterator.next());
            subscriber.onNext(tools, element);
        }
        subscriber.onCompleted(tools);
    }

    /**
     * One strategy per storage kind; observableForDatabaseOperation picks exactly one per
     * subscription, and any exception thrown is wrapped there.
     */
    interface DatabaseOperationLogic<T> {

        void executeBlobLogic(PublicAPI tools, DataSubscriber<T> subscriber) throws Exception;

        void executeExposedLogic(PublicAPI tools, DataSubscriber<T> subscriber) throws Exception;

    }

}
