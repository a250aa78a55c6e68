package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface BaseRuleOptions {

	static final String VERSION = ModuleVersion.register(
	        "$Id:$");

	/**
	 * Number of records to process between commits.
	 */
	public void setCommitAfterCount(int commitAfterCount);
	
	/**
	 * This method allows to fail on errors.
	 * If set to false, the errors will be logged 
	 * and the operation will continue
	 * @param failOnError - fail on errors or not 
	 */
	public void setFailOnError(boolean failOnError);		
		
	public int getCommitAfterCount();
	
	/**
	 * see setFailOnError
	 * @return true if the operation should fail on errors, false if the failure is not needed
	 */
	public boolean shouldFailOnError();	
	
	
	
}
