package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

public abstract class AbstractActivity extends AbstractFUASupport
{
    public static final String VERSION   = ModuleVersion.register("$Id: AbstractActivity.java 0 2019-10-10 14:59:55Z - $");

    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp";

    /** Removes a page from its parent if there is one.
     *
     * @param aPage Page to be removed
     */
    protected void pageRemove(ClipboardPage aPage)
    {
        if (aPage != null)
        {
            ClipboardProperty parent = aPage.getParentProperty();
            if (parent != null)
            {
                parent.removeFromClipboard();
            }
            else
            {
                aPage.removeFromClipboard();
            }
        }
    }

    /** Opens an object in the database and puts the result in a step page.
     */
    protected void objOpen(ClipboardPage aTarget, String aStepPageName,
                           String aLockInfoPageName, boolean aLock, boolean aUnlockOnCommit)
            throws DatabaseException
    {
        // The lock info page is created if it does not exist yet; remember that,
        // so it can be removed again if it stays empty.
        boolean bDeletePageOnNoErrors = false;

        ClipboardPage cpOpenResult = null;
        ClipboardPage cpLockInfo = null;

        // A null or empty name means no lock info page is used, and null is passed to open.
        if (aLockInfoPageName != null && aLockInfoPageName.length() != 0)
        {
            cpLockInfo = tools.findPage(aLockInfoPageName);
            if (cpLockInfo == null)
            {
                bDeletePageOnNoErrors = true;
                // The false argument is taken as creating the page when absent, which is why the
                // flag records that this call made it.
                cpLockInfo = tools.findPage(aLockInfoPageName, false);
            }
        }

        // The second argument is true in both open methods.
        cpOpenResult = tools.getDatabase().open(aTarget, true,
                aLock, aUnlockOnCommit, cpLockInfo);

        if (cpOpenResult != null)
        {
            boolean autoPopulateDisabledStatus = tools.getThread().getDisableAutoPopulate();
            try
            {
                // Automatic population is switched off while the opened data is copied in, and the
                // caller's setting is put back even if replace or setStepPage throws.
                tools.getThread().setDisableAutoPopulate(true);
                // The opened result is copied into the caller's page, so existing references to
                // aTarget see the new contents.
                aTarget.replace(cpOpenResult);
                pega.setStepPage(aStepPageName, aTarget);
            }
            finally
            {
                tools.getThread().setDisableAutoPopulate(autoPopulateDisabledStatus);
            }

            // A lock info page is removed only if this call created it and open left it empty; a
            // page that already existed, or one holding lock details, is kept.
            if (cpLockInfo != null && cpLockInfo.isEmpty() && bDeletePageOnNoErrors)
            {
                cpLockInfo.removeFromClipboard();
            }
        }
        else
        {
            // No exception on a missing instance: the step status gets code 30 with the target's
            // key list, and the step page is left unchanged.
            tools.getStepStatus().set(30, "Database-Instance-NotFound",
                                      ((PegaDatabase) tools.getDatabase()).generateKeyList(aTarget));
        }
    }

    protected ClipboardPage objOpenByHandle(String aHandle, String aStepPageName,
                                            String aLockInfoPageName, boolean aLock, boolean aUnlockOnCommit) throws
            DatabaseException
    {
        return objOpenByHandle(aHandle, aStepPageName, aLockInfoPageName, aLock, aUnlockOnCommit,
                               false);
    }

    /** Opens an object in the database and puts the result in a step page.
     */
    protected ClipboardPage objOpenByHandle(String aHandle, String aStepPageName,
                                            String aLockInfoPageName, boolean aLock,
                                            boolean aUnlockOnCommit, boolean aCheckSecondaryStorage)
            throws DatabaseException
    {
        // A page is created with the name of the aLockInfoPageName value if one does not exist.

        ClipboardPage cpOpenResult = null;
        ClipboardPage cpLockInfo = null;
        boolean bDeletePageOnNoErrors = false;

        if (aLockInfoPageName != null && aLockInfoPageName.length() != 0)
        {
            cpLockInfo = tools.findPage(aLockInfoPageName);
            if (cpLockInfo == null)
            {
                bDeletePageOnNoErrors = true;
                cpLockInfo = tools.findPage(aLockInfoPageName, false);
            }
        }

        cpOpenResult = tools.getDatabase().open(aHandle, true,
                aLock, aUnlockOnCommit, aCheckSecondaryStorage, cpLockInfo);

        if (cpOpenResult != null)
        {
            boolean autoPopulateDisabledStatus = tools.getThread().getDisableAutoPopulate();
            try
            {
                tools.getThread().setDisableAutoPopulate(true);
                // Unlike objOpen, the result page itself becomes the step page and is also
                // returned.
                pega.setStepPage(aStepPageName, cpOpenResult);
            }
            finally
            {
                tools.getThread().setDisableAutoPopulate(autoPopulateDisabledStatus);
            }
            if (cpLockInfo != null && cpLockInfo.isEmpty() && bDeletePageOnNoErrors)
            {
                cpLockInfo.removeFromClipboard();
            }
            return cpOpenResult;
        }
        else
        {
            // The handle itself is reported, and null is returned so callers must check.
            tools.getStepStatus().set(30, "Database-Instance-NotFound", aHandle);
            return null;
        }
    }

    /** Builds an XML stream of the step page and stores it on the thread page.
     */
    protected void showApplet(ClipboardPage aStepPage, String aStepPageName)
    {
        if (aStepPage == null)
        {
            throw new InvalidReferenceException(aStepPageName,
                                                "this step page does not exist and cannot be shown");
        }

        String xml = "";
        // Inference is turned off while the XML is built and restored in the finally block,
        // keeping the previous state for the caller.
        boolean oldInferenceEngineActiveValue = pega.setInferenceEngineActive(false);
        try
        {
            xml = aStepPage.getXML((byte) 42, true);
        }
        finally
        {
            pega.setInferenceEngineActive(oldInferenceEngineActiveValue);
        }
        // The instance key is recorded beside the XML so the stream can be matched to its page.
        tools.getThread().getThreadPage().putString("pxLastStream",
                                                    StringUtils.concat(0, "pzInsKey=", aStepPage.getString("pzInsKey")));
        tools.getThread().getThreadPage().putString("pyXMLStream", xml);
    }

    /**
     * Displays an assembled stream to output using the Show API op code.
     *
     * @param aStepPage
     *            the step page for this activity
     * @param aLog
     *            the activity's LogHelper object, used to report errors
     * @param aClassDef
     *            the class of object to load the stream from
     * @param aStreamName
     *            the name of the stream
     * @param aKeyName
     *            the name of the key property, or empty if none
     * @param aStreamType
     *            the value to use for the key property
     * @param aHTMLReadOnly
     *            whether the stream is to be read only
     * @param aFrameName
     *            the frame name, stored in pyHTMLFrame
     */
    protected void showStream(ClipboardPage aStepPage, LogHelper aLog, String aClassDef,
                              String aStreamName, String aKeyName, String aStreamType,
                              boolean aHTMLReadOnly, String aFrameName)
    {
        // When the requestor suppresses Show output, nothing is written and no HTML document is
        // opened.
        boolean suppressShowMethod = tools.getThread().getRequestor().getSuppressShowMethod();

        if (aLog.isDebugEnabled())
        {
            if (suppressShowMethod)
            {
                aLog.debug("Show method output is SUPPRESSED.");
            }
            else
            {
                aLog.debug("Show method output is NOT suppressed.");
            }
        }

        if (!suppressShowMethod)
        {
            StringMap keys = new HashStringMap();
            keys.putString("pxObjClass", aClassDef);
            keys.putString("pyStreamName", aStreamName);
            // aKeyName must not be null; an empty name skips the extra key.
            if (aKeyName.length() != 0)
            {
                keys.putString(aKeyName, aStreamType);
            }
            if (aHTMLReadOnly)
            {
                keys.putString("pzInput", "NoInput");
            }
            // Every opened HTML document is closed in finally, even if getStream or
            // setStreamWithAlert throws.
            tools.openHTMLDoc();
            try
            {
                ClipboardPage threadPage = tools.getThread().getThreadPage();
                threadPage.putString("pyHTMLFrame", aFrameName);
                String stream = tools.getStream(keys, aStepPage);
                pega.setStreamWithAlert(threadPage, stream, aLog);
            }
            finally
            {
                tools.closeHTMLDoc();
            }
        }
    }

    /**
     * Like showStream(), but builds the StringMap for using an HTML
     * rule.
     *
     * @param aStepPage
     *            The Activity's step page for this step
     * @param aLog
     *            The Activity's log.
     * @param aHtmlStream
     *            Name of the HTML rule (Rule-Obj-HTML)
     * @param isReadOnly
     *            true if the HTML doc should be displayed read only
     * @param aHtmlFrame
     *            the frame name, stored in pyHTMLFrame
     */
    protected void showHtml(ClipboardPage aStepPage, LogHelper aLog, String aHtmlStream,
                            boolean isReadOnly, String aHtmlFrame)
    {
        boolean suppressShowMethod = tools.getThread().getRequestor().getSuppressShowMethod();
        if (aLog.isDebugEnabled())
        {
            if (suppressShowMethod)
            {
                aLog.debug("Show method output is SUPPRESSED.");
            }
            else
            {
                aLog.debug("Show method output is NOT suppressed.");
            }
        }

        if (!suppressShowMethod)
        {
            StringMap keys = new HashStringMap();
            // The class is fixed, so only the stream name and read-only flag vary.
            keys.putString("pxObjClass", "Rule-Obj-HTML");
            keys.putString("pyStreamName", aHtmlStream);
            if (isReadOnly)
            {
                keys.putString("pzInput", "NoInput");
            }
            tools.openHTMLDoc();
            try
            {
                ClipboardPage threadPage = tools.getThread().getThreadPage();
                threadPage.putString("pyHTMLFrame", aHtmlFrame);
                String stream = tools.getStream(keys, aStepPage);
                pega.setStreamWithAlert(threadPage, stream, aLog);
            }
            finally
            {
                tools.closeHTMLDoc();
            }
        }
    }
}
