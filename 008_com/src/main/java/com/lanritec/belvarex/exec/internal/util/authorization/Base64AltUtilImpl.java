/*
 * Offers base-64 style encoding and decoding for byte arrays and streams by wrapping data in
 * Base64AltOutputStream and Base64AltInputStream. The shared instance is built on first use, with
 * legacy padding support on when the data layer reports a multi-tenant environment, and
 * decode(InputStream) hands that flag to each decoding stream it creates.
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
public class Base64AltUtilImpl implements Base64AltUtil
{
    private static final String VERSION = ModuleVersion.register
            (
                    "$Id: Base64AltUtilImpl.java 28767 2012-06-05 11:04:35Z DeveloperC $"
            );
	
	
	/**
	 * When true, decoding accepts '[' as a padding character as well as '('.
	 */
	private boolean supportLegacyPaddingChar;
	
	@VisibleForTesting
	protected Base64AltUtilImpl(boolean isMT){
		this.supportLegacyPaddingChar = isMT;
	}
	
	private static Base64AltUtil gInstance = null;

        
	public static final Base64AltUtil getInstance()
	{
		// Created on the first call and reused afterwards.
		if (gInstance == null)
			gInstance = new Base64AltUtilImpl(PREngineProvider.getData().isMultiTenantEnvironment());

		return gInstance;
	}

        
	@Override
	public byte[] decode(byte[] aInByteArray)
	{
		try
		{
			InputStream bais = new ByteArrayInputStream(aInByteArray);
			InputStream is = decode(bais);
			int b;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while ((b = is.read()) != -1) baos.write(b);
			is.close();
			baos.flush();
			return baos.toByteArray();
		}
		catch (Exception e)
		{
			// Any failure, including an invalid character reported by the decoding stream, gives
			// null instead of an exception.
			return null;
		}
	}


        
	public InputStream decode(InputStream is)
	{
		return new Base64AltInputStream(is,supportLegacyPaddingChar);
	}

        
        @Override
        public byte [] encodeURLSafe(byte []aInByteArray)
        {
            return encode(aInByteArray);
        }
        
	public byte[] encode(byte[] aInByteArray)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStream bos = new BufferedOutputStream(baos);
			OutputStream os = encode(bos);
			os.write(aInByteArray);
			// Writes the trailing one or two bytes as two or three characters, so 4 input bytes
			// become 6 characters. The next flush is needed because the encoder does not pass
			// flushes through, and without it the tail stays in the buffer.
			os.flush();
			bos.flush();
			return baos.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
	}


	public OutputStream encode(OutputStream os)
	{
		return new Base64AltOutputStream(os);
	}
}
