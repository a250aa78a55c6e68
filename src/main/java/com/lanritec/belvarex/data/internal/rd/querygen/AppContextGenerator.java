/*
 * Declares how application-context SQL is produced for a primary table alias and database type: a
 * common table expression, a full query and filter conditions. The first two also take a
 * codGenerated flag and may throw DatabaseException. The constants supply an alias name and two
 * suffix strings.
 */
package com.lanritec.belvarex.data.internal.rd.querygen;

import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.AppContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

public interface AppContextGenerator {

  String VERSION = ModuleVersion.register("$Id: AppContextGenerator.java 155908 2015-09-30 05:42:19Z bjones $");

  String ALIAS_APPRULESETS = "app_rulesets";

  String SUFFIX_APPHIERARCHY = "AH";

  String SUFFIX_APPRULESETS = "AR";

  String getAppRulesetsCTE(AppContext appContext, String primaryTableAlias, boolean codGenerated, DatabaseType dbType, PRThread thread) throws DatabaseException;

  String getAppRulesetsQuery(AppContext appContext, String primaryTableAlias, boolean codGenerated, DatabaseType dbType, PRThread thread) throws DatabaseException;

  String getAppContextFilters(AppContext appContext, String primaryTableAlias, DatabaseType dbProductType, PRThread thread);
}
