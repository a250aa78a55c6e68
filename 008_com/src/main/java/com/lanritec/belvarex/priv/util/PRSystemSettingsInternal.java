package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.pub.util.StringMap;

/*
 * For private, unexposed methods on PRSystemSettings
 */
public interface PRSystemSettingsInternal
{
    /** {@value} */
    String VERSION = "$Id:$"; //$NON-NLS-1$
    
    /**
     * Produces an ID string from the given setting values.
     */
    public String generateSystemSettingID(StringMap values); 
    
}
