/*
 * A resolver step that only marks the report content as processed and identifies itself as
 * "Finalize".
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class FinalizeResolver implements Resolver
{
	private static final String VERSION = ModuleVersion.register(
			"$Id: FinalizeResolver.java 96504 2014-07-04 06:51:35Z DevUserTwo $"
	);
	final static LogHelper oLog = new LogHelper( FinalizeResolver.class );

	/**
	 * Sets the processed flag on the content's basic info; the parameter page and thread are not
	 * used.
	 */
	@Override
	public void resolve( ReportContent content, ParameterPage paramPage, PRThread thread )
	{
		// this is a final validator
		content.getBasicInfo().setProcessed( true );
	}

	@Override
	public String getName()
	{
		return "Finalize";
	}
}
