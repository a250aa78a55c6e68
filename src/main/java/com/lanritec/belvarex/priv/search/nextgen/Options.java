/*
 * Carries an action string and a NodeSettings for the indexing API. They are assembled with the
 * nested Builder and read back through getters once built. The Builder starts from default node
 * settings, so calling nodeSettings() is optional.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>
 * This class represents the options available via the indexing API
 * </p>
 * JSON structure:
 * {
*   "action" : "start/stop",
 *   "pega.node.settings" : {
*     "data" : true,
*   	"directory" : "index_information_directory",
 *   }
 * }
 */
public class Options {
	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id: Options.java 106087 2014-09-23 05:57:05Z SamCarter $");

	@SuppressWarnings("javadoc")
	public static class Builder {
		/**
		 * Null until action() is called; build() does not check it.
		 */
		private String action;
		/**
		 * Default from an empty NodeSettings builder: data true and a null directory.
		 */
		private NodeSettings nodeSettings = new NodeSettings.Builder().build();

		public Builder action(String aAction) {
			action = aAction;
			return this;
		}

		public Builder nodeSettings(NodeSettings aNodeSettings) {
			nodeSettings = aNodeSettings;
			return this;
		}

		public Options build() {
			return new Options(this);
		}
	}

	private final String action;
	private final NodeSettings nodeSettings;

	Options(Builder builder) {
		action = builder.action;
		nodeSettings = builder.nodeSettings;
	}

	public String getAction() {
    return action;
  }

	public NodeSettings getNodeSettings() {
    return nodeSettings;
  }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Node settings are rendered by their own toString, so the defaults with action "start"
		// give "Action: start, Node Settings: Data: true, Directory: null".
		sb.append("Action: ").append(action).append(", ");
		sb.append("Node Settings: ").append(nodeSettings);
		return sb.toString();
	}
}
