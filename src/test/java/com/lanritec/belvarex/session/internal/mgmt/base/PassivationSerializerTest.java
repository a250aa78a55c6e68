/*
 * Passivates a map that holds a plain Object next to a String. java.lang.Object does not implement
 * Serializable, and writeObject is expected to throw IllegalStateException.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.priv.LogHelper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PassivationSerializerTest
{
  @Test(expected = IllegalStateException.class)
  public void aContextHoldingAnObjectThatCannotBeSerializedIsNotPassivated()
  {
    Map<String, Object> context = new HashMap<String, Object>();
    context.put("pyName", "Batch");
    context.put("mLock", new Object());
    PassivationSerializer.create(new LogHelper(PassivationSerializerTest.class)).writeObject(context);
  }
}
