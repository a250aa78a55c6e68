/*
 * Returns true when the step page's ConfigurationSource equals the ConfigSource parameter and its
 * ConfigurationName equals the ConfigName parameter. Both queries are built once in the
 * constructor and resolved on the step page at each evaluate call, while the expected values come
 * from tools.getParamValue.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pegaaes_data_configsettings_getconfigsettingindexcount_69366708
extends AbstractWhen
{

	private final ScalarValueQuery	configNameQuery;
	private final ScalarValueQuery	configSourceQuery;
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-CONFIGSETTINGS GETCONFIGSETTINGINDEXCOUNT #20210617T022733.261 GMT","PegaAES-Data-ConfigSettings GetConfigSettingIndexCount","PegaAES",
	"09-01-01", "20210617T022733.261 GMT");


	public ra_when_pegaaes_data_configsettings_getconfigsettingindexcount_69366708(Loadtime loadTime)
	{

		super( ruleTracer );
		QueryBuilderFactory qbFactory;


		qbFactory = loadTime.get( QueryBuilderFactory.class );
		// Property names on the step page differ from the parameter names they are compared with:
		// ConfigurationSource pairs with ConfigSource, and ConfigurationName pairs with
		// ConfigName.
		this.configSourceQuery = qbFactory.create().allowMissingPropertyException().scalarProperty("ConfigurationSource").buildScalarValueQuery();
		this.configNameQuery = qbFactory.create().allowMissingPropertyException().scalarProperty("ConfigurationName").buildScalarValueQuery();
	}

	@Override
	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params )
	{

		runtime.getPega();
		PublicAPI tools = runtime.getTools();

		// The && short-circuits, so the name is only compared once the source matches. A page that
		// matches on name but not on source gives false, and both must match for true.
		if (FUAUtil.compareTwoValues(
					this.configSourceQuery.resolveToString(tools, myStepPage, 'T'),
				    FUAUtil.C2VOp.EQ,
				    tools.getParamValue("ConfigSource")) &&
		    FUAUtil.compareTwoValues(this.configNameQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, tools.getParamValue("ConfigName"))) {
			return  true;
		} else {
			return  false;
		}

	}
}
