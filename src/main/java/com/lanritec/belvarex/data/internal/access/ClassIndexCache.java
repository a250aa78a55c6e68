package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;

import java.util.Collection;
import java.util.Iterator;

/**
 * This cache holds class cross-references keyed by string and can be reset or walked by a visitor.
 */
public interface ClassIndexCache
{

    static final String VERSION = ModuleVersion.register("$Id: ClassIndexCache.java 85565 2014-03-28 17:27:13Z asmith $");
 
    boolean containsKey( String key);
        
    ClassXref get( String key);
    
    
    void put( String key, ClassXref crossRef);
    
    ClassXref remove( String key);
        
    int size();
    
    Collection<ClassXref> values();

    /**
     * gets the existing class cross reference for the class provided or creates a
     * new one if it does not exist and adds it to the table.
     * 
     * @param pClass - the class to create/add the cross reference for.
     * 
     */
    ClassXref getOrCreateClassXRef(ClassDefinition pClass);
    
    /**
     * Resets this cache, by removing all values from it.
     */
    void reset();

    /** return an iterator over the table entries */
    Iterator getEntrySetIterator();
    
	
	/**
	 * Lets a CacheContainer.ClassIndexVisitor walk the cache; any exception the visit raises is
	 * passed on to the caller.
	 */
	void accept( CacheContainer.ClassIndexVisitor aVisitor) throws Exception; 

	}
