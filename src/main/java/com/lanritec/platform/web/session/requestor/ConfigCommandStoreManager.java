package com.lanritec.platform.web.session.requestor;

import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Optional;

/**
 * Maps requestor or correlation identifiers to command stores and applies the stored commands to
 * an associated requestor.
 */
public interface ConfigCommandStoreManager
{
  /**
   * Adds the specified aConfigCommand in the set of commands associated with {@link ConfigCommandStore} identified by
   * aMainRequestorId.
   *
   * @param aMainRequestorId is the requestor identifier for which the command will be added.
   * @param aConfigCommand is the {@link ConfigCommand} to add
   */
  void addToStore(String aMainRequestorId, ConfigCommand<?> aConfigCommand);

  /**
   * Returns the {@link ConfigCommandStore} associated with the specified aMainRequestorId. If no
   * {@link ConfigCommandStore} was previously associated with aMainRequestorId, {@link Optional#empty()} will be
   * returned.
   *
   * @return is the Optional containing {@link ConfigCommandStore} associated with aMainRequestorId. If no
   *         {@link ConfigCommandStore} was previously associated with aMainRequestorId, then {@link Optional#empty()}
   *         will be returned.
   */
  Optional<ConfigCommandStore> getStore(String aMainRequestorId);

  /**
   * Lets you associate an already created aConfigCommand store to the aCorrelationId
   *
   * @param aCorrelationId is the identifier for which the {@link ConfigCommandStore} will be associated.
   * @param aConfigCommandStore is the {@link ConfigCommandStore} that will get associated.
   */
  void putStore(String aCorrelationId, ConfigCommandStore aConfigCommandStore);

  /**
   * Removes the {@link ConfigCommandStore} associated with aMainRequestorId from this {@link ConfigCommandStoreManager}
   *
   * @param aMainRequestorId is the identifier for which the {@link ConfigCommandStore} will be removed.
   */
  void removeStore(String aMainRequestorId);

  /**
   * Applies all the commands associated with this {@link ConfigCommandStore} to aAssociatedRequestor
   *
   * @param aAssociatedRequestor is the requestor to be used for application of the commands.
   * @param aThread is the thread to be used for application of the commands.
   * @return true if the commands were applied. false otherwise.
   */
  boolean applyCommands(IPRRequestor aAssociatedRequestor, IPRThread aThread);
}
