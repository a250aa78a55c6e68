package com.lanritec.belvarex.authorization.context;

import com.lanritec.belvarex.authorization.IAuthorizationContext;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Map;

/**
 * The AuthorizationContextManager is the public "gateway" to this package. Clients use it to
 * obtain, pass around, and release references to the correct AuthorizationContext object.
 */
public class AuthorizationContextManager {
  // ==============================================================================
  // =======
  // Constants

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";

  public static final String VERSION =
      ModuleVersion.register("$Id: AuthorizationContextManager.java,v 1.5 2006/05/08 13:03:44 devuser Exp $");

  // ==============================================================================
  // =======
  // Class variables

  // ShowLog facility
  private static final LogHelper oLog = new LogHelper(AuthorizationContextManager.class);

  // ==============================================================================
  // =======
  // Static methods

  /**
   * If PRThread has no yet requested a context object, it calls this method to do so. A
   * BelvaRex-internal context object is associated to the thread and returned to PRThread. The
   * object's use is "registered" so that the object isn't cached or garbage-collected.
   */
  public static synchronized IAuthorizationContext getContext(PRThread aThread, String aAccessGroup)
      throws InvalidLocaleException, BadRulesetException, LegacyConfigurationException, InvalidConfigurationException {
    IContextInternal iciRequested = null;
    boolean bGotContext = false;

    // registerUse() can return false, in which case the whole lookup is repeated, personal ruleset
    // and locale included, so each retry sees the requestor's current settings; the loop only ends
    // once a context has accepted the registration.
    while (bGotContext == false) {
      String sPersonalRuleSetName =
          ((PRRequestorImpl) aThread.getRequestor()).getAuthorization().getPersonalRuleSetName();

      // If the user has specified a personal ruleset name, pull the default context for the
      // access group and override the existing personal ruleset
      if (sPersonalRuleSetName != null) {
        // The personal-ruleset context wraps the shared localized context rather than changing it,
        // so other users of the cached context never see this requestor's personal ruleset.
        iciRequested =
            new CustomApplicationContext(
                GlobalContextCache.getLocalizedApplicationContext(aThread, aAccessGroup,
                    ((PRRequestorImpl) aThread.getRequestor()).getLocale()), sPersonalRuleSetName);
      } else {
        iciRequested =
            GlobalContextCache.getLocalizedApplicationContext(aThread, aAccessGroup,
                ((PRRequestorImpl) aThread.getRequestor()).getLocale());
      }

      // Retry until the context could be registered for use
      bGotContext = iciRequested.registerUse();
    }

    // The returned context is already registered; callers must pass it back to releaseContext, or
    // the registration is never withdrawn.
    return iciRequested;
  }

  /**
   * This method is used when restoring a Passivated context from another thread. Because the
   * originating thread may have had a particular access group and preference set (e.g. locale), the
   * context defined for that thread should be associated to this new thread.
   */
  public static synchronized IAuthorizationContext getContext(PRThread aThread, Map aPassivatedState) {
    // A missing "mContextType" key makes this throw NullPointerException; any value other than
    // "Custom" is restored as a LegacyContext.
    if (aPassivatedState.get("mContextType").equals("Custom")) {
      try {
        return new CustomApplicationContext(aThread, aPassivatedState);
      } catch (InvalidLocaleException ilEx) {
        // The locale in the passivated context should already have been checked and found to be
        // correct. Any exception here is a problem in the Globals
        throw new PRRuntimeException(
            "Encountered invalid locale when restoring a Authorization Context", ilEx);
      } catch (LegacyConfigurationException lcEx) {
        // The configuration in the passivated context should have already been checked and found to
        // be modern. Any exception here is a problem in the Globals
        throw new PRRuntimeException(
            "Encountered legacy configuration when restoring a configuration which wasn't "
                + "legacy before", lcEx);
      } catch (InvalidConfigurationException icEx) {
        // The configuration in the passivated context should have already been checked and found to
        // be valid. Any exception here is a problem in the Globals
        throw new PRRuntimeException(
            "Encountered invalid configuration when restoring a configuration which wasn't"
                + " invalid before", icEx);
      }
    }

    return new LegacyContext(aPassivatedState);
  }

  /**
   * Make a call to "deregisterUse" of the designated context object.
   */
  public static synchronized void releaseContext(IAuthorizationContext aContext) {
    // We'll never release the Bootstrap context, so leave it alone ...
    if (aContext == BasicApplicationContext.getBootstrapContext()) {
      // The bootstrap context is never deregistered here, so passing it in is always a no-op.
      return;
    }

    // Release context, at this point we need to cast return type back to IContextInternal
    ((IContextInternal) aContext).deregisterUse();
  }

  /**
   * Unlike the other accessors this is not synchronized and registers nothing; releaseContext
   * ignores this context.
   */
  public static IAuthorizationContext getBootstrapContext() {
    return BasicApplicationContext.getBootstrapContext();
  }

  /**
   * A tool to notify the cache of a binary update to a definition under an access group
   */
  public static void updateAccessGroup(PRThread aThread, ClipboardPage aDefinition, boolean aIsDelete) {
    GlobalContextCache.updateAccessGroup(aThread, aDefinition, aIsDelete);

    // Notify the DB-cache of the change
    try {
      // The definition is also queued for the database update cache, so the change is announced
      // beyond this cache; the in-memory cache update above has already happened even if this
      // fails.
      aThread.getDatabase().addToUpdatesCache("Cache", aDefinition, "", false, true);
    } catch (DatabaseException dbEx) {
      // A failed notification is only logged and not rethrown, so the caller is not told; dbEx
      // itself is not included in the log message.
      oLog.error("Unable to notify all systems of change to Access Group: "
          + aDefinition.getString("pyAccessGroup"));
    }
  }

  /**
   * A tool to notify the cache of a binary update to a definition under an access group, given its
   * instance key.
   */
  public static void updateAccessGroup(PRThread aThread, String aInsKey) {
    // The guard skips building the message string when debug logging is off.
    if (oLog.isDebugEnabled()) {
      oLog.debug("Notified of update to: " + aInsKey);
    }

    GlobalContextCache.updateAccessGroup(aThread, aInsKey);
  }

  /**
   * A tool to notify the cache of a binary update to an Application
   */
  public static void updateApplication(PRThread aThread, ClipboardPage aDefinition, boolean aIsDelete) {
    GlobalContextCache.updateApplication(aThread, aDefinition, aIsDelete);

    // Notify the DB-cache of the change
    try {
      // As with access groups, the local cache update above stands even when this notification
      // fails.
      aThread.getDatabase().addToUpdatesCache("Cache", aDefinition, "", false, true);
    } catch (DatabaseException dbEx) {
      oLog.error("Unable to notify all systems of change to Application: "
          + aDefinition.getString("pyProductName") + " " + aDefinition.getString("pyProductVersion"));
    }
  }

  /**
   * A tool to notify the cache of a binary update to an Application, given its instance key.
   */
  public static void updateApplication(PRThread aThread, String aInsKey) {
    if (oLog.isDebugEnabled()) {
      oLog.debug("Notified of update to: " + aInsKey);
    }

    GlobalContextCache.updateApplication(aThread, aInsKey);
  }

  /**
   * This method is used to reissue the localization for a context. If a Custom Context is provided
   * a simple update of the locale will be made, if a localized application context is provided, a
   * context will be reissued with updated locale information. Calling code should use the context
   * object returned by this method rather than the one used when calling the method.
   */
  public static IAuthorizationContext setLocale(IAuthorizationContext aCurrentContext, String aLocale)
      throws InvalidLocaleException {
    // The lookup uses the calling thread's PRThread, not one tied to aCurrentContext, so this must
    // run on the thread that owns the context.
    PRThread prtHandle = ThreadContainer.get();

    // Fetch a context for the new locale, register it and deregister the current one
    if (aCurrentContext instanceof LocalizedApplicationContext) {
      try {
        boolean bSuccess = false;
        IAuthorizationContext iacNewLocale = null;
        // The old context is deregistered only after the new one has registered, so the caller
        // always holds at least one registered context; a failed registration leaves the old one
        // untouched and the lookup is retried.
        while (!bSuccess) {
          iacNewLocale = GlobalContextCache.getLocalizedApplicationContext(prtHandle,
              aCurrentContext.getAccessGroupName(), aLocale);

          // iacNewLocale is typed as IAuthorizationContext, but IContextInternal's registerUse
          // method is required here, so we cast it before calling that method
          bSuccess = ((IContextInternal) iacNewLocale).registerUse();
          if (bSuccess) {
            ((IContextInternal) aCurrentContext).deregisterUse();
          }
        }
        // The caller must switch to this returned object, because aCurrentContext has been
        // deregistered by now.
        return iacNewLocale;
      } catch (LegacyConfigurationException lcEx) {
        // The cause is not chained here, so lcEx is not attached to the thrown exception.
        throw new PRRuntimeException(
            "Encountered legacy configuration for AccessGroup \""
                + aCurrentContext.getAccessGroupName() + "\" when relocalizing");
      } catch (InvalidConfigurationException icEx) {
        throw new PRRuntimeException(
            "Encountered configuration problem while localizing", icEx);
      }
    } else if (aCurrentContext instanceof CustomApplicationContext) {
      ((CustomApplicationContext) aCurrentContext).updateLocale(aLocale);
    }

    // Custom contexts are updated in place and any other context type is returned unchanged, so no
    // registration changes on this path.
    return aCurrentContext;
  }

  /**
   * Return a dump of the global context caches.
   */
  public static Map getContextDump() {
    return GlobalContextCache.getContextDump();
  }

  /**
   * Clear the cached access data when a Rule-Access def is updated.
   */
  public static void removeCachedAccessRoles(ClipboardPage aRuleAccessDefinition) {
    if (oLog.isDebugEnabled()) {
      // A null definition is allowed here and logged as "?unknown?"; the caches are cleared
      // regardless.
      oLog
          .debug("Received request to update Rule-Access def: "
              + ((aRuleAccessDefinition == null) ? "?unknown?" : aRuleAccessDefinition
                  .getString("pzInsKey")));
    }

    // Cheat ... if the access-roles change then all contexts in the cache
    // must change as well ... so clear the caches, and let them rebuild
    GlobalContextCache.clearAccessCaches();
  }

  /**
   * Clear the cached access data when a Rule-Access def is updated.
   */
  public static void removeCachedAccessRoles(String aRuleAccessInsKey) {
    if (oLog.isDebugEnabled()) {
      oLog.debug("Received request to update Rule-Access def: " + aRuleAccessInsKey);
    }

    // Cheat ... if the access-roles change then all contexts in the cache
    // must change as well ... so clear the caches, and let them rebuild
    GlobalContextCache.clearAccessCaches();
  }

}
