/*
 * Static helpers for storage streams: converting a Java object to bytes, checking a byte array's
 * stream version and whether it is a new-generation page, and reading per-version read counters.
 * Each method forwards to one StaticI implementation fetched during class initialization.
 */
package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;

import java.io.IOException;

public class StorageStreamCommon
{
	
	private static final String VERSION = ModuleVersion.register("$Id: StorageStreamCommon.java 137702 2015-05-27 08:37:57Z DevUserC $");
	
	public static final String REDUX_RUNTIMETREE_MARKER = "pzReduxMarker";
	
	/**
	 * Two serialization versions for reference properties; the default below selects Two.
	 */
	public static enum RefPropSerializationVersions {One, Two};

    public static final RefPropSerializationVersions DEFAULT_REF_PROP_SERIALIZATION_VERSION = RefPropSerializationVersions.Two;

	/**
	 * Resolved once when the class initializes; every static method here depends on it.
	 */
	private static StaticI si = PREngineProvider.getData().getStorageStreamCommonStaticCaller();

	public static byte[] javaObjectToByteArray(Object aJavaObject) throws IOException
	{
		return si.javaObjectToByteArray(aJavaObject);
	}

    // methods for obtaining usage counts for each of the stream versions
    public static int getV7StreamsReadCount()
    {
        // Each counter getter asks the implementation on every call; no value is cached here.
        return si.getV7StreamsReadCount();
    }
    public static int getV6StreamsReadCount()
    {
        return si.getV6StreamsReadCount();
    }
    public static int getV5StreamsReadCount()
    {
        return si.getV5StreamsReadCount();
    }
    public static int getV4StreamsReadCount()
    {
        return si.getV4StreamsReadCount();
    }

	/**
	 * Callers must handle both a boolean result and a thrown InvalidStreamError.
	 */
	public static boolean isValidStreamVersion(byte[] aBytes)
		throws InvalidStreamError
	{
		return si.isValidStreamVersion(aBytes);
	}

	public static boolean isNewGenPage(byte[] aBytes) throws InvalidStreamError {
		return si.isNewGenPage(aBytes);
	}
	
    public static interface StaticI {
    	byte[] javaObjectToByteArray(Object aJavaObject) throws IOException;
    	int getV7StreamsReadCount();
    	int getV6StreamsReadCount();
    	int getV5StreamsReadCount();
    	int getV4StreamsReadCount();
    	boolean isValidStreamVersion(byte[] aBytes) throws InvalidStreamError;
    	public boolean isNewGenPage(byte[] aBytes) throws InvalidStreamError;
    }
}
