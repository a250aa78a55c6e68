/*
 * Base for queue items that hand work to an agent by building a queue page and enqueuing it
 * through the thread's queue manager. dispatch creates the page with shared scheduling defaults,
 * lets the subclass add its own fields, enqueues the page and keeps the returned key. Subclasses
 * supply the page class, the agent name and their specific data.
 */
package com.lanritec.belvarex.deploy.internal.rulequeueprocessor.itemtypes;

import com.google.common.base.Strings;
import com.lanritec.belvarex.deploy.internal.rulequeueprocessor.RuleQueueItem;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Date;

public abstract class StandardAgentQueueItem extends RuleQueueItem {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(StandardAgentQueueItem.class);

    /**
     * Key returned by enqueue; it is null until dispatch runs.
     */
    private String itemkey;

    public StandardAgentQueueItem() throws DatabaseException {
    }

    public StandardAgentQueueItem(ClipboardPage page) throws DatabaseException {
        super(page);
    }

    @Override
    protected void dispatch(PRThread thread) throws PRException {
        ClipboardPage queuePage = generateQueuePage(thread);

        // The key is stored before it is checked, so after a failed enqueue getItemKey returns the
        // null or empty value that came back.
        itemkey = thread.getQueueManager().enqueue(queuePage);

        if (Strings.isNullOrEmpty(itemkey)) {
            throw new PRException("Failed to queue job");
        }
    }

    private ClipboardPage generateQueuePage(PRThread thread) {
        ClipboardPage queuePage = initQueuePage(thread);
        // Subclass data is written after the defaults, so a subclass that writes one of the same
        // properties replaces the default.
        populateAgentSpecificData(queuePage, thread);
        return queuePage;
    }

    private ClipboardPage initQueuePage(PRThread thread) {
        ClipboardPage queuePage = thread.createPage(getQueuePageClass(), "");
        queuePage.putString("pyItemStatus", "Scheduled");
        queuePage.putString("pyMaxAttempts", "1");
        queuePage.putString("pyRetainOnFailure", "true");
        queuePage.putString("pyRetainOnSuccess", "false");
        queuePage.putString("pyAgentName", getQueueAgentName());

        // The earliest processing time is the moment the page is built.
        queuePage.getProperty("pyMinimumDateTimeForProcessing").setValue(new Date());

        return queuePage;
    }

    protected abstract String getQueuePageClass();

    protected abstract String getQueueAgentName();

    protected abstract void populateAgentSpecificData(ClipboardPage page, PRThread thread);

    String getItemKey() {
        return this.itemkey;
    }
}
