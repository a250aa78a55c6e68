/*
 * Tracks rule records changed through platform activities so that a batch of changes can be
 * committed or undone together. save runs the Save activity on a page and, if it succeeds, pushes
 * the page onto a stack of created records. update runs pxUpdateRecord but records nothing, so
 * callers must register pages to restore through addUpdatePages and property rules through
 * setUpdateProperties. commit commits the shared database transaction. rollback drains the three
 * stacks in turn: it deletes saved records, saves update pages back, then deletes the listed
 * property rules, newest entry first in each stack.
 */
package com.lanritec.platform.integrationengine.rulegeneration.configuration;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

public class RuleSaver
{

    private final PublicAPI tools;
    private static final String VERSION = "$Id:$";
    private static final LogHelper logger = new LogHelper(RuleSaver.class);
    /**
     * Pages created by save, pushed and popped at the head. A page is added only after its Save
     * activity left no messages.
     */
    private Deque<ClipboardPage> savedPages;
    /**
     * Pages that rollback saves back to the database. Only addUpdatePages fills this stack; update
     * does not.
     */
    private Deque<ClipboardPage> updatePages;
    /**
     * Pages whose pyDataClass and pyPropertyName identify the Rule-Obj-Property rules that
     * rollback opens and deletes. setUpdateProperties fills this stack.
     */
    private Deque<ClipboardPage> updateProperties;

    public RuleSaver(PublicAPI tools)
    {
        this.tools = tools;
        savedPages = new LinkedList<ClipboardPage>();
        updatePages = new LinkedList<ClipboardPage>();
        updateProperties = new LinkedList<ClipboardPage>();
    }


    public ClipboardPage save(ClipboardPage page, ParameterPage newParamsPage) throws DatabaseException
    {
        // Seed the parameter page with a placeholder entry before running the save activity
        String dummyKey = "pyTempPlaceHolder";
        String dummyValue = "TempPlaceHolder";
        // The entry is written onto the caller's own parameter page, which is then handed to the
        // activity, so it is still there after the call.
        newParamsPage.putParamValue(dummyKey, 'T', dummyValue);


        StringMap params = new HashStringMap();

        // The activity is looked up by these three keys, with the applies-to class taken from the
        // page being saved.
        params.putString("pxObjClass", "Rule-Obj-Activity");
        params.putString("pyClassName", page.getClassName());
        params.putString("pyActivityName", "Save");


        tools.doActivity(params, page, newParamsPage);
        // Any message text left on the page after the activity counts as failure. The exception
        // includes the class, pyRuleName if present, and the messages, and the page is not pushed
        // for rollback.
        if (page.getMessagesAll().length() != 0)
        {
            logger.error(page.getMessagesAll());
            throw new PRRuntimeException("Unable to save record of type " + page.getClassName() + " named "
                    + page.getStringIfPresent("pyRuleName") + " as \n " + page.getMessagesAll());
        }

        addSavePages(page);

        return page;
    }

    public void commit() throws DatabaseException
    {
        tools.getDatabase().commit();
    }

    public ClipboardPage update(ClipboardPage page, ParameterPage newParamsPage)
    {
        // pxUpdateRecord receives these three flags through the caller's parameter page, and they
        // remain on that page afterwards.
        newParamsPage.putString("Commit", "false");
        newParamsPage.putString("UpdateOnly", "false");
        newParamsPage.putString("BypassBestRuleset", "false");

        StringMap params = new HashStringMap();

        params.putString("pxObjClass", "Rule-Obj-Activity");
        params.putString("pyClassName", page.getClassName());
        params.putString("pyActivityName", "pxUpdateRecord");

        tools.doActivity(params, page, newParamsPage);
        if (page.getMessagesAll().length() != 0)
        {
            logger.error(page.getMessagesAll());
            throw new PRRuntimeException("Unable to update record of type " + page.getClassName() + " named "
                    + page.getStringIfPresent("pyRuleName") + " as \n " + page.getMessagesAll());
        }

        return page;
    }

    public void rollback() throws DatabaseException
    {
        // Popping empties each stack, so calling rollback a second time does nothing unless pages
        // were added in between.
        while (!savedPages.isEmpty())
        {
            ClipboardPage page = savedPages.pop();
            logger.info("Deleting Page - pxObjClass:" + page.getStringIfPresent("pxObjClass")
                    + page.getStringIfPresent("pyPropertyName")
                    + page.getStringIfPresent("pyRuleName") + page.getString("name"));
            tools.getDatabase().delete(page, true);
        }

        while (!updatePages.isEmpty())
        {
            ClipboardPage page = updatePages.pop();
            // Each registered page is saved exactly as it stands on the clipboard now.
            tools.getDatabase().save(page, false, false);
        }

        while (!updateProperties.isEmpty())
        {
            ClipboardPage page = updateProperties.pop();
            // A key page is built from the stored page's pyDataClass and pyPropertyName plus the
            // class Rule-Obj-Property. It is used to open the property rule, which is then
            // deleted.
            ParameterPage paramPage = new ParameterPage();
            paramPage.putString("pyClassName", page.getString("pyDataClass"));
            paramPage.putString("pxObjClass", "Rule-Obj-Property");
            paramPage.putString("pyPropertyName", page.getString("pyPropertyName"));
            ClipboardPage prop = tools.getDatabase()
                    .open(paramPage, false);
            tools.getDatabase().delete(prop, Boolean.FALSE);

        }
    }

    public void addUpdatePages(ClipboardPage page)
    {
        // A page registered twice is pushed twice, so rollback saves it twice.
        updatePages.push(page);
    }

    public void addSavePages(ClipboardPage page)
    {
        // This method is public, so pages created outside save can also be queued for deletion on
        // rollback.
        savedPages.push(page);
    }

    public void setUpdateProperties(ClipboardProperty aProperty)
    {

        // The page value of each list element is pushed, so rollback handles the properties in
        // reverse list order.
        Iterator<ClipboardProperty> itr = aProperty.iterator();
        ClipboardProperty item;
        while (itr.hasNext())
        {
            item = itr.next();
            updateProperties.push(item.getPageValue());
        }

    }

}
