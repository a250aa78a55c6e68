package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
* Private class for wrapping pooled String objects.
* 
*/
class PooledString extends DefaultPooledObject<String>
{
/**
 * Registers the module version string for this class.
 */
private static final String VERSION = ModuleVersion.register("$Id: IRequestorPoolManager.java 139595 2015-06-10 15:31:37Z ChrisLee $");
/**
* Constructor passing the wrapped object to 
* the {@link DefaultPooledObject} constructor.
*
* @param object the String to wrap
*/
public PooledString(String object)
{
// The wrapped String is handed to the commons-pool wrapper, which tracks its pooled state.
super(object);
}	
}
