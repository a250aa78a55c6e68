package com.lanritec.belvarex.priv.runtime;

public interface ICommandRenderer {

	/**
	 * This method creates the ha.execute component for Server Failure command
	 */
	public void renderHandleServerFailureCommand(String aPostProcess);
	
	/**
	 * This method has the functionality for Schedule Command
	 * @param aExecute : Execute
	 * @param aInterval : Schedule Interval
	 */
	public void renderScheduleCommand(String aExecute, long aInterval);
	
	/**
	 * This method renders cancel schedule command 
	 * (this command cancels existing scheduled commands)
	 */
	public void renderScheduleCommand();
	
	/**
	 * This method renders 'reset' command - 
	 * it removes content related to postprocess from Protogonizer, eg. UI api commands
	 */
	public void renderResetCommand();
	
	
}
