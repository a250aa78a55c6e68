/*
 * Hands every GET and POST to the diagnostic data implementation through the bridge, with the
 * servlet context, request and response as arguments; no state is kept here.
 */
package com.lanritec.belvarex.internal.web.servlet;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DiagnosticDataBoot extends HttpServlet {
    private static final String VERSION = "$Id: DiagnosticDataBoot.java 0 2024-03-15 20:51:47Z - $";
    private static final long serialVersionUID = 953153288892740000L;
    private static final Object[][] gDescriptor;
    private static final int gGetMethod = 0;

    protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
        AppServerBridgeToPega.invokeMethod(gDescriptor, 0, null, new Object[]{this.getServletContext(), aRequest, aResponse});
    }

    protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
        // POST reuses the GET path, so both methods reach the same target method.
        this.doGet(aRequest, aResponse);
    }

    static {
        // Row 0 names the target class and the calling class; row 1 names the method and its
        // parameter types, and the index 0 passed in doGet selects it.
        gDescriptor = new Object[][]{{"com.lanritec.belvarex.web.impl.DiagnosticDataImpl", DiagnosticDataBoot.class}, {"doGet", new Class[]{ServletContext.class, HttpServletRequest.class, HttpServletResponse.class}}};
    }
}
