package com.lanritec.belvarex.data.internal.compare;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class ClipboardUtils
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    /**
     * Gets the public API reference from the thread.
     *
     * @return The PublicAPI reference, or null if there is no current thread.
     */
    public static PublicAPI getTools()
    {
        // Starts as null so callers get null rather than an exception when no PRThread is bound to
        // the current thread.
        PublicAPI tools = null;

        PRThread thisThread = ThreadContainer.get();

        if (thisThread != null)
        {
            tools = thisThread.getPublicAPI();
        }

        return tools;
    }
}
