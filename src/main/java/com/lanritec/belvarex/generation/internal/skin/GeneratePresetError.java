/*
 * Puts one message on the local page's .pyThemePropertyRef property. When debug logging is on, it
 * also logs the same facts together with the skin's rule name.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Reports a style that refers to a mixin (preset) the skin does not hold: the style's mixin
 * reference is marked with a message naming the mixin and the skin property being generated, so
 * the skin form shows the error; the style is still generated from its own values.
 */
public final class GeneratePresetError
{
    private static final String VERSION = ModuleVersion.register("$Id: GeneratePresetError.java $"); //$NON-NLS-1$

    private static final LogHelper oLog = new LogHelper(GeneratePresetError.class);

    private static final String PROP_PY_THEME_PROPERTY_REF = ".pyThemePropertyRef"; //$NON-NLS-1$

    private GeneratePresetError()
    {
    }

    public static void execute(ClipboardPage aLocalPage, ClipboardPage aSkinPage, String aProperty)
    {
        String mixin = aLocalPage.getString(PROP_PY_THEME_PROPERTY_REF);
        // The message is a key followed by tab-separated parameters. For mixin Rounded used by
        // property border, the text is pyInvalidMixinReference, tab, Rounded, tab, border.
        aLocalPage.getProperty(PROP_PY_THEME_PROPERTY_REF).addMessage("pyInvalidMixinReference\t" + mixin + "\t" + aProperty); //$NON-NLS-1$ //$NON-NLS-2$
        if (oLog.isDebugEnabled())
        {
            // A null skin page only blanks the skin name in this line. aLocalPage is used without
            // any check and must not be null.
            oLog.debug("Skin " + (aSkinPage == null ? "" : aSkinPage.getString("pyRuleName")) + ": mixin " + mixin + " used by " + aProperty + " not found"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        }
    }
}
