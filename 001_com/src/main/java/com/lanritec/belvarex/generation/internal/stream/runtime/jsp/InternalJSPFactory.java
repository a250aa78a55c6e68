package com.lanritec.belvarex.generation.internal.stream.runtime.jsp;

import com.lanritec.belvarex.generation.internal.stream.JSPPageContextFactory;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspApplicationContext;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

/**
 * This is a new JspFactory that is implemented to work with the JSP target of the package builder.
 */
public class InternalJSPFactory extends JspFactory {
	private static final @SuppressWarnings("unused") String VERSION = ModuleVersion
			.register("$Id: InternalJSPFactory.java 147922 2015-08-10 15:44:15Z KennethOlson $");

	/**
	 * A custom subclass of JspEngineInfo.
	 */
	public static class JSPEngineInfo extends JspEngineInfo {
		public String getSpecificationVersion() {
			// This reports specification version 1.2 for this engine.
			return "1.2";
		}
	}

	/**
	 * This total reimplementation of the abstract method in JspFactory takes a pooled resource and initializes it.
	 *
	 * @param aServlet The servlet that corresponds to the current JSP
	 * @param aRequest The request object that the handler is providing
	 * @param aResponse The response object that the handler is providing
	 * @param aErrorPageURL where we should forward the client on failure
	 * @param aNeedsSession true if the JSP needs a session object
	 * @param aBufferSize the default buffer size for the JspWriter
	 * @param aAutoFlush true if the PageContext should autoflush
	 */
	public PageContext getPageContext(Servlet aServlet, ServletRequest aRequest, ServletResponse aResponse, String aErrorPageURL,
			boolean aNeedsSession, int aBufferSize, boolean aAutoFlush) {
		// The context comes from a pool. It has to go back through releasePageContext, or the
		// pooled object is never reused.
		InternalPageContext ipcHandle = JSPPageContextFactory.acquire();
		try {
			// An IOException from initialize is swallowed. The caller then gets a context whose
			// setup may be partial.
			ipcHandle.initialize(aServlet, aRequest, aResponse, aErrorPageURL, aNeedsSession, aBufferSize, aAutoFlush);
		} catch (IOException e) {
			// Ignored.
		}
		return ipcHandle;
	}

	/**
	 * Returns a pooled Page Context to the factory.
	 *
	 * @param aContext the context to release.
	 */
	public void releasePageContext(PageContext aContext) {
		// The cast needs the context to have come from getPageContext. Any other PageContext
		// throws ClassCastException.
		JSPPageContextFactory.release((InternalPageContext) aContext);
	}

	private static final JSPEngineInfo oInfo = new JSPEngineInfo();

	/**
	 * Return information about the context
	 * @return the associated engine information object (actually just an instance of JSPEngineInfo)
	 */
	public JspEngineInfo getEngineInfo() {
		return oInfo;
	}

	/**
	 * Not supported; always returns null.
	 */
	@Override
	public JspApplicationContext getJspApplicationContext(ServletContext arg0) {
		return null;
	}
}
