package com.lanritec.belvarex.priv.session.simpleurl;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Both methods return nothing and report a failed check by throwing, for example a
 * RestrictRequestorException with isUnauthorized or isInvalidURL set.
 */
public interface SimpleURLService {
	/** version string */
	String VERSION = ModuleVersion.register("$Id:$");
	
	/**
	 * checks the incoming simple url, check the authentication, port, path, and parameters
	 * 
	 * @param oParams a simple url page. an exception is thrown if it is unauthorized
	 */
	public void validate(ClipboardPage oParams);
	
	/**
	 * Validate url to authenticate with the correct hashed value; and we also validate the static url mapping between a url and its operation if forMapping is true
	 * 
	 * @param urlPage an instance of the simple url
	 * @param forMapping whether the url mapping is validated as well
	 */
	public void validateURLMapping(ClipboardPage urlPage, boolean forMapping);
}
