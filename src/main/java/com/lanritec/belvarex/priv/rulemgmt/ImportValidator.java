package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 * Interface for checks that should be run prior to import.
 *
 */
public interface ImportValidator {
	
	public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";
	public static final String VERSION = ModuleVersion.register ("$Id: ImportValidator.java 0 2019-10-10 14:59:48Z - $");
	
	/**
	 * Validates the given importable in a specific case.  Returns a detailed result object 
	 * indicating the validity of the import along with the reason, if necessary
	 * @param aImportable Importable that needs validation
	 * @return Object of type ImportValidationResult to encapsulate result information
	 */
	public ImportValidationResult validateArchive(Importable aImportable) throws PRException;
	
	
}
