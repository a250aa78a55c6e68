/*
 * Holds one node's settings, a data flag and an index directory. They are set through chained
 * calls on the nested Builder, and build() copies them into a NodeSettings whose fields cannot
 * change afterwards.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * JSON structure:
 * {
*   "pega.node.settings" : {
*     "data" : true,
*   	"directory" : "index_information_directory",
 *   }
 * }
 *
 */
public class NodeSettings {
  /** The Constant VERSION. */
  private static final String VERSION = ModuleVersion.register("$Id: NodeSettings.java 104420 2014-09-11 05:17:54Z SamCarter $");

    public static class Builder {
        /**
         * Defaults to true, so a builder whose data() is never called yields data enabled;
         * indexDirectory stays null unless set.
         */
        private boolean data = true;
        private String indexDirectory;

        public Builder data(boolean aData) {
            data = aData;
            return this;
        }

        public Builder indexDirectory(String aIndexDirectory) {
            indexDirectory = aIndexDirectory;
            return this;
        }

        public NodeSettings build() {
            return new NodeSettings(this);
        }
    }

    private final boolean data;
    private final String indexDirectory;

    /**
     * Package-private, so outside the package instances come only from Builder.build(); changing
     * the builder after build() leaves already built objects untouched.
     */
    NodeSettings(Builder builder) {
        data = builder.data;
        indexDirectory = builder.indexDirectory;
    }

	public boolean isData() {
    return data;
  }

	public String getIndexDirectory() {
    return indexDirectory;
  }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Data: ").append(data).append(", ");
		sb.append("Directory: ").append(indexDirectory);
		return sb.toString();
	}
}
