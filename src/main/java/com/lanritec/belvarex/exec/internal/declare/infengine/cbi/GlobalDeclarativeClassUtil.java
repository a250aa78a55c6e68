package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.FilterImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLConstants;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryFactory;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClauseImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Builds the select queries used to fetch custom rule definitions of a global declarative class.
 */										

public class GlobalDeclarativeClassUtil {

private static final String VERSION = ModuleVersion.register("$Id:$");
private static final LogHelper oLog = new LogHelper(GlobalDeclarativeClassUtil.class);	

/**
 * The private no-argument method is present only as written; all other members are static.
 */
private void GDCU()
{

}

/**
 * Return the select query which is used to fetch the custom rule definitions of a class  
 * @param aClassName - The class for which the list of custom rules is fetched.
 * @return The query creator with the required clauses set.
 */
public static SQLSelectQueryCreator getQueryForAllCustomRuleDefs(String aClassName)
{
	SQLSelectQueryCreator sql = (SQLSelectQueryCreator) new SQLSelectQueryFactory().createSQLSelectQuery();
	setSelectColumns(sql);
	// "customruleclass" is the alias the class is given in the query.
	sql.addClass( aClassName, "customruleclass");
	WhereClauseImpl whereClause = WhereClauseImpl.getInstance();
	whereClause.addFilter(
		new FilterImpl( "ClassName", 
							new FieldInfoImpl( "pyClassName"), 
							new FieldInfoImpl("{pyGdcGadrdQueryPage.pxObjClass}", true),
							SQLConstants.FILTEROPERATORS.EQUAL));
	whereClause.addFilter(
		new FilterImpl( "ObjClass", 
							new FieldInfoImpl( "pxObjClass"), 
							new FieldInfoImpl("'" + String.valueOf(aClassName).replace("'", "''") + "'", true),
							SQLConstants.FILTEROPERATORS.EQUAL));

	// Both filters must hold, joined by the names given to the FilterImpl objects above.
	whereClause.setFilterLogic("ClassName AND ObjClass");
	sql.setWhereClause(whereClause);
	return sql;
}



// Adds the selected columns: the basic rule keys, the tenant id in multi-tenant systems,
// and the properties needed by the base rule candidate bridge.
private static void setSelectColumns(SQLSelectQueryCreator aSql)
{
	aSql.addField("pxObjClass", "pxObjClass", null);
	aSql.addField("pzInsKey", "pzInsKey", null);
	aSql.addField("pyRuleSet", "pyRuleSet", null);
	aSql.addField("pyRuleSetVersion", "pyRuleSetVersion", null );		
	aSql.addField("pyClassName", "pyClassName", null);
	aSql.addField("pyPurpose", "pyPurpose", null );		
	// pzTenantId is selected only in a multi-tenant environment, so callers must not expect that
	// column otherwise.
	if (isMultiTenantEnvironment())
		aSql.addField("pzTenantId", "pzTenantId", null );
	
	for (String property: GlobalCache.oPropertiesForBaseRuleCandidateBrdige){
		aSql.addField(property, property , null);
	}
	

}

private static boolean isMultiTenantEnvironment()
{
	return PREngineProvider.getData().isMultiTenantEnvironment();
}

}
