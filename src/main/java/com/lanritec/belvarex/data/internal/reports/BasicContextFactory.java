/*
 * Supplies the default context: createContext simply wraps the three inputs in a new BasicContext
 * with empty caches, so every call yields a separate context.
 */
package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class BasicContextFactory extends ContextFactory{
    private static final String VERSION = ModuleVersion.register("$Id: BasicContextFactory.java 163643 2015-11-17 08:20:01Z jdoe $");

    @Override
    public Context createContext(ClipboardPage primaryPage, ParameterPage paramPage, PRThread thread) {
        return new BasicContext(primaryPage, paramPage, thread);
    }

}
