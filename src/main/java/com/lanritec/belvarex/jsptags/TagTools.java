/*
 * Resolves the clipboard property a JSP tag names by handing the name and the stream's API to the
 * engine's stream tools. It also hands out element ids for generated markup from one counter that
 * every caller sees while this class is loaded.
 */
package com.lanritec.belvarex.jsptags;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Helpers that the tags and the generated JSP streams share: resolving the property a tag names
 * in the stream's context, and element ids unique within what the streams render.
 */
public final class TagTools
{
	private static final String VERSION = ModuleVersion.register("$Id: TagTools.java $");

	/**
	 * Shared by all threads; incrementAndGet gives each call a distinct value even when calls
	 * race.
	 */
	private static final AtomicLong oNextID = new AtomicLong();

	private TagTools()
	{
	}

	/**
	 * The property a scalar reference names, resolved in the stream's context.
	 *
	 * @param aPropertyDefinitions the stream's property definitions (the response's map)
	 */
	public static ClipboardProperty getProperty(String aName, PegaStreamAPI aTools, Map aPropertyDefinitions)
	{
		return PREngineProvider.getGen().getStreamTools().getProperty(aName, aTools);
	}

	/**
	 * The property a nested reference (this(n).a.b) names under the active property.
	 *
	 * @param aReferenceType the type StreamTools.isNestedThis gave for the reference
	 */
	public static ClipboardProperty getNestedProperty(String aName, PegaStreamAPI aTools, byte aReferenceType, Map aPropertyDefinitions)
	{
		return PREngineProvider.getGen().getStreamTools().getNestedProperty(aName, aTools, aReferenceType);
	}

	/**
	 * An element id that no other call returns, for a generated stream's markup.
	 */
	public static String getUniqueID(StreamBuilderToolKit aTools)
	{
		// The counter starts at zero and is increased before use, so the first id is pzTagID1, the
		// next pzTagID2, and so on.
		return "pzTagID" + oNextID.incrementAndGet();
	}
}
