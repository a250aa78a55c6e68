package com.lanritec.belvarex.deploy.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.util.PRFile;

/**
 * Filters the instances stored in a file down to the given class.
 */
public interface IFilterUtility
{
    /**
     * Version info
     */
    static final String VERSION = ModuleVersion.register("$Id: IFilterUtility.java 84248 2014-03-17 17:59:46Z SamRivera $");
    
    /*
     * Filters the instances in the given file for the given class.
     */
    void filter (PRFile prFile, String className) throws PRException;
}
