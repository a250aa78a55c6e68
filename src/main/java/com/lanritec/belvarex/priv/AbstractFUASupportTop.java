/*
 * A base FUASupport implementation with fixed defaults: no personal value, a transient flag, no
 * trace info for the unqualified version, and no dispatch to an invoked method. Subclasses
 * override what they need.
 */
package com.lanritec.belvarex.priv;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.runtime.FUASupport;

public abstract class AbstractFUASupportTop
        implements FUASupport
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Ltd.";

    public static final String VERSION = ModuleVersion.register("$Id: AbstractFUASupportTop.java 0 2019-10-10 14:59:40Z - $");

    @Override
    public boolean hasPersonal()
    {
        return false;
    }

    @Override
    public String getPersonal()
    {
        return "";
    }

    /**
     * Protected so subclasses can read or clear it; setTransient only ever sets it to true.
     */
    protected boolean mIsTransientImpl = false;
    
    @Override
    public void setTransient()
    {
    	this.mIsTransientImpl = true;
    }
    

    @Override
    public boolean isTransient()
    {
        return(this.mIsTransientImpl);
    }
    
    
    /**
     * Rules with instances can override this method.
     */
    @Override
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion(){
    	// A null result means no trace info exists for the unqualified version.
    	return null;	//for the default case, just return null
    }
    
    /**
     * Returns false here; subclasses override it to opt in.
     */
    protected boolean pzDispatchToInvokedMethod()
    {
        return(false);
    }
    
}
