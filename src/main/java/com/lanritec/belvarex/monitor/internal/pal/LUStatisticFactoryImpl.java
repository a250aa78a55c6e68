/*
 * A single shared factory that lends out LUStatistic objects through AbstractObjectFactory. It
 * registers under the name "LUStatistic" with a limit of 150. acquire and release pass to the base
 * class's acquireObject and releaseObject. The base class calls newProduct to build a fresh
 * LUStatisticImpl and clearObject to zero an object.
 */
package com.lanritec.belvarex.monitor.internal.pal;

import com.lanritec.belvarex.monitor.external.pal.LUStatistic;
import com.lanritec.belvarex.monitor.external.pal.LUStatisticFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * Pooling factory for LU statistics.
 * @pega.internal
 */
public  class LUStatisticFactoryImpl extends AbstractObjectFactory implements LUStatisticFactory
{
 
    private static final  String  VERSION =      ModuleVersion.register ("$Id: LUStatisticFactoryImpl.java 596 2009-10-05 15:57:42Z devuser2 $");
    private static final    LogHelper   oLog = new LogHelper(LUStatisticFactoryImpl.class);

    private static final int STATISTIC_MAX  = 150;                  //Max LU Statistics Stored in Plt

    /**
     * The constructor is private, so this eager singleton is the only instance; getInstance always
     * returns it.
     */
    private static final LUStatisticFactoryImpl gFactory = new LUStatisticFactoryImpl();

    public static final LUStatisticFactory getInstance(){
        return gFactory;
    }

	private LUStatisticFactoryImpl() {
		super("LUStatistic", STATISTIC_MAX, oLog);
	}
	@Override
	public LUStatistic acquire() {
		// The base class returns Object, so the cast relies on newProduct creating only
		// LUStatisticImpl instances.
		return (LUStatistic) gFactory.acquireObject();
	}
	@Override
	public void release (LUStatistic lu) {
		gFactory.releaseObject(lu);
	}
	@Override
	protected Object newProduct() {
		return new LUStatisticImpl();
	}
	@Override
	protected void clearObject(Object lu) {
		((LUStatistic)lu).clear();
	}
    
}
