/*
 * Holds the message texts the upload and download utility reports when a check or step fails.
 * Entries containing %s are format templates whose placeholders the caller fills, for example
 * FAILED_TO_GET_TABLE with a class name. All entries are package-private, so only code in this
 * package can use them.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

import com.lanritec.belvarex.priv.ModuleVersion;

public class UploadErrorMessage
{
  /**
   * Registers this class's revision identifier with ModuleVersion when the class loads and keeps
   * the returned value.
   */
  private static final String VERSION = ModuleVersion.register("$Id: UploadErrorMessage.java 199574 2016-06-22 05:18:02Z AlexMorgan $");
  static final String INVALID_UPLOAD_FILE_LOC = "Invalid Upload file location.Can't be empty.Please Check whether proper value is set to instance [DataUploadUtility/env/loc/uploadfile] of type [Data-Admin-System-Settings] class";
  static final String INVALID_STAGING_LOC = "Invalid Staging location.Can't be empty.Please Check whether proper value is set to instance [DataUploadUtility/env/loc/staging] of type [Data-Admin-System-Settings] class";
  static final String UPLOAD_NOT_SUPPORTED = "Data uploader is not supported in this database platform";
  /**
   * Takes one argument, the rejected class name.
   */
  static final String INVALID_CLASS_NAME = "Invalid class name-[%s] is provided";
  static final String UPLOAD_FAILED = "DataUploader failed";
  static final String UPLOAD_PRECHECK_FAILED = "DataUploader failed in prereq check.";
  /**
   * Takes two arguments in order: the reason, then the value shown inside the brackets.
   */
  static final String DOWNLOAD_PRECHECK_FAILED = "Data Download failed in prereq check as %s - [%s]";
  static final String INSUFFICIENT_INFO = "Sufficient information is not provided in the Manifest file.";
  /**
   * Takes two arguments in order: the file name, then the directory searched.
   */
  static final String UPLOAD_FILE_MISSING = "upload file [%s] does not exist in upload directory [%s].";
  /**
   * Takes one argument, the location that is not a directory.
   */
  static final String NOT_A_DIRECTORY = "Upload file location %s is not a directory";
  static final String FAILED_TO_GET_TABLE = "Failed to get Database table object for class - [%s]";
  static final String DOWNLOAD_FAILED = "Failed to download data";
  /**
   * Takes one argument, the zip file name from the manifest.
   */
  static final String CORRUPT_ZIP_FILE = "Either %s is a corrupt zip file or wrong filename given in manifest file.";
  static final String UPLOAD_IN_PROGRESS = "An uplaod is currently in progress for this table. Try again later";
  static final String UNSUPPORTED_UPLOAD_MODE = "Unsupported file upload mode";
  static final String EMPTY_SCHEMA = "Schema name corresponding to the class is empty !!";
  static final String EMPTY_TABLE = "Table name corresponding to the class is empty !!";
  static final String EMPTY_DB = "DB name corresponding to the class is empty !!";
  /**
   * Logged when a download hits an SQL error and its transaction is rolled back; the companion
   * entry below covers uploads.
   */
  static final String downloadErrorMsg = "download failed with sql exception, so rollback the transaction.";
  static final String uploadErrorMsg = "upload failed with sql exception, so rollback the transaction.";
  /**
   * Used when the rollback itself fails during an upload; the entry after it covers downloads.
   */
  static final String uploadRollbackErrorMsg = "Failed to rollback while uploading data ";
  static final String downloadRollbackErrorMsg = "Failed to rollback while downloading data ";
}
