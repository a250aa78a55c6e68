package com.lanritec.belvarex.internal.etier.interfaces;

import javax.resource.cci.ConnectionSpec;

/**
 * This interface defines the connection spec for the PRRA.
 */
public interface PRRAConnectionSpec extends ConnectionSpec
{
	static final String VERSION = "$Id: PRRAConnectionSpec.java 0 2024-03-15 20:51:47Z - $";

	/**
	 * Credentials are held as plain strings and are read back through getPassword.
	 */
	public void setUserName (String aUserName);
	public String getUserName ();
	public void setPassword (String aPassword);
	public String getPassword ();
}
