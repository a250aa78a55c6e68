package com.lanritec.belvarex.pub.security;

import java.io.ObjectInputStream;

/**
 * Applies a deserialization filter to an object input stream, so the class descriptors
 * and limits of the submitted data stream are checked before instances are created.
 */
public interface IPegaDeserializationFilter {
    public static final String COPYRIGHT = "Copyright (c) 2018  Example Vendor";
    public static final String VERSION = "$Id: IPegaDeserializationFilter.java 0 " + "2019-10-10 14:59:56Z" + " - $";

    /**
     * The max arguments limit stream bytes, object references, array length and graph depth;
     * acceptedClasses lists the classes allowed to deserialize.
     */
    public void setStreamFilter(ObjectInputStream stream, Class clazz, boolean skipFilterCriticals, long maxBytes,
            long maxRefs, long maxArrayLength, long maxDepth, Class... acceptedClasses);
}
