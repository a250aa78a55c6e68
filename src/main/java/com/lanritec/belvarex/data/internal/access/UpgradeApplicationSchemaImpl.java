/*
 * Generates and applies database schema changes for the given table types by delegating to the
 * platform's SchemaChangeUtility, which is fetched from the modules provider on each generate or
 * apply call. The single-argument overloads pass false for the bypass-instance-count and
 * fail-on-error flags.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.IUpgradeApplicationSchema;
import com.lanritec.belvarex.priv.database.PegaTableTypes;
import com.lanritec.belvarex.priv.database.TableClassMappingInfo;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.schemamanagement.SchemaChangeUtility;

import java.util.List;
import java.util.Set;

public class UpgradeApplicationSchemaImpl implements IUpgradeApplicationSchema 
{
  /**
   * <p> Object fingerprint, based on ID, maintained by the version control system.
   */
   @SuppressWarnings("unused")
   private static final String VERSION = ModuleVersion.register("$Id: UpgradeApplicationSchemaImpl.java 190294 2016-05-02 09:45:51Z DevUserB $");

  /**
   * Holds the utility fetched by the most recent generate or apply call and is replaced on each
   * such call.
   */
  private SchemaChangeUtility oSCU;

  public UpgradeApplicationSchemaImpl()
  {
  }

  public List<TableClassMappingInfo> generateSchemaChanges(Set<PegaTableTypes> pegaTableTypes)
          throws DatabaseException
  {
    return generateSchemaChanges(pegaTableTypes, false);
  }

  /**
   * bypassInstanceCount is passed unchanged to the utility, and its list of table-to-class
   * mappings is returned as is.
   */
  public List<TableClassMappingInfo> generateSchemaChanges(Set<PegaTableTypes> pegaTableTypes, boolean bypassInstanceCount)
          throws DatabaseException
  {
    oSCU = getSchemaChangeUtility();
    List<TableClassMappingInfo> tableClassMappingInfoList = oSCU.generateSchemaChanges(pegaTableTypes, bypassInstanceCount);
    return tableClassMappingInfoList;
  }

  public List<TableClassMappingInfo> applySchemaChanges(List<TableClassMappingInfo> schemaListToApply) throws DatabaseException
  {
    return applySchemaChanges(schemaListToApply, false);
  }

  public List<TableClassMappingInfo> applySchemaChanges(List<TableClassMappingInfo> aSchemaChanges, boolean aFailOnError) throws DatabaseException
  {
    oSCU = getSchemaChangeUtility();
    return oSCU.applySchemaChanges(aSchemaChanges, aFailOnError);
  }

  /**
   * Protected so that a subclass can supply a different SchemaChangeUtility; both operations fetch
   * the utility through this method.
   */
  protected SchemaChangeUtility getSchemaChangeUtility()
  {
    return PRModulesProvider.get().getSchemaManagement().getSchemaChangeUtility();
  }

}
