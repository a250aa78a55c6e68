package com.lanritec.platform.indexer.infrastructure.facade;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.facade.database.DataModelFilterType;

import java.util.List;

/**
 * Provides access to data model representations.
 */
public interface DataModelFacade {

    /**
     * Writes the data model page to its permanent storage location.
     * If an entry already exists for this data model it is replaced.
     * @param modelPage The data model page to write out.
     */
    void writeModelPage(ClipboardPage modelPage);

    /**
     * Removes the data model page from its permanent storage location.
     * @param modelPage The data model page to remove.
     */
    void deleteModelPage(ClipboardPage modelPage);

    /**
     * Obtains all data model pages.
     * @return List of data model pages.
     */
    List<ClipboardPage> fetchAllModelPages();

    /**
     * Obtains data model pages.
     * @param classNames List of class names to filter the selection.
     * @param filterType Whether to include or exclude matching class names.
     * @return List of data model pages.
     */
    List<ClipboardPage> fetchModelPages(List<String> classNames, DataModelFilterType filterType);
}
