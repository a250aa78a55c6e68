/*
 * Lists the channels an import can arrive through, with NONE as the fallback.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import java.io.Serializable;

/**
 * <p>Enum of the possible import channels in Pega</p>
 */
public enum ImportChannel implements Serializable
{
  CLI,
  REST,
  UI,
  PRODUCTMIGRATION,
  HOTFIX_MANAGER,
  SYSTEM_UTILITY,
  NONE;
  
  /**
   * Matching ignores case, so "rest" gives REST; null or an unknown name matches no constant and
   * returns NONE.
   */
  public static ImportChannel getChannel(String name) {
		for (ImportChannel importChannel : values()) {
			if (importChannel.name().equalsIgnoreCase(name)) {
				return importChannel;
			}
		}
		return NONE;
	}

}
