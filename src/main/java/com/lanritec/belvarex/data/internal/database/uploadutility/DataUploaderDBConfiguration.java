/*
 * Immutable holder of the database URL, user name and password that the data uploader passes on;
 * DataUploaderDBConfigurationProvider returns instances of it.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

/**
 * The connection details the data uploader hands to the database's bulk loader (SQL*Loader):
 * the JDBC URL, the user and the password read from dataUploadDB.properties.
 */
public class DataUploaderDBConfiguration
{
  private final String mUrl;
  private final String mUsername;
  private final String mPassword;

  public DataUploaderDBConfiguration(String aUrl, String aUsername, String aPassword)
  {
    // Values are stored as given, without any null or format checks.
    mUrl = aUrl;
    mUsername = aUsername;
    mPassword = aPassword;
  }

  public String getUrl()
  {
    return mUrl;
  }

  public String getUsername()
  {
    return mUsername;
  }

  public String getPassword()
  {
    return mPassword;
  }

  /** Names the URL and user only; the password is not shown. */
  @Override
  public String toString()
  {
    return "DataUploaderDBConfiguration[url=" + mUrl + ", user=" + mUsername + "]";
  }
}
