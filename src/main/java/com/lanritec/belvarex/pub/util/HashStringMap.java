package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A StringMap where the keys and values are stored in a HashMap. 
 *
 */
public class HashStringMap extends AbstractMap implements StringMap {
	
	public final static String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

	public static final String VERSION = ModuleVersion.register("$Id: HashStringMap.java 0 2019-10-10 14:59:57Z - $");

	/**
	 * Backing map holding the string keys and values.
	 */
	protected HashMap mContent;
	
  /**
	* Cache the string representation of this hashmap
	*/
	private String mStringRepresentation = null;
  
  /**
   * Cached result of getKeyString; only clearCachedStrings resets it.
   */
  private String mKeyStringRep = null; 
  
  /**
   * Cached result of getKeyStrings; only clearCachedStrings resets it.
   */
  private List<String> mKeyStringReps = null;

  
  /**
   * Every method that changes mContent must call this first, or toString and the key methods keep
   * returning values for the old content.
   */
  protected void clearCachedStrings()
  {
    mStringRepresentation = null; 
    mKeyStringRep = null;
    mKeyStringReps = null;
  }

  /**
	 * Create a HashStringMap with no data.
	 */
	public HashStringMap() {
    // Use default of HashMap instead of specifying 
    // capacity as currently no data will be stored
		mContent = new HashMap(); 
	}
  
	/**
	 * Create a HashStringMap with no data. Specifies an initial capacity for the Hashmap.
   * @param initialCapacity the initialCapacity
	 */
	public HashStringMap(int initialCapacity) {
    // Use the specified initial capacity 
		mContent = new HashMap(initialCapacity); 
	}    

	/**
	 * Create a HashStringMap with all the data from aMap.
	 * Note: if a String value is not available using 
   * aMap.getString or aMap.getValue(string), it will be lost.
	 */
	public HashStringMap(Map aMap) {
		// Delegates to the no-argument constructor first, because putAll needs mContent to exist.
		this();
		putAll(aMap);
	}
    
  public void clear() 
  {
    clearCachedStrings();
    mContent.clear();
  }
    
	/**
	 * Retrieve the string with name aName. If there is no string 
	 * identified by aName, return null.
	 * 
	 * A string is a string. It is not like a string property that has 
	 * a "type" (like text or dropdown). There is no difference between
	 * strings added by passing direcletly a string (putString) and those
	 * added using put("string",object)
	 */
	public String getString (String aName) {
		// Throws ClassCastException if a non-String value reached mContent, which the
		// HashStringMap branch of putAll can allow.
		return (String) mContent.get(aName);
	}
    
	/**
	 * Adds or replaces the string with name aName and content aValue.
	 * 
	 * If there is already a string with name aName, that string's
	 * value is replaced, otherwise a new string with name aName and 
	 * value aValue is added.
	 */
	public void putString (String aName, String aValue) {
    // Null names and values are rejected, so a null from getString always means the name is
    // absent.
    if (aName == null || aValue == null) {
      throw new NullPointerException();
    }
    
    clearCachedStrings();
    mContent.put(aName, aValue);
	}

  /**
   * Removes the string with name aName
   * from the collection.
   * */
  public void remove(String aName) 
  {
    clearCachedStrings();
  	mContent.remove(aName);
    
  }

	/**
	 * @see HashMap.containsKey(Object)
	 */
	public boolean containsKey(Object aName) {
		return mContent.containsKey(aName);
	}
  
	/**
	 * @see HashMap.containsValue
	 */
	public boolean containsValue(Object aValue) {
		return mContent.containsValue(aValue);
	}
    
	/**
	 * @see HashMap.entrySet
	 */
	public Set entrySet() {
		return mContent.entrySet();
	}
    
	/**
	 * @see HashMap.equals
	 */
	public boolean equals(Object aObject) {
		// Compares only the backing map, so this equals any Map with the same entries.
		return mContent.equals(aObject);
	}
    
	/**
	 * @see HashMap.get
	 */
	public Object get(Object aName) {
		return mContent.get(aName);
	}
    
	/**
	 * @see HashMap.hashCode
	 */
	public int hashCode() {
		return mContent.hashCode();
	}
    
	/**
	 * @see HashMap.isEmpty
	 */
	public boolean isEmpty() {
		return mContent.isEmpty();
	}
    
	/**
	 * @see HashMap.keySet
	 */
	public Set keySet() {
		return mContent.keySet();
	}
    
	/**
	 * @see HashMap.put
   * 
   * Overrides with more restrictive checks.
	 */
	public Object put(Object aName, Object aValue) {
    
    if (aName == null || aValue == null)
    {
      throw new NullPointerException();
    }
    
    // Keys and values must both be Strings; any other type is rejected before the caches are
    // cleared.
    if (!(aName instanceof String && aValue instanceof String)) {
      throw new ClassCastException();
    }
    
    clearCachedStrings();
		
    return mContent.put(aName, aValue);
    
	}
    
	/**
	 * Copy all the strings in map into this StringMap.
	 * 
	 * IMPORTANT
	 * If map is a StringMap, only Strings are copied from it. To put all
   * the data regardless of type from a StringMap, use StringMap.putAll(...).
   * 
   * If map is a StringMap, the strings are added if there is a String
   * at the indicated key, regardless of what x.getMode() says
	 */
	public void putAll(Map map) {
    
    // Copies the other map's content directly, without the per-entry type checks that put applies.
    if (map instanceof HashStringMap ) {
      clearCachedStrings();
      
  		mContent.putAll(map);
      
    } else if (map instanceof ClipboardPage) {
     
      ClipboardPage page = (ClipboardPage) map;

      String key;
      
      Iterator iter = map.keySet().iterator();
      while (iter.hasNext()) 
      {
        key = (String) iter.next();
        ClipboardProperty prop = (ClipboardProperty) page.get(key);
        
        // only single-value string properties are copied
        if (prop.getMode() != 's') {
          continue;
        }
        
        // Goes through put, so a null key or value from the page still throws.
        put(key,prop.toString());
      }
      
    } else if (map instanceof StringMap) 
    {
      StringMap stringMap = (StringMap) map;
      
      String key;
      String value;
      
      Iterator iter = map.keySet().iterator();
			while ( iter.hasNext() ) 
      {
				key = (String) iter.next();
        
        // Null and empty keys are skipped rather than rejected.
        if (key == null || key.length() == 0)
        {
          continue;
        }
        
        value = stringMap.getString(key);
        
        // Keys that hold no String in the source are dropped, as the constructor documentation
        // warns.
        if (value == null)
        {
          continue;
        }
        
				put(key, value);        
			}
      
		} else {
      Iterator iter = map.entrySet().iterator();
			while ( iter.hasNext() ) {
				Map.Entry item = (Map.Entry) iter.next();
				// Non-String entries are skipped silently, unlike a direct put, which throws.
				if (item.getKey() instanceof String && item.getValue() instanceof String) {
					put(item.getKey(), item.getValue());
				}
			}   
    }     
	}
    
	/**
	 * @see HashMap.remove
	 */
	public Object remove(Object aName) {
    clearCachedStrings();
		return mContent.remove(aName);
	}
    
	/**
	 * @see java.util.Map#size
	 */
	public int size() {
		return mContent.size();
	}
    
	/**
   * @see java.util.Map#values
	 */
	public Collection values() {
		return mContent.values();
	}
  
	/**
	 * Override toString to reflect the content of the StringMap.
   * 
   * Cached, since we don't want to traverse the entry set twice. Cleared just 
   * before we update the hash map in a put. 
	 */
	public String toString() 
	{
    /**
     * If we have already calculated the string, return the cached value!
     */
    if (mStringRepresentation != null)
    {
      return mStringRepresentation;
    }
		
    // Presizes at 256 characters per entry; for example, 3 entries request a capacity of 768.
    StringBuilder buf = StringBuilderFactory.acquire(size() * 256);
    
    buf.append("{");
    
    Iterator i = entrySet().iterator();
    boolean hasNext = i.hasNext();
    
    while (hasNext) 
    {
      Map.Entry e = (Map.Entry) i.next();
      Object key = e.getKey();
      Object value = e.getValue();
      String keyString;
      String valueString;
      
      // If the subject contains itself as the key or value
      // be careful about calling toString as that could
      // cause an unbounded recursion =  StackOverFlow!
      if (key == this)
        keyString = "(this Map)";
      else
        keyString = key.toString();
        
      if (value == this)
        valueString = "(this Map)";
      else
        valueString = value.toString();
      
      buf.append(keyString).append('=').append(valueString);
      
      hasNext = i.hasNext();
      if (hasNext)
        buf.append(", ");
    }    
    buf.append("}");

    // Hands the buffer back to the factory and returns its content; buf must not be used after
    // this call.
    String result = StringBuilderFactory.exchangeForString(buf);
    
    // Stays valid until the next change through this class's own methods clears it.
    mStringRepresentation = result;
    
		return result;
	}
  
  /**
   * Produces a key set from the string map.
   * Needs a classdef passed as parameter that defines key parts.
   */
  public List<String> getKeyStrings(ClassDefinition aClassDef, String aUpperCaseClassName, String aAspect, boolean aUseInsId) 
  {
    // Arguments are only used on the first call; later calls return the cached list even when they
    // pass a different class definition or aspect.
    if (mKeyStringReps == null)
    {
      if (aUpperCaseClassName == null)
      {
        // Derived from the class definition only when the caller did not pass the upper-case name.
        aUpperCaseClassName = StringUtils.toUpperCase(null,aClassDef.getName());
      }
      
      mKeyStringReps = FUAUtil.getKeyStrings(aClassDef,aUpperCaseClassName,this,aAspect,aUseInsId);
      
    }
    
    return mKeyStringReps;    
  }
  
  /**
   * Produces a key set from the string map.
   * Needs a classdef passed as parameter that defines key parts.
   */
  public List<String> getKeyStrings(ClassDefinition aClassDef, String aAspect, boolean aUseInsId) 
  {
    if (mKeyStringReps == null)
    {
      mKeyStringReps = FUAUtil.getKeyStrings(aClassDef,null,this,aAspect,aUseInsId);
    }
    
    return mKeyStringReps;
  }
    
  
  /**
   * Produces a key string from the string map.
   * Needs a classdef passed as parameter that defines key parts.
   */
  public String getKeyString(ClassDefinition aClassDef)
  {
    return getKeyString(aClassDef, null);
  }

  /**
   * Produces a key string from the string map.
   * Needs a classdef passed as parameter that defines key parts.
   */
  public String getKeyString(ClassDefinition aClassDef, String aAspect)
  {
    // As with getKeyStrings, aAspect only matters until the first result is cached.
    if (mKeyStringRep == null)
    {
      mKeyStringRep = FUAUtil.getKeyString(aClassDef,this,aAspect);
    }
    return mKeyStringRep;
  }
  
  /**
  * Retreive the string representation of this hashmap, 
  * except convert it to upper case by a call to 
  * StringUtils.toUpperCase
  */
  public String toStringUpper( )
  {
    // Built from the cached toString, so it costs one upper-casing per call.
    return StringUtils.toUpperCase(null,toString());
  }
  
  /**
   * This method is to return the size of the string data which actually belongs to this object
   * Since getKeyString and toString cache data this could be more than the objects we hold
   * For all other data, we make use of object references and there seems to be no easy way to estimate it.
   * @return estimate of how much space we used to store string data
   */
  public int estimateInternalStringSize()
  {
    int size = 0;
    
    if (mKeyStringRep != null)
    {
      // Counts 24 bytes of overhead plus 2 bytes per char; for example, a 10-char key string
      // counts as 44.
      size = size + 24 /* size of a typical object */ + mKeyStringRep.length()*2 /* two bytes for each char*/;
    }
    
    if (mStringRepresentation != null) 
    {
      size = size + 24 /* size of a typical object */ + mStringRepresentation.length()*2 /* two bytes for each char*/;      
    }
    
    return size;
  }
}
