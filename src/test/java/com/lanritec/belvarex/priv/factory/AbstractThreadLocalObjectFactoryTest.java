/*
 * Two factories used on the same thread must keep separate request counts. After two acquires on
 * one factory, one on the other and updateGlobalCounts on each, their reports read 2 and 1.
 */
package com.lanritec.belvarex.priv.factory;

import static org.junit.Assert.assertEquals;

import com.lanritec.belvarex.priv.LogHelper;

import org.junit.Test;

/**
 * The usage report of a thread-local factory, when one thread uses several factories.
 */
public class AbstractThreadLocalObjectFactoryTest
{
  /**
   * Makes StringBuilders and clears one by setting its length to zero. Both instances are built
   * with the same arguments apart from the name.
   */
  private static class Factory extends AbstractThreadLocalObjectFactory
  {
    Factory(String aName)
    {
      super(aName, 16, false, new LogHelper(AbstractThreadLocalObjectFactoryTest.class));
    }

    @Override
    protected Object newProduct()
    {
      return new StringBuilder();
    }

    @Override
    protected void clearObject(Object aRef)
    {
      ((StringBuilder) aRef).setLength(0);
    }
  }

  @Test
  public void eachFactoryReportsTheCountsOfItsOwnRequests() {
    Factory builders = new Factory("Builders");
    Factory buffers = new Factory("Buffers");
    builders.acquireObject();
    builders.acquireObject();
    buffers.acquireObject();
    // Both factories are brought up to date before either report is read, so each report reflects
    // all the acquires above.
    builders.updateGlobalCounts();
    buffers.updateGlobalCounts();

    assertEquals("2", builders.reportDTO().getTotalRequests());
    assertEquals("1", buffers.reportDTO().getTotalRequests());
  }
}
