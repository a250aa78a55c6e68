/*
 * Checked exception for a failed external load command, carrying either a message or the
 * underlying cause.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

import com.lanritec.belvarex.priv.ModuleVersion;

public class CommandExecutionException extends Exception {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final long serialVersionUID = 1610336356036775523L;

	public CommandExecutionException(String msg) {
		super(msg);
	}

	public CommandExecutionException(Throwable cause) {
		super(cause);
	}


}
