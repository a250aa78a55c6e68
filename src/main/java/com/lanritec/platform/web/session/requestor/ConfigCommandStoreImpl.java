/*
 * Holds at most one configuration command per command type, keyed by the type each command
 * reports, and gives callers a read-only view of them.
 */
package com.lanritec.platform.web.session.requestor;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implementation of {@link ConfigCommandStore}
 *
 */
public class ConfigCommandStoreImpl implements ConfigCommandStore
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final long serialVersionUID = 0l;

  /**
   * LinkedHashMap keeps the order in which each type was first added, which is the order commands
   * are later run in.
   */
  private final Map<CommandType, ConfigCommand<?>> mListOfCommands = new LinkedHashMap<>();

  public ConfigCommandStoreImpl()
  {
    super();
  }

  @Override
  public void add(ConfigCommand<?> aConfigCommand)
  {
    Preconditions.checkArgument(null != aConfigCommand);

    // A second command of the same type replaces the earlier one but keeps its original position
    // in the order.
    mListOfCommands.put(aConfigCommand.getType(), aConfigCommand);
  }

  @Override
  public Map<CommandType, ConfigCommand<?>> getCommands()
  {
    return Collections.unmodifiableMap(mListOfCommands);
  }
}
