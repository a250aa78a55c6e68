/*
 * A checked exception for client registration failures, built from a message alone or from a
 * message and the exception that caused it.
 */
package com.lanritec.belvarex.priv.runtime.mobile;

public class MobileClientRegistrationException extends Exception 
{
	private static final long serialVersionUID = -9144717244696519587L;
	private static final String VERSION = "$Id: MobileClientRegistrationException.java Dana Brooks $";
   
  public MobileClientRegistrationException(String msg, Exception e) {
      super(msg, e);
  }
   
  public MobileClientRegistrationException(String msg) {
      super(msg);
  }
}
