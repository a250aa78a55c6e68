/*
 * Copies the JNDI name, URL, user name and a readable connection type out of a DataSourceIdentity
 * at construction, and exposes the URL and type for tests.
 */
package com.lanritec.belvarex.data.internal.store;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class DataSourceIdentityWrapper
{

	private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(
	    DataSourceIdentityWrapper.class);

	private String jndiName;
	private String url;
        private String connectionType;
	private String user;	

	public DataSourceIdentityWrapper(DataSourceIdentity dsIdentity)
	{
		this.jndiName = dsIdentity.getDataSourceJNDIName();
		this.url = dsIdentity.getURL();
		this.connectionType = convertStringToReadableFormat(dsIdentity.getType());
		this.user = dsIdentity.getUserName();
	}
        
        /**
         * RDBMS_VIA_DATA_SOURCE maps to "DataSource" and RDBMS_VIA_URL to "URL" using the
         * configuration's constants. Every other type, including null, yields null, so getType can
         * return null.
         */
        private String convertStringToReadableFormat(DataStoreType aName)
        {
            if(aName == DataStoreType.RDBMS_VIA_DATA_SOURCE)
            {
                return com.lanritec.belvarex.data.internal.store.DataStoreConfiguration.sDataSourceInDB;
            }
            else if(aName == DataStoreType.RDBMS_VIA_URL)
            {
                return com.lanritec.belvarex.data.internal.store.DataStoreConfiguration.sURLInDB;
            }
            return null;
        }

	@VisibleForTesting
	public String getUrl()
	{
		return this.url;
	}
        
        @VisibleForTesting
	public String getType()
	{
		return this.connectionType;
	}
}
