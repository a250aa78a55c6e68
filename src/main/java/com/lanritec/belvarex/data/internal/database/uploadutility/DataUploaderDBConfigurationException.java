/*
 * Checked exception for an upload configuration that is missing or cannot be read, carrying either
 * a message of its own or the underlying cause.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

/**
 * The data uploader's database configuration (uploadDatabase.properties) cannot be read or lacks
 * a setting.
 */
public class DataUploaderDBConfigurationException extends Exception
{
  private static final long serialVersionUID = 1L;

  public DataUploaderDBConfigurationException(String aMessage)
  {
    super(aMessage);
  }

  public DataUploaderDBConfigurationException(Throwable aCause)
  {
    super(aCause);
  }
}
