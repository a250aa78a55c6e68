package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Represents a {@code class} which provides the current status of an index.
 */
public class SearchIndexStatus extends IndexStatus{
	public static final String COPYRIGHT = "Copyright (c) 2017 Example Vendor Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: SearchIndexStatus.java 0 2019-10-10 14:59:50Z - $");

	private final IndexHealth indexHealth;

	/**
	 * Copies every field of the given status, so indexSts must not be null.
	 */
	public SearchIndexStatus(IndexStatus indexSts,IndexHealth indexHealth) {
		super(indexSts.isExists(), indexSts.getState(), indexSts.getNumDocs(), indexSts.getPrimarySize(), indexSts.getTotalSize(),indexSts.getIndexCreationDate());
		this.indexHealth = indexHealth;
	}

	public IndexHealth getIndexHealth() {
		return this.indexHealth;
	}


	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(super.toString()).
		append(", [IndexHealth=").
		append(this.indexHealth.toString() + " ]");
		return builder.toString();
	}


	public static enum IndexHealth {
		AVAILABLE("Available"),
		/**
		 * The constant name is spelled UNAVAIALABLE; references and serialized names must use it
		 * as is.
		 */
		UNAVAIALABLE("Unavailable"),
		INCOMPLETE("Incomplete"),
		INDEX_RECREATE("Recreate Index"),
		INDEX_REQUIRESCHECKFORCONFLICTS("Conflicts found"),
		INDEX_UPTODATE("Index uptodate"),
		INDEX_CREATE("Create Index");

		private final String value;

		IndexHealth(String option){
			this.value = option;
		}

		public String asString() {
			return this.value;
		}

		/**
		 * Returns an {@code IndexHealth} constant whose {@code String} value matches the value passed in as the
		 * sole parameter.
		 *
		 * @param indexHealth The {@code String} value of an {@code IndexHealth} value
		 * @return IndexHealth
		 */
		public static IndexHealth enumOf(String indexHealth) {
			// Matches on the display value, ignoring case, not on the constant name: "recreate
			// index" gives INDEX_RECREATE, while "INDEX_RECREATE" does not match.
			for (IndexHealth enumValuesOfHealth : IndexHealth.values()) {
				if (enumValuesOfHealth.value.equalsIgnoreCase(indexHealth)) {
					return enumValuesOfHealth;
				}
			}
			// A null or unknown value throws, since no display value equals it.
			throw new IllegalArgumentException("Invalid " + "value for Index Health specified: " + indexHealth);
		}

	}

}
