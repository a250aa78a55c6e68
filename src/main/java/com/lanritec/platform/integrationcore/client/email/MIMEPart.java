package com.lanritec.platform.integrationcore.client.email;

/**
 * One body part of a {@link MIMEMultipart}, created by {@link IJavaEmailClient#createPart()}.
 */
public interface MIMEPart
{
}
