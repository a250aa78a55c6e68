package com.lanritec.belvarex.search.external;

public interface CheckConflicts 
{

	public static final String VERSION = "$Id:$";

	/**
	 * Execute the code contained in this CheckConflicts
	 */
	public abstract void execute();

}
