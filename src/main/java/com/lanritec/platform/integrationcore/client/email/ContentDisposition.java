/*
 * Two values, which JavaEmailAttachment maps onto the JavaMail disposition strings.
 */
package com.lanritec.platform.integrationcore.client.email;

/**
 * Content-Disposition of an email attachment: shown in the message body or attached as a file.
 */
public enum ContentDisposition
{
    INLINE,
    ATTACHMENT
}
