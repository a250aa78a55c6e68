package com.lanritec.belvarex.session.external.mgmt.autostreams;

/**
 * Api to access the {@link IChangeElement} object specific operations 
 *
 */
public interface IChangeElement
{
	public static final String VERSION = "$Id:$";

	
    public String getReference();

    public String getNewValue();	
}
