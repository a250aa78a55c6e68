/*
 * Removes a property from the clipboard on request, doing nothing when given null.
 */
package com.lanritec.platform.executionengine.internal.intrinsic;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.executionengine.intrinsic.PropertyUtility;

public class PropertyUtilityImpl implements PropertyUtility {

    public static final String COPYRIGHT ="Copyright (c) 2019  Example Corp.";

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public void removePropertyFromClipboard(final ClipboardProperty property) {
        // Null is ignored without error, matching how PageUtilityImpl handles a null page.
        if (property != null) {
            property.removeFromClipboard(); 
        }
    }

}
