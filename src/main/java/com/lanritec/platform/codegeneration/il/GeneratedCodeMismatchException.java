/*
 * Checked exception whose message is the mismatch report; Generator.compareElAndIlCode declares it
 * for the case where compared outputs differ.
 */
package com.lanritec.platform.codegeneration.il;

import com.lanritec.belvarex.priv.ModuleVersion;

public class GeneratedCodeMismatchException extends Exception {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final long serialVersionUID = 1L;

	public GeneratedCodeMismatchException(String mismatchReport) {
		super(mismatchReport);
	}

}
