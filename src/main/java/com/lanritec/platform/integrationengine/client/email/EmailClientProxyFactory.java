/*
 * Creates EmailClientProxy instances from an EmailProfile; the overload with a clone flag lets the
 * caller ask for a cloned proxy.
 */
package com.lanritec.platform.integrationengine.client.email;

import com.lanritec.platform.integrationcore.client.email.EmailClientException;
import com.lanritec.platform.integrationcore.client.email.config.EmailProfile;

public interface EmailClientProxyFactory {
  EmailClientProxy createEmailClientProxy(EmailProfile emailProfile) throws EmailClientException;
  EmailClientProxy createEmailClientProxy(EmailProfile emailProfile, boolean clone) throws EmailClientException;
}
