package com.lanritec.belvarex.internal.bootstrap.phase2;

import com.lanritec.belvarex.internal.bootstrap.phase2.security.PRSecurityPolicy;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.util.jar.Manifest;

/**
 * This is a basic extension of URLClassLoader that provides some simple functionality to make security easier
 * 
 */
public abstract class PRSecureLoader extends URLClassLoader
{
	/** ID: Version string */
	private static final String VERSION = "$Id: PRSecureLoader.java 139075 2015-06-05 16:07:35Z MorganReyes $";

	/** the security manager that's installed */
	protected final SecurityManager mSecurityManager;

	/** the security utility that understands the high level policy */
	protected final PRSecurityPolicy mPolicyUtils;

	/** permissions granted to anything from this loader */
	protected final PermissionCollection mPermissions;

	/**
	 * Creates a named classloader with the url paths to search in, using the default parent (system) classloader and
	 * default protection domain.
	 */
	public PRSecureLoader()
	{
		this(new URL[0], getSystemClassLoader());
	}

	/**
	 * Creates a named classloader with the url paths to search in, using the default parent (system) classloader and
	 * default protection domain.
	 * 
	 * @param aUrls
	 *            initialization URL's, must not be provided
	 */
	public PRSecureLoader(URL[] aUrls)
	{
		this(aUrls, getSystemClassLoader());
	}

	/**
	 * Creates a named classloader with the url paths to search in, using the given parent classloader and protection
	 * domain.
	 * 
	 * @param aUrls
	 *            initialization URL's, must not be provided
	 * @param aParent
	 *            parent class loader
	 */

	public PRSecureLoader(URL[] aUrls, ClassLoader aParent)
	{
		// Always passes an empty URL array; subclasses manage their own repositories.
		super(new URL[0], aParent);
		if (aUrls != null && aUrls.length > 0)
		{
			throw new IllegalArgumentException("must not specify URLs in constructor");
		}

		// The security manager is captured once; installing one later does not affect this loader.
		mSecurityManager = System.getSecurityManager();
		mPolicyUtils = PRSecurityPolicy.getInstance();
		// determine the permissions we should grant to any classes from this loader
		PermissionCollection pc = new Permissions();

		// we have a security manager - give whatever permissions are needed
		// for this classloader
		if (mSecurityManager != null)
		{
			// grab the protection domain for the boot bundle; ie who we are
			ProtectionDomain pd = this.getClass().getProtectionDomain();

			// grab permissions for the bundle from the default security policy
			pc = mPolicyUtils.computeEnginePermissions(pd, mPolicyUtils.getWebTempDir(), mPolicyUtils.findEnginePolicy());
		}
		// Final and shared: every class defined by this loader gets the same permission collection
		// through getProtectionDomain.
		mPermissions = pc;
	}

	/** Check the Manifest to see if this package is intended to be sealed */
	protected boolean isPackageSealed(String name, Manifest man)
	{
		return mPolicyUtils.isPackageSealed(name, man);
	}

	/** Retrieve the protection domain for a given code source */
	protected ProtectionDomain getProtectionDomain(CodeSource cs)
	{
		ProtectionDomain pd = mPolicyUtils.getProtectionDomain(cs, mPermissions, this);
		return pd;
	}
}
