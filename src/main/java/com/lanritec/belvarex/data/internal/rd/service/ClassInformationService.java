/*
 * Works out which database, database type and schema a report's class is queried against, and
 * writes each result back onto the report's BasicInfo. All lookups go through DatabaseService in a
 * fixed order: database info first, then the type for the chosen database name, then the schema.
 * The order matters because each later step reads the name and flags set on BasicInfo by the
 * earlier ones. A DatabaseException from any step is rethrown as UnexpectedResolveReportException.
 */
package com.lanritec.belvarex.data.internal.rd.service;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.BasicInfo;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.rd.DatabaseInfo;
import com.lanritec.belvarex.data.internal.rd.resolve.UnexpectedResolveReportException;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

public class ClassInformationService {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final DatabaseService databaseService;

  public ClassInformationService() {
    // The broker and exec provider are passed as method references, so they are looked up each
    // time DatabaseService needs them, not once here.
    this(new DatabaseService(DatabaseImpl::getConnectionBroker, PREngineProvider::getExec));
  }

  @VisibleForTesting
  ClassInformationService(DatabaseService databaseService) {
    this.databaseService = databaseService;
  }

  public void updateClassInformation(ReportContent content, PRThread thread) {
    try {
      BasicInfo basicInfo = content.getBasicInfo();
      String mappedClassName = basicInfo.getClassName();

      DatabaseInfo databaseInfo = databaseService.getDatabaseInfo(mappedClassName,
                                                                  basicInfo.useAlternateDB(),
                                                                  basicInfo.isForceUseStandardDB(),
                                                                  thread);

      basicInfo.setDatabaseName(databaseInfo.getName());
      // Any purpose other than ALTERNATE clears the alternate flag, so BasicInfo keeps it set only
      // when the class's own reporting database was picked.
      if (databaseInfo.getPurpose() != DatabaseInfo.Purpose.ALTERNATE) {
        basicInfo.setUseAlternateDB(false);
      }
      if (databaseInfo.getPurpose() == DatabaseInfo.Purpose.DEFAULT_REPORTING) {
        // A report without insert fields is pinned to the default reporting database as its forced
        // name.
        if (content.getInsertInfo().getInsertFields().isEmpty()) {
          basicInfo.setForcedDbName(databaseInfo.getName());
        } else {
          // With insert fields, the name set above is replaced by the class's own database.
          basicInfo.setDatabaseName(thread.getDatabase().getClassDef(mappedClassName).getDatabase());
        }
      }

      // The type is looked up by the name as it stands after any replacement, so it matches the
      // database the report will actually use.
      DatabaseType databaseTypeForClass = databaseService.getDatabaseTypeForDb(basicInfo.getDatabaseName(), 
                                                                               thread);
      basicInfo.setDatabaseType(databaseTypeForClass);

      // getSchema reads the database name and force flag from BasicInfo, so it has to run after
      // both are final.
      basicInfo.setSchemaName(databaseService.getSchema(basicInfo, thread));
    } catch (DatabaseException ex) {
      throw new UnexpectedResolveReportException(ex);
    }
  }
}
