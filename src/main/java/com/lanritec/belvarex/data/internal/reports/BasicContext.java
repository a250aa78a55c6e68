/*
 * Holds what one report resolution pass works with: the primary clipboard page, the parameter page
 * and the thread, plus four caches keyed by class name, database name or Property. The caches
 * start empty, and nothing in this class fills them. Each getter returns the live map rather than
 * a copy, so whatever one caller puts in is seen by every later caller that holds the same
 * context.
 */
package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.data.internal.reports.model.Property;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.HashMap;
import java.util.Map;

public class BasicContext implements Context{
    private static final String VERSION = ModuleVersion.register("$Id: BasicContext.java 163643 2015-11-17 08:20:01Z jdoe $");
    private ClipboardPage primaryPage;
    private ParameterPage paramPage;
    private PRThread thread;

    // Cache for database information
    private Map<String, DatabaseInformation> dbInfoMap;
    // Cache for class definitions
    private Map<String, ClassDefinition> classDefMap;
    // Map to store information about Property to column conversions
    private Map<Property, String> propToColMap;
    // Map to store column types for each property in propertyToColumnMap
    private Map<Property, String> propToColTypeMap;
    
    /**
     * Each context gets its own empty HashMaps, so cached definitions and column conversions last
     * exactly as long as this context and are never shared with another one.
     */
    public BasicContext(ClipboardPage primaryPage, ParameterPage paramPage, PRThread thread){
        this.thread = thread;
        this.primaryPage = primaryPage;
        this.paramPage = paramPage;
        this.dbInfoMap = new HashMap<String, DatabaseInformation>();
        this.classDefMap = new HashMap<String, ClassDefinition>();
        this.propToColMap = new HashMap<Property, String>();
        this.propToColTypeMap = new HashMap<Property, String>();
    }
    
    
    @Override
    public ClipboardPage getPrimaryPage() {
        return primaryPage;
    }

    @Override
    public ParameterPage getParameterPage() {
        return paramPage;
    }

    @Override
    public PRThread getThread() {
        return thread;
    }


    @Override
    public Map<String, ClassDefinition> getClassDefMap() {
        return classDefMap;
    }


    @Override
    public Map<Property, String> getPropToColMap() {
        return propToColMap;
    }


    @Override
    public Map<Property, String> getPropToColTypeMap() {
        return propToColTypeMap;
    }
    
    @Override
    public Map<String, DatabaseInformation> getDBInfoMap() {
        return dbInfoMap;
    }
}
