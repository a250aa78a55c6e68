/*
 * Wraps an HTTP response so that text written through getWriter goes into a given JspWriter
 * instead of the wrapped response. Byte output through the output stream is refused.
 */
package com.lanritec.belvarex.priv.runtime.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.jsp.JspWriter;

public class ServletResponseWrapperInclude extends HttpServletResponseWrapper {

  public static final String COPYRIGHT = "Copyright (c) 2006  Example Vendor Ltd.";

  public static final String VERSION = ModuleVersion.register("$Id: ServletResponseWrapperInclude.java 0 2019-10-10 14:59:49Z - $");

  PrintWriter printWriter;

  public ServletResponseWrapperInclude(ServletResponse response, JspWriter jspWriter) {
    // A response that is not an HttpServletResponse fails here with a ClassCastException.
    super((HttpServletResponse) response);
    printWriter = new PrintWriter(jspWriter);
  }

  @Override
  public PrintWriter getWriter() throws IOException {
    return printWriter;
  }

  @Override
  public ServletOutputStream getOutputStream() throws IOException {
    // Always throws, so included content must write through getWriter.
    throw new IllegalStateException();
  }

}
