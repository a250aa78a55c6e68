/*
 * Resolves the indirect property references on JMS listener and JMS server pages into plain string
 * values, in place. Both methods first capture whatever thread the ThreadContainer holds. They
 * then borrow a requestor from ServiceRequestorPool for a service package and make that
 * requestor's thread current while the page is read and rewritten. Finally they hand the requestor
 * back and either restore the captured thread or clear the container. The inner finally returns
 * the requestor before the outer finally restores the thread. Any PRException from the pool or the
 * page is rethrown as an unchecked PRRuntimeException.
 */
package com.lanritec.belvarex.services.jms;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.services.ServiceHelper;
import com.lanritec.belvarex.services.ServiceRequestorPool;

public class JMSHelper
{
    /**
     * Define the Revision String...
     */
    public static final String COPYRIGHT =
            "Copyright (c) 2007  Example Vendor Corp.";
    public static final String VERSION = ModuleVersion.register(
            "$Id: JMSHelper.java,v 1.2.2.1 2007/05/14 15:24:41 jdoe Exp $");

    /**
     * Rewrites the listener page's destination, JNDI server and connection factory properties with
     * their resolved values; the service package used to pick the requestor comes from the page
     * itself.
     */
    public static void resolveListenerReferences( ClipboardPageAPI aListenerPage )
    {
        // Check to see if we have a jndi thread in the threadContext.
        PRThread currentThread = ThreadContainer.get();

        try
        {
            // Get a requestor from the pool and get its thread
            // and place it into the threadcontainer
            PRRequestorImpl requestor = null;
            // Declared outside the inner try because the finally needs the same package name to
            // return the requestor to the pool it came from.
            String packageName = null;
            try
            {
                // Get a Requestor from the Requestor Pool
                packageName = aListenerPage.getString( "pyServicePackage" );
                requestor = ServiceRequestorPool.borrowRequestor( packageName );
                PRThread thread = requestor.getThread();

                // Put the requestor thread in the client thread container
                ThreadContainer.put( thread );

                String requestDestination = aListenerPage.getStringIndirect(
                                                "pyResourceName" );
                String responseDestination = aListenerPage.getStringIndirect(
                     "pyResQueueName" );
                String jndiServer = aListenerPage.getStringIndirect(
                                                "pyJNDIServer" );
                String connectionFactory = aListenerPage.getStringIndirect(
                                                         "pyConnectionFactory" );
                String factoryUsername = null;
                String factoryPassword = null;

                // The factory credentials are optional: when the page has no pyFactoryUsername,
                // neither credential property is read or rewritten.
                if ( aListenerPage.containsKey( "pyFactoryUsername" ) )
                {
                    factoryUsername = aListenerPage.getStringIndirect(
                                              "pyFactoryUsername" );
                    factoryPassword = aListenerPage.getStringIndirect(
                                              "pyFactoryPassword" );

                    aListenerPage.putString("pyFactoryUsername", factoryUsername);
                    aListenerPage.putString("pyFactoryPassword", factoryPassword);
                }
                aListenerPage.putString("pyResourceName", requestDestination);
                aListenerPage.putString("pyResQueueName", responseDestination);
                aListenerPage.putString("pyJNDIServer", jndiServer);
                aListenerPage.putString("pyConnectionFactory", connectionFactory);
            }
            finally
            {
                // requestor is still null when borrowRequestor threw, and then there is nothing to
                // return.
                if ( requestor != null )
                {
                    ServiceRequestorPool.returnRequestor( packageName, requestor );
                }
            }
        }
        // catch exceptions
        catch ( PRException pre )
        {
            throw new PRRuntimeException(
                "Caught unexpected exception.", pre );
        }
        finally
        {
            // Without this step the borrowed requestor's thread would stay current after that
            // requestor has gone back to the pool.
            if ( currentThread != null )
            {
                ThreadContainer.put( currentThread );
            }
            else
            {
                ThreadContainer.clear();
            }
        }
    }

    /**
     * Runs the same borrow, resolve and restore sequence as resolveListenerReferences, but for the
     * JNDI provider URL and security properties of a server page, with the package name supplied
     * by the caller.
     */
    public static void resolveServerReferences(String aPackageName, ClipboardPageAPI aServerPage)
    {
        // Check to see if we have a jndi thread in the threadContext.
        PRThread currentThread = ThreadContainer.get();

        try
        {
            // Get a requestor from the pool and get its thread
            // and place it into the threadcontainer
            PRRequestorImpl requestor = null;
            try
            {
                // Get a Requestor from the Requestor Pool
                requestor = ServiceRequestorPool.borrowRequestor( aPackageName );
                PRThread thread = requestor.getThread();

                // Put the requestor thread in the client thread container
                ThreadContainer.put( thread );

                String jndiProviderURL = aServerPage.getStringIndirect(
                                               "pyJNDIProviderURL" );
                String jndiUsername = aServerPage.getStringIndirect(
                                              "pyJNDISecurityPrincipal" );
                String jndiPassword = aServerPage.getStringIndirect(
                                              "pyJNDISecurityCredentials" );
                jndiPassword = ServiceHelper.decodePassword(jndiPassword);

                aServerPage.putString("pyJNDIProviderURL", jndiProviderURL);
                aServerPage.putString("pyJNDISecurityPrincipal", jndiUsername);
                aServerPage.putString("pyJNDISecurityCredentials", jndiPassword);
            }
            finally
            {
                if ( requestor != null )
                {
                    ServiceRequestorPool.returnRequestor( aPackageName, requestor );
                }
            }
        }
        // catch exceptions
        catch ( PRException pre )
        {
            throw new PRRuntimeException(
                "Caught unexpected exception.", pre );
        }
        finally
        {
            if ( currentThread != null )
            {
                ThreadContainer.put( currentThread );
            }
            else
            {
                ThreadContainer.clear();
            }
        }
    }
}
