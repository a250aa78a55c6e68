/*
 * Builds this WebLogic node's URL from a management bean held in the shared web environment.
 * getNodeInfo reads that bean and then sets the environment entry to null, so a second call finds
 * nothing and returns null. It walks the bean's servlet beans by reflection and finds the one
 * whose path is /PRSOAPServlet. It keeps that servlet URL's scheme, port and path but swaps in the
 * local host name, and returns the result under the key "Url".
 */
package com.lanritec.belvarex.priv.context.web;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class WeblogicNodeInfo implements AppServerNodeInfo 
{
	public static final String VERSION = ModuleVersion
			.register("$Id: WeblogicNodeInfo.java 0 2019-10-10 14:59:42Z - $");

	private static final String COPYRIGHT = "Copyright (c) 2007  Acme Corp.";
	public static final LogHelper oLog = new LogHelper(
			WeblogicNodeInfo.class);

	/**
	 * Node Info apis which reads both the servlet path and hostname to create the nodeUrl
	 *
	 */
	@Override
	public Map getNodeInfo(String serverInfo) 
	{

		Map nodeInfo = new HashMap();

		Object mbean = WebEnvironment.getInstance().getEnvironmentObject("com.lanritec.web.weblogic.mbean");

		if(mbean == null)
		{
			oLog.warn("Exception in retrieving the NodeUrl for Weblogic,WebAppComponentRuntimeMBean could not be retrieved");
			return null;
		}

		Class webAppMbean = mbean.getClass();
		//unsetting the environment object
		WebEnvironment.getInstance().setEnvironmentObject("com.lanritec.web.weblogic.mbean", null);
		StringBuilder nodeURL = new StringBuilder();
		try
		{
			// Reflection lets the bean's methods be called without its type being known here.
			Method getServlets = webAppMbean.getMethod("getServlets", (Class[]) null);
			Object[] servletMBeans= (Object[])getServlets.invoke(mbean,(Object[])null);

			for(int i=0;i<servletMBeans.length;i++)
			{
				Class servletMbeanClass= servletMBeans[i].getClass();
				Method servletPathMthd=servletMbeanClass.getMethod("getServletPath", (Class[]) null);
				String servletPath=(String)servletPathMthd.invoke(servletMBeans[i],(Object[])null);

				if(servletPath!=null && servletPath.equals("/PRSOAPServlet"))
				{
					//tokens are obtained from the servlet URL
					Method servletUrlMthd=servletMbeanClass.getMethod("getURL", (Class[]) null);
					String ndURL=(String)servletUrlMthd.invoke(servletMBeans[i],(Object[])null);
					String protocol=ndURL.substring(0,ndURL.lastIndexOf("//"));
					String hostname=AppNodeInfoHelper.getHostName();
					String ctxtPath=ndURL.substring(ndURL.lastIndexOf(":"),ndURL.length());
					nodeURL.append(protocol).append("//").append(hostname).append(ctxtPath);
					break;
				}
			}

		}
		catch(SecurityException e)
		{
			oLog.error("Security Exception in getting the node URl for weblogic",e);
			return null;
		}
		catch(Exception e)
		{
			// Any reflection, cast or string failure ends here, and the caller gets null instead
			// of a map.
			oLog.warn("Exception in retrieving the NodeUrl for Weblogic ",e);
			return null;
		}

		// nodeURL is never null, so when no servlet matches, "Url" maps to an empty string.
		if(nodeURL!=null){
			nodeInfo.put("Url",nodeURL.toString());
		}

		return nodeInfo;
	}


	@Override
	public String getMajorGCCount() {
		return null;
	}
}
