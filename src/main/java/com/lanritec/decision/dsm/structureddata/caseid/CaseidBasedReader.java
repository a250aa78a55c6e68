/*
 * Reads records from a tree of providers: the root provider supplies the top records, and each
 * child reader looks up records associated with every parent record and stores them in the
 * parent's target property, recursively down the tree. `readAll` turns customer ids into root
 * keys, or iterates every root record when no ids are given. Each batch of root records gets one
 * `PlanExecutionContext`, a counter shared by the whole subtree, and the records go to the
 * caller's handler only when that counter drops to zero. After reading, `close` shuts the whole
 * provider tree, even if reading failed.
 */
package com.lanritec.decision.dsm.structureddata.caseid;

import com.lanritec.decision.dsm.strategy.clipboard.DSMClipboardPage;
import com.lanritec.decision.dsm.structureddata.KeyValue;
import com.lanritec.decision.dsm.structureddata.StructuredDataProvider;
import com.lanritec.decision.dsm.structureddata.StructuredDataReader;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implementation of {@link StructuredDataReader} which uses caseid as a primary identifier to access information.
 * 
 */
final class CaseidBasedReader implements StructuredDataReader
{
    public static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: CaseidBasedReader.java 0 2019-10-10 14:59:40Z - $");
    private static final LogHelper log = new LogHelper(CaseidBasedReader.class);
    private final StructuredDataProvider dataSource;
    private final List<CaseidBasedReader> children;
    private final KeyAssociation association;
    private final String targetProperty;
    private final boolean pageList;

    CaseidBasedReader(StructuredDataProvider dataSource, List<CaseidBasedReader> children, String targetProperty, boolean pageList, KeyAssociation association)
    {
        this.association = association;
        this.targetProperty = targetProperty;
        this.dataSource = dataSource;
        // A null children list becomes an empty one, so the size checks and loops below need no
        // null guard.
        this.children = children == null ? Collections.<CaseidBasedReader> emptyList() : children;
        this.pageList = pageList;
    }

    /**
     * Copies this node's configuration but starts with a new, empty children list.
     */
    CaseidBasedReader(CaseidBasedReader copyFrom)
    {
        this.association = copyFrom.association;
        this.targetProperty = copyFrom.targetProperty;
        this.dataSource = copyFrom.dataSource;
        this.pageList = copyFrom.pageList;
        this.children = new ArrayList<CaseidBasedReader>();
    }

    @Override
    public void readAll(final StructuredDataHandler callback, String... customerIds)
    {
        try {
            // special case, fetch all users
            if (customerIds.length == 0) {
                // A mutable holder lets the anonymous handler record an abort that the loop
                // condition can see; each root record is executed on its own, so an abort takes
                // effect before the next root record.
                final AtomicReference<Boolean> shouldContinue = new AtomicReference<Boolean>(true);
                final Iterator<ClipboardPage> rootRecords = dataSource.iterator();
                while (rootRecords.hasNext() && shouldContinue.get()) {
                    execute(Collections.singletonList(rootRecords.next()), new StructuredDataHandler() {

                        @Override
                        public boolean handleResult(ClipboardPage data)
                        {
                            // The `&&` short-circuits, so once the caller has returned false,
                            // `callback.handleResult` is not called again.
                            shouldContinue.set(shouldContinue.get() && callback.handleResult(data));
                            return shouldContinue.get();
                        }

                        @Override
                        public void handleException(Exception e)
                        {
                            callback.handleException(e);
                        }
                    });

                }
            } else {
                List<KeyValue> keys = new ArrayList<KeyValue>();
                for (String customer : customerIds) {
                    // Each customer id becomes a one-value key; if the root key definition has
                    // another size, `value` throws `IllegalArgumentException`, which is caught
                    // below and passed to `handleException`.
                    final KeyValue value = dataSource.getKeyDefinition().value(customer);
                    keys.add(value);
                }
                dataSource.getData(keys, new StructuredDataProvider.DataHandler() {
                    @Override
                    public void handle(KeyValue key, List<ClipboardPage> results)
                    {
                        // Each batch of results the provider hands back is processed with its own
                        // counter.
                        execute(results, callback);
                    }
                });
            }
        } catch (Exception e) {
            callback.handleException(e);
        } finally {
            // Runs after success or failure; an `IllegalStateException` thrown by `close` leaves
            // `readAll` from here.
            close();
        }
    }

    private void execute(final List<ClipboardPage> records, final StructuredDataHandler resultHandler)
    {
        // results are handed to the handler only once all nested providers have answered
        PlanExecutionContext context = new PlanExecutionContext() {

            @Override
            void executionCompleted()
            {
                for (ClipboardPage record : records) {
                    resultHandler.handleResult(record);
                }
            }
        };

        // Without children no lookup will ever count down the counter, so completion must be
        // triggered directly.
        if (children.size() > 0) {
            execute(records, resultHandler, context);
        } else {
            context.executionCompleted();
        }
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        toString(builder, "");
        return builder.toString();
    }

    void toString(StringBuilder builder, String identation)
    {
        builder.append(identation).append("Source: ").append(dataSource.toString()).append("\n");
        if (association != null) {
            builder.append(identation).append("Asscoiation: ").append(association).append("\n");
        }
        if (targetProperty != null) {
            builder.append(identation).append("Target property: ").append(targetProperty).append("\n");
        }
        if (children != null) {
            for (CaseidBasedReader execution : children) {
                execution.toString(builder, identation + "  ");
            }
        }
    }

    private void execute(List<ClipboardPage> records, final StructuredDataHandler resultHandler, final PlanExecutionContext context)
    {
        // Expects one answer per (child, record) pair, e.g. 2 records and 3 children add 6; each
        // pair later counts down once, either from the provider's answer or from the missing-key
        // branch below.
        context.noteExpectedDataRecords(records.size() * children.size());
        for (final CaseidBasedReader childExecution : children) {
            for (final ClipboardPage record : records) {
                // Maps the parent record's fields onto the child's key definition; null means
                // every mapped value was empty, so nothing is queried.
                KeyValue key = childExecution.association.associatedValue(childExecution.dataSource.getKeyDefinition(), record);
                if (key != null) {
                    final PlanExecutionContext currentContext = context;

                    childExecution.dataSource.getData(Collections.singleton(key), new StructuredDataProvider.DataHandler() {

                        @Override
                        public void handle(KeyValue key, List<ClipboardPage> results)
                        {
                            setResultToProperty(record, childExecution.targetProperty, childExecution.pageList, results);
                            // Nested expectations are added before this pair counts down. Example:
                            // 2 results with 1 grandchild add 2 before subtracting 1, so the
                            // shared counter cannot hit zero while deeper lookups are still
                            // pending.
                            childExecution.execute(results, resultHandler, currentContext);

                            currentContext.noteDataRecieved();
                        }
                    });
                } else {
                    context.noteDataRecieved();
                }
            }
        }
    }

    private void setResultToProperty(ClipboardPage page, String targetProperty, boolean isPageList, List<ClipboardPage> results)
    {
        // For pages other than `DSMClipboardPage`, each result in the list is replaced by the page
        // the property now holds, so nested readers write into the attached page.
        final boolean regularPages = !(page instanceof DSMClipboardPage);
        ClipboardProperty property = page.getProperty(targetProperty);
        if (isPageList) {
            ListIterator<ClipboardPage> iterator = results.listIterator();
            while (iterator.hasNext()) {
                property.add(iterator.next());
                if (regularPages) {
                    iterator.set(property.getPageValue(property.size()));
                }
            }
        } else {
            // Single-page mode keeps only the first result; with no results the property is left
            // unchanged.
            if (results.size() > 0) {
                property.setValue(results.get(0));
                if (regularPages) {
                    results.set(0, property.getPageValue());
                }
            }
        }
    }

    private void close()
    {
        // Every provider in the subtree gets a close attempt even if earlier ones fail; only the
        // last error is kept and rethrown after all attempts.
        Exception error = null;
        try {
            dataSource.close();
        } catch (Exception e) {
            log.error(String.format("Can not close data provider %s.", dataSource), e);
            error = e;
        }
        for (CaseidBasedReader execution : children) {
            try {
                execution.close();
            } catch (Exception e) {
                log.error(String.format("Can not close execution %s.", execution), e);
                error = e;
            }
        }

        if (error != null) {
            throw new IllegalStateException(String.format("Can not close data provider %s.", dataSource), error);
        }

    }

    /**
     * Counts outstanding provider answers for one batch of root records and fires
     * `executionCompleted` when the count goes from 1 to 0.
     */
    private static abstract class PlanExecutionContext
    {
        private int total;

        void noteExpectedDataRecords(int size)
        {
            this.total += size;
        }

        void noteDataRecieved()
        {
            if (--total == 0) {
                executionCompleted();
            }
        }

        abstract void executionCompleted();
    }

}
