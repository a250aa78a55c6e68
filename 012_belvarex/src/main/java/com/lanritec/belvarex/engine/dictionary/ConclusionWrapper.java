/*
 * Keeps a Conclusion only as a byte array. setConclusion serializes it through
 * StorageStreamCommon, getConclusion builds a new object from those bytes on each call, and reset
 * drops the bytes. The wrapper's own Java serialization writes and reads just that array, so the
 * Conclusion's classes are needed only when getConclusion runs.
 */
package com.lanritec.belvarex.engine.dictionary;

import com.lanritec.belvarex.engine.clipboard.StorageStreamCommon;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Holds a {@link Conclusion} in serialized form.
 * 
 */
public class ConclusionWrapper implements Serializable
{
    public static final String COPYRIGHT = "Copyright (c) 2006  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register(
        "$Id: ConclusionWrapper.java,v 1.8 2006/04/26 21:10:51 akim Exp $");

    private static final LogHelper oLog = new LogHelper(ConclusionWrapper.class);

    private final static long serialVersionUID = 3208573459863846163L;
    
    private byte[] mSerializedConclusion;
    
    
    /**
     * On an IOException the error is logged with the conclusion's class name and rethrown
     * unchecked, and the previously held bytes are left unchanged.
     */
    void setConclusion(Conclusion aConclusion)
    {
        try {
            mSerializedConclusion = StorageStreamCommon.javaObjectToByteArray(aConclusion);
        } catch (IOException e) {
            String className = aConclusion.getClass().getName();
            String message = "IOException caught during serialization of conclusion of class " + className + ".  Message: " + e.getMessage();
            oLog.error(message, e);
            throw new PRRuntimeException(message);
        }
    }
    
    
    /**
     * Requires setConclusion to have run since the last reset, so the array is non-null. Each call
     * returns a separate copy. InvalidClassException and ClassNotFoundException are logged and
     * give null; other IOExceptions propagate to the caller.
     */
    Conclusion getConclusion()
        throws IOException
    {
        InputStream inputStream = new ByteArrayInputStream(mSerializedConclusion);
        ObjectInputStream objectStream;
        Conclusion conclusion = null;
        
        try {
            objectStream = new ObjectInputStream(inputStream);
            conclusion = (Conclusion)objectStream.readObject();
        } catch (InvalidClassException ex) {
            oLog.error("caught InvalidClassException when deserializing conclusion: " + ex.getMessage());
        } catch (ClassNotFoundException ex) {
            oLog.error("caught exception ClassNotFound when deserializing conclusion: " + ex.getMessage());
        }
        
        return conclusion;
    }
    
    
    /* Clears the serialized conclusion */
    void reset()
    {
        mSerializedConclusion = null;
    }
    
    
    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        // Only the byte array is written, and readObject reads it back as a single object in the
        // same form.
        out.writeObject(mSerializedConclusion);
    }
    
    
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        mSerializedConclusion = (byte[])in.readObject();
    }
    
}
