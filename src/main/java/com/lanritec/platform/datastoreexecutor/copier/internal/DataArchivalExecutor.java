/*
 * Each batch takes two steps: the data provider renders the query builder to native SQL text, then
 * its data uploader runs that text and writes the rows, with the fixed format and delimiter, into
 * the named file. The executor has only static fields, so one instance can serve any number of
 * batches.
 */
package com.lanritec.platform.datastoreexecutor.copier.internal;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Writes the rows of an archival batch to a CSV file. The query built for the batch is turned
 * into its SQL text and handed to the database's data uploader, which streams the result to the
 * file (on PostgreSQL with COPY ... TO STDOUT).
 */
public class DataArchivalExecutor {

  private static final String VERSION = ModuleVersion.register("$Id:DataArchivalExecutor.java$");

  private static final LogHelper oLog = new LogHelper("datastoreexecutor.Archiver.DataArchivalExecutor");

  /** File format of the archive files. */
  private static final String FILE_FORMAT = "CSV";

  /** Column delimiter of the archive files. */
  private static final String DELIMITER = ",";

  /**
   * Copies the rows the query selects into the file location/fileName.
   *
   * @return the number of rows written
   */
  public long performCopy(INativeSQLBuilder queryBuilder, String location, String fileName, String className,
      PRDataProviderForModules dataProvider) throws DatabaseException {
    String sql = dataProvider.generateNativeSQL(queryBuilder);
    oLog.debug(String.format("Copying archival batch of %s to %s/%s", className, location, fileName));
    // The row count is returned as the uploader reports it, and a DatabaseException from this call
    // reaches the caller.
    return dataProvider.getDataUploader().download(sql, FILE_FORMAT, DELIMITER, location, fileName, className);
  }
}
