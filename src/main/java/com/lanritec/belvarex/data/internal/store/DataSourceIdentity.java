/*
 * Describes one data store connection as an immutable value that tells connection definitions
 * apart, for example as the key under which DataSourceManager keeps registered data sources. Each
 * constructor fills the fields for one kind of store and nulls the rest: a relational source by
 * name and properties, a host list plus bucket, or a host list plus keyspace and user. The hash
 * code is computed last and cached. equals and that cached hash both cover every field, so two
 * identities match only when the type, all strings and the properties agree.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.stream.Collectors;

public final class DataSourceIdentity
{
	// -- CLASS DECLARATION.
	private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: DataSourceIdentity.java 191442 2016-05-06 13:18:56Z PatSample $");
	private static final String COPYRIGHT = "Copyright (c) 2009  Example Vendor Inc.";
	/**
	 * Computed once at construction from every other field, so the constructors must assign all
	 * fields before calling calculateHashCode, or the cached value would disagree with equals.
	 */
	private final int mHashCode;
	private final DataStoreType type;
	private final String mDataSourceName;
	private final String mURL;
	private final String mUserName;
	private final String mKeySpace;
	private final String mBucketName;
	private final String mHosts;
	/**
	 * Held as passed, not copied, so callers must not change these properties after construction;
	 * a change would alter equals while the cached hash stays the same.
	 */
	private final Properties mJDBCProperties;

	// -- CLASS IMPLEMENTATION
	public DataSourceIdentity(DataStoreType aConnectionMechanism, String aDataSourceJNDIName, String aURL, String aUserName, Properties aJDBCProperties)
	{
		this.type = aConnectionMechanism;
		this.mDataSourceName = aDataSourceJNDIName;
		this.mURL = aURL;
		this.mUserName = aUserName;
		this.mJDBCProperties = aJDBCProperties;
		this.mHosts = null;
		this.mBucketName = null;
		this.mKeySpace = null;
		this.mHashCode = calculateHashCode();
	}

	DataSourceIdentity(DataStoreType aConnectionMechanism, String aHosts, String aBucketName)
	{
		this.type = aConnectionMechanism;
		this.mHosts = aHosts;
		this.mBucketName = aBucketName;
		this.mDataSourceName = null;
		this.mURL = null;
		this.mUserName = null;
		this.mJDBCProperties = null;
		this.mKeySpace = null;
		this.mHashCode = calculateHashCode();
	}
	
	/**
	 * type is assigned before buildHostsList runs because that method reads type to choose the
	 * host format; the same order is needed in the keyspace constructor below.
	 */
	DataSourceIdentity(DataStoreType aConnectionMechanism, ClipboardProperty aHosts, String aBucketName)
	{
		this.type = aConnectionMechanism;
		this.mHosts = buildHostsList(aHosts);
		this.mBucketName = aBucketName;
		this.mDataSourceName = null;
		this.mURL = null;
		this.mUserName = null;
		this.mJDBCProperties = null;
		this.mKeySpace = null;
		this.mHashCode = calculateHashCode();
	}

	public DataSourceIdentity(DataStoreType aConnectionMechanism, ClipboardProperty aHosts, String aKeySpace, String aUserName)
	{
		this.type = aConnectionMechanism;
		this.mHosts = buildHostsList(aHosts);
		this.mBucketName = null;
		this.mDataSourceName = null;
		this.mURL = null;
		this.mUserName = aUserName;
		this.mJDBCProperties = null;
		this.mKeySpace = aKeySpace;
		this.mHashCode = calculateHashCode();
	}

	public DataSourceIdentity(DataStoreType aConnectionMechanism, String aHosts, String aKeySpace, String aUserName)
	{
		this.type = aConnectionMechanism;
		this.mHosts = aHosts;
		this.mBucketName = null;
		this.mDataSourceName = null;
		this.mURL = null;
		this.mUserName = aUserName;
		this.mJDBCProperties = null;
		this.mKeySpace = aKeySpace;
		this.mHashCode = calculateHashCode();
	}
	
	public DataStoreType getType()
	{
		return type;
	}

	public String getDataSourceJNDIName()
	{
		return mDataSourceName;
	}

	public String getURL()
	{
		return mURL;
	}

	public String getUserName()
	{
		return mUserName;
	}

	Properties getJDBCProperties()
	{
		return mJDBCProperties;
	}

	public String getNoSQLHosts()
	{
		return mHosts;
	}

	public String getCouchbaseBucketName()
	{
		return mBucketName;
	}

	public String getCassandraKeyspace()
	{
		return mKeySpace;
	}

	/**
	 * type is compared by reference, then each string and the properties, with null equal only to
	 * null; a null or non-identity argument gives false.
	 */
	@Override
	public boolean equals(Object aOther)
	{
		if( aOther instanceof DataSourceIdentity )
		{
			DataSourceIdentity otherSource = (DataSourceIdentity) aOther;
			if(this.type == otherSource.type &&
				compareStrings(this.mDataSourceName, otherSource.mDataSourceName) &&
				compareStrings(this.mURL, otherSource.mURL) &&
				compareStrings(this.mUserName, otherSource.mUserName) &&
				compareProperties(this.mJDBCProperties, otherSource.mJDBCProperties) &&
				compareStrings(this.mHosts, otherSource.mHosts) &&
				compareStrings(this.mKeySpace, otherSource.mKeySpace) &&
				compareStrings(this.mBucketName, otherSource.mBucketName))
			{
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return mHashCode;
	}
	
	/**
	 * type is printed without a null check, and only non-null fields follow. Any property whose
	 * key is "password" in any case is left out, so properties {ssl=true, password=p} print as
	 * Properties: {ssl=true}.
	 */
	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder();
		
		builder.append("Connection mechanism: ").append(type.toString());
		
		if (mDataSourceName != null)
		{
			builder.append(", DataSource Name: \"").append(mDataSourceName).append("\"");
		}
		if (mHosts != null)
		{
			builder.append(", NoSQL hosts: \"").append(mHosts).append("\"");
		}
		if (mKeySpace != null)
		{
			builder.append(", NoSQL keyspace: \"").append(mKeySpace).append("\"");
		}
		if (mBucketName != null)
		{
			builder.append(", NoSQL bucket: \"").append(mBucketName).append("\"");
		}
		if (mURL != null)
		{
			builder.append(", JDBC URL: \"").append(mURL).append("\"");
		}
		if (mUserName != null)
		{
			builder.append(", User Name: \"").append(mUserName).append("\"");
		}
		if (mJDBCProperties != null)
		{
			String propValues = mJDBCProperties.stringPropertyNames().stream()
						.filter(key -> !"password".equalsIgnoreCase(key))
						.map(key -> key + "=" + mJDBCProperties.getProperty(key))
						.collect(Collectors.joining(", "));

			builder.append(", Properties: ").append("{").append(propValues).append("}");
		}
		
		return builder.toString();
	}
	
	/**
	 * Uses the usual 31-multiplier combination starting at 1, with each null field adding 0. type
	 * has no null guard, so every identity needs a non-null type. Properties hash by their
	 * entries, which keeps this consistent with compareProperties.
	 */
	private int calculateHashCode()
	{
		int hash = 1;
		hash = hash * 31 + type.hashCode();
		hash = hash * 31 + (mDataSourceName == null ? 0 : mDataSourceName.hashCode());
		hash = hash * 31 + (mHosts == null ? 0 : mHosts.hashCode());
		hash = hash * 31 + (mBucketName == null ? 0 : mBucketName.hashCode());
		hash = hash * 31 + (mKeySpace == null ? 0 : mKeySpace.hashCode());
		hash = hash * 31 + (mURL == null ? 0 : mURL.hashCode());
		hash = hash * 31 + (mUserName == null ? 0 : mUserName.hashCode());
		hash = hash * 31 + (mJDBCProperties == null ? 0 : mJDBCProperties.hashCode());
		
		return hash;
	}

	/**
	 * Two nulls are equal; a null and a non-null are not.
	 */
	private static boolean compareStrings(String aStringOne, String aStringTwo)
	{
		return (aStringOne == null) ? (aStringTwo == null) : aStringOne.equals(aStringTwo);
	}

	/**
	 * Both sides are copied into HashMaps, so equality depends only on the key/value entries; both
	 * null is equal, exactly one null is unequal.
	 */
	private static boolean compareProperties(Properties aPropOne, Properties aPropTwo)
	{
		HashMap temp1 = (aPropOne == null) ? null : new HashMap(aPropOne);
		HashMap temp2 = (aPropTwo == null) ? null : new HashMap(aPropTwo);

		if(temp1 == null && temp2 == null)
		{
			return true;
		}
		else if(temp1 == null || temp2 == null)
		{
			return false;
		}
		else
		{
			return temp1.equals(temp2);
		}
	}

	/**
	 * Takes pyHostname from each element's page and skips empty names. COUCHBASE_VIA_URL keeps
	 * just the host, CASSANDRA_VIA_URL appends ":" and pyPort, and any other type adds nothing.
	 * Every entry gets a trailing comma, so Cassandra hosts a and b on port 9042 build
	 * "a:9042,b:9042,".
	 */
	private String buildHostsList(ClipboardProperty aHostInformation)
	{
		ClipboardPage hostPage = null;
		StringBuilder hostsBuilder = new StringBuilder();
		Iterator hostIter = aHostInformation.iterator();
		
		while(hostIter.hasNext())
		{
			hostPage = ((ClipboardProperty)hostIter.next()).getPageValue();
			String hostString =hostPage.getProperty("pyHostname").toString();
			if (hostString != null && !hostString.isEmpty())
			{
				if(type == DataStoreType.COUCHBASE_VIA_URL)
				{
					hostsBuilder.append(hostString);
					hostsBuilder.append(",");
				}
				else if(type == DataStoreType.CASSANDRA_VIA_URL)
				{
					String portString = hostPage.getProperty("pyPort").toString();
					if (hostString != null && !hostString.isEmpty())
					{
						hostsBuilder.append(hostString+":"+portString);
						hostsBuilder.append(",");
					}
				}
			}
		}
		
		// Cutting at the last comma turns "a:9042,b:9042," into "a:9042,b:9042"; with nothing
		// appended there is no comma and the empty string is returned.
		int lastIndex = hostsBuilder.toString().lastIndexOf(",");
		if (lastIndex == -1)
		{
			lastIndex =  hostsBuilder.toString().length();
		}
		return hostsBuilder.toString().substring(0, lastIndex);
	}

}
