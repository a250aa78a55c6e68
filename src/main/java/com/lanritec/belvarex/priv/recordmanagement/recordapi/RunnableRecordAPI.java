package com.lanritec.belvarex.priv.recordmanagement.recordapi;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 *
 *
 * Super interface for the rule record types
 *
 */
public interface RunnableRecordAPI extends RecordAPI {

    /**
     * Class Version
     */
    static final String VERSION = ModuleVersion
            .register("$Id: RunnableRecordAPI.java 174127 2016-02-03 22:07:43Z devuser $");

}
