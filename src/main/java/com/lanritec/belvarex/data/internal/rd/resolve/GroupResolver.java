/*
 * Resolves the group-by fields of summary reports through AbstractFieldResolver's resolveFields,
 * rejecting direct subreport references and supplying "G" as the hash suffix.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class GroupResolver extends AbstractFieldResolver implements Resolver
{
	private static final String VERSION = ModuleVersion.register(
			"$Id: GroupResolver.java 161649 2015-11-04 14:37:55Z DevUserThree $"
	);

	final static LogHelper oLog = new LogHelper( GroupResolver.class );

	@Override
	public void resolve( ReportContent content, ParameterPage paramPage, PRThread thread )
	{
		// Non-summary reports, and content where isFallbackFromAppxAggrgate is true, get no group
		// resolution at all.
		if ( !content.getBasicInfo().isSummary() || content.getBasicInfo().isFallbackFromAppxAggrgate()) {
			return;
		}
		// The group fields are appended to any existing orderGroupFields entries, without
		// replacing them, before resolveFields runs.
		if ( !content.getGroupFields().isEmpty() )
		{
			// Group by fields go into orderGroupFields first so that their order in resolveFields() is kept.
			content.getOrderGroupFields().addAll(content.getGroupFields());
		}
		
		resolveFields( content.getGroupFields(), content, thread );
	}

	@Override
	protected void handleSubReportDirectReference( ProjectionField field, PRThread thread, ReportContent content )
	{
		ValidationUtils.throwException( thread.getPublicAPI()
				.getLocalizedTextForString( "pxRequestor.pyMessageLabel", "pzSubReptColInAggField" ), content );
	}

	@Override
	protected String getHashSuffix()
	{
		return "G";
	}
	
	@Override
	public String getName()
	{
		return "GroupField";
	}
}
