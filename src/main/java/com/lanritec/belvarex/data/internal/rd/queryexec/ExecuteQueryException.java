/*
 * Unchecked exception for failed report query runs: SqlQueryExecutor throws it without declaring
 * it, carrying either a mapped database message or a generic one, with the original cause
 * attached.
 */
package com.lanritec.belvarex.data.internal.rd.queryexec;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

public class ExecuteQueryException extends PRRuntimeException {

    private static final String VERSION = ModuleVersion.register("$Id: ExecuteQueryException.java 88335 2014-05-02 06:08:57Z DevUserA $"); 
    static final long serialVersionUID = 1605070119251920000L;
    
    
    public ExecuteQueryException(String s) {
        super(s);
    }


    public ExecuteQueryException(Throwable e){
        super(e);        
    }

    public ExecuteQueryException(String s, Throwable e){
        super(s,e);
    }
}
