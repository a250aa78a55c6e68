package com.lanritec.platform.startup.dataprovider;

import com.lanritec.platform.startup.taskexecutor.Task;

/**
 * DataProvider interface for a cacheable data. Each application which needs to add cache need to implement this
 * dataprovider.
 *
 */
public interface CacheDataProvider extends Task
{
    /**
     * name for classMap data which loads the class map
     */
    String CLASS_MAP = "CLASS_MAP";

    /**
     * Load the corresponding object
     *
     * @return the loaded data
     */
    Object loadData();

    @Override
    default Object execute() {
        // A task run through the executor always produces exactly what loadData returns, so a
        // provider only implements loadData.
        return loadData();
    }
}
