/*
 * Wraps the JMX RequiredModelMBean so each attribute read and each operation call first passes a
 * MBeanSecurity.verify check keyed by the bean's class name. A failed check does not throw; the
 * caller gets the object from MBeanSecurity.buildSecurityError in place of the real value. The
 * class name is read lazily from the MBean info on first access and then cached. Notification
 * listener add and remove calls go to the superclass first and are then counted, so hasListeners
 * can tell whether listeners are still registered.
 */
package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import javax.management.AttributeNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.RequiredModelMBean;

/**
 *  This is a simple subclass of RequiredModelMBean, to perform a little bit of security
 *  verification as the MBean is accessed, and to count the registered notification listeners.
 */
@SuppressWarnings("nls")
public class PegaModelMBean extends RequiredModelMBean
{
    
    private static final LogHelper oLog = new LogHelper( PegaModelMBean.class );

    public static final String COPYRIGHT  =
       "Copyright (c) 2006  Pegasystems Inc.";
    public static final String VERSION = 
       ModuleVersion.register( "$Id: PegaModelMBean.java 0 2019-10-10 14:59:46Z - $" );
    
    
   

        
    /**
     * Stays null until the first getAttribute or invoke call fills it through initClassName. Until
     * then, the debug messages in the listener methods print null for it.
     */
    private String className = null;
    /**
     * Goes up by one for each non-null listener added and down by one for each non-null removal.
     * The superclass call runs first, so a call that throws leaves the count unchanged.
     */
    private int    mRegisteredListenerCount=0;
    
    public PegaModelMBean() throws MBeanException, RuntimeOperationsException
    {
        super();
    }
    
    public PegaModelMBean(ModelMBeanInfoSupport info) throws MBeanException, RuntimeOperationsException
    {
        super(info);
        
    }
    
    @Override
    public Object getAttribute(String attr) throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        if ( this.className == null )
            initClassName();
        
        // A denied read hands back the security error object as though it were the attribute
        // value, so callers must be ready for a non-attribute result.
        if ( MBeanSecurity.verify( this.className, attr ) )
        {
            return super.getAttribute(attr);
        }
        else
        {
            return MBeanSecurity.buildSecurityError( this.className, attr );
        }
        
    }
    
    private void initClassName()
    {
        this.className = getMBeanInfo().getClassName();
    }
    
    @Override
    public Object invoke( String operation, Object[] arguments, String[] signature ) throws MBeanException, ReflectionException
    {
        if ( this.className == null )
            initClassName();
        
        if ( MBeanSecurity.verify( this.className, operation, signature ) )
        {
            // Any exception from the superclass invoke, MBeanException and ReflectionException
            // included, is caught here. The value from ManagementAPIHelper.processFatalException
            // is returned in its place, so permitted calls do not pass these exceptions to the
            // caller.
            try {
                // getMBeanInfo(Locale) is answered directly with this bean's own info
                if ((signature != null) && operation.equals( "getMBeanInfo" ) && (signature.length > 0) && signature[0].equals("java.util.Locale")) {
                    return getMBeanInfo();
                }
                else {
                    return super.invoke(operation, arguments, signature);
                }
            }
            catch (Exception e)
            {
                return ManagementAPIHelper.processFatalException("Exception encountered while invoking MBean.", e);
            }
        }
        else
        {
            return MBeanSecurity.buildSecurityError( this.className, operation, signature );

        }
    }

	@Override
	public void addNotificationListener( NotificationListener aListener, NotificationFilter aFilter, Object aCallback )	throws IllegalArgumentException 
	{
		// Registration happens before counting, so if the superclass throws
		// IllegalArgumentException the counter is not raised.
		super.addNotificationListener( aListener, aFilter, aCallback );
		if ( aListener != null )
		{
			this.mRegisteredListenerCount++;
		}
		if ( PegaModelMBean.oLog.isDebugEnabled() )
		{
			PegaModelMBean.oLog.debug( StringUtils.concat( 0, "Registering listener for ", this.className ) );
		}
	}

	@Override
	public void removeNotificationListener( NotificationListener aListener, NotificationFilter aFilter, Object aCallback ) throws ListenerNotFoundException 
	{
		super.removeNotificationListener( aListener, aFilter, aCallback );
		if ( aListener != null )
		{
			this.mRegisteredListenerCount--;
		}
		if ( PegaModelMBean.oLog.isDebugEnabled() )
		{
			PegaModelMBean.oLog.debug( StringUtils.concat( 0, "Deregistering listener for ", this.className ) );
		}
	}

	@Override
	public void removeNotificationListener( NotificationListener aListener ) throws ListenerNotFoundException 
	{
		super.removeNotificationListener( aListener );
		if ( aListener != null )
		{
			this.mRegisteredListenerCount--;
		}
		if ( PegaModelMBean.oLog.isDebugEnabled() )
		{
			PegaModelMBean.oLog.debug( StringUtils.concat( 0, "Deregistering listener for ", this.className ) );
		}
	}
	
	/**
	 * True only while the counter is above zero, that is, while more non-null listeners have been
	 * added than removed.
	 */
	public boolean hasListeners()
	{
		if ( this.mRegisteredListenerCount > 0 )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
    
}
