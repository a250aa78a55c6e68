/*
 * Bridges the framework's perform() call to the abstract execute() that subclasses implement, and
 * gives fixed defaults for the other hooks: no personal data, no dispatch to an invoked method, no
 * trace info and always a directive stream.
 */
package com.lanritec.belvarex.priv;

import Pega.Activity;
import Pega.BuildStream;

import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

public abstract class AbstractBuildStreamSupport extends BuildStream
{
    private static final String VERSION = ModuleVersion.register("$Id: AbstractBuildStreamSupport.java 146103 2015-07-29 16:01:18Z DevUserA $");

    protected IAutoStreamRuntime pzAuto;

    public AbstractBuildStreamSupport(Activity aContext, byte aStreamType)
    {
        super(aContext, aStreamType);
    }

    public AbstractBuildStreamSupport(PegaStreamAPI aTools)
    {
        super(aTools);
    }

    public boolean hasPersonal()
    {
        return false;
    }

    public String getPersonal()
    {
        return "";
    }

    /**
     * Starts false, and setTransient only ever sets it to true, so once a stream is marked
     * transient isTransient reports true for the rest of that object's life.
     */
    protected boolean mIsTransientImpl = false;
    public StreamBuilderToolKit tools;
    protected PegaStreamAPI pega;

    public void setTransient()
    {
        mIsTransientImpl = true;
    }

    public boolean isTransient()
    {
        return mIsTransientImpl;
    }

    protected boolean pzDispatchToInvokedMethod()
    {
        return false;
    }

    public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
    {
        return null;
    }

    public abstract void execute();

    /**
     * perform is the entry point the BuildStream parent calls; it does nothing but delegate to
     * execute, so a subclass supplies its work there and need not override perform.
     */
    @Override
    public void perform()
    {
        execute();
    }

    public boolean isDirectiveStream()
    {
        return true;
    }
}
