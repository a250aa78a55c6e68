/*
 * Generates two Message-IDs from one case key, checks that extractCorrelationData recovers the key
 * from the first, and checks that an ID not made by prepareMessageID gives null.
 */
package com.lanritec.platform.integrationengine.client.email.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The Message-ID of a sent e-mail carries its correlation data (the key of the case it is about),
 * so that the ID a reply quotes leads back to the case; IDs of other mailers lead nowhere.
 */
public class EmailClientUtilsTest {

  @Test
  public void theMessageIdCarriesTheCorrelationDataBack() {
    String first = EmailClientUtils.prepareMessageID("MYCO-WORK-CLAIM C-1042");
    String second = EmailClientUtils.prepareMessageID("MYCO-WORK-CLAIM C-1042");

    // The same input yields different IDs, so each sent mail gets its own Message-ID.
    assertNotEquals(first, second);
    assertEquals("MYCO-WORK-CLAIM C-1042", EmailClientUtils.extractCorrelationData(first));
    assertNull(EmailClientUtils.extractCorrelationData("<20261213.4711@mail.example.com>"));
  }
}
