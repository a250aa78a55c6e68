/*
 * Keeps a running elapsed time as a whole number of milliseconds, adding millisecond, second or
 * other same-typed values and reporting it back in either unit.
 */
package com.lanritec.belvarex.monitor.internal.pal;

import com.lanritec.belvarex.monitor.external.pal.PALElapsedDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticValue;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

public final class PALElapsedDurationImpl
                   extends    PALStatisticValue
                   implements Serializable, PALElapsedDuration
{
    private static final String VERSION = ModuleVersion.register("$Id: PALElapsedDurationImpl.java 164512 2015-11-20 09:01:46Z developer3 $");

    private static final long serialVersionUID = -7205569414950829715L;
    private long mDuration = 0;
    // When true, accumulateMilliSeconds is ignored
    private boolean mIsDummy = false;
    
    public PALElapsedDurationImpl()
    {
    }
    
    public PALElapsedDurationImpl(boolean aIsDummy)
    {
    	mIsDummy = aIsDummy;
    }
    
	@Override
	public void accumulateMilliSeconds(long aDuration) {
	    // Only this method honours the dummy flag; accumulateSeconds and accumulate still add to a
	    // dummy instance.
	    if (mIsDummy) return;
		mDuration += aDuration;
	}
	@Override
	public void accumulateSeconds(double aSeconds) {
		// The cast truncates toward zero, so 1.2345 seconds adds 1234 ms and sub-millisecond
		// amounts are lost.
		this.mDuration += (long)(aSeconds*1000);
	}
	@Override
	public void clear() {
		this.mDuration = 0L;
	}
	@Override
	public long getMillis() {
		return this.mDuration;
	}
	@Override
	public void accumulate(PALStatisticValue aValue) {
		 // Values of any other type are ignored without error.
		 if(aValue instanceof PALElapsedDurationImpl){
			 this.mDuration += ((PALElapsedDurationImpl) aValue).getMillis();
		 }				
	}
	@Override
	public double getSeconds() {
		// Casting before dividing keeps the fraction, so 1500 ms gives 1.5.
		return (double)this.mDuration/1000;
	}
}
