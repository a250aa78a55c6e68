/*
 * Implements the schema designer action for platforms without explain plan support: getExplainPlan
 * always throws a DatabaseException and touches neither the database nor the page.
 */
package com.lanritec.belvarex.data.internal.access.database.schema;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * An empty implementation which throws a DatabaseException 
 * when Schema Designer actions are called on an unsupported platform
 */
public class NotSupportedSchemaDesignerActionImpl implements SchemaDesignerAction 
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public String getExplainPlan(PegaDatabase db, String dbName, String query, ClipboardPage explainPlanPage)
      throws DatabaseException
  {
    // Callers get this exception on every call, whatever the arguments.
    throw new DatabaseException("Not supported in this database platform");
  }

}
