/*
 * An aggregate entry for the Avg function that carries a running count and a running sum, both as
 * strings, alongside the value, name and index it inherits; DataNode's totalling casts Avg entries
 * to this type and adds these two fields up separately.
 */
package com.lanritec.belvarex.priv.desktop.reporting;

import com.lanritec.belvarex.priv.ModuleVersion;

public class AggregateAverageNode extends AggregateNode 
{
	public static final String COPYRIGHT = "Copyright (c) 2006  Sample Software Ltd.";
		public static final String VERSION = ModuleVersion.register("$Id: AggregateAverageNode.java,v 1.1 2007/01/05 21:53:29 bkeller Exp $");
		/**
		 * Count and sum start as empty strings, which the totalling code reads as zero.
		 */
		private String strAvgCount = new String();
		private String strAvgSum = new String();
		
		public AggregateAverageNode(String value, String function) 
		{
			super(value, function);
		}
		public void setAverageCount(String aCount) 
		{
			strAvgCount = aCount;
		}

		/**************************************************************
		 * Get average count
		 *
		 * @return String
		 **************************************************************/
		public String getAverageCount() 
		{
			return strAvgCount;
		}
		public void setAverageSum(String aSum) 
		{
			strAvgSum = aSum;
		}

		
		public String getAverageSum() 
		{
			return strAvgSum;
		}
}
