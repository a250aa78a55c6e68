package com.lanritec.platform.indexer.engine.storage;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Set;

/**
 * Decouples the engine from a concrete storage
 */
public interface StorageBridge {

    /**
     * Delegates the selection of the proper storage based on the information associated with the current requestor
     * or the data payload
     *
     * @param idName - required for respecting the applicability scope - system, module, class, page or an index
     * @param dataElement - the data used in the scope of processing
     *
     * @return the selected storage
     */
    public ExternalStorageService selectStorage(final String idName, final ClipboardPage dataElement);


    /**
     * @param code the current data to be encoded
     * @param indexableData the indexable data to use for performing the transformation
     * @param index the index to which the data belongs
     */
    public void encodeStorageInformation(final String code, final ClipboardPage indexableData, final ExternalStorageService index);

    /**
     * Checks if a given index is available
     * @param externalStorage - the external storage to check
     * @return is available
     */
    public boolean isAvailable(final ExternalStorageService externalStorage);


    /**
     * @return set of all available storage services
     */
    public Set<ExternalStorageService> fetchAvailableStorages();


    /**
     * Checks the availability of a storage
     */
    public interface AvailabilityChecker {
        /**
         * @return is storage available
         */
        public boolean isAvailable();
    }
}
