/*
 * Maps requestor identifiers to command stores and applies the stored commands to a requestor and
 * thread. addToStore creates a store on first use for an id, putStore links an existing store to
 * an id without replacing a store already there, and applyCommands finds the store by the
 * requestor's main requestor id. The map is a ConcurrentHashMap, so each single get, put or remove
 * is atomic, but the get-then-put in addToStore is two separate steps.
 */
package com.lanritec.platform.web.session.requestor;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides implementation of a {@link ConfigCommandStoreManager}. An instance of this class will hold a set of commands
 * that can be applied on a Requestor/Thread to configure them with certain attributes.
 *
 */
public class ConfigCommandStoreManagerImpl implements ConfigCommandStoreManager
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Map<String, ConfigCommandStore> mConfigCommandStoreMappings = new ConcurrentHashMap<>();

  @Override
  public void addToStore(String aMainRequestorId, ConfigCommand<?> aConfigCommand)
  {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(aMainRequestorId));
    Preconditions.checkArgument(null != aConfigCommand);

    // The first command for an id creates its store; later commands for the same id are added to
    // that store.
    ConfigCommandStore store = mConfigCommandStoreMappings.get(aMainRequestorId);
    if (null == store)
    {
      store = new ConfigCommandStoreImpl();
      mConfigCommandStoreMappings.put(aMainRequestorId, store);
    }

    store.add(aConfigCommand);
  }

  @Override
  public Optional<ConfigCommandStore> getStore(String aMainRequestorId)
  {
    // An unknown id gives an empty Optional; a null id makes ConcurrentHashMap.get throw
    // NullPointerException, since there is no argument check here.
    return Optional.ofNullable(mConfigCommandStoreMappings.get(aMainRequestorId));
  }

  @Override
  public void putStore(String aCorrelationId, ConfigCommandStore aConfigCommandStore)
  {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(aCorrelationId));
    Preconditions.checkArgument(null != aConfigCommandStore);
    // putIfAbsent keeps any existing mapping, so when this id already has a store the given store
    // is not registered.
    mConfigCommandStoreMappings.putIfAbsent(aCorrelationId, aConfigCommandStore);
  }

  @Override
  public void removeStore(String aMainRequestorId)
  {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(aMainRequestorId));

    mConfigCommandStoreMappings.remove(aMainRequestorId);
  }

  @Override
  public boolean applyCommands(IPRRequestor aAssociatedRequestor, IPRThread aThread)
  {
    // A null requestor or thread throws IllegalArgumentException before the requestor is queried
    // below.
    validate(aAssociatedRequestor, aThread);

    boolean appliedCommands = false;

    /*
     * Commands are applied only when the requestor is associated and authenticated.
     */
    if (aAssociatedRequestor.isAssociateRequestor() && aAssociatedRequestor.getAuthentication().isAuthenticated())
    {
      String mainRequestorId = aAssociatedRequestor.getMainRequestorId();

      // Commands run in the store's insertion order, and each command's own boolean result is
      // ignored, so the method returns true once the gate passes even if every command declines or
      // fails.
      getCommands(mainRequestorId).values().stream().forEach(command -> command.execute(aAssociatedRequestor, aThread));
      appliedCommands = true;
    }

    return appliedCommands;
  }

  private void validate(IPRRequestor aAssociatedRequestor, IPRThread aThread)
  {
    Preconditions.checkArgument(null != aAssociatedRequestor, "Associated Requestor cannot be null");
    Preconditions.checkArgument(null != aThread, "Thread cannot be null");
  }

  private Map<CommandType, ConfigCommand<?>> getCommands(String aMainRequestorId)
  {
    ConfigCommandStore store = mConfigCommandStoreMappings.get(aMainRequestorId);

    // When no store exists for the id an empty map is returned, so applyCommands runs nothing but
    // still reports true.
    Map<CommandType, ConfigCommand<?>> commands = Collections.emptyMap();
    if (null != store)
    {
      commands = store.getCommands();
    }

    return commands;
  }
}
