package com.lanritec.belvarex.exec.external.util.collections;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Maintains a StringMap.
 */
public interface ComplexStringMap extends StringMap
{

    /**
     * Registering the revision string at class load makes this interface's version known to the
     * module version registry.
     */
    String VERSION = ModuleVersion.register("$Id: ComplexStringMap.java 28680 2012-06-04 11:39:03Z AlexMorgan $");

/**
 * Put an entry into the collection.
 * @param key the key
 * @param value the value
 * @return the previous entry associated with the key. Could be null
 */
    @Override
    public Object put(Object key, Object value);


}
