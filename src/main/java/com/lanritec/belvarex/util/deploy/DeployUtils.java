package com.lanritec.belvarex.util.deploy;

import com.lanritec.belvarex.data.ddl.SchemaManager;

import java.util.HashMap;
import java.util.Map;

public class DeployUtils {
	
	private static final String VERSION = "$Id: DeployUtils.java 69730 2013-09-24 20:45:58Z DevUserC $";

	
	/**
	 * Oracle and both DB2 platforms fold unquoted identifiers to upper case and Postgres to lower
	 * case; other platforms keep the value unchanged.
	 */
	public static String caseString(String value, SchemaManager.DatabasePlatform type) {
		if (value == null) {
			return value;
		} else if (type == SchemaManager.DatabasePlatform.LUW || type == SchemaManager.DatabasePlatform.ORACLE || SchemaManager.DatabasePlatform.ZOS == type) {
			return value.toUpperCase();
		} else if (type == SchemaManager.DatabasePlatform.POSTGRES) {
			return value.toLowerCase();
		}
		return value;
	}
	
    /**
     * Parses the arguments against a comma separated list of flags; a flag ending with "+" takes an argument, i.e. "a+".
     * 
     * 
     * Example String[]: "-S Password -U user1 -D Oracle -r Name"
     * 
     * @param aCmdSpec - the accepted flags
     * @param aArgs - the arguments to parse
     * 
     * @return a map where key - flag, value - argument
     */
	public static Map<String, String> processCmdArgs(String aCmdSpec, String[] aArgs) throws IllegalArgumentException {
		
		Map<String, String> m = new HashMap<String, String>();
		Map<String, Boolean> flags = getFlags(aCmdSpec);
		
		for (int i = 0; i < aArgs.length; i++) {
			String arg = aArgs[i]; // arg, i.e. -s
			
			if (isFlag(arg)) {
				String flag = arg.substring(1);
				// The map is keyed without the leading dash, but the result map stores the flag
				// with it, for example "-U".
				Boolean hasArg = flags.get(flag); // Should be one of the accepted flags, otherwise throw exception
				if (hasArg == null) {
					throw new IllegalArgumentException("Unrecognized parameter '" + arg + "'");
				} else if (hasArg) {
					// A value-taking flag given as the last argument makes aArgs[i] run past the
					// end of the array.
					i++;
					m.put(arg, aArgs[i]); // The next argument is the flag's value
				} else {
					m.put(arg, "");
				}
			}
		}
		
		return m;
	}
	
	protected static boolean isFlag(String aArg) {
		
		if (aArg != null && aArg.length() > 1 && aArg.indexOf("-") == 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * The flag is located by substring search, so a flag that also appears inside another flag's
	 * name can match the wrong entry.
	 */
	private static boolean hasArg(String aSpec, String aFlag) {
		
		int pos = aSpec.indexOf(aFlag);
		
		if (aSpec.length() == pos + 1) {
			
			return false;
		}
		
		if (aSpec.charAt(pos + aFlag.length()) == '+') {
			
			return true;
		}
		
		return false;
	}
	
	protected static Map<String, Boolean> getFlags(String aCmdSpec) {
		
		Map<String, Boolean> map = new HashMap<String, Boolean>();
		
		if (aCmdSpec == null || "".equals(aCmdSpec))
		{
			return map;
		}
		
		// Spec example: "S+,U+,v" gives S and U taking a value and v as a plain switch.
		String[] split = aCmdSpec.split(",");
		for (String s : split)
		{
			boolean hasArg = s.indexOf("+") != -1;
			String key = hasArg ? s.substring(0,s.length() - 1) : s;
			map.put(key, hasArg);
		}
		
		return map;
	}
}
