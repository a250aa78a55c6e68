/*
 * Adds a string property to an updateable direct stream, then adds and clears one message on it.
 * It checks that the attribute string at the property's offset gains the @E marker while the
 * message is there and loses it once the message is cleared.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Messages added to and cleared from a property of an updateable direct stream.
 */
public class UpdateableDirectStreamTest
{
  @Test
  public void clearingTheLastMessageDropsTheErrorMarker() throws Exception
  {
    UpdateableDirectStream stream = UpdateableDirectStreamFactory.acquire();
    stream.addStringProperty(".Amount", "@Z:0:", "500");

    stream.addMessage(".Amount", "Value is too large");
    assertTrue(stream.getPropertyAttributeString(stream.getPropertyOffset(".Amount")).contains("@E"));

    // The message text must match the one added for it to be cleared.
    stream.clearMessage(".Amount", "Value is too large");
    assertFalse(stream.getPropertyAttributeString(stream.getPropertyOffset(".Amount")).contains("@E"));
  }
}
