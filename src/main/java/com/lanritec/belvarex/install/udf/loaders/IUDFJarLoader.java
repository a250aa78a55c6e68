package com.lanritec.belvarex.install.udf.loaders;

import java.io.IOException;
import java.sql.SQLException;

/**
 * One loader per database type; load installs or replaces the UDF library in the target database.
 */
public interface IUDFJarLoader {

  /**
   * Contains the version-information for this file, available as a static constant.
   */

  public static final String VERSION = "$Id: IUDFJarLoader.java 178204 2016-02-25 07:19:13Z jdoe $";

  public void load() throws SQLException, IOException;
}
