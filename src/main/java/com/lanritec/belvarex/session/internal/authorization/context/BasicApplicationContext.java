package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * Of the internal part of an Authorization Context, this portion deals with the underlying Access Group.
 * <p>
 * Note while in most places we pass around IAuthorizationContext to signal read-only use, this class is intended
 * for external use, as the calls are needed outside the Context package.
 * </p>
 */
public interface BasicApplicationContext extends IContextInternal
{
  /**
   * Callers outside the package use this interface to manage editions of a context.
   */
  public static final String VERSION = ModuleVersion.register("$Id: BasicApplicationContext.java 192380 2016-05-11 21:17:38Z jsmith $");

  /**
   * @param aSpecializations for user to get the localized edition for.
   * @return a fully formed localized edition for this basic Context.
   */
  public LocalizedApplicationContext getLocalizedEdition(UserSpecializations aSpecializations);

  /**
   * @return list of locales with localized versions. Do not cast to an editable collection.
   */
  public List<String> getRegisteredLocales();

  /** Informs the context it has been deleted. EXPECTED ONLY TO BE USED BY THE CONTEXT MANAGER. */
  public void markDeleted();

  /**
   * Is a refresh (non-dirty Navigation Context reallocation) needed for updates to the
   * specified class?
   * <BR/>Implementations are likely to check on the flattener cache.
   *  
   * @param aClassName the updated class
   * @return true if a replacement is needed as soon as access is next dirty-read.
   */
  public boolean isRefreshNeeded(String aClassName);
  
  /**
   * @return Authorizations may need to know which tenant was used to generate this Context.
   */
  public String getRegisteredTenant();

  /**
   * Registers an Access Group instance under the contexts control.
   * <p>
   * A warning will be formed if there is already an edition for the user's locale.
   *
   * @param aEdition the localized edition to register
   * @return returns true if this was registered.
   */
  public boolean registerLocalizedEdition(LocalizedApplicationContext aEdition);

  /**
   * Deregisters the given Access Group instance from control. If this is the last one deregistered,
   * will formally remove from its superior Context.
   * <p>
   * A alarm will be formed if this doesn't appear to be a base.
   *
   * @param aEdition the localized edition to deregister
   */
  public void deregisterLocalizedEdition(LocalizedApplicationContext aEdition);

  /** Sets the Dirty bit, as needed, on the context. */
  public void setDirty(boolean aDirty);

}
