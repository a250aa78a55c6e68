package com.lanritec.belvarex.priv.mobile.fonts;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

/**
 * Defines Mobile Fonts resolver. <br/>
 * <br/>
 */
public abstract class MobileFontsResolver {
	public final static String VERSION = "$Id: MobileFontsResolver.java 0 2019-10-10 14:59:47Z - $";

	private static final LogHelper oLog = new LogHelper(MobileFontsResolver.class);

	/**
	 * Returns list of resolved MobileFonts.
	 *
	 * @param sFontFamilies list of strings separated by commas with font family names like: pzMobileIcons
	 * @return list of MobileFonts
	 */
	abstract public List<MobileFont> resolve(String sFontFamilies);

	/**
	 * Resolve icon fonts mapping for mobile factory config descriptor
	 * @param publicApi - context API
	 * @param fontNames - font names
	 * @return Json string
	 */
	abstract public String assembleIconFontsMapping(PublicAPI publicApi, String fontNames);

    /**
     * Create platform-specific resolver of mobile fonts.
     *
     * @return MobileFontsResolver instance or null
     */
	public static synchronized MobileFontsResolver acquire()
	{
		// Stays null when loading fails, so callers must check the result before use.
		MobileFontsResolver instance = null;
		// The resolver is loaded by class name at run time, so this module compiles without a
		// dependency on the implementation.
		try {
			Class<?> extended = Class.forName("com.lanritec.belvarex.integration.mobile.internal.fonts.DefaultMobileFontsResolver");
			// Requires a public no-argument constructor; a missing class, a failed cast or a
			// constructor failure all land in the catch below.
			instance = (MobileFontsResolver) extended.newInstance();
		}
		catch (Exception e) {
			// Failure is only logged, not thrown, unlike the other factories.
			oLog.error("Can't create mobile fonts resolver", e);
		}

		// Unlike the other factories, nothing is cached: every call creates a fresh resolver or
		// returns null.
		return instance;
	}
}
