package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Generated Java exposes its local variables to the tracer through this contract.
 */
public interface ITracerMetaData extends GeneratedJava
{
    /**
     * Marker string that stands for a null local variable value in a snapshot.
     */
    public static final String LV_NULL_VALUE = "#pz#null-value#";
    public static final String VERSION = ModuleVersion.register("$Id: ITracerMetaData.java 0 2019-10-10 14:59:49Z - $");
    
    //This should never mutate the list of local variables.
// The interface will be used to iterate through the defined local variables,
// and should return only the currently populated list.
    
    public StringMap snapshotLocalVariables();

}
