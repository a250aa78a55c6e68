package com.lanritec.belvarex.generation.external.stream.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 *
 * Interface for calling an instance of class JSPStreamConverter.
 * <br>
 * The class assembly to be invoked is the one from the stream where 
 * the input jsp is called from.
 */

public interface JSPStreamConverter {

    /** CVS version number */
	String VERSION = ModuleVersion.register("$Id: JSPStreamConverter.java 28680 2012-06-04 11:39:03Z PraveenDesabandu $");

    /**
     * Execute the jsp.
     *
     * @param   oInputAsJSP
     *                  String with the jsp
     * @return  String with the converted jsp to Java
     * @throws  PRRuntimeException
     */
    public String execute(
            String oInputAsJSP) throws PRRuntimeException;

}
