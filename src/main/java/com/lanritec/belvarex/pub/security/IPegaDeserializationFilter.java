package com.lanritec.belvarex.pub.security;

import java.io.ObjectInputStream;

/**
 * Common interface for specific deserialization filter implementation which adhere to this interface.
 */
public interface IPegaDeserializationFilter
{
    /**
     * The value is a keyword-expansion placeholder for the version-control system and carries no
     * runtime meaning.
     */
    public static final String VERSION = "$Id:$";

    /**
     * places the serialization filter on the ObjectInputStream
     * @param is - ObjectInputStream
     * @param baseClass - containing class which the method is called upon, used for class comparisons.
     * @param bSource - flag which determines whether it is a client or service process. JBoss requires this flag and the values are handled on the Jboss side
     * @param maxarray - maximum array length
     * @param maxdepth - maximum graph depth
     * @param maxrefs - maximum number of references
     * @param maxbytes - maximum number of bytes
     * @param allowed - vararg class names representing the package/class names that can be deserialized 
     */
    public void setStreamFilter(ObjectInputStream is, Class baseClass, boolean bSource, long maxarray, long maxdepth, long maxrefs, long maxbytes, Class... allowed);
}
