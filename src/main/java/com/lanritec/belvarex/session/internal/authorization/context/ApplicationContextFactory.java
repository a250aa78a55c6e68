package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;
import com.lanritec.belvarex.session.internal.authorization.context.custom.CustomApplicationContext;
import com.lanritec.belvarex.session.internal.authorization.context.custom.ManagedApplicationContextFactory;
import com.lanritec.belvarex.session.internal.authorization.context.custom.SnapshotApplicationContext;

/**
 * The starting point for creating and maintaining access context instances.
 */
/*******************************************
 * THIS IS AN INTERNAL CLASS. Not part of the published interface.
 *******************************************/
public class ApplicationContextFactory
{
  private static final String VERSION = ModuleVersion.register("$Id: ApplicationContextFactory.java 195987 2016-06-03 22:46:43Z jsmith $");

  /**
   * The setting is read once when the class loads; changing it later has no effect until restart,
   * and every factory method below branches on this cached value.
   */
  private static boolean gUseImmutableApplicationContext =
                 PREngineProvider.getExec().getSettings().getAsBoolean("appcontext/useimmutable", true);

  /**
   * @return whether to use the immutable context implementations.
   */
  public static boolean useImmutableApplicationContext()
  {
    return gUseImmutableApplicationContext;
  }

  /**
   * @return an initial AuthorizationContext (note the exact internal class is subject to change)
   */
  static public final IAuthorizationContext getBootstrapContext()
  {
    // Callers compare contexts to this result by identity, so each branch must keep returning the
    // same instance for a given setting.
    if(gUseImmutableApplicationContext)
    {
      return BasicApplicationContextImmutableImpl.getBootstrapContext();
    }
    return BasicApplicationContextImpl.getBootstrapContext();
  }

  /**
   * @param aThread the current thread
   * @param cpDefinition the AccessGroup definition page
   * @return an new AccessGroup context object set up from the given AccessGroup definition object.
   */
  static public BasicApplicationContext createBasicApplicationContext(PRThread aThread, ClipboardPage cpDefinition)
	 throws LegacyConfigurationException, InvalidConfigurationException,
		DatabaseException
  {
    // Immutable and mutable implementations must not be mixed in one chain; the same flag picks
    // the variant for basic, localized and personal contexts.
    if(gUseImmutableApplicationContext)
    {
      return new BasicApplicationContextImmutableImpl(aThread,cpDefinition);
    }
    return new BasicApplicationContextImpl(aThread,cpDefinition);
  }

  /**
   * @param aBasicContext the basic context to localize
   * @param aSpecializations the user specializations to localize to
   * @return a localized edition of a basic context.
   */
  static public LocalizedApplicationContext createLocalizedApplicationContext(BasicApplicationContext aBasicContext, UserSpecializations aSpecializations)
  {
    if(gUseImmutableApplicationContext)
    {
      return new LocalizedApplicationContextImmutableImpl(aBasicContext, aSpecializations);
    }
    return new LocalizedApplicationContextImpl(aBasicContext, aSpecializations);
  }

  /**
   * @param aBase the localized context to build on
   * @param aPersonalRuleSetName the user's personal ruleset name
   * @return a Context which encapsulates a user-specific ruleset in addition to a standard access group context.
   */
  static public PersonalApplicationContext createPersonalApplicationContext(
		  LocalizedApplicationContext aBase, String aPersonalRuleSetName)
	throws BadRulesetException
  {
    if(gUseImmutableApplicationContext)
    {
      return new PersonalApplicationContextImmutableImpl(aBase, aPersonalRuleSetName);
    }
    return new PersonalApplicationContextImpl(aBase,aPersonalRuleSetName);
  }

  /**
   * @return a Context instance (on top of the standard Bootstrap context) which can be updated on the fly.
   */
  static public CustomApplicationContext createCustomApplicationContext()
	throws BadRulesetException
  {
	// Custom and snapshot contexts do not depend on the immutable setting; they are always built
	// by the managed factory.
	return ManagedApplicationContextFactory.createCustomApplicationContext();
  }

  /**
   * @return a Context instance (on top of a given context) which can be updated on the fly.
   */
  static public CustomApplicationContext createCustomApplicationContext(IContextInternal aBase, String aPersonalRuleSetName)
	throws BadRulesetException
  {
	return ManagedApplicationContextFactory.createCustomApplicationContext(aBase, aPersonalRuleSetName);
  }

  /**
   * @return a Context snapshot instance (on top of the standard Bootstrap context) which can not be updated on the fly.
   */
  static public SnapshotApplicationContext createSnapshotApplicationContext()
	throws BadRulesetException
  {
	return ManagedApplicationContextFactory.createSnapshotApplicationContext();
  }

  /**
   * @return a Context snapshot instance (on top of the given context) which can not be updated on the fly.
   */
  static public SnapshotApplicationContext createSnapshotApplicationContext(IContextInternal aBase, String aPersonalRuleSetName)
	throws BadRulesetException
  {
	return ManagedApplicationContextFactory.createSnapshotApplicationContext(aBase, aPersonalRuleSetName);
  }

}
