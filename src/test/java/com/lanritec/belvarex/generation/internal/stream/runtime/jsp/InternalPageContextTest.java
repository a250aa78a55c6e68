/*
 * Initializes an InternalPageContext over mocked servlet objects, with an Error stored as the
 * page's exception, and checks how getException exposes it.
 */
package com.lanritec.belvarex.generation.internal.stream.runtime.jsp;

import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspException;

import org.junit.Test;

import com.lanritec.belvarex.session.external.mgmt.IStreamBuilderTools;

/**
 * The page context handed to generated pages and their error pages.
 */
public class InternalPageContextTest {

    @Test
    public void errorPageGetsAnErrorWrappedInAJspException() throws Exception {
        Servlet servlet = mock(Servlet.class);
        // A config is stubbed so that the servlet hands initialize a non-null one.
        when(servlet.getServletConfig()).thenReturn(mock(ServletConfig.class));
        // An Error, not an Exception, so it cannot be returned from getException as it is.
        Error failure = new StackOverflowError("page failed");
        ServletRequest request = mock(ServletRequest.class);
        // The failure is stored under the standard request attribute that a JSP error page reads
        // its exception from.
        when(request.getAttribute("javax.servlet.jsp.jspException")).thenReturn(failure);
        // The response mock also implements IStreamBuilderTools, so a cast of the response to that
        // interface succeeds.
        ServletResponse response = mock(ServletResponse.class, withSettings().extraInterfaces(IStreamBuilderTools.class));

        InternalPageContext context = new InternalPageContext();
        // Following PageContext.initialize, these are the error page URL, no session, a zero-size
        // buffer and autoflush on.
        context.initialize(servlet, request, response, "/error.jsp", false, 0, true);

        // getException returns an Exception, so the Error comes back wrapped in a JspException
        // whose root cause is the very same object.
        assertSame(failure, ((JspException) context.getException()).getRootCause());
    }
}
