package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;

/**
 *  This class is just a place for polymorphic utility functions that are frequently missing.
 **/
public class JavaUtils
{

  /**
   * Registers this class's version string with ModuleVersion once, when the class is initialized.
   */
  static private final String VERSION = ModuleVersion.register ("$Id: JavaUtils.java 14515 2011-09-23 15:35:56Z AlexMorgan $");

  /**
   *  Get location of a class.
   *  @param aClassName Fully qualified classname
   *  @return The location of the passed class name, or null if the class could not be found. 
   */
  static public String getClassLocation(String aClassName)
  {
    // First convert name to resource name:
    if (aClassName == null)
    {
      return null;
    }

    URL urlFound = null;
    // Builds the classloader resource path from the class name, e.g. "a.b.C" becomes
    // "a/b/C.class".
    String sClassResName = aClassName.replace('.','/').concat(".class");

    Class cReference = null;

    try
    {
    // Class.forName(String) also initializes the class if it was not yet initialized, so its
    // static initializers may run here.
    cReference = Class.forName(aClassName) ;
    }
    catch (ClassNotFoundException cnfEx)
    {
      return null;
    }

    // The class's declaring location contains this information.
    ProtectionDomain pdLookup = cReference.getProtectionDomain();
    // The code source location is preferred because it names the jar or directory the class was
    // loaded from. The resource lookup below is only the fallback.
    if (pdLookup != null)
    {
      CodeSource csLookup = pdLookup.getCodeSource();
      if (csLookup != null)
      {
        urlFound = csLookup.getLocation();
      }

      if (urlFound != null)
      {
        return urlFound.toString();
      }
    }

    // If not, it should be in the classpath

    ClassLoader clForClass = cReference.getClassLoader();

    // A null loader means the bootstrap loader, so the system resource lookup is used instead.
    if (clForClass == null)
    {
      // Must be a system class.
      urlFound = ClassLoader.getSystemResource(sClassResName);
    }
    else
    {
      // Look for it in classloader's classpath:
      urlFound = clForClass.getResource(sClassResName);
    }

    if (urlFound != null)
    {
      return urlFound.toString();
    }

    return null;
  }

  /**
   * Convert integer to 4-byte big-endian byte-array
   */
  public static byte[] int2ByteArray(int in) 
  {
    byte[] out = new byte[4];
    // Each byte is masked before the unsigned shift, so only that byte survives. For example,
    // 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
    out[0] = (byte)((in & 0xFF000000) >>> 24);
    out[1] = (byte)((in & 0x00FF0000) >>> 16);
    out[2] = (byte)((in & 0x0000FF00) >>> 8 );
    out[3] = (byte)(in & 0x000000FF);
    return out;
  }

  /**
   * Convert 4 or more byte array to integer assuming big-endian byte array
   */
  public static int byteArray2Int(byte in[]) 
  {
    if (in.length < 4) 
    {
      throw new IllegalArgumentException("Input must be at least 4 bytes.");
    }
    // Masking with 0xFF stops negative bytes from sign-extending. Bytes after index 3 are ignored.
    int out = ((in[0] & 0xFF) << 24) + ((in[1] & 0xFF) << 16) + ((in[2] & 0xFF) << 8) + (in[3] & 0xFF);
    return out;
  }

  /**
   * Convert 4 bytes (big-endian) starting from offset in "in" byte-array to integer
   */
  public static int byteArray2Int(byte in[], int offset) 
  {
    if ((in.length - offset) < 4) 
    {
      throw new IllegalArgumentException("Input must be at least 4 bytes.");
    }
    // Only the four bytes starting at offset are read; the rest of the array is ignored.
    int out = ((in[offset] & 0xFF) << 24) + ((in[offset+1] & 0xFF) << 16) + 
              ((in[offset+2] & 0xFF) << 8) + (in[offset+3] & 0xFF);
    return out;
  }


  
}
