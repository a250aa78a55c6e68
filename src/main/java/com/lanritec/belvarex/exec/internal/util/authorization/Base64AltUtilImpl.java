/*
 * Offers byte-array and stream entry points for the Base64 variant, wrapping streams in
 * Base64AltInputStream and Base64AltOutputStream. One shared instance is created lazily.
 * Acceptance of the legacy padding character is switched on when the engine runs multi-tenant.
 */
package com.lanritec.belvarex.exec.internal.util.authorization;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.Base64AltUtil;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

@Deprecated
public class Base64AltUtilImpl
  implements Base64AltUtil
{
    private static final String VERSION = ModuleVersion.register("$Id: Base64AltUtilImpl.java 0 2019-10-10 14:59:03Z - $");



    private boolean supportLegacyPaddingChar;

    private static Base64AltUtil gInstance;


     @VisibleForTesting
     protected Base64AltUtilImpl(boolean isMT)
     {
         this.supportLegacyPaddingChar = isMT;
     }

    public final static Base64AltUtil getInstance()
     {
         // The multi-tenant flag is read only when the instance is first created; later changes to
         // it do not affect the cached instance.
         if (gInstance == null)
         {
             gInstance = new Base64AltUtilImpl(PREngineProvider.getData().isMultiTenantEnvironment());
         }
         return Base64AltUtilImpl.gInstance;
     }


    public byte[] decode(byte[] aInByteArray)
    {
      try
      {
        ByteArrayInputStream bais = new ByteArrayInputStream(aInByteArray);
        InputStream is = decode(bais);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int b;
        while ((b = is.read()) != -1)
          baos.write(b);
        is.close();
        baos.flush();
        return baos.toByteArray();
      }
      catch (Exception e)
      {
      }
      // Reached when decoding throws, for example on a final group of one to three symbols, so
      // callers get null instead of an exception; empty input gives an empty array.
      return null;
    }


    public InputStream decode(InputStream is)
    {
      return new Base64AltInputStream(is, supportLegacyPaddingChar);
    }


    public byte[] encodeURLSafe(byte[] aInByteArray)
    {
      // Produces exactly the same bytes as encode.
      return encode(aInByteArray);
    }


    public byte[] encode(byte[] aInByteArray)
    {
      try
      {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OutputStream bos = new BufferedOutputStream(baos);
        OutputStream encodedStream = encode(bos);
        encodedStream.write(aInByteArray);
        // The encoder must be flushed first so it emits the padded final group, and the buffered
        // stream second so that group reaches baos before toByteArray.
        encodedStream.flush();
        bos.flush();
        return baos.toByteArray();
      }
      catch (Exception e)
      {
      }
      return null;
    }


    public OutputStream encode(OutputStream os)
    {
      return new Base64AltOutputStream(os);
    }

}
