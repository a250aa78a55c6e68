package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * Declares accessors for a configured store's type, name-to-config map, name, identity, pre- and
 * post-commit SQL strings and a proxy class by index. Its string constants label how a store is
 * specified, and DataSourceIdentityWrapper returns two of them as readable types.
 */
public interface DataStoreConfiguration
{
	public final static String VERSION = ModuleVersion.register("$Id$");
	public final static String sURLInDB                  = "URL";
	public final static String sDataSourceInDB           = "DataSource";
	public final static String sConfigInPreferences      = "PreferenceEntry";
	public final static String sCouchbaseServer          = "CouchbaseNoSQL";
	public final static String sCassandraServer          = "CassandraNoSQL";

	DataStoreType getType();
	Map<String, String> getDbNameConfigMap();
	String getName();
	DataSourceIdentity getDataSourceIdentity();
	String getPreCommitSQL();
	String getPostCommitSQL();
	String getProxyClassForDB(String lIndex);
	
	public static enum DataStoreSpecificationMechanism
	{
		DB_NAME,
		CONFIG
	}

}
