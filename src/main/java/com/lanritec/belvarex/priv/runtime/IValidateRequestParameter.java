package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Serializable so a validator can travel with the state that holds it.
 */
public interface IValidateRequestParameter extends Serializable
{
	
	/**
	 * Registered with ModuleVersion when the interface is first loaded.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: IValidateRequestParameter.java 0 2019-10-10 14:59:49Z - $");
    
    /**
     *	Validate the request parameter.
	 * @param context the access context
	 * @return boolean whether parameter is valid.
	 */
    public boolean validate(IURLAccessContext context);
	/**
	 *	Whether or not this parameter has been registered for URL requests.
	 * @param parameterName String the request parameter name
	 * @param context the context of this URL execution
	 * @return boolean whether the parameter has been registered.
	 */
	public boolean isRegistered(String parameterName, Object context);

}
