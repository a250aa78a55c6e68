/*
 * Creates report contexts in two layers. The public getContext simply forwards its three arguments
 * to createContext, which each subclass implements to decide which Context type is built.
 */
package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public abstract class ContextFactory {
	private static final String VERSION = ModuleVersion.register("$Id: ContextFactory.java 163643 2015-11-17 08:20:01Z jdoe $");

    /**
     * Callers go through here, so the choice of concrete context stays with the subclass.
     */
    public Context getContext(ClipboardPage primaryPage, ParameterPage paramPage,
            PRThread thread) {
        return createContext(primaryPage, paramPage, thread);
    }
    
    public abstract Context createContext(ClipboardPage primaryPage, ParameterPage paramPage,
                    PRThread thread);

}
