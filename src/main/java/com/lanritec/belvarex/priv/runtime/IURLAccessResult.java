package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This interface is the result from the URLAccessManager. It provides the audit
 * result for this request. The {@link #getResult()} method will provide the
 * best result from the requests tested.
 * 
 * <pre>
 * UAR_SUCCESS 		= successful validation
 * UAR_CSRF_ATTACK 	= failed CSRF validation
 * UAR_TAMPERING_ATTACK 	= failed tampering validation
 * </pre>
 * 
 */
public interface IURLAccessResult
{
  /**
   * Registered with ModuleVersion when the interface is first loaded.
   */
  public static final String VERSION = ModuleVersion.register("$Id: IURLAccessResult.java 0 2019-10-10 14:59:49Z - $");
  public static final String COPYRIGHT = "Copyright (c) 20014  Pegasystems Inc.";
  /**
   * The result of the audit process. <p/>
   */
  public enum Status {
    
	   /**
	    * UAR_NONE is the state before any result has been recorded.
	    */
	   UAR_NONE,
	    
		UAR_SUCCESS,
	    /**
	     * The two attack statuses tell a CSRF failure apart from a tampering failure.
	     */
	    UAR_CSRF_ATTACK,
	    UAR_TAMPERING_ATTACK;
  
  }

  /**
   * Get the overall result for this audit.
   * 
   * @return the best result from the list of results.
   */
  public Status getResult();

  /**
   * @return the valid value.
   */
  public boolean isRequestValid();

  /**
   * @return the log message.
   */
  public String getLogMessage();
  

  /**
   *  isCoveredCSRF
   * @return boolean
   */
  public boolean isCoveredCSRF();
  
  
  /**
   * Reports whether tampering validation covered this request, the counterpart of isCoveredCSRF.
   */
  public boolean isCoveredTampering();

}
