package com.lanritec.belvarex.priv.database.uploadutility;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * This interface uploads data into the database from the upload utility for multiple packages.
 *
 */
public interface MultiPackagePegaUploader extends PegaDataUploader
{
  /**
   * Interface fields are implicitly public static final; the registration runs once when the
   * interface is initialized.
   */
  final String VERSION = ModuleVersion.register("$Id: MultiPackagePegaUploader.java 176247 2016-02-16 05:29:16Z JordanLee $");


  /**
   * This method is to uploadSequentialFiles data into database
   * @throws DatabaseException  DatabaseException
   * @throws IOException IOException
   * @param map List<Map<String, Object>>
   */
  void uploadInSequential(java.util.List<Map<String, Object>> map) throws DatabaseException, IOException;

  /**
   * This method is to uploadSequentialFiles data into database
   * @throws DatabaseException  DatabaseException
   * @throws IOException IOException
   * @param pageList ClipboardPage
   */
  void uploadInSequential(ClipboardPage pageList) throws DatabaseException, IOException;



  /**
   * This method is to uploadMultiParallelFiles data into database
   * @throws DatabaseException  DatabaseException
   * @throws IOException IOException
   * @param mapToUpload Map<String, Object>
   * @param allRecordsProcessed boolean
   */
  void uploadInParallel(Map<String, Object> mapToUpload, boolean allRecordsProcessed) throws DatabaseException, IOException;


  /**
   * This method is to call during multi parallel file upload
   * @throws DatabaseException DatabaseException
   * @param pgEnvList ClipboardPage
   * @return callableJob List<Map<String, Object>>
   */
  java.util.List<Map<String, Object>> preParallelProcessing(ClipboardPage pgEnvList) throws DatabaseException;

  /**
   * This method is to precheckAndDecompress during multi parallel file upload
   * @param inputfilepath String
   * @param fileXML String
   * @param filePath String
   * @throws DatabaseException DatabaseException
   * @throws IOException IOException
   */
  void precheckAndDecompress(String inputfilepath, String fileXML, String filePath)
          throws DatabaseException, IOException;

  /**
   * This method is to call after multi parallel file upload
   * @param name String
   */
  void postParallelProcessing(String name);
}
