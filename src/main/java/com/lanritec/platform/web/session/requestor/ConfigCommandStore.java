package com.lanritec.platform.web.session.requestor;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Map;

/**
 * Provides abstraction to store list of commands that can be executed on a requestor.
 *
 */
public interface ConfigCommandStore extends Serializable
{
  static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Adds a command to this store
   *
   * @param aConfigCommand is the command that will be added to this store
   */
  void add(ConfigCommand<?> aConfigCommand);

  /**
   * Returns an unmodifiable view of all the commands in this store.
   *
   * @return is the unmodifiable view of all the commands in this store.
   */
  Map<CommandType, ConfigCommand<?>> getCommands();
}
