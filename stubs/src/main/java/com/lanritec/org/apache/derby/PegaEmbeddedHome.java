// Stand-in for the home-directory helper of the embedded database engine that the program carried
// as a renamed library copy under com.lanritec.org.apache.derby; no part holds it and no registry
// serves it. The engine reads its home from the system property derby.system.home.
package com.lanritec.org.apache.derby;

public class PegaEmbeddedHome
{
	private static final String HOME_PROPERTY = "derby.system.home";

	public static String getDerbyHome()
	{
		return System.getProperty(HOME_PROPERTY);
	}

	public static void setDerbyHome(String aHome)
	{
		System.setProperty(HOME_PROPERTY, aHome);
	}
}
