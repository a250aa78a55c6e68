/*
 * Exposes expression-token operations as a LogicService by passing every call unchanged to the
 * static LogicUtils helpers; it holds no instance state, so one instance can serve any number of
 * callers.
 */
package com.lanritec.belvarex.data.internal.rd.service;

import com.lanritec.belvarex.data.external.service.LogicService;
import com.lanritec.belvarex.data.internal.rd.utils.LogicUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.List;

class DefaultLogicService implements LogicService
{

	private static final String		VERSION					= ModuleVersion.register( "$Id:$" );

	@Override
	public String removeTokenFromExpression(final String strExp, final String removeToken)
	{
		return LogicUtils.removeTokenFromExpression(strExp, removeToken);
	}

	@Override
	public List<String> getTokenListFromLogic(final String logic, final List<Filter> filters, final boolean useIndexes,
			final String logicSuffix, final PRThread thread)
	{
		// Filter matching, index handling and the logic suffix are all dealt with inside
		// LogicUtils.
		return LogicUtils.getTokenListFromLogic(logic, filters, useIndexes, logicSuffix, thread);
	}

}
