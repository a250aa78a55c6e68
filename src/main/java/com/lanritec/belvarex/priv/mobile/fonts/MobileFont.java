package com.lanritec.belvarex.priv.mobile.fonts;

/**
 * Interface representing mobile font. <br/>
 * <br/>
 */
@SuppressWarnings("unused")
public interface MobileFont {

	/**
	 * Font type : icons or text.
	 */
	enum Type {ICONS, TEXT}

	/**
	 * Returns Font type : icons or text.
	 * @return Font type
	 */
	Type getType();

	/**
	 * Returns font family.
	 *
	 * @return font family like : pzMobileIcons
	 */
	String getFontFamily();

	/**
	 * Returns Font URL.
	 *
	 * @return font URL
	 */
	String getFontUrl();
}
