/*
 * Supplies one shared RequestDispatcher for non-interactive processing. It refuses both forward
 * and include by throwing ServletException, and its private constructor makes NONINTERACTIVE the
 * only instance.
 */
package com.lanritec.belvarex.generation.internal.stream.runtime.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Provides a non-interactive implementation of the RequestDispatcher interface.
 * Forwarding and including are not supported.
 */

public class StreamRequestDispatcher implements RequestDispatcher
  {
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION =
    ModuleVersion.register("$Id: StreamRequestDispatcher.java,v 1.2 2006/04/26 21:10:58 devuser Exp $");

  /**
   * Created at class load and, because the constructor is private, the only instance.
   */
  public static final StreamRequestDispatcher NONINTERACTIVE = new StreamRequestDispatcher();

//***** Constructors **

  private StreamRequestDispatcher()
    {
    super();
    }

//***** RequestDispatcher interface methods

  public void forward(ServletRequest aRequest, ServletResponse aResponse) throws ServletException, IOException
    {
    // A page that forwards fails here with a ServletException; the response is never handed on.
    throw new ServletException("Unsupport operation: forward()");
    }

  public void include(ServletRequest aRequest, ServletResponse aResponse) throws ServletException, IOException
    {
    // Include fails the same way, so no output from the target is ever written and callers must
    // handle the exception.
    throw new ServletException("Unsupport operation: include()");
    }
  }
