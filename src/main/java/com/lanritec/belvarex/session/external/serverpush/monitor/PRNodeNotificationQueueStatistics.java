/*
 * Mutable holder for queue age statistics on a node: minimum, maximum and average. All three are
 * doubles that start at 0.0 and are set one by one, with no check on their order.
 */
package com.lanritec.belvarex.session.external.serverpush.monitor;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import com.lanritec.belvarex.priv.ModuleVersion;

public class PRNodeNotificationQueueStatistics {
	
	private static final String VERSION = ModuleVersion.register("$Id: PRNodeNotificationQueueStatistics.java 207314 2016-08-08 11:12:31Z JaneSample $");
	
	private double mMinAge;
	private double mMaxAge;
	private double mAvgAge;
	
	
	
	public double getMinAge() {
		return mMinAge;
	}
	public void setMinAge(double mMinAge) {
		this.mMinAge = mMinAge;
	}
	public double getMaxAge() {
		return mMaxAge;
	}
	public void setMaxAge(double mMaxAge) {
		this.mMaxAge = mMaxAge;
	}
	public double getAvgAge() {
		return mAvgAge;
	}
	public void setAvgAge(double mAvgAge) {
		this.mAvgAge = mAvgAge;
	}
	
	/**
	 * Renders the three ages in minimum, maximum, average order inside the short class-name
	 * prefix, for example PRNodeNotificationQueueStatistics[Mininum Age=0.5,...].
	 */
	public String toString(){
		return new ToStringBuilder(this,ToStringStyle.SHORT_PREFIX_STYLE)
				.append("Mininum Age", this.mMinAge)
				.append("Maximum Age", this.mMaxAge)
				.append("Average Age", this.mAvgAge).toString();
	}

}
