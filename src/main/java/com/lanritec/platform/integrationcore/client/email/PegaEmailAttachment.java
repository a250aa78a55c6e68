package com.lanritec.platform.integrationcore.client.email;

/**
 * This interface represents an abstract email attachment.
 */
public interface PegaEmailAttachment {

  /**
   * The placeholder in this constant is left for version-control keyword expansion.
   */
  String VERSION = "$Id:$";

  /**
   * Set the Content Disposition value
   *
   * @param disposition Representing disposition
   */
  void setDisposition(ContentDisposition disposition);

  /**
   * Returns the disposition set through setDisposition.
   */
  ContentDisposition getDisposition();

  /**
   * sets file name of an attachment
   *
   * @param name Representing file name
   */
  void setName(String name);

  /**
   * Retrieves file name of an attachment
   * 
   * @return String field
   */
  String getName();

  /**
   * Sets content ID of an attachment
   * 
   * @param contentID String field
   */
  void setContentID(String contentID);

  /**
   * Retrieves id of an attachment
   * 
   * @return contentID String field
   */
  String getContentID();

  /**
   * Retrieves size of an attachment
   * 
   * @return int field
   */
  int getSize();

  /**
   * sets content of an attachment
   *
   * @param content Object field
   * @param contentType
   */
  void setContent(Object content, String contentType);

  /**
   * Returns content attachment
   * 
   * @return object field
   */
  Object getContent();

  /**
   * SetsfileName of an attachment
   * 
   * @param fileName String field
   */
  void setFileName(String fileName);

  /**
   * Returns file name of an attachment
   * 
   * @return String field
   */
  String getFileName();

  /**
   * Returns cont type of an attachment
   * 
   * @return String field
   */
  String getContentType();

}
