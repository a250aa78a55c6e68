/*
 * Declares one-time password generation for a candidate and validation by reference ID and
 * password. generate returns an info object holding a reference ID and a password, the same two
 * values that validate takes.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface IOTPManager 
{
	public static final String COPYRIGHT =
        "Copyright (c) 2016  Example Vendor Co.";
	 public static final String VERSION =  ModuleVersion.register("$Id: IOTPManager.java 0 2019-10-10 14:59:53Z - $");
	 
	 public IOTPGenerationInfo generate(String candidateId, boolean validateRequestor, PublicAPI api);
	 public IOTPValidationInfo validate(String referenceId, String OTP, PublicAPI api);
}
