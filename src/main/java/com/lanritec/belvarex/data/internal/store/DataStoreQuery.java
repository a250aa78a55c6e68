package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.priv.ModuleVersion;

public class DataStoreQuery {
	
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private String query;

	
	public DataStoreQuery(DataStoreQueryBuilder aBuilder) {
		query = aBuilder.builderQuery;
	}

	public String getQuery() {
		return query;
	}
	
	/**
	 * Being a static nested class, a builder can be created without an existing
	 * DataStoreQuery instance.
	 */
	public static class DataStoreQueryBuilder {
		private String builderQuery;
		
		public DataStoreQueryBuilder setQuery(String aQuery) {
			builderQuery = aQuery;
			return this;
		}
		
		public DataStoreQuery build() {
			return new DataStoreQuery(this);
		}
	}

}
