/*
 * Mutable holder behind DataSourceSchema. Each getter returns its field exactly as last set, with
 * no validation or defaults, so an unset value reads as null. It is filled either by the
 * deprecated two-argument constructor, which sets only the JNDI and schema names, or by the
 * no-argument constructor followed by setters. No setter exists for the JNDI name, so it can only
 * come from that constructor.
 */
package com.lanritec.belvarex.data.internal.access.topology;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class DataSourceSchemaImpl implements DataSourceSchema
{
    
    private static final String VERSION = ModuleVersion.register("$Id: DataSourceSchemaImpl.java 180546 2016-03-08 14:10:01Z SamRivers $");
    private static final LogHelper oLog = new LogHelper(DataSourceSchemaImpl.class);

    private String mJndiName;
    private String mSchemaName;
    private String mUrl;
    private String mOperatorName;
    private String mPassword;
    private String mDescription;

    /**
     * Creates an instance of this class.
     * 
     * @param aJndiName The JNDI name of a data source that connects to this schema.
     * @param aSchemaName The schema name.
     */
    @Deprecated
    public DataSourceSchemaImpl(String aJndiName, String aSchemaName)
    {
        mJndiName = aJndiName;
        mSchemaName = aSchemaName; 
    }
    
    /**
     * Leaves every field null until the setters run.
     */
    public DataSourceSchemaImpl()
    {
    }
    
    @Deprecated
    public String getJndiName()
    {
        return mJndiName;
    }

    /**
     * getSchema and getSchemaName both read mSchemaName, so setSchemaName changes what both
     * return.
     */
    public String getSchema()
    {
        return mSchemaName;
    }
    
    public void setSchemaName(String aSchemaName){
    	mSchemaName = aSchemaName;
    }
    
    public String getUrl()
    {
        return mUrl;
    }
    
    public String getOperatorName()
    {
        return mOperatorName;
    }
    
    public String getPassword()
    {
        return mPassword;
    }
    
    public String getSchemaName()
    {
        return mSchemaName;
    }
    
    public void setUrl(String aUrl)
    {
        mUrl = aUrl;
    }
    
    public void setOperatorName(String aOperatorName)
    {
        mOperatorName = aOperatorName;
    }
    
    public void setPassword(String aPassword)
    {
        mPassword = aPassword;
    }
    
    public String getDescription()
    {
        return mDescription;
    }
    
    public void setDescription(String aDescription)
    {
        mDescription = aDescription;
    }
    
}
