/*
 * Provides a static step for walking a locale toward the root, one part per call.
 */
package com.lanritec.ibm.icu.impl;

import java.util.Locale;

/**
 * Locale helpers for resource lookup.
 */
public final class LocaleUtility {

	private LocaleUtility() {
	}

	/**
	 * The next more general locale: the last non-empty of language, country and variant is
	 * dropped, so en_US_POSIX gives en_US, then en, then the root locale, then null.
	 */
	public static Locale fallback(Locale loc) {
		String[] parts = { loc.getLanguage(), loc.getCountry(), loc.getVariant() };
		int i;
		// Empty parts are skipped, so en__POSIX, which has a variant but no country, falls back
		// straight to en.
		for (i = 2; i >= 0; --i) {
			if (parts[i].length() != 0) {
				parts[i] = "";
				break;
			}
		}
		// All three parts empty means the root locale, which has no fallback.
		if (i < 0) {
			return null;
		}
		return new Locale(parts[0], parts[1], parts[2]);
	}
}
