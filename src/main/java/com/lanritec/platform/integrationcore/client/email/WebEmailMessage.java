package com.lanritec.platform.integrationcore.client.email;

import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * This interface represents an abstract email message specifically used with Web Email Client.
 */
public interface WebEmailMessage extends PegaEmailMessage {
	/**
	 * The placeholder in this constant is left for version-control keyword expansion.
	 */
	String VERSION = "$Id:$";

	/**
	 * Sets the content in both html and text format
	 * 
	 * @param htmlContent
	 * @param textContent
	 */
	@Override
	void setContent(String htmlContent, String textContent);

	/**
	 * Retrieves the html body if available, else retrieves the text-only body
	 * 
	 * @return String
	 */
	String getContent();

	/**
	 * fetches Attachments by Id
	 * 
	 * @param attachmentId
	 * @return an Email Attachment
	 */
	<T extends PegaEmailAttachment> T getAttachmentbyID(String attachmentId);

	/**
	 * Sets all the attachments
	 * 
	 * @param attachments
	 */
	void setAttachments(List<PegaEmailAttachment> attachments);

	/**
	 * Checks if the body content is text
	 * 
	 * @return boolean
	 */
	boolean isTextContent();

	/**
	 * Checks if the body content is html
	 * 
	 * @return
	 */
	boolean isHTMLContent();

	/**
	 * Fetches the whole email message(headers + body + attachments) as Stream. <br/>
	 * If an encrypted message, the content is decrypted using the provided decrypt certificate and decrypt private key.
	 * 
	 * @param decryptCert
	 * @param decryptPvtKey
	 * @return Stream representing the MIME email message
	 */
	InputStream getAsDecryptedStream(X509Certificate decryptCert, PrivateKey decryptPvtKey);
}
