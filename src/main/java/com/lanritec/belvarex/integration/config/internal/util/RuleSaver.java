package com.lanritec.belvarex.integration.config.internal.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Saves the records a rule generation (connector wizards, data model generation) creates, in
 * batches: a commit follows every batch-size saves, and {@link #finish()} commits the rest. Every
 * saved record is listed on the generation's summary page with its handle and class, so that
 * {@link RuleSaverUtils} can list or delete what one generation saved; warnings of the generation
 * go onto the same page. An aborted generation rolls back what is not committed and deletes the
 * records it committed.
 */
public class RuleSaver
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(RuleSaver.class);

    /** Name and class of the summary page on the requestor's clipboard. */
    public static final String SUMMARY_PAGE_NAME = "pyRuleGenerationSummary";
    public static final String SUMMARY_PAGE_CLASS = "Code-Pega-List";

    /** Save mode that writes the page without validating it first. */
    public static final String NO_VALIDATION = "noval";

    public static final String STATUS_IN_PROGRESS = "InProgress";
    public static final String STATUS_COMPLETE = "Complete";
    public static final String STATUS_ABORTED = "Aborted";

    private final PublicAPI mTools;
    private ClipboardPage mSummary;
    private int mBatchSize = 1;
    private int mUncommitted = 0;

    public RuleSaver()
    {
        this(ThreadContainer.get().getPublicAPI());
    }

    public RuleSaver(PublicAPI aTools)
    {
        mTools = aTools;
    }

    /**
     * Starts a generation: a batch size below 1 commits each save on its own; the time stamp and
     * user identify the generation on its summary.
     */
    public void start(int aBatchSize, String aDateTimeStamp, String aUserIdentifier)
    {
        mBatchSize = aBatchSize < 1 ? 1 : aBatchSize;
        mUncommitted = 0;
        mSummary = mTools.createPage(SUMMARY_PAGE_CLASS, SUMMARY_PAGE_NAME);
        mSummary.putString("pyDateTimeStamp", aDateTimeStamp);
        mSummary.putString("pyUserIdentifier", aUserIdentifier);
        mSummary.putString("pyStatus", STATUS_IN_PROGRESS);
    }

    public ClipboardPage getSummaryPage()
    {
        if (mSummary == null)
        {
            start(mBatchSize, "", "");
        }
        return mSummary;
    }

    /**
     * Saves the page, validated unless the mode is {@value #NO_VALIDATION}. Returns "" when it is
     * saved, else the reason it is not (the page's messages or the database's error); a failed
     * save is neither listed nor counted in the batch.
     */
    public String save(String aMode, ClipboardPage aPage)
    {
        boolean validate = !NO_VALIDATION.equalsIgnoreCase(aMode);
        try
        {
            mTools.getDatabase().save(aPage, false, validate);
        }
        catch (DatabaseException e)
        {
            oLog.error("Unable to save " + aPage.getClassName() + " " + aPage.getStringIfPresent("pzInsKey"), e);
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
        String messages = aPage.getMessagesAll();
        if (messages != null && messages.length() > 0)
        {
            return messages;
        }

        ClipboardProperty saved = getSummaryPage().getProperty("pySavedRecords");
        ClipboardPage entry = saved.getPageValue(saved.size() + 1);
        entry.putString("pzInsKey", aPage.getStringIfPresent("pzInsKey"));
        entry.putString("pxObjClass", aPage.getClassName());
        entry.putString("pyCommitted", "false");

        if (++mUncommitted >= mBatchSize)
        {
            commit();
        }
        return "";
    }

    /**
     * Commits the saves of the batch and marks them committed on the summary.
     */
    public void commit()
    {
        try
        {
            mTools.getDatabase().commit();
        }
        catch (DatabaseException e)
        {
            throw new PRRuntimeException("Unable to commit the generated records", e);
        }
        mUncommitted = 0;
        ClipboardProperty saved = getSummaryPage().getProperty("pySavedRecords");
        for (int i = 1; i <= saved.size(); i++)
        {
            saved.getPageValue(i).putString("pyCommitted", "true");
        }
    }

    /**
     * Commits what is left and completes the generation's summary.
     */
    public void finish()
    {
        commit();
        getSummaryPage().putString("pyStatus", STATUS_COMPLETE);
    }

    public void addWarningMessageToSummary(String aWarning)
    {
        oLog.warn(aWarning);
        getSummaryPage().getProperty("pyWarnings").add(aWarning);
    }

    /**
     * Ends a failed generation: rolls back the uncommitted saves, deletes the records it committed
     * and puts the reason on the summary.
     */
    public void abortRuleGeneration(String aReason)
    {
        oLog.error(aReason);
        try
        {
            mTools.getDatabase().rollback();
        }
        catch (DatabaseException e)
        {
            oLog.error("Unable to roll back the generated records", e);
        }
        mUncommitted = 0;
        ClipboardPage summary = getSummaryPage();
        ClipboardProperty saved = summary.getProperty("pySavedRecords");
        for (int i = saved.size(); i >= 1; i--)
        {
            if (!"true".equals(saved.getPageValue(i).getStringIfPresent("pyCommitted")))
            {
                saved.remove(i);
            }
        }
        RuleSaverUtils.deleteRecords(mTools, summary, null, true);
        summary.putString("pyStatus", STATUS_ABORTED);
        summary.putString("pyMessage", aReason);
    }
}
