/*
 * Computes string digests selected by an integer method code, and formats reports of the installed
 * JCE providers and algorithms. digestString sends code 1 to an MD5 helper and code 7 to BCrypt.
 * Codes 2, 5 and 6 go to a JDK MessageDigest, whose bytes are Base64 encoded; getMethod maps each
 * code to the algorithm name used for the lookup and in error text. The two format methods share
 * one layout, filled from JCECapabilities: policy text, a numbered provider list, then algorithms
 * and aliases sorted by name. The class keeps no per-instance state and is reached through the
 * singleton returned by getInstance.
 */
package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.exec.external.util.PRCryptoUtils;
import com.lanritec.belvarex.exec.internal.util.crypto.JCECapabilities;
import com.lanritec.belvarex.exec.internal.util.crypto.PRCryptoImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.CryptographicException;
import com.lanritec.belvarex.pub.util.Base64Util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.mindrot.jbcrypt.BCrypt;
import org.w3c.tools.crypt.Md5;

/**
 * Hashing utilities and reporting of JCE capabilities.
*/

public class PRCryptoUtilsImpl implements PRCryptoUtils
{
	public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";

	public static final String VERSION = ModuleVersion.register(
			"$Id: PRCryptoUtilsImpl.java 0 2019-10-10 14:59:03Z - $");

	/**
	 * Private so that the only instance is gInstance, handed out by getInstance.
	 */
	private PRCryptoUtilsImpl() { }

	private static final PRCryptoUtils gInstance = new PRCryptoUtilsImpl();

	public static final PRCryptoUtils getInstance()
	{
		return gInstance;
	}

	@Override
	public final String digestString( String aString )
	{
		// Code 1 selects MD5, so the one-argument form returns the MD5 helper's string digest.
		return digestString( aString, 1 );
	}

	@Override
	public final String digestString( String aString, int aMethod )
	{
		// A null input yields null for every method code, even one that would otherwise be
		// rejected below.
		if (aString == null)
		{
			return null;	// pointless to do any more work
		}
		if ( aMethod == 1 )
		{
			Md5 md5 = new Md5( aString );
			md5.processString();
			return md5.getStringDigest();
		}
		if ( aMethod == 7 )
		{
			// BCrypt draws a fresh random salt with log rounds 12 (4096 iterations) on every call,
			// so hashing the same string twice gives two different strings.
			return BCrypt.hashpw(aString, BCrypt.gensalt(12));
		}
		// Only codes 2, 5 and 6 reach MessageDigest; any other code, such as 0, 3 or 4, throws
		// CryptographicException here.
		if ( aMethod != 2 &&
			 aMethod != 5 &&
			 aMethod != 6   )
		{
			throw new CryptographicException("digestString(): Unknown hash method '" +
					getMethod(aMethod) + "'");
		}

		try
		{
			// The input is encoded as UTF-8 before hashing, so the same string gives the same
			// digest whatever the platform charset is.
			MessageDigest messageDigest = MessageDigest.getInstance(getMethod(aMethod));

			// the default is all we care about, no random numbers needed.
			byte[] encodedBytes = Base64Util.encode(messageDigest.digest(
					aString.getBytes("UTF-8")));

			// Base64Util.encode returns bytes, which are turned back into a String; Base64 output
			// is ASCII, so UTF-8 decoding leaves it unchanged.
			return new String(encodedBytes,"UTF-8");
		}
		catch (NoSuchAlgorithmException ex)
		{
			// Both catches wrap the checked JDK exception in CryptographicException, so callers
			// see one exception type for every failure.
			throw new CryptographicException(
					"digestString(): Unable to find provider for" + getMethod(aMethod), ex);
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new CryptographicException(
					"digestString(): Unable to encode with UTF-8", ex);
		}
	}

	public final String encryptOneWay( String aInput )
	{
		// Delegates to the PRCryptoImpl singleton; none of digestString's method codes apply here.
		return PRCryptoImpl.getInstance().encryptOneWay(aInput);
	}

	/**
	 * Returns the algorithm name for a code, or null for any code without a case. Code 7's
	 * "BCRYPT" is only used as a label, because digestString handles 7 before any MessageDigest
	 * lookup.
	 */
	private String getMethod( int aMethod )
	{
		String method = null;
		switch ( aMethod )
		{
			case 1:
				method = "MD5";
				break;
			case 2:
				method = "SHA-1";
				break;
			case 5:
				method = "SHA-256";
				break;
			case 6:
				method = "SHA-512";
				break;
			case 7:
				method = "BCRYPT";
				break;
			default:
		}
		return method;
	}

	@Override
	public String formatJCECapabilityInfo()
	{
		// Starts with room for 8192 characters because the report lists every algorithm of every
		// service type; the builder grows past that if needed.
		StringBuilder buf = new StringBuilder( 8192 );

		buf.append( JCECapabilities.formatPolicyInfo() );
		Provider[] providers = Security.getProviders();
		buf.append( "Providers" ).append( JCECapabilities.sLineSeparator );
		for ( int jdx=0; jdx < providers.length; jdx++ )
		{
			// Providers are numbered from 1, in the order Security.getProviders returns them,
			// which is the JVM's preference order.
			buf.append( "\t[" ).append( jdx+1 ).append( "]\t" ).append( providers[jdx] ).append( JCECapabilities.sLineSeparator );
		}
		String[] services = JCECapabilities.getServiceTypes();
		for( int idx=0; idx < services.length; idx++ )
		{
			buf.append( services[idx] ).append( JCECapabilities.sLineSeparator );
			// TreeMap keeps the names sorted, so the report order is stable;
			// getCryptoImplsByProvider fills both maps, and their values are cast to String when
			// printed.
			Map algMap = new TreeMap();
			Map aliasMap = new TreeMap();
			JCECapabilities.getCryptoImplsByProvider( services[idx], algMap, aliasMap );
			Iterator itr = algMap.keySet().iterator();
			String key;
			String hasProviders;
			while ( itr.hasNext() )
			{
				key = (String)itr.next();
				hasProviders = (String)algMap.get( key );
				buf.append( "\t[" ).append( hasProviders ).append( "]\t" ).append( key ).append( JCECapabilities.sLineSeparator );
			}
			// Aliases get a heading only when at least one exists, so a service with none prints
			// just its algorithm lines.
			if ( aliasMap.size() > 0 )
			{
				buf.append( "    aliases:" ).append( JCECapabilities.sLineSeparator );
				itr = aliasMap.keySet().iterator();
				while ( itr.hasNext() )
				{
					key = (String)itr.next();
					hasProviders = (String)aliasMap.get( key );
					buf.append( "\t[" ).append( hasProviders ).append( "]\t" ).append( key ).append( JCECapabilities.sLineSeparator );
				}
			}
		}
		return buf.toString();
	}

	public String formatJCESummaryCapabilityInfo()
	{
		StringBuilder buf = new StringBuilder( 8192 );

		buf.append( JCECapabilities.formatPolicyInfo() );
		Provider[] providers = Security.getProviders();
		buf.append( "Providers" ).append( JCECapabilities.sLineSeparator );
		for ( int jdx=0; jdx < providers.length; jdx++ )
		{
			buf.append( "\t[" ).append( jdx+1 ).append( "]\t" ).append( providers[jdx] ).append( JCECapabilities.sLineSeparator );
		}
		// Same layout as formatJCECapabilityInfo, but restricted to the Cipher service type.
		String serviceName = "Cipher";
		buf.append( serviceName ).append( JCECapabilities.sLineSeparator );
		Map algMap = new TreeMap();
		Map aliasMap = new TreeMap();
		JCECapabilities.getCryptoImplsByProvider( serviceName, algMap, aliasMap );
		Iterator itr = algMap.keySet().iterator();
		String key;
		String hasProviders;
		while ( itr.hasNext() )
		{
			key = (String)itr.next();
			hasProviders = (String)algMap.get( key );
			buf.append( "\t[" ).append( hasProviders ).append( "]\t" ).append( key ).append( JCECapabilities.sLineSeparator );
		}
		if ( aliasMap.size() > 0 )
		{
			buf.append( "    aliases:" ).append( JCECapabilities.sLineSeparator );
			itr = aliasMap.keySet().iterator();
			while ( itr.hasNext() )
			{
				key = (String)itr.next();
				hasProviders = (String)aliasMap.get( key );
				buf.append( "\t[" ).append( hasProviders ).append( "]\t" ).append( key ).append( JCECapabilities.sLineSeparator );
			}
		}
		return buf.toString();
	}
}
