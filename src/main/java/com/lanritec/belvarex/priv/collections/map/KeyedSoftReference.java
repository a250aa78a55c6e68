package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * This will maintain key also to avoid additional hash value lookup
 */
public class KeyedSoftReference<T> extends SoftReference<T>
{
	public static final String COPYRIGHT = "Copyright (c) 2012  Example Vendor Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: KeyedSoftReference.java 0 2019-10-10 14:59:41Z - $");

	private Object mKey;

	/** gets the key assigned to the reference */
	public Object getKey()
	{
		return mKey;
	}

	/**
	 * Creates a new soft reference that refers to the given object and is registered with the given queue.
	 * 
	 * @param aKey
	 *            the key associated with reference.
	 * @param referent
	 *            object the new soft reference will refer to
	 * @param q
	 *            the queue with which the reference is to be registered, or <tt>null</tt> if registration is not required
	 */
	public KeyedSoftReference(Object aKey, T referent, ReferenceQueue<? super T> q)
	{
		super(referent, q);
		this.mKey = aKey;
	}
}
