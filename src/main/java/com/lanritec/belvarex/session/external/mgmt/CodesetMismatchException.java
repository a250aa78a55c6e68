/*
 * A checked exception that holds two string maps and builds its message from both each time
 * getMessage is called.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

public class CodesetMismatchException extends Exception 
{
	private static final String VERSION = ModuleVersion.register("$Id: CodesetMismatchException.java 69724 2013-09-24 19:19:02Z SamJordan $");
	
	/**
	 * These hold the references passed to the constructor, with no copy made, so later changes to
	 * those maps show up in getMessage.
	 */
	Map<String, String> initialCodesetVersion ;
	Map<String, String> currentCodesetVersion ;
	private static final long serialVersionUID = -8565279696284258784L;
	
	public CodesetMismatchException(Map<String, String> initial, Map<String, String> current)
	{
		initialCodesetVersion = initial;
		currentCodesetVersion = current;
	}

    @Override
    public String getMessage()
    {
        // String concatenation calls toString on each map, and a null map prints as "null" instead
        // of throwing.
        String toReturn = "initial codeset map: "+initialCodesetVersion+" Current codeset map: "+currentCodesetVersion;
        return toReturn;
    }
    
    
}
