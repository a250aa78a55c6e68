package com.lanritec.platform.integrationcore.client.email;

/**
 * Interface representing a MIME multipart object.
 */
public interface MIMEMultipart {
  /**
   * The placeholder in this constant is left for version-control keyword expansion.
   */
  String VERSION = "$Id:$";

  /**
   * Adds the given Body Part
   * 
   * @param part Body part to add
   */
  void addBodyPart(MIMEPart part);

  /**
   * Adds the given Body Part at given position
   * 
   * @param part Body part to add
   * @param index Position of addition
   */
  void addBodyPart(MIMEPart part, int index);

  /**
   * Retrieves the Body Part
   * 
   * @param index Index of the body part to fetch
   * @return Body Part
   */
  MIMEPart getBodyPart(int index);

  /**
   * removes the Body Part
   * 
   * @param index Index of the body part to be removed
   */
  void removeBodyPart(int index);

  /**
   * Retrieves the size of the Body Parts
   * 
   * @return Number of body parts
   */
  int getPartsCount();

  /**
   * Retrieves the Content Type
   * 
   * @return Content type of this object
   */
  String getContentType();

  /**
   * Retrieves the MIME Multipart
   * 
   * @return MIME multipart wrapped object
   */
  Object getWrappedObject();

  /**
   * The multipart content types a message is built of: mixed for the message with its
   * attachments, related for a body with its inline parts, alternative for the text and HTML
   * forms of one body.
   */
  enum MultipartTypes {
    MIXED("multipart/mixed"), RELATED("multipart/related"), ALTERNATE("multipart/alternative");

    private final String type;

    MultipartTypes(String type) {
      this.type = type;
    }

    /**
     * @return the content type of this kind of multipart
     */
    public String getType() {
      return type;
    }
  }

}
