/*
 * Result type of IPRCrypto.samePasswordAndUpgradeIfRequired, giving a match flag together with a
 * password string.
 */
package com.lanritec.belvarex.pub.crypto;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IPasswordResult 
{
    /**
     * Registered through ModuleVersion.register when the interface is initialized.
     */
    public static final String VERSION = 
    	ModuleVersion.register("$Id: IPasswordResult.java 0 2019-10-10 14:59:54Z - $");
    
    public static final String COPYRIGHT =
        "Copyright (c) 2005  Pegasystems Inc.";
    
    public boolean isSamePassword();
    public String getPassword();
}
