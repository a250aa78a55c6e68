package com.lanritec.belvarex.priv.database.uploadutility;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.io.IOException;
import java.util.List;

/**
 * This interface performs data downloads for the upload utility.
 *
 */
public interface PegaDataUploader
{
  /**
   * Interface fields are implicitly public static final; registration runs once when the interface
   * is initialized.
   */
  final String VERSION = ModuleVersion.register("$Id: PegaDataUploader.java 199574 2016-06-22 05:18:02Z TaylorKim $");

  /**
   * This method downloads data
   * @param inputfilepath String
   * @param fileXML String
   * @param filePath String
   * @param user String
   * @param pass String
   * @param tableName String
   * @param options List<Object>
   * @param charset String
   * @return long
   * @throws DatabaseException DatabaseException
   * @throws IOException IOException
   */
  long download(String inputfilepath, String fileXML, String filePath, String user, String pass,
                String tableName, java.util.List<Object> options, String charset) throws DatabaseException, IOException;

  /**
   * This method downloads data
   * @param inputfilepath String
   * @param fileXML String
   * @param filePath String
   * @param user String
   * @param pass String
   * @param tableName String
   * @param options List<Object>
   * @return long
   * @throws DatabaseException DatabaseException
   * @throws IOException IOException
   */
  long download(String inputfilepath, String fileXML, String filePath, String user, String pass,
                String tableName, java.util.List<Object> options) throws DatabaseException, IOException;

  /**
   * This method downloads data
   * @param inputfilepath String
   * @param fileXML String
   * @param filePath String
   * @param user String
   * @param pass String
   * @param tableName String
   * @return long
   * @throws DatabaseException DatabaseException
   */
  long download(String inputfilepath, String fileXML, String filePath, String user, String pass,
                String tableName) throws DatabaseException;
}
