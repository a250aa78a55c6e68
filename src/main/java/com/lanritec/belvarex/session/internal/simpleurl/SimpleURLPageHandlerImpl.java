/*
 * Supplies the clipboard page holding the URL mappings: the thread's page named "Application". A
 * null thread gives null, which PatternStore treats as having no mappings.
 */
package com.lanritec.belvarex.session.internal.simpleurl;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * The URL mappings of the requestor's application are held by its application rule, the
 * "Application" page of the thread.
 */
public class SimpleURLPageHandlerImpl implements SimpleURLPageHandler
{
    private static final String VERSION = ModuleVersion.register("$Id: SimpleURLPageHandlerImpl.java $");

    @Override
    public ClipboardPage getPage(IPRThread aThread)
    {
        return aThread == null ? null : aThread.getPublicAPI().findPage("Application");
    }
}
