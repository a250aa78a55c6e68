/*
 * Adapts a category handler into the CategoryAction callback that its fetch step calls for each
 * entry page: every execute call hands the thread and page straight back to the handler's shared
 * populate-and-persist routine.
 */
package com.lanritec.belvarex.monitor.internal.state;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * The save action of a category handler: each state page the handler fetches gets the common
 * create fields and checksum and is saved to the database.
 */
final class AbstractCategoryHandlerClosure implements CategoryAction {

    private final AbstractCategoryHandler mHandler;

    AbstractCategoryHandlerClosure(AbstractCategoryHandler aHandler) {
        mHandler = aHandler;
    }

    @Override
    public void execute(PRThread thread, ClipboardPage statePage) {
        mHandler.populateCommonDataAndPersistToDatabase(thread, statePage);
    }
}
