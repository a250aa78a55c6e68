/*
 * Chooses the in-line rule resolution builder by database type: Type1 for DB2 z/OS, Oracle and SQL
 * Server, and Type2 for PostgreSQL and DB2 UDB. Each call builds a fresh builder and returns its
 * query unchanged. Any other type raises GenerateQueryException with the type in the message.
 */
package com.lanritec.belvarex.data.internal.rd.querygen;

import com.lanritec.belvarex.data.external.rd.model.BasicInfo;
import com.lanritec.belvarex.data.external.rd.model.RuleResolveContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * This class generates and returns In-Line rule resolution query.
 * 
 */
public class SqlInlineRuleResolutionGenerator implements RuleResolutionGenerator {

  private static final String VERSION = ModuleVersion.register(
      "$Id: SqlInlineRuleResolutionGenerator.java 161649 2015-11-04 14:37:55Z dev_gamma $");

  static final LogHelper oLog = new LogHelper(SqlInlineRuleResolutionGenerator.class);

  @Override
  public String getRuleResolutionQuery(final RuleResolveContext rrContext,
                                       final BasicInfo basicInfo,
                                       final PRThread thread) throws ConfigurationException,
      DatabaseException {

    // Groups database types by the builder they take; a type with no case here fails at run time.
    switch (basicInfo.getDatabaseType()) {
      case DB2ZOS:
      case ORACLE:
      case SQLSERVER:
        return new SqlInlineRuleResolutionType1Generator().getRuleResolutionQuery(rrContext,
            basicInfo, thread);
      case POSTGRESQL:
      case DB2UDB:
        return new SqlInlineRuleResolutionType2Generator().getRuleResolutionQuery(rrContext,
            basicInfo, thread);
      default:
        throw new GenerateQueryException("Unsupported database type specified: "
            + basicInfo.getDatabaseType());
    }
  }

  /**
   * Fills a RuleResolveContext with sample runtime values; no query is generated from it.
   */
  public static void main(final String[] args) {
    final RuleResolveContext rrContext = new RuleResolveContext();

    // Sample context built from prepared value placeholders
    rrContext.setResolveOnClass("");

    rrContext.setRuntimeResolveOnClass(new Value(""));
    rrContext.setRuntimeRulesetHash(new Value("{Tmp1374850318.pyPreparedValues(2)}", ""));

    rrContext.setRuntimeAppliesToClass(new Value("{Tmp1374850318.pyPreparedValues(3)}",
        "Rule-Obj-Report-Definition"));
    rrContext.setRuntimePersonalRuleset(new Value("{Tmp1374850318.pyPreparedValues(4)}", "@sampleuser"));
  }
}
