/*
 * Extends the import options with a getter and setter for disabling privilege checks.
 */
package com.lanritec.belvarex.deploy.external.util;

import com.lanritec.belvarex.priv.deploy.importable.ImportOptions;

public interface EngineImportOptions extends ImportOptions
{
    public static final String VERSION = "$Id:$";
    
    boolean getPrivilegeChecksDisabled();
	
    void setPrivilegeChecksDisabled(boolean bPrivChecksDisabled);

}
