/*
 * Unchecked exception that adds nothing to PRRuntimeException but a serial version and a
 * registered module version string.
 */
package com.lanritec.platform.coreassemblers.automation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

public class ValidationException extends PRRuntimeException
{
	private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id:$");
}
