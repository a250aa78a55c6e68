package com.lanritec.platform.web.session.requestor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.Serializable;

/**
 * Provides abstraction for configuring requestor/thread with certain attributes. Commands can be used to configure
 * {@link IPRRequestor} or {@link IPRThread} with attributes that could be sent from the external system.
 *
 */
public interface ConfigCommand<T> extends Serializable
{
  static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Returns true only if the command actually changed the requestor or thread.
   */
  boolean execute(IPRRequestor aAssociatedRequestor, IPRThread aThread);

  /**
   * Used as the store key, so it decides which commands replace each other.
   */
  CommandType getType();
}
