/*
 * Computes a CRC-32 checksum of a string's bytes and returns it as lowercase hexadecimal.
 */
package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.zip.CRC32;

public class GenerateUniqueHash
{
   private static final String VERSION = ModuleVersion.register("$Id:$");
   private static final LogHelper oLog = new LogHelper(GenerateUniqueHash.class);

   public static String getHash(String oInput)
   {
      CRC32 crc32 = new CRC32();
      byte[] buff = oInput.getBytes();
      crc32.update(buff,0,buff.length);
      // Leading zeros are dropped: a checksum of 0x0000ABCD prints as abcd.
      return Long.toHexString(crc32.getValue());
   }
}
