/*
 * JCA CCI ConnectionSpec that carries a user name and a password as String properties; a client
 * fills one in and passes it to ConnectionFactory.getConnection.
 */
package com.lanritec.belvarex.etier.interfaces;

import javax.resource.cci.ConnectionSpec;

public interface PRRAConnectionSpec 
    extends ConnectionSpec
{
	// ---------------------------------------------------------------------------
	// Class Constants

	public static final String VERSION =
           "$Id: PRRAConnectionSpec.java,v 1.6 2006/04/28 18:11:01 devuser Exp $";
	public static final String COPYRIGHT =
           "Copyright (c) 2005  Acme Corp.";
        
  // ---------------------------------------------------------------------------
	// Methods
    
  public void setUserName(String aUserName);
  /**
   * The interface sets no rule for null or empty values; that is left to the implementation.
   */
  public String getUserName();

  public void setPassword(String aPassword);
  public String getPassword();
    
} // PRRAConnectionSpec
