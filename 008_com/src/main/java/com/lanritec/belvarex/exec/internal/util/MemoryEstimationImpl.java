package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.external.util.MemoryEstimation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Singleton that estimates the memory footprint of strings, collections and other objects.
 */
public class MemoryEstimationImpl implements MemoryEstimation {

    private static final String VERSION = ModuleVersion.register("$Id: MemoryEstimationImpl.java 128896 2015-03-20 18:36:03Z JordanWells $");

    private static final LogHelper oLog = new LogHelper(MemoryEstimationImpl.class);

    private MemoryEstimationImpl() {}

    private final static MemoryEstimation gInstance = new MemoryEstimationImpl();

    /**
     * For maintaining Singleton pattern.
     * 
     * @return the Instance
     */
    public final static MemoryEstimation getInstance() {
        return gInstance;
    }


    /**
     * Estimates the footprint of a given string.
     * 
     * @param aValue string
     * 
     * @return estimated in byte
     */
    @Override
    public final int estimateString(String aValue, boolean aCheckStringPool) {
        // Shortcut that always counts one reference on top of the string itself.
        return estimateString(aValue, aCheckStringPool, true); // by default include the reference overhead
    }


    /**
     * Estimates the footprint of a given string.
     * 
     * @param aValue string
     * @param aCheckStringPool indicates whether to check if &quot;aValue&quot; is in the string pool
     * @param aIncludeReferenceOverhead indicates whether to include the overhead associated 
     *        with needing a reference to the string (ie. one pointer)
     * 
     * @return estimated in byte
     */
    @Override
    public final int estimateString(String aValue, boolean aCheckStringPool, boolean aIncludeReferenceOverhead) {
        if (aValue == null) return 0;
        // A string object has
        // * A pointer to a character array
        // * A value that represents the hash of the string
        // * A count of characters in the string
        final int len = aValue.length();
        // One reference is 4 bytes when it is included, otherwise 0.
        int refOverhead = aIncludeReferenceOverhead ? getSizeOfReference() : 0;

        // Strings checked against the string pool are counted by the overhead
        // needed to reference them only, since the characters are accounted for elsewhere
        if (aCheckStringPool) {
            // A string that is the same object as its pooled instance costs only refOverhead.
            if (System.identityHashCode(aValue) == System.identityHashCode(aValue.intern())) {
                return refOverhead;
            }
            return(getGenericObjectOverhead() + (getSizeOfChar() * len));
        }

        // no check against the string pool, so directly return an estimate based on the number of 
        // characters in the string; the empty string is handled differently
        if (aValue != null) {
            // Without the pool check, a non-empty string costs 24 plus 2 per char, e.g. "abc" is
            // 30; the empty string is a flat 40. The reference overhead is not added here.
            return len > 0 ? (getGenericObjectOverhead() + (getSizeOfChar() * len)) : 40;
        }
        else {
            return refOverhead;
        }
    }


    /**
     * Estimates the footprint of a list of strings. The list is
     * expected to contain Strings and/or Arrays of Strings.
     * 
     * @param aList String[]
     * @return size in bytes
     */
    @Override
    public final int estimateListOfStrings(List aList) {
        // Starts at 40 for the list itself. Strings are counted without a pool check or a
        // reference, and any element that is neither a String nor a String[] adds nothing.
        int totalSize = getArrayListOverhead();
        Iterator i = aList.iterator();
        while (i.hasNext()){
            Object obj = i.next();
            if (obj instanceof String){
                totalSize += estimateString((String) obj, false, false);
            }
            else if (obj instanceof String[]){
                String[] strObj = (String[]) (String[]) obj;
                for (int idx=0; idx<strObj.length; idx++) {
                    totalSize += estimateString(strObj[idx], false, false); 
                }
            }
        }
        return totalSize;
    }


    /**
     * Estimates the footprint of an array of strings.
     * 
     * @param aArrayOfStrings strings that we want to estimate
     * @param aCheckStringPool indicates whether to check if an individual string in
     *        the input array is in the string pool
     * @param aIncludeReferenceOverhead indicates whether to include the overhead
     *        associated with referencing an individual string in the array
     *        (ie. one pointer per string)
     * 
     * @return size in bytes of the array of strings
     */
    @Override
    public final int estimateArrayOfStrings(String[] aArrayOfStrings, boolean aCheckStringPool, boolean aIncludeReferenceOverhead)
    {
        int totalSize = 0;
        if (aArrayOfStrings != null) 
        {
            for(int idx = 0; idx < aArrayOfStrings.length; idx++) 
            {
                totalSize += estimateString(aArrayOfStrings[idx], aCheckStringPool, aIncludeReferenceOverhead);
            }
        }
    
        return(totalSize);
    }


    /**
     * Estimates the footprint of an array of booleans.
     * 
     * @param aArrayOfBooleans boolean[]
     * @return size in bytes of the array of booleans
     */
    @Override
    public final int estimateArrayOfBooleans(boolean[] aArrayOfBooleans)
    {
        if (aArrayOfBooleans != null) 
        {
            return(aArrayOfBooleans.length * getSizeOfBoolean());
        }

        return(0);
    }


    /**
     * Estimates the footprint of an array of ints.
     * 
     * @param aArrayOfInts int[]
     * @return size in bytes of the array of ints
     */
    @Override
    public final int estimateArrayOfInts(int[] aArrayOfInts)
    {
        if (aArrayOfInts != null) 
        {
            return(aArrayOfInts.length * getSizeOfInt());
        }

        return(0);
    }


    /**
     * Estimates the footprint of a PropertyReference.
     * 
     * @param aPropRef PropertyReference - the PropertyReference to estimate
     * @return the estimated size in bytes
     */
    @Override
    public final int estimatePropertyReference(PropertyReference.I aPropRef) {
        // Pooled references and references with an empty last property add nothing, since they are
        // shared or trivial.
        if (aPropRef == null || PropertyReferencePool.containsReference(aPropRef) || aPropRef.getLastProperty().length() == 0) {
            return 0;
        }
        
        return aPropRef.estimateSize();
    }


    //--- size of data types in bytes

    @Override
    public final int getArrayListOverhead() { return 40; }

    @Override
    public final int getArrayListEntryOverhead() { return 4; } // nope, not really "overhead", just the cost of an extra pointer

    /**
     * The entry cost is 32 plus 120, so 152 bytes.
     */
    @Override
    public final int getLinkedListEntryOverhead() { return getHashMapEntryOverhead() + 120; }

    @Override
    public final int getHashSetOverhead() { return 72; }
    
    @Override
    public final int getHashSetEntryOverhead() { return 40; }
    
    @Override
    public final int getHashMapOverhead() { return 56; }

    @Override
    public final int getSizeOfBoolean() { return 1; }

    @Override
    public final int getSizeOfChar() { return 2; }  // be aware of Unicode

    @Override
    public final int getSizeOfShort() { return 2; }

    @Override
    public final int getSizeOfInt() { return 4; }

    @Override
    public final int getSizeOfLong() { return 8; }

    @Override
    public final int getSizeOfFloat() { return 8; }

    @Override
    public final int getSizeOfReference() { return 4; }
    
    /*
     * Size estimation of an instantiated class object field may vary slightly depending on
     * the architecture.
     */
    @Override
    public final int getSizeOfField() {        
        return 6; 
    }

    @Override
    public final int getSizeOfDouble() { return 8; }

    @Override
    public final int getGenericObjectOverhead() {
        return 24;
    }

    @Override
    public final int getHashMapEntryOverhead() {
        return 32;
    }
    
    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.external.util.MemoryEstimation#estimateJavaObjectSize(java.lang.Object)
     *
     * Provides an estimation of the memory footprint of a java object. If an object is serializable, 
     * the method will estimate the memory size based on the binary representation of the object. 
     * For objects which are not serializable, only the base size of the object is returned.
     * 
     * Note! Since some of the members of the objects that may be defined within the object itself could also be objects (ie Map, List, Set),
     * this method should only be considered to provide a very  vague estimation of the memory footprint of the specified object.
     */
    @Override
    public final int estimateJavaObjectSize(Object o){
        
        // set the base object size
        int totalSize = getGenericObjectOverhead(); 
        boolean isSerializable = false;
 
        if(o != null){
            
            // Check if the object is serializable    
            Class[] interfaces = o.getClass().getInterfaces();
            for(int i=0;i< interfaces.length;i++){
                if(interfaces[i] != null){
                    if (interfaces[i].getName().equals("java.io.Serializable")) {
                        isSerializable = true;            
                        break;
                    }
                }
            }
            
            if (isSerializable) {
            // get the memory (byte) size of the serialized object representation
                try{
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    ObjectOutputStream out = new ObjectOutputStream(bos);
                    out.writeObject(o);
                    out.close();
                    // Adds twice the length of the serialized bytes decoded as a string, so the
                    // result follows the serialized form, not the heap layout.
                    totalSize = totalSize + (bos.toString().length() * 2);
                    bos = null;
                }catch(IOException e){/* If object is not serializable simply return total size */}
            }
            
        }
    
        return totalSize;
    }
    

    /**
     * Increments an entry within a Map (for metadata). If an entry does not yet exist, a value 
     * of aIncrement will be used to create a new entry, otherwise [existing value] + aIncrement
     * will be used to update the existing entry.
     * 
     * @param aMetaData Map
     * @param aKey the entry we wish to create/update
     * @param aIncrement the amount to increment
     * 
     */
    @Override
    public void incrementMapValue(Map aMetaData, String aKey, int aIncrement)
    {
        if (aMetaData == null) return; // nothing to do
        // Values are stored as decimal strings. A missing or empty value counts as 0, and a
        // non-numeric value throws NumberFormatException.
        String curValue = aMetaData.containsKey(aKey) ? (String) aMetaData.get(aKey) : "0";
        curValue = (curValue.length() == 0) ? "0" : curValue;
        int val = Integer.parseInt(curValue);
        // The sum is plain int arithmetic and wraps on overflow.
        val += aIncrement;
        aMetaData.put(aKey, Integer.toString(val));
    }
    

    /**
     * Estimates the size of a HashStringMap, including its internal strings, keys and values.
     * 
     * @param aMap HashStringMap
     * @return int size of the hash map
     */
    @Override
    public int estimateHashStringMap(HashStringMap aMap) {
        if (aMap == null) return 0;
        int size = 0;
        
        // account for the base map structure
        size += aMap.estimateInternalStringSize();
        size += getHashMapOverhead();
        if (aMap.size() > 0) {
            Iterator iter = aMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                // With the pool check a pooled key or value counts as a reference only, and because
                // the reference flag is false it adds 0 bytes.
                size += estimateString((String)entry.getKey(), true, false);
                size += estimateString((String)entry.getValue(), true, false);
            }
        }
        return size;
    }
    

    /**
     * Estimates the size of a Java HashMap that only contains Strings in its keys and values,
     * including its entries, keys and values.
     * 
     * @param aMap HashMap
     * @return int size of the hash map
     */
    @Override
    public int estimateHashMapContainingOnlyStrings(HashMap aMap) {
        if (aMap == null) return 0;
        
        int size = 0;
        // account for the base map structure
        size += getHashMapOverhead();
        if (aMap.size() > 0) {
            Iterator iter = aMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                // Each entry costs 32 bytes. Pooled keys and values add 0 because of the pool check
                // with no reference, so the total is 56 plus 32 per entry and the unpooled strings.
                size += getHashMapEntryOverhead();
                size += estimateString((String)entry.getKey(), true, false); 
                size += estimateString((String)entry.getValue(), true, false);
            }
        }
        return size;
    }
}
