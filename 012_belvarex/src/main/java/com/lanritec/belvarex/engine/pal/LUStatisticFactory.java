package com.lanritec.belvarex.engine.pal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * This class represents a pooling factory for LUStatistic objects.
 */
 public class LUStatisticFactory extends AbstractObjectFactory
{
	public static final String  COPYRIGHT =
	"Copyright (c) 2005 Example Vendor";

	public static final String VERSION = ModuleVersion.register("$Id: LUStatisticFactory.java,v 1.6 2006/04/26 21:10:49 devuser Exp $");

	/**
	 * Class to be used for context/message logging.
	 */
	private final static LogHelper oLog = new LogHelper(LUStatisticFactory.class);


	/**
	 * static reference to a singleton
	 */
	private static LUStatisticFactory gFactory = new LUStatisticFactory();


	private final static int STATISTIC_MAX = 150;

	/**
	 * Constructor. Creates an instance of a factory for LUStatistic
	 */
	private LUStatisticFactory()
	{
		// The limits are derived from STATISTIC_MAX: 150 and 2*150 = 300, plus 60000 and the
		// logger. How AbstractObjectFactory uses each argument is set by that base class.
		super("LUStatistic", STATISTIC_MAX, 2*STATISTIC_MAX, 60000, oLog);
	}


	/**
	 * Recreates the singleton factory.
	 */
	public static void pzInitializeSelf()
	{
		// This replaces the singleton without removing the old instance first. Objects acquired
		// from the old factory are then released into the new one.
		gFactory = new LUStatisticFactory();
	}
	
	/**
	 * Removes this factory and clears the singleton reference.
	 */
	public void pzRemoveSelf()
	{
		super.removeSelf();
		// After this, acquire and release throw NullPointerException until pzInitializeSelf runs
		// again.
		gFactory = null;
	}

	/**
	 * Gets a LUStatistic, preferred method of getting a new LUStatistic
	 */
	public static LUStatistic acquire()
	{
        // The cast holds because newProduct only ever creates LUStatistic objects.
        LUStatistic lu = (LUStatistic)gFactory.acquireObject();
        return lu;
	}

	/**
	 * Used to return a LUStatistic back to the factory. Do not use the LUStatistic after call this method
	 *
	 * @param lu
	 */
	public static void release(LUStatistic lu)
	{
		// Passing an object that did not come from acquire() still puts it into this pool.
		gFactory.releaseObject(lu);
	}


	/**
	 * Gets a new LUStatistic, only called internally from factories internal logic
	 */
	@Override
	protected Object newProduct()
	{
        return new LUStatistic();
	}

	/**
	 * Gets ready the LUStatistic for reuse, only called internally from factories internal logic
	 */
	@Override
	protected void clearObject(Object lu)
	{
        ((LUStatistic)lu).clear();
	}



}
