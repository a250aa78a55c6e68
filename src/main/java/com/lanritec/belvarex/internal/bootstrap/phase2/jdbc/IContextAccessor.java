package com.lanritec.belvarex.internal.bootstrap.phase2.jdbc;

/**
 * A Pega rules specific container transaction interface for setting 
 * rollback conditions in the container (in the case that we're using CMT)
 * and determining if we are running as part of CMT.  
 * 
 */
public interface IContextAccessor {
	static final String VERSION = "$Id: IContextAccessor.java 28668 2012-06-04 10:41:17Z developer2 $";
	/**
	 * Marks the global transaction for rollback.
	 */
	void setRollbackOnly();
	
	/**
	 * Is this implementation of ContextAccessor in CMT mode? 
	 */
	boolean isCMT();
}
