/*
 * Declares a serializable contract for writing content to an OutputStream, returning a long, and
 * for adjusting the headers of a servlet response, returning a boolean.
 */
package com.lanritec.belvarex.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

import javax.servlet.http.HttpServletResponse;

public interface OutputStreamBuilder extends Serializable {
    @SuppressWarnings("unused")
    final String VERSION = ModuleVersion.register("$Id: OutputStreamBuilder.java 31 2009-06-24 13:38:04Z elee $");
    /**
     * Implementations pass any IOException from writing to the stream on to the caller.
     */
    public long build(OutputStream outputStream) throws IOException;
    public boolean modifyResponseHeaders(HttpServletResponse response);
}
