package com.lanritec.belvarex.deploy.internal.archive.info;

import com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInfo;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

public class ImportableInfoAbstract implements ImportableInfo 
{
    private static final String
    VERSION = ModuleVersion.register("$Id: ImportableInfoAbstract.java 94477 2014-06-19 16:18:28Z JordanReed $");

    
    // Some names and values used frequently
    static final String CODESET_NAME_DEFAULT = "Customer";
    /**
     * Used only when the bootstrap properties have no codeset version entry for the Customer
     * codeset.
     */
    private static final String CODESET_VERSION_DEFAULT = "06-01-01"; //This is overridden by the value in the bootstrap properties
    static final String CODESET_PATCH_DEFAULT = "";
    
    public static final String FILE_CREATE_TIMESTAMP  = "Creation-Date";  

    /**
     * Format used for both create dates, for example 0 ms formats in UTC as "1970-Jan-01 00:00:00"
     * (the actual text follows the default time zone and locale).
     */
    static final String DATE_FORMAT = "yyyy-MMM-dd HH:mm:ss";
    

    /**
     * This is the properties that will appear in
     * Manifest.MF file.
     */
    Map<String, String> mArchiveProperties = null;


    // our ImportableInfo object needs us to track the Create Date
    String mCreateDate = "";
        
    /**
     * Property: The default codeset version for the Customer codeset, taken from
     *           the bootstrap properties when set there.
     *           Stored in the Manifest as Pega-Codeset-Version
     */
    private final String defaultCustomerCodeSetVersion;
    
    boolean mIsSynchronizable = false;
    
    int mImportableType;

    ImportableInfoAbstract()
    {
    	
		// Read version, in case we can't get it from the archive
    	Properties bootstrapProperties = PRBootstrapDataSource.getBootstrapProperties();
		// The key is built as "com.lanritec.belvarex.bootstrap.codeset.version.Customer".
		String customerCodeVersion = bootstrapProperties.getProperty(StringUtils.concat(0, "com.lanritec.belvarex.bootstrap.codeset.version.", CODESET_NAME_DEFAULT));
    	this.defaultCustomerCodeSetVersion = customerCodeVersion != null ? customerCodeVersion : CODESET_VERSION_DEFAULT; 
    }
    
    
    /*
     * The create date can be set either as millis or as a string.
     */

    @Override
    public String getProductCreateDate() 
    {
        return mCreateDate;
    } 

    /**
     * A string that parses as a date is normalized to DATE_FORMAT; any other string, including an
     * empty one, is kept as given.
     */
    public void setProductCreateDate(String createDate)
    {
      // A new SimpleDateFormat is created on each call because the class is not thread-safe.
      SimpleDateFormat sdf= new SimpleDateFormat(DATE_FORMAT);
      Date date = null;

      if ((date = PRDateFormat.parseIfDateTime(null, null, null, createDate)) != null)
      {
        createDate = sdf.format(date);
      }      
      
      mCreateDate = createDate;
    }
    
    public void setProductCreateDate(long createDate) 
    {
        mCreateDate = formatDate(createDate);
    } 
    

    /**
     * If the instance doesn't have a creation date yet then assign one.
     */
    public void setFileCreateTimeIfUnset(long createTime)
    {
        // Does nothing if either a product or a file creation date is already present, so an
        // earlier value is never overwritten.
        if(!mArchiveProperties.containsKey("Product-Creation-Date") &&
           !mArchiveProperties.containsKey(FILE_CREATE_TIMESTAMP))
        {
            mArchiveProperties.put(FILE_CREATE_TIMESTAMP, formatDate(createTime));
        }
    }
    
    
    /**
     * Format the date with DATE_FORMAT.
     */
    public static String formatDate(long aDate) 
    {
        SimpleDateFormat sdf= new SimpleDateFormat(DATE_FORMAT);
        Date date = new Date(aDate);
        return sdf.format(date);
      }     

    
    /**
     * Return the InfoMap, which is the properties that appear
     * in the Manifest.MF file of an archive.
     */
    @Override
    public Map<String,String> getInfoMap()
    {
        return mArchiveProperties;
    }


    @Override
    public int getImportableType()
    {
        return mImportableType;
    }

    /**
     * Types have no subtypes, so the subtype is the same as the type.
     */
    @Override
    public int getSubType()
    {
        // there are no subtypes
        return mImportableType;
    }

      
    /**
     * Return the ImportableType in text form.
     */
    @Override
    public String getImportableTypeDesc() {
      // Types not listed, such as 3, map to "UNKNOWN" rather than throwing.
      switch(mImportableType)
      {
        case 1         : return "CodeArchive";
        case 4         : return "SchemaArchive";
        case 2         : return "ApplicationBundle";
        case 0         : return "PegaArchive";
        case 14        : return "PageKeeperArchive";        
        default        : return "UNKNOWN";
      }
    }
        

    
    /**
     * We need the ability to proactively load into the database the
     *   default customer code version associated to this engine
     *   as opposed to finding it at runtime whenever we get asked
     *   by the Importer.
     */
    String getDefaultCustomerCodeSetVersion() 
    {
        return defaultCustomerCodeSetVersion;
    }

}
