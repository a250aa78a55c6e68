package com.lanritec.dsm.dnode.impl.prpc.service;

import java.io.Serializable;

/**
 * Message signalling that the configuration changed.
 */
public class ConfigurationChangedMessage implements Serializable {

  /**
   * The class carries no fields, so a receiver can only react to the fact that it arrived.
   */
  private static final long serialVersionUID = -1272213895302857977L;
}
