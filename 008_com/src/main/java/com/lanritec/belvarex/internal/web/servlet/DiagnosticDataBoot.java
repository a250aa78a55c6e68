/*
 * Handles GET and POST for diagnostic data by passing each request, with the servlet context, to
 * the doGet method of the class named in gDescriptor through AppServerBridgeToPega; no request
 * logic runs here.
 */
package com.lanritec.belvarex.internal.web.servlet;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is the boot version of the DiagnosticData servlet; it delegates requests
 * to com.lanritec.belvarex.web.impl.DiagnosticDataImpl through AppServerBridgeToPega.
 */
public class DiagnosticDataBoot extends HttpServlet
{
  private static final String VERSION = "$Id: DiagnosticDataBoot.java 91647 2014-06-02 13:07:03Z ChrisTaylor $";

  private static final long serialVersionUID = 953153288892740000L;

  /**
   * The first row names the implementation class and this boot class; each later row gives a
   * method name and parameter types, which must match the argument array built in doGet.
   */
  private static final Object [][] gDescriptor =
  {
    { "com.lanritec.belvarex.web.impl.DiagnosticDataImpl", DiagnosticDataBoot.class },
    { "doGet", new Class[] { ServletContext.class, HttpServletRequest.class, HttpServletResponse.class } }
  };

  /**
   * Index 0 selects the first method row after the class row, which is doGet.
   */
  private static final int gGetMethod = 0;

  protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, java.io.IOException
  {
    AppServerBridgeToPega.invokeMethod(gDescriptor,gGetMethod,null,new Object[] { this.getServletContext(), aRequest, aResponse });
  }

  protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, java.io.IOException
  {
    // POST reuses the GET path, so both reach the same implementation call.
    doGet(aRequest,aResponse);
  }
}
