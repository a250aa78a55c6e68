/*
 * A data set that supports only browsing, registered under BrowseOperation.NAME in the
 * supportedOperations map inherited from AbstractDataSet. The inner operation keeps the page name
 * and parameter array. The lambda it passes to DataObservables.create receives the subscribing
 * requestor's tools, loads the page with them, and emits either each result page or the page
 * itself. Completion follows in every case.
 */
package com.lanritec.dsm.dnode.impl.dataset.datapage;

import com.google.common.collect.ImmutableMap;
import com.lanritec.dsm.dnode.api.dataset.AbstractDataSet;
import com.lanritec.dsm.dnode.api.dataset.operation.BrowseOperation;
import com.lanritec.dsm.dnode.api.dataset.operation.Operation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * A data page as the source of a data flow: browsing it loads the data page, with its parameters, in the context
 * of the requestor that subscribes, and gives the pages of its pxResults list; a page that is not a list is given
 * as the one record.
 */
public class DataPageDataSet extends AbstractDataSet {

    private final String dataPageName;

    /**
     * @param dataPageName the data page's name
     * @param paramValuePairs the data page's parameters, names and values alternating
     */
    public DataPageDataSet(String dataPageName, Object... paramValuePairs) {
        this.dataPageName = dataPageName;
        // The map is immutable, so browse stays the only operation this data set offers.
        this.supportedOperations = ImmutableMap.<String, Operation<?>>of(BrowseOperation.NAME,
                new DataPageBrowseOperation(dataPageName, paramValuePairs));
    }

    public String getDataPageName() {
        return dataPageName;
    }

    /**
     * Keeps the name and the parameter array exactly as they were passed to the data set's
     * constructor.
     */
    static final class DataPageBrowseOperation extends BrowseOperation<ClipboardPage> {
        private final String dataPageName;
        private final Object[] paramValuePairs;

        DataPageBrowseOperation(String dataPageName, Object[] paramValuePairs) {
            super(NAME);
            this.dataPageName = dataPageName;
            this.paramValuePairs = paramValuePairs;
        }

        @Override
        public DataObservable<ClipboardPage> browse() {
            return DataObservables.create((tools, subscriber) -> {
                // The tools are cast to the private API type, so a requestor whose tools do not
                // implement that type gets a ClassCastException. The parameter array is handed to
                // findDataPage unchanged.
                ClipboardPage dataPage = ((PegaAPI) tools).findDataPage(dataPageName, false, paramValuePairs);
                // A data page that is not found emits nothing but still completes.
                if (dataPage != null) {
                    ClipboardProperty results = dataPage.getIfPresent("pxResults");
                    if (results != null) {
                        // The loop runs from 1 through size inclusive, so three results give
                        // indexes 1, 2 and 3; it stops as soon as the subscriber unsubscribes.
                        for (int i = 1; i <= results.size() && subscriber.isSubscribed(); i++) {
                            subscriber.onNext(tools, results.getPageValue(i));
                        }
                    } else {
                        // Without a pxResults property, the page itself is the single record.
                        subscriber.onNext(tools, dataPage);
                    }
                }
                // Completion is sent on every path, including after an unsubscribe ended the loop
                // early.
                subscriber.onCompleted(tools);
            });
        }
    }
}
