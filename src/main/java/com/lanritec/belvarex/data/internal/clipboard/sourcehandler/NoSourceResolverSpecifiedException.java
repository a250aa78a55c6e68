/*
 * Unchecked exception thrown when a page holds a file reference but no source resolver was given
 * to read it.
 */
package com.lanritec.belvarex.data.internal.clipboard.sourcehandler;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

public class NoSourceResolverSpecifiedException extends PRRuntimeException
{
	private static final long serialVersionUID = 1L;

	private static final String VERSION = ModuleVersion.register(
    "$Id$"
    );
}
