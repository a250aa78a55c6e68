/*
 * Fills in the MQ connection properties of a listener page (four queue properties) or a server
 * page (five host and login properties) by reading each one with getStringIndirect and writing the
 * result back with putString. Both methods keep the same order of calls. They save the caller's
 * PRThread from ThreadContainer, borrow a requestor and install its thread, and read and then
 * write the properties. They then return the requestor and restore the saved thread, or clear
 * ThreadContainer if there was none. Any PRException comes out as an unchecked PRRuntimeException.
 */
package com.lanritec.belvarex.services.mq;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.services.ServiceRequestorPool;

/**
 * A simple helper tool for the resolution of the MQ properties of a
 * listener or server page.
 * The indirect values are read on the thread of a requestor borrowed from
 * the service requestor pool and copied back onto the page before that
 * requestor is returned to its pool; the caller's thread is restored afterwards.
 */
 
public class MQHelper {
    public static final String COPYRIGHT = "Copyright (c) 2007  Sample Vendor Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: MQHelper.java,v 1.1.2.1 2007/05/14 15:26:57 jdoe Exp $");
    
	/**
	 * The package name comes from the page's own pyServicePackage property and is read before the
	 * thread switch, while the caller's thread is still current.
	 */
	static public void resolveListenerReferences(ClipboardPageAPI aListenerPage) {
		// The caller's thread is saved so the outer finally can put it back; null here means the
		// caller had none installed.
		PRThread currentThread = ThreadContainer.get();
		try {
			// This starts as null so the inner finally returns a requestor only if borrowRequestor
			// actually gave one.
			PRRequestorImpl requestor = null;
			String packageName = null;
			try {
				packageName = aListenerPage.getString("pyServicePackage");
				requestor = ServiceRequestorPool.borrowRequestor(packageName);
				PRThread thread = requestor.getThread();					
				// From here on the page reads below run with the borrowed requestor's thread as
				// the current one.
				ThreadContainer.put(thread);
	
				// All reads finish before any write, so if a read throws, the page is left
				// unchanged.
				String queueMgrName = aListenerPage.getStringIndirect("pyMQQueueManager");	
				String queueName = aListenerPage.getStringIndirect( "pyMQQueueName");	
				String resQueueMgrName = aListenerPage.getStringIndirect("pyResQueueManager");
				String resQueueName = aListenerPage.getStringIndirect("pyResQueueName");
	
				aListenerPage.putString("pyMQQueueManager", queueMgrName);
				aListenerPage.putString("pyMQQueueName", queueName);
				aListenerPage.putString("pyResQueueManager", resQueueMgrName);
				aListenerPage.putString("pyResQueueName", resQueueName);
			}
			finally {
				if (requestor != null) {
					// The requestor goes back to the pool in the inner finally, before the outer
					// finally swaps the thread back.
					ServiceRequestorPool.returnRequestor(packageName, requestor);
				}
			}
		}
		catch(PRException pre) {
			// The method declares no checked exceptions, so PRException must be wrapped here.
			throw new PRRuntimeException("Caught unexpected exception.", pre);
		}
		finally {
			// restore original requestor
			if (currentThread != null) {
				ThreadContainer.put(currentThread);
			}
			else {
				// Clearing keeps the pooled requestor's thread from staying bound to this thread
				// after the requestor is back in the pool.
				ThreadContainer.clear();
			}
		}	
	}
	
	/**
	 * Same steps as resolveListenerReferences, but the caller supplies the pool's package name,
	 * and the password is resolved along with the host, port, channel and user ID.
	 */
	static public void resolveServerReferences(String aPackageName, ClipboardPageAPI aServerPage) {
		PRThread currentThread = ThreadContainer.get();
		try {
			PRRequestorImpl requestor = null;
			try {
				requestor = ServiceRequestorPool.borrowRequestor(aPackageName);
				PRThread thread = requestor.getThread();					
				ThreadContainer.put(thread);
		
				String hostName = aServerPage.getStringIndirect("pyMQHostName");	
				String port = aServerPage.getStringIndirect("pyMQPortNumber");	
				String channel = aServerPage.getStringIndirect("pyMQChannel");
				String userID = aServerPage.getStringIndirect("pyMQUserID");
				String password = aServerPage.getStringIndirect("pyMQPassword");
	
				aServerPage.putString("pyMQHostName", hostName);
				aServerPage.putString("pyMQPortNumber", port);
				aServerPage.putString("pyMQChannel", channel);
				aServerPage.putString("pyMQUserID", userID);
				aServerPage.putString("pyMQPassword", password);
			}
			finally {
				if (requestor != null) {
					ServiceRequestorPool.returnRequestor(aPackageName, requestor);
				}
			}
		}
		catch(PRException pre) {
			throw new PRRuntimeException("Caught unexpected exception.", pre);
		}
		finally {
			// restore original requestor
			if (currentThread != null) {
				ThreadContainer.put(currentThread);
			}
			else {
				ThreadContainer.clear();
			}
		}	
	}
}
