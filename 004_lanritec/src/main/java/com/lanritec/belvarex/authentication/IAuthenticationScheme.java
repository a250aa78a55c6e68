/*
 * Contract for a pluggable login scheme: a unique name, a test of whether a caller can be handled,
 * an operator lookup that returns a clipboard page, and callbacks on presentation, failure and
 * success. Each call gets the timed-out flag, so a scheme may treat a request after a timeout
 * differently.
 */
package com.lanritec.belvarex.authentication;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface IAuthenticationScheme
{
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Co.";
	public static final String VERSION = "$Id: IAuthenticationScheme.java,v 1.12 2006/12/20 22:00:38 devuser Exp $";

    public String getUniqueSchemeName();
	public boolean isAuthenticatable(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut);
    public ClipboardPage authenticateOperator(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut);
    public void onPresentAuthentication(Authentication aAuth);
    public void onAuthenticationFailure(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut);
    public void onAuthenticationSuccess(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut);
    public boolean supportsPegaTimeout();
    public int getFailedLoginBias(boolean aTimedOut);
    public boolean isPriviledgedAuthActivity(String aName);

}
