/*
 * Builds a DataUploaderDBConfiguration for a named database type from a properties file.
 * readFromPropertyFile first maps the name to a DataBaseType. It then reads the properties
 * directory from a dynamic system setting, loads dataUploadDB.properties from that directory, and
 * fetches the URL, user name and password under the keys that the type names. An unknown type, a
 * blank setting, an unreadable file or a blank value each end in a
 * DataUploaderDBConfigurationException.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

import com.google.common.base.Optional;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FileBasedDBConfigurationReader
    
    {

   private final LogHelper oLog         = new LogHelper(FileBasedDBConfigurationReader.class);
   
   public static final String DB_PROPERTIES = "dataUploadDB.properties";

   private final SystemSettings systemSettings;
    
   public FileBasedDBConfigurationReader(SystemSettings systemSettings){
       this.systemSettings = systemSettings;
   }
        
   /**
    * Builds a new reader on each call from the engine's system settings; nothing is cached.
    */
   public static FileBasedDBConfigurationReader getInstance(){
       return new FileBasedDBConfigurationReader(PREngineProvider.getExec().getSystemSettings());
   }
   
    public DataUploaderDBConfiguration readFromPropertyFile(String dbName) throws DataUploaderDBConfigurationException {
        
        DataBaseType type = identifyDBType(dbName);
        
        // The setting and the file are read again on every call, so a change to either is seen by
        // the next call.
        Properties loadSetupDatabaseProperties = loadSetupDatabaseProperties(getPropertyFileLocationUsingDASS());
        
        // Each property key comes from the type, and validate names that key in its message when
        // the value is blank.
        String url = validate(type.getURL(), loadSetupDatabaseProperties.getProperty(type.getURL()));
        String username = validate(type.getUserName(), loadSetupDatabaseProperties.getProperty(type.getUserName()) );
        String password = validate(type.getPassword(), loadSetupDatabaseProperties.getProperty(type.getPassword()));
        
        return new DataUploaderDBConfiguration(url, username, password);
    }

    private DataBaseType identifyDBType(String dbName) throws DataUploaderDBConfigurationException {
        // An absent match for the name becomes an exception instead of a null type.
        Optional<DataBaseType> dbType = DataBaseType.find(dbName);
        if (!dbType.isPresent()){
            throw new DataUploaderDBConfigurationException("Invalid DB Name '"+ dbName );
        }
        return dbType.get();
    }

    private String validate(String aName, String aValue) throws DataUploaderDBConfigurationException {
        if(StringUtils.isBlank(aValue)){
            throw new DataUploaderDBConfigurationException("Unbale to find Property '"+ aName +"' in file " + DB_PROPERTIES + "."); 
        }
        return aValue;
    }
    
    protected Properties loadSetupDatabaseProperties(String propertyFileDir) throws DataUploaderDBConfigurationException {
        InputStream in = null;

        Properties properties = new Properties();
        // The file name is appended to the configured directory with the platform separator.
        String name = propertyFileDir  + File.separator + DB_PROPERTIES;
        try {
            in = new FileInputStream(name);
            properties.load(in);
        } catch (IOException e) {
            oLog.error("Unable to load properties for upload database properties using the file " + name, e);
            // Any IOException, including a file that does not exist, is logged with the full path
            // and rethrown wrapped.
            throw new DataUploaderDBConfigurationException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored, the properties are already loaded
                }
            }
        }
        return properties;
    }
    
    protected String getPropertyFileLocationUsingDASS() throws DataUploaderDBConfigurationException{
        
        // The directory comes from a dynamic system setting, and a blank value is rejected before
        // any file is opened.
        String utilityLocation = systemSettings.getDynamic("Pega-RulesEngine", "DataUploadUtility/env/loc/dbproperties");
        if(StringUtils.isBlank(utilityLocation)){
            throw new DataUploaderDBConfigurationException("Unable to read uploadDatabase.properties location using DataUploadUtility/env/loc/dbproperties DASS setting");
        }
        
        return utilityLocation;
    }
}
