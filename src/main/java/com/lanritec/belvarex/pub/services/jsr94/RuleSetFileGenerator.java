/*
 * Command-line entry point that passes its arguments unchanged, by reflection, to the main method
 * of a separate generator class.
 */
package com.lanritec.belvarex.pub.services.jsr94;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;

public class RuleSetFileGenerator
{
    private static final String VERSION = "$Id: RuleSetFileGenerator.java 0 2024-03-15 20:51:47Z - $";
    
	private static final Object[][] gDescriptor = {
		{ "com.lanritec.belvarex.pub.services.jsr94.RuleSetFileGeneratorImpl", RuleSetFileGenerator.class  },
		{ "main", new Class[]{ String[].class } }
	};

	public static void main( String[] args )
	{
		// Wrapping args in a one-element array makes the whole String array the single main
		// parameter.
		AppServerBridgeToPega.invokeMethod( gDescriptor, 0, null, new Object[]{ args } );
	}
}
