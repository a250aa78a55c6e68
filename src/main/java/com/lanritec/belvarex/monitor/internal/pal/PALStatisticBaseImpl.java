package com.lanritec.belvarex.monitor.internal.pal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

public class PALStatisticBaseImpl {
	private static final String VERSION = ModuleVersion.register("$Id: PALStatisticBaseImpl.java 596 2009-10-05 15:57:42Z jsmith $");
	
	/**
	 * Shared by every PALStatisticImpl built with the public constructor, in construction order,
	 * so a statistic's position here equals its mIdx.
	 */
	protected static final List oStatList = new ArrayList();
	/**
	 * Next index to hand out; it only ever grows, so each registered statistic gets a distinct
	 * index.
	 */
	protected static int gStatCount = 0;
	
	/**
	 * @return a list of the PALStatistic objects created via the public constructor.
	 */
	protected static List getStatList() {
		return oStatList;
	}
}
