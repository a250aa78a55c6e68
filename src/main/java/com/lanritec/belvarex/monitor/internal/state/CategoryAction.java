package com.lanritec.belvarex.monitor.internal.state;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * An action is performed when a category state is fetched. Implementer will perform
 * any action (say, persist to database) on the fetched category details.
 * 
 */
interface CategoryAction {

    /**
     * Execute the category action.
     * 
     * @param thread
     * @param statePage
     */
    public void execute(PRThread thread, ClipboardPage statePage);
}
