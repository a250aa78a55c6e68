/*
 * Widens the HTTP authentication interface so callers can also reach the requestor, thread,
 * clipboard primary page and default page map behind the request; it declares only accessors.
 */
package com.lanritec.belvarex.session.external.mgmt.authentication;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public interface IAuthenticateHTTPExtended extends IAuthenticateHTTP 
{
	/**
	 * Registers this interface's version string with ModuleVersion when the interface initializes.
	 */
	final String VERSION = ModuleVersion.register("$Id: IAuthenticateHTTPExtended.java 184206 2016-03-29 08:56:09Z KapildevKorlepara $");

	public StringMap getDefaultPage();
	
	public IPRRequestor getRequestor();

	public IPRThread getThread();

	public ClipboardPage getPrimaryPage();

}
