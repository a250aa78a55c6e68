/*
 * Serves as the base for renderers that build GRANT statements. Subclasses supply the privilege
 * text through getGrantOperations. The shared builder adds platform-specific grantee syntax, logs
 * the finished statement and returns it.
 */
package com.lanritec.platform.schemageneration.internal.renderer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.logging.SLF4JLog;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSQLObjectRenderer
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final Logger slf4jLog = LoggerFactory.getLogger(AbstractSQLObjectRenderer.class);

  /**
   * Supplies the text placed verbatim between "GRANT " and " on "; each subclass defines it.
   */
  protected abstract String getGrantOperations();

  /**
   * Grants to the base connection user of the target database by delegating to the three-argument
   * form.
   */
  protected String generateGrantStatement(DBInfo targetDBInfo, String objectName) throws SchemaGenerationException
  {
    return generateGrantStatement(targetDBInfo, objectName, targetDBInfo.getBaseConnectionUserName());
  }

  /**
   * On DB2 LUW the grantee gets a USER keyword and on MSSQL it is wrapped in brackets. For
   * example, operations SELECT, object T and user U give "GRANT SELECT on T to USER U" on DB2 LUW,
   * "GRANT SELECT on T to [U]" on MSSQL and "GRANT SELECT on T to U" elsewhere.
   */
  protected String generateGrantStatement(DBInfo targetDBInfo, String objectName, String userName)
  {
    StringBuilder sb = new StringBuilder(256);
    sb.append("GRANT ");
    sb.append(getGrantOperations());
    sb.append(" on ");
    sb.append(objectName);
    sb.append(" to ");
    if (DBPlatform.DB2LUW == targetDBInfo.getPlatform())
    {
      sb.append("USER ");
    }
    appendForMSSQL(targetDBInfo, sb, "[");
    sb.append(userName);
    appendForMSSQL(targetDBInfo, sb, "]");

    String sGrantStatement = sb.toString();
    // The statement is logged at info level with the force-logging marker before it is returned.
    slf4jLog.info(SLF4JLog.FORCE_LOGGING_MARKER, "Generated following GRANT: {}", sGrantStatement);
    return sGrantStatement;
  }

  private void appendForMSSQL(DBInfo targetDBInfo, StringBuilder sb, String s)
  {
    //on MSSQL grantee user name should be delimited with [brackets], on other DB this is simply ignored
    if (DBPlatform.MSSQL == targetDBInfo.getPlatform())
    {
      sb.append(s);
    }
  }
}
