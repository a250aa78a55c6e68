package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;

/**
 * Utility methods for interacting with a JVM.
 * 
 */
public class JavaUtils {

	/**
	 * Copyright notice included in object code.
	 */
	public final static String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

	/**
	 * Used to identify source version when string included in object code.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: JavaUtils.java 0 2019-10-10 14:59:57Z - $");

	/**
	 * Get the physical location of a class.
   * 
	 * @param aClassName
	 *            the class name in Java format
	 * @return the "URL" of the archive that holds the class file. returns
	 *         <code>null</code> if unable to find the location.
	 */
	public static String getClassLocation(String aClassName) {
		// A null name returns null without any lookup.
		if (aClassName == null)
			return null;

		URL urlFound = null;
		String sClassResName;
		Class cReference = null;
		// For example, "a.b.C" becomes "a/b/C.class", the resource path used as the fallback.
		sClassResName = aClassName.replace('.', '/').concat(".class");

		try {
			// Class.forName loads the class, and initializes it, using the caller's class loader.
			cReference = Class.forName(aClassName);
		} catch (ClassNotFoundException cnfEx) {
			return null;
		}

		ProtectionDomain pdLookup = cReference.getProtectionDomain();

		if (pdLookup != null) {
			CodeSource csLookup = pdLookup.getCodeSource();
			if (csLookup != null) {
        urlFound = csLookup.getLocation();
      }
			if (urlFound != null)
				return urlFound.toString();
		}

		// fall back to looking up the class file as a resource
		ClassLoader clForClass = cReference.getClassLoader();

		// A null loader means the bootstrap loader, so the system resource lookup is used instead.
		if (clForClass == null) {
			urlFound = ClassLoader.getSystemResource(sClassResName);
		} else {
			urlFound = clForClass.getResource(sClassResName);
		}

		if (urlFound != null)
			return urlFound.toString();

		return null;
	}
	
	/**
	 * Converts an Integer to a byte array and sets result.
	 * @param in The input integer
	 * @return out The output byte array
	 */
	public static byte[] int2ByteArray(int in){
		byte[] out = new byte[4];
		// Big-endian order; for example, 0x01020304 gives {1, 2, 3, 4}.
		out[0] = (byte)((in & 0xFF000000) >>> 24);
		out[1] = (byte)((in & 0x00FF0000) >>> 16);
		out[2] = (byte)((in & 0x0000FF00) >>>  8);
		out[3] = (byte) (in & 0x000000FF); 
		return out;
	}

	/**
	 * Converts a byte array to an Integer.
	 * @param in The input byte array
	 * @return out The output integer
	 * @throws IllegalArgumentException
	 */
	public static int byteArray2Int(byte[] in){
		// Only the first 4 bytes are read; any extra bytes are ignored.
		if(in.length < 4) throw new IllegalArgumentException("Input must be at least 4 bytes.");
		// Masking with 0xFF stops sign extension of negative bytes before they are shifted.
		int out = (0xFF & in[0]) << 24 
				| (0xFF & in[1]) << 16 
				| (0xFF & in[2]) <<  8 
				| (0xFF & in[3]);
		return out;
	}
        
    /**
     * Converts a byte array to an Integer.
     * @param in The input byte array
     * @param offset The offset
     * @return out The output integer
     * @throws IllegalArgumentException
     */
    public static int byteArray2Int(byte[] in, int offset) {
        // Needs 4 bytes starting at offset. A negative offset passes this check but then fails on
        // the array access.
        if (in.length - offset < 4) throw new IllegalArgumentException("Input must be at least 4 bytes.");
        int out = (0xFF & in[offset]) << 24 | (0xFF & in[offset + 1]) << 16 | (0xFF & in[offset + 2]) << 8
        |(0xFF & in[offset + 3]);
        return out;
    }
}
