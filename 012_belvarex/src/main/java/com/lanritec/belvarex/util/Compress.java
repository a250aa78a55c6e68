/*
 * Deflates byte arrays into a tagged format and inflates them back. deflate puts a four-byte
 * signature in front of the zlib stream. When the compatibility/deflatemethodv4 setting is true,
 * which is its default, it uses the '7' signature followed by the uncompressed length; otherwise
 * it writes the '6' signature alone. inflate chooses the decoder from the fourth byte, and
 * isCompressed checks the same signature bytes. Both directions can report byte counts: deflate to
 * a PALCount, inflate to the database input counters.
 */
package com.lanritec.belvarex.util;

/** The compression subsystem.  Facilities are provided to deflate
    (compress) and inflate (uncompress) arbitrary byte arrays. */
public class Compress {
   public final static String COPYRIGHT = "Copyright (c) 2003  Acme Software";
   public final static String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: Compress.java,v 1.14 2006/04/26 21:10:17 jdoe Exp $");
  /**
   * The logger's Class object is cached in compressClass on first use; classForName turns a
   * ClassNotFoundException into a NoClassDefFoundError.
   */
  static private final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(Compress.compressClass == null ? (Compress.compressClass = classForName("com.lanritec.belvarex.util.Compress")) : Compress.compressClass );
   static private int type = java.util.zip.Deflater.BEST_SPEED;
   /**
    * Chunk size for V6 inflation; a chunk shorter than this ends the read loop.
    */
   static final private int INF_BUFFER_LEN = 32768;
   static final private byte [] sig6 = { 'Z', 'l', 'B', '6' };
   static final private byte [] sig7 = { 'Z', 'l', 'B', '7' };
   /**
    * Read once when the class loads, so it fixes the output format of every deflate call made
    * through this class.
    */
   static final private boolean methodV4 = com.lanritec.belvarex.config.Settings.getAsBoolean("compatibility/deflatemethodv4", true);
  static
  {
    if (! methodV4)
    {
      oLog.infoForced("Deflate method is NOT V4." );
    } else {
      oLog.info("Deflate method is V4." );
    }
  }
   /** Deflates the supplied byte array.
       Returns a new array with the same contents in its deflated (compressed) format. */
   public static byte[] deflate (byte[] in,  com.lanritec.belvarex.engine.pal.PALCount aCountStat ) {
      try {
         // A capacity of in.length plus 8 leaves room for the largest header, the signature plus
         // the 4-byte length, ahead of the compressed data.
         java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream( in.length + 8 );
        // V4 format writes the signature followed by the uncompressed length; inflate supports both formats.
        if (methodV4)
        {
            baos.write( sig7 );
            baos.write( com.lanritec.belvarex.pub.util.JavaUtils.int2ByteArray( in.length ));
        } else {
            baos.write( sig6 );
        }

         java.util.zip.Deflater deflater = new java.util.zip.Deflater( type );
         java.util.zip.DeflaterOutputStream dos = new java.util.zip.DeflaterOutputStream( baos, deflater );
         dos.write( in );
         // finish must run before toByteArray so the deflater's last buffered bytes reach baos;
         // without it the returned stream would be cut short.
         dos.finish();
         byte[] rval = baos.toByteArray();
         if ( aCountStat != null ) {
            // Counts the uncompressed input length, not the size of the compressed result.
            aCountStat.add( in.length );
         }
         dos.close();
         deflater.end();
         return rval;
      } catch (java.io.IOException ioe) {
         throw new com.lanritec.belvarex.pub.PRRuntimeException("", ioe);
      }
   }

   public static byte[] inflate (byte[] in, boolean aIncrementCounters, com.lanritec.belvarex.engine.context.PRThreadImpl aThread)   {
      // Only the fourth byte is examined, and input shorter than four bytes throws
      // ArrayIndexOutOfBoundsException; isCompressed performs the fuller signature check.
      if ( in[3] == sig6[3] ) { // Version 6 supported
         return inflateV6( in, aIncrementCounters, aThread );
      } else if ( in[3] == sig7[3] ) {
         return inflateV7( in, aIncrementCounters, aThread );
      } else {
         throw new IllegalArgumentException("Input byte array is not recognized as a supported version.");
      }
   }

   private static byte[] inflateV6 (byte[] in, boolean aIncrementCounters, com.lanritec.belvarex.engine.context.PRThreadImpl aThread)   {
      try {
         java.util.zip.Inflater inflater = new java.util.zip.Inflater();
         // Skips the 4-byte signature; V6 stores no length, so the output size is found by
         // reading.
         inflater.setInput( in, 4, in.length-4 );
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream( INF_BUFFER_LEN );
        byte[] out = com.lanritec.belvarex.priv.factory.ByteArrayFactory.acquire( INF_BUFFER_LEN );

         int totalSize = 0;
         int size = inflater.inflate( out );
         totalSize += size;
         baos.write( out, 0, size );
         // Reading continues while each chunk fills the whole buffer. For example, 70000 inflated
         // bytes come out as 32768, 32768 and 4464, and the short third chunk ends the loop.
         while ( size == INF_BUFFER_LEN ) {
            size = inflater.inflate( out );
            totalSize += size;
            baos.write( out, 0, size );
         }
         if ( aIncrementCounters ) {
           com.lanritec.belvarex.engine.database.DatabaseImpl.incrementInputByteCounters( totalSize, aThread );
         }
         // Returns the pooled buffer to ByteArrayFactory once every chunk has been copied into
         // baos.
         com.lanritec.belvarex.priv.factory.ByteArrayFactory.release( out );

         byte[] rval = baos.toByteArray();
         inflater.end();
         return rval;
      } catch ( java.util.zip.DataFormatException dfe ) {
         throw new com.lanritec.belvarex.pub.PRRuntimeException( "", dfe );
      }
   }

   private static byte[] inflateV7 (byte[] in, boolean aIncrementCounters, com.lanritec.belvarex.engine.context.PRThreadImpl aThread)   {
      try {
         java.util.zip.Inflater inflater = new java.util.zip.Inflater();
         // The V7 header is the signature plus the 4-byte uncompressed length, so the zlib stream
         // begins at offset 8.
         inflater.setInput( in, 8, in.length-8 );
         // The output is sized exactly from the stored length, so a single inflate call is
         // expected to fill it.
         byte[] out = new byte[com.lanritec.belvarex.pub.util.JavaUtils.byteArray2Int( in, 4 )];
         int size = inflater.inflate( out );
         if ( aIncrementCounters ) {
           com.lanritec.belvarex.engine.database.DatabaseImpl.incrementInputByteCounters( size, aThread );
         }
         // If the stream has not ended once the stored length is filled, the header and data
         // disagree, and this is raised as a RuntimeException after the counters were already
         // updated.
         if (inflater.finished()==false)
         {
            throw new java.lang.RuntimeException("Inflater unexpectedly not finished?");
         }
         inflater.end();
         return out;
      } catch ( java.util.zip.DataFormatException dfe ) {
         throw new com.lanritec.belvarex.pub.PRRuntimeException( "", dfe );
      }
   }

   /** Returns true if the given byte array is in deflated format.  See {@link #deflate(byte[], com.lanritec.belvarex.engine.pal.PALCount)}. */
   static public boolean isCompressed(byte[] in) {
     if (in[0] != sig6[0]) return false;
     if (in[1] != sig6[1]) return false;
     if (in[2] != sig6[2]) return false;
     // The first three bytes must match the shared prefix, and the fourth may be either version.
     if (in[3] != sig6[3] && in[3] != sig7[3]) return false;
     return true;
  }
  static Class compressClass;
  static Class classForName(String name)
    {
    try
    {
      return Class.forName(name);
    }
    catch (java.lang.ClassNotFoundException e)
    {
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
    }

}
