package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.ConfigInstanceChangeProxy;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A config instance change processor that records the classes affected by committed changes 
 * to Data-Admin-DB-Table and Rule-Obj-Class instances, and gathers their old class mappings 
 * when the class map is removed.
 *
 */
@Deprecated
public class MigrateSQLChangeProxy implements ConfigInstanceChangeProxy
{
    private static final String VERSION = ModuleVersion.register("$Id: MigrateSQLChangeProxy.java 86138 2014-04-04 14:16:08Z AlexMorgan $");

	static final LogHelper oLog = new LogHelper(MigrateSQLChangeProxy.class);
    
	/**
	 * Names of classes gathered by noteConfigInstanceChanges; it only grows, so names from every
	 * earlier call stay in the set and are reused by onRemovalFromClassMap.
	 */
	Set<String> directlyRemappedClasses = new HashSet<String>();

    /**
     * Keyed by class name; filled only by onRemovalFromClassMap, and a descendant entry is never
     * overwritten once present.
     */
    Map<String,ClassSQLImpl> oldClassMappings = new HashMap<String,ClassSQLImpl>();

	/**
    * Searches for Data-Admin-DB-Table and Rule-Obj-Class instances in the committed changes. The class
    * named by each such instance is gathered into a set (directlyRemappedClasses). 
    * @return true if Data-Admin-DB-Table, Rule-Obj-Class or Data-Admin-DB-ClassGroup changes were detected,
    * otherwise false.
    * @param aInstancesToAdd   the set of instances added to files
    * @param aInstancesToDelete   the set of instances removed from files 
    * @param aThread   the thread creating object
    */
    @Override
    public boolean noteConfigInstanceChanges(Collection aInstancesToAdd, Collection aInstancesToDelete, IPRThread aThread) throws DatabaseException
    {
    	// Added and deleted instances are scanned alike, so deleting a mapping or class definition
    	// flags its class just as adding one does.
    	List<ClipboardPage> modifiedInstances = new ArrayList<ClipboardPage>();
    	modifiedInstances.addAll(aInstancesToAdd);
    	modifiedInstances.addAll(aInstancesToDelete);
    	boolean potentialClassRemappingFound = false;
    	// The loop does not stop at the first match, so every mapping or class definition in the
    	// batch is recorded.
    	for (Object modifiedInstance : modifiedInstances) {
    		ClipboardPage page = (ClipboardPage)modifiedInstance;
    		// Each element is assumed to be a ClipboardPage; any other element type fails the cast
    		// above with a ClassCastException.
    		String className = page.getString("pxObjClass");
    		// The comparison is case-sensitive and is called on the page's value, so a page
    		// without pxObjClass must still yield a non-null string here.
    		if (className.equals("Data-Admin-DB-Table")) {
    			potentialClassRemappingFound = true;
    			String remappedClassName = page.getString("pyClassName");
     			directlyRemappedClasses.add(remappedClassName);
    			oLog.debug("Class " + remappedClassName + " will be remapped");
    		} else if (className.equals("Rule-Obj-Class")) {
    			potentialClassRemappingFound = true;
    			String updatedClassDefName = page.getString("pyClassName");
    			directlyRemappedClasses.add(updatedClassDefName);
    			oLog.debug("Class " + updatedClassDefName + " will be updated");
    		} else if (className.equals("Data-Admin-DB-ClassGroup")) {
    			// A class group change reports a possible remapping but adds no class name, since
    			// the page names no single class.
    			potentialClassRemappingFound = true;
    		}
    	}
    	return potentialClassRemappingFound;
    }

    // no-op
    @Override
    public void noteDBSchemaChange(String aDBName)
    {
    }

    /** Map of class names as key, and the corresponding classSQLImpl in the old classMap.
     * 
     * @return map of class names and the old classSQLImpls
     */
    public Map<String,ClassSQLImpl> getOldClassMappings()
    {
        // The live map is returned, not a copy, so callers see later additions and their own
        // changes affect this proxy.
        return oldClassMappings;
    }
    
    /** 
     * Gathers  old classSQL mappings in the old classMap for the set of changed classes recorded above.  
     * 
     * @param classMap   the class map being removed
     */
    @Override
	public void onRemovalFromClassMap(ClassMap classMap) throws DatabaseException
	{
        // The thread is taken from the current thread container, so this must run on a thread that
        // has one set.
        IPRThread thread = (IPRThread)ThreadContainer.get();

        // Classes whose SQL lookup fails are skipped, and so are their descendants, because the
        // descendant search below is reached only after a mapping was found.
        for (String className : directlyRemappedClasses) {
         	ClassSQLImpl classSQL = null;
        	
        	try {
                classSQL = (ClassSQLImpl)classMap.getSQL(className, thread);
         	} catch (DatabaseException dbEx) {
        		// Warn and move on.
        		oLog.warn("Unable to build SQL information for class " + className + ". This class will not be migrated.", dbEx);
        	}       
      
	        // Without SQL information neither the class nor its descendants are recorded
            if (classSQL == null) {
                continue;
            }
            oLog.debug("Adding old mapping-- Class: " + className + " Table: " + classSQL.getTableName() + " DB: " + classSQL.getTable().getDBName());
			// A directly remapped class always takes this put, replacing any entry written earlier
			// as another class's descendant.
			this.oldClassMappings.put(className, classSQL);
			
			// find all pattern descendants as well
			Iterator patternDescendantIter = classMap.getPatternDescendantIter(className, className.toUpperCase());
			while (patternDescendantIter.hasNext()) {
				ClassDefinition descendantClass = (ClassDefinition)patternDescendantIter.next();
				String descendantClassName = descendantClass.getName();
				// Only overwrite if not already mapped.
				// Preserves oldest old mapping.
            	if (!this.oldClassMappings.containsKey(descendantClassName)) {
            		ClassSQLImpl descendantClassSQL = null;
            		try {        			
            			descendantClassSQL = (ClassSQLImpl)classMap.getSQL(descendantClassName, thread);
                 	} catch (DatabaseException dbEx) {
                 		oLog.warn("Unable to build SQL information for class " + descendantClassName + ". This class will not be migrated.", dbEx);
                	}        			
                	if (descendantClassSQL != null) {
                		oLog.debug("Adding old mapping-- Class: " + descendantClassName + " Table: " + descendantClassSQL.getTableName() + " DB: " + descendantClassSQL.getTable().getDBName());
                    	this.oldClassMappings.put(descendantClassName, descendantClassSQL);
                	}
            		
            	}									
			}
        	
        }
	}
	
}
