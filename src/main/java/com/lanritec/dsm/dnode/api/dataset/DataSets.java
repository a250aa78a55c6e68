/*
 * Static helpers that fetch a typed operation from a DataSet by its NAME constant. Each checks
 * isSupported before calling getOperationByName. The browse helpers throw when the operation is
 * missing, while the counting helper returns null so callers can test for it.
 */
package com.lanritec.dsm.dnode.api.dataset;

import com.lanritec.dsm.dnode.api.dataset.operation.BrowseByKeysOperation;
import com.lanritec.dsm.dnode.api.dataset.operation.BrowseOperation;
import com.lanritec.dsm.dnode.api.dataset.operation.GetNumberOfRecordsOperation;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * The operations of a data set by kind.
 */
public final class DataSets {

    private DataSets() {
    }

    /**
     * @throws IllegalArgumentException when the data set cannot be browsed
     */
    public static BrowseOperation<ClipboardPage> browseOperation(DataSet dataSet) {
        return required(dataSet, BrowseOperation.NAME);
    }

    /**
     * @throws IllegalArgumentException when the data set cannot be read by keys
     */
    public static BrowseByKeysOperation browseByKeysOperation(DataSet dataSet) {
        return required(dataSet, BrowseByKeysOperation.NAME);
    }

    /**
     * The data set's counting operation, or null when it cannot count its records.
     */
    public static GetNumberOfRecordsOperation numberOfRecordsOperation(DataSet dataSet) {
        // Support is checked first, so a data set that cannot count yields null rather than a call
        // to getOperationByName with a name it lacks.
        return dataSet.isSupported(GetNumberOfRecordsOperation.NAME)
                ? dataSet.<GetNumberOfRecordsOperation>getOperationByName(GetNumberOfRecordsOperation.NAME) : null;
    }

    /**
     * T is inferred from the calling method's return type, so each caller must pair a NAME
     * constant with the operation class it belongs to.
     */
    private static <T extends com.lanritec.dsm.dnode.api.dataset.operation.Operation<?>> T required(DataSet dataSet, String name) {
        if (!dataSet.isSupported(name)) {
            // The message names the data set through its toString and the operation name that is
            // missing.
            throw new IllegalArgumentException(String.format("Data set %s does not support %s", dataSet, name));
        }
        return dataSet.<T>getOperationByName(name);
    }
}
