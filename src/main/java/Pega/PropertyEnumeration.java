/*
 * Turns an iterator of clipboard properties into a one-pass cursor that is both an Enumeration and
 * an Iterator and hands out Property objects. The constructor reads the given iterator to the end
 * at once and keeps only the entries whose name does not start with "pz" in a private list, so
 * later changes to the source are not seen. next then unwraps Map.Entry values and wraps each
 * ClipboardProperty in a new Property that shares the same PegaAPI.
 */
package Pega;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PropertyEnumeration implements Enumeration, Iterator
{

	public static final String COPYRIGHT =
		"Copyright (c) 2003  Example Vendor Inc.";

	public static final String VERSION =
		ModuleVersion.register("$Id: PropertyEnumeration.java,v 1.5 2006/04/26 21:06:27 devuser Exp $");

	Iterator mIter;
	PegaAPI mTools;

	public PropertyEnumeration(final Iterator aIter, PegaAPI aTools)
	{
		// The check comes before the loop, so a null PegaAPI fails without consuming the source
		// iterator.
		if (aTools == null)
		{
			throw new PRRuntimeError("PegaAPI argument is null; " +
			                         " cannot construct new PropertyEnumeration instance.");
		}


		final List visibleList = new ArrayList();

		Iterator iter = aIter;
		ClipboardProperty prop = null;

		// skip internal "pz" properties
		while (iter.hasNext())
		{
			// Each source element must be a ClipboardProperty, or this cast fails.
			prop = (ClipboardProperty) iter.next();

			// The match is case-sensitive: "pzStatus" is dropped, while "Customer" and "PzStatus"
			// are kept.
			if (!prop.getName().startsWith("pz"))
			{
				visibleList.add(prop);
			}
		}

		mIter = visibleList.iterator();

		mTools = aTools;
	}

	public boolean hasNext()
	{
		return mIter.hasNext();
	}

	public Property nextProperty()
	{
		return (Property) next();
	}

	public Object next()
	{
		// Returns null at the end instead of throwing NoSuchElementException, so nextProperty and
		// nextElement also return null.
		if (!(mIter.hasNext()))
		{
			return null;
		}

		Object nextObj = mIter.next();

		if (nextObj instanceof Map.Entry)
		{
			nextObj = ((Map.Entry) nextObj).getValue();
		}

		if (nextObj instanceof ClipboardProperty)
		{
			final ClipboardProperty prop = (ClipboardProperty) nextObj;
			final Property legacyProp = new Property(prop, mTools);

			nextObj = legacyProp;
		}

		return nextObj;
	}

	public void remove()
	{
		// Removal is refused; the private list is a copy, so removing from it would not touch the
		// clipboard.
		throw new UnsupportedOperationException();
	}

	/**
	 * Delegates to hasNext, so mixed Enumeration and Iterator calls move one shared cursor.
	 */
	public boolean hasMoreElements()
	{
		return hasNext();
	}

	public Object nextElement()
	{
		return next();
	}
}
