package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.data.internal.reports.model.Property;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.Map;

/**
 * Shared state for one resolution run: input pages, the thread, and mutable caches keyed by class
 * name or Property.
 */
public interface Context {
    static final String VERSION = ModuleVersion.register("$Id: Context.java 163643 2015-11-17 08:20:01Z jdoe $");

    /**
     * The clipboard page being processed.
     * 
     * @return Clipboard page
     */
    public ClipboardPage getPrimaryPage();

    /**
     * Parameters page.
     * 
     * @return Parameters page
     */
    public ParameterPage getParameterPage();

    /**
     * Starting PRThread.
     * 
     * @return The starting PRThread
     */
    public PRThread getThread();

   
    /**
     * Map that caches class definitions.
     * @return Class definition map
     */
    public Map<String, ClassDefinition> getClassDefMap();
	
    /**
     * Map caches property to column conversions.
     * @return Property-column map
     */
    public Map<Property, String> getPropToColMap();
    
    /**
     * Map caches property to column type conversions.
     * 
     * @return Property-Column-type map
     */
    public Map<Property, String> getPropToColTypeMap();
    
    /**
     * Map caches database informations.
     * @return Database information map
     */
    public Map<String, DatabaseInformation> getDBInfoMap();
    
}
