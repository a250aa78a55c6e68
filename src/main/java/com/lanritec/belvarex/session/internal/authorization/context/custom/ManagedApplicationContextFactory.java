package com.lanritec.belvarex.session.internal.authorization.context.custom;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.session.internal.authorization.context.ApplicationContextFactory;
import com.lanritec.belvarex.session.internal.authorization.context.IContextInternal;

/**
 * The factory class to get a ManagedApplicationContext object.
 */
public class ManagedApplicationContextFactory
{
  private static final String VERSION = ModuleVersion.register("$Id: ManagedApplicationContextFactory.java 172368 2016-01-23 17:47:32Z devuser1 $");

  /**
   * @return The context object.
   * @throws BadRulesetException When the context cannot be created.
   */
  public static CustomApplicationContext createCustomApplicationContext() throws BadRulesetException
  {
    // Every factory method picks the immutable or the mutable implementation by the same global
    // switch, so callers see only the interface.
    if ( ApplicationContextFactory.useImmutableApplicationContext())
    {
      // Empty instance, meant to be filled by restorePassivatedData.
      return new CustomApplicationContextImmutableImpl();
    }
    else
    {
      return new CustomApplicationContextImpl();
    }
  }

  /**
   * @param aBase The base context.
   * @param aPersonalRuleSetName The personal ruleset name.
   * @return The context object.
   * @throws BadRulesetException When the context cannot be created.
   */
  public static CustomApplicationContext createCustomApplicationContext(IContextInternal aBase, String aPersonalRuleSetName) throws BadRulesetException
  {
    if ( ApplicationContextFactory.useImmutableApplicationContext())
    {
      return new CustomApplicationContextImmutableImpl(aBase, aPersonalRuleSetName);
    }
    else
    {
      return new CustomApplicationContextImpl(aBase, aPersonalRuleSetName);
    }
  }

  /**
   * @return The context object.
   * @throws BadRulesetException When the context cannot be created.
   */
  public static SnapshotApplicationContext createSnapshotApplicationContext() throws BadRulesetException
  {
    if ( ApplicationContextFactory.useImmutableApplicationContext())
    {
      return new SnapshotApplicationContextImmutableImpl();
    }
    else
    {
      return new SnapshotApplicationContextImpl();
    }
  }

  /**
   * @param aBase The base context.
   * @param aPersonalRuleSetName The personal ruleset name.
   * @return The context object.
   * @throws BadRulesetException When the context cannot be created.
   */
  public static SnapshotApplicationContext createSnapshotApplicationContext(IContextInternal aBase, String aPersonalRuleSetName) throws BadRulesetException
  {
    // Snapshot contexts built from a base freeze their lists at construction.
    if ( ApplicationContextFactory.useImmutableApplicationContext())
    {
    	return new SnapshotApplicationContextImmutableImpl(aBase,aPersonalRuleSetName);
    }
    else
    {
    	return new SnapshotApplicationContextImpl(aBase,aPersonalRuleSetName);
    }
  }
}
