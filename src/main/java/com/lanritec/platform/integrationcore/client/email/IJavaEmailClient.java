package com.lanritec.platform.integrationcore.client.email;

/**
 * Adds creation of MIME parts and multiparts to the email client. The multipart type string is
 * passed through as given.
 */
public interface IJavaEmailClient extends EmailClient
{
    String COPYRIGHT = "Copyright (c) 2019  Example Corp.";
    String VERSION = "$Id:$";

    /**
     * Creates an email part.
     *
     * @return MIMEPart email part
     */
    MIMEPart createPart();

    /**
     * Creates a multipart of the given type.
     *
     * @return MIMEMultipart email multipart
     */
    MIMEMultipart createMultipart(String multiMessageType);
}
