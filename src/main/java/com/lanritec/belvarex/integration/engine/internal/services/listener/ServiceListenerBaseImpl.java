/*
 * Gives every listener a common lifecycle around one ListenerStateImpl. launchThread creates the
 * subclass by reflection through getInstance, attaches a new state, calls setup, starts a daemon
 * thread and registers the state with ListenerStateManagerImpl. The thread's run pushes the
 * listener key to LogContext, calls the subclass loop run_, and on exit hands the state to
 * ListenerWrapper.processLoopExit. Inside the loop, sleep, restart and isStopping act on that
 * shared state. init borrows and locks an APP requestor to enable remote logging and authenticate
 * against the service package, and cleanup removes the remote log appender again.
 */
package com.lanritec.belvarex.integration.engine.internal.services.listener;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.external.services.listener.ServiceListenerBase;
import com.lanritec.belvarex.integration.engine.internal.MiscServiceUtils;
import com.lanritec.belvarex.integration.engine.internal.ServiceDeploymentUtils;
import com.lanritec.belvarex.integration.engine.internal.services.ServiceAPI;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.context.ThreadInEtier;

import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.ServicePackage;
import com.lanritec.belvarex.session.internal.mgmt.ServicePackageImpl;

import java.lang.reflect.Constructor;

/**
 * Base class for a listener. Note that listeners should derive from this class and implement the setup and run_ methods.
 * setup should get all the configuration from the listenerpage via getListenerPage. run_ should contain the main processing loop.
 * run_ should check isStopping after every unit of work to see if the listener should stop.
 * The listener also needs a getTypeTag method which returns a short string used to tag the thread with.
 * 
 */

public abstract class ServiceListenerBaseImpl implements ServiceListenerBase {

	public static final String COPYRIGHT = "Copyright (c) 2003  Acme Software";
	public static final String VERSION = ModuleVersion.register("$Id: ServiceListenerBase.java,v 1.27 2006/06/15 19:15:08 jdoe Exp $");

	// cached class object for this class, loaded lazily by name
	static Class serviceListenerBaseClass;

	/**
	 * The class object is resolved by name and cached in serviceListenerBaseClass, so the logger
	 * is bound to this base class for every subclass, and a missing class fails class loading with
	 * NoClassDefFoundError.
	 */
	private static LogHelper oLog = new LogHelper( serviceListenerBaseClass == null ? serviceListenerBaseClass = classForName("com.lanritec.belvarex.integration.engine.internal.services.listener.ServiceListenerBaseImpl") : serviceListenerBaseClass);
	/**
	 * Read once when the class loads; while true, sleep and restart return at once and leave the
	 * state untouched.
	 */
	protected static boolean isInEtier = ThreadInEtier.get();
	
	// The listener state
	//
	protected ListenerStateImpl state = null;
	
	// The default wakeup interval
	//
	protected int wakeupInterval = 90;
	
	
	/**
	 * This and the accessors below delegate to state, so they throw NullPointerException until
	 * launchThread or setState has set it.
	 */
	public ClipboardPage getListenerPage()
	{
		return state.getPage();
	}

	/**
	 * run_ should poll this after each unit of work and return when it is true; nothing in this
	 * class forces the loop to end.
	 */
	public boolean isStopping()
	{
		return state.isStopping();
	}
	
	public boolean isDisabled()
	{
		return state.isDisabled();
	}
	
	public boolean isRunning()
	{
		return state.isRunning();
	}

	/**
	 * The listener can call this to report that there was a fatal error.
	 */
	public void reportError()
	{
		state.reportError();
	}
	
	public void receivedRequest()
	{
		state.receivedRequest();
	}

	/**
	 * Passes a count instead of one, e.g. 5 when a single unit of work carried five messages.
	 */
	public void receivedRequest(int aNum)
	{
		state.receivedRequest(aNum);
	}
	
	/**
	 * Marks only the state as disabled; unlike disableListener, it does not go through
	 * ListenerStateManagerImpl.stop.
	 */
	public void setStateDisabled()
	{
		state.setStateDisabled();
	}
	
	/**
	 * Call this from the run_ method to sleep for a while.
	 * The state is set to sleeping; the thread only actually sleeps if the previous state was 2.
	 * Afterwards the previous state is restored.
	 * 
	 * @param aInterval sleep interval in millis
	 */
	public void sleep( long aInterval )
	{
		// returns immediately when running in the ETier
		if (isInEtier)
			return;

		state.setStateSleeping();
		
		// The state is switched to sleeping first, so the previous state is the one held before
		// this call, and only a previous state of 2 makes the thread actually wait.
		if ( state.getPreviousState() == 2 )
		{
			try
			{
				Thread.sleep(aInterval);
			}
			catch (InterruptedException ie)
			{
				// An interrupt only ends the wait early; the interrupt flag is not restored, and
				// the previous state is still put back below.
				if (oLog.isInfoEnabled())
					oLog.info("Ignoring interruped exception.", ie);
			}
		}
		// put the state back to the previous state
		state.setToPreviousState();
	}
	
	/**
	 * @return the listener wakeup interval.
	 */
	public int getWakeupInterval()
	{
		// Defaults to 90 and is never changed in this class; a subclass can set the protected
		// field, for instance in setup.
		return wakeupInterval;
	}
	
	/**
	 * Sets the state to restarting, waits for the interval if the previous state was 2,
	 * then restores the previous state.
	 */
	public void restart( long aInterval )
	{
		// returns immediately when running in the ETier
		if (isInEtier)
			return;

		// restarting -> set to previous state - same as sleep
		state.setStateRestarting();

		// Same rule as sleep: only a previous state of 2 waits, and every other state is restored
		// without delay.
		if (state.getPreviousState() == 2 )
		{
			try
			{
				Thread.sleep(aInterval);
			}
			catch (InterruptedException ie)
			{
				// As in sleep, an interrupt only cuts the wait short, and the previous state is
				// still restored below.
				if (oLog.isInfoEnabled())
					oLog.info("Ignoring interruped exception.", ie);
				
			}		
		}
	
		// put the state back to the previous state
		state.setToPreviousState();	
	}
	

	public void disableListener()
	{
		// Stops the listener through the manager by its state id instead of changing the state
		// directly; the loop in run_ still has to notice isStopping before the thread ends.
		ListenerStateManagerImpl.getInstance().stop(state.getListenerStateId());
	}

	/**
	 * Launch a listener thread. Instantiates the listener of the given class and
	 * calls java method setup on it. Then starts a daemon thread which runs the listener and
	 * registers its state with ListenerStateManager.
	 *  
	 * @param prThread current PRThread on RequestorImpl of the StartUp/Shutdown requestor
	 * @param listenerPage         The ClipboardPage which contains the listener configuration.
	 * @param javaClassName        The name of the listener class to instantiate.
	 * @throws PRException Various PRExceptions are generated if errors occur.
	 */
	public static ListenerStateImpl launchThread( PRThread prThread,
			ClipboardPage listenerPage, String javaClassName ) throws PRException
	{
		// instantiate the appropriate listener
		ServiceListenerBaseImpl lb = getInstance( listenerPage, javaClassName );
		// Called before the state is assigned, so getTypeTag must not depend on state.
		String typeTag = lb.getTypeTag();

		// create the thread and set it to daemon
		Thread thread = new Thread( (Runnable) lb );
		// A daemon thread does not keep the JVM alive once the other threads end.
		thread.setDaemon( true );

		// the thread name reflects the listener type, e.g. email-4
		if ( (typeTag != null) && (typeTag.length() > 0) )
			thread.setName( lb.getTypeTag() + "-" + thread.getName() );
		else
			thread.setName( "Listener-" + thread.getName() );

		// The state is created before setup, so setup can call getListenerPage and the other state
		// accessors.
		lb.state = new ListenerStateImpl( thread, listenerPage, javaClassName );

		// call setup
		lb.setup( prThread );

		// set state to running and set the listener on the state
		lb.state.setStateRunning();
		// State and listener are fully wired before thread.start, so run never sees a null state;
		// registration with ListenerStateManager happens only after the thread has started.
		lb.state.setListener( lb );

		// ready to go
		thread.start();

		// add to listener manager
		ListenerStateManagerImpl.getInstance().addListener( lb.state );

		// The state returned here is the same object the manager now holds and the running
		// listener uses, so a change made through one is seen by the others.
		return lb.state;
	}


	/**
	 * Launch a listener from a previous config.
	 * @param ls the previous listener config.
	 */
	public static ListenerStateImpl launchThread( PRThread prThread,
			ListenerStateImpl ls ) throws PRException
	{
		// Relaunches with a fresh instance and a new ListenerState built from the old page and
		// class name.
		return launchThread( prThread, ls.getPage(), ls.getListenerJavaClass() );
	}

	/**
	 * Get the state for this listener instance.
	 * @return the listener state.
	 */
	public ListenerStateImpl getState()
	{
		return state;
	}

	/**
	 * Sets the listener state after first instantiation.
	 * @param aState the listener state
	 */
	public void setState(ListenerStateImpl aState)
	{
		// Replaces the reference only; it neither starts a thread nor registers with the manager,
		// which launchThread does itself when it sets the field.
		state = aState;
	}
	
	/**
	 * Filled on the first call to getInstance and reused on later calls.
	 */
	static Class clipboardPageClass;

	public static ServiceListenerBaseImpl getInstance( ClipboardPage listenerPage, 
			String javaClassName ) throws PRException
	{
		try
		{
			// The constructor is looked up with the exact ClipboardPage parameter type, so a
			// listener class needs a public constructor taking a ClipboardPage.
			Class [] ctorParamaters = {
					clipboardPageClass == null ? clipboardPageClass = classForName("com.lanritec.belvarex.pub.clipboard.ClipboardPage") : clipboardPageClass };
			// Class.forName with one argument resolves javaClassName through the class loader of
			// this class.
			Class listenerClass = Class.forName( javaClassName );
			// getConstructor finds only public constructors, so a ClipboardPage constructor that
			// is not public fails here.
			Constructor listenerCtor = listenerClass.getConstructor( ctorParamaters );
			Object [] ctorArguments = new Object[] { listenerPage };
			ServiceListenerBaseImpl listener = (ServiceListenerBaseImpl) listenerCtor.newInstance( ctorArguments );
			return listener;
		}
		catch( Exception ex )
		{
			// Every failure is wrapped in the same message, including an unknown class name, a
			// missing constructor, an exception thrown by the constructor, and a class that is not
			// a ServiceListenerBase.
			throw new PRException( "Unable to create listener instance", ex );
		}

	}

	/**
	 * This method is called to process requests when a listener is used in single-shot/run-once mode.
	 * In most circumstances, this method should be overriden by classes implementing this abstract class.
	 */
	public void runOnce(Object aMessageObject)
	{}

	/**
	 * Initialize this object: enable remote logging and authenticate the requestor
	 * if the service package requires authentication.
	 */
	protected void init() throws PRException
	{
        //Enable remote logging
		String loggingHost = state.getLoggingHost();
		String loggingPort = state.getLoggingPort();
		// Remote logging is turned on only when both host and port are non-empty.
		if ((loggingHost.length()>0) && (loggingPort.length()>0))
			state.setRemoteLogging( LogHelper.addSocketAppender(loggingHost,  loggingPort, state.getListenerKeyDescription()) );
		
		// configure and authenticate requestor
		String UserID = state.getPage().getString( "pyBatchLoginID" );
		// The stored password goes through MiscServiceUtils.decodePassword before use, while the
		// user id is passed on as read.
		String Password = MiscServiceUtils.decodePassword(state.getPage().getString( "pyBatchLoginPassword" ));
		String ServicePackage = state.getPage().getString( "pyServicePackage" );
		// For example, an empty pyServicePackage with pyListenerType "email" becomes EmailDefault
		// below, because the type is compared ignoring case.
		String ListenerType = state.getPage().getString( "pyListenerType" );

		// Stays null until the lookup below succeeds.
		ClipboardPage spPage = null;

        //  An email listener with an empty string for the service package uses the EmailDefault package
		if ("".equals(ServicePackage) && ListenerType.equalsIgnoreCase("EMAIL"))
            ServicePackage = "EmailDefault";

        // remember the current thread so it can be restored afterwards
        PRThread currentThread = ThreadContainer.get();

        // borrow an application requestor
		IPRRequestor requestor = (IPRRequestor)PREngineProvider.getSession().borrowRequestor(RequestDescriptor.toRequestDescriptor("APP"));

		// From here to the end of init, every path, including the early return when no
		// authentication is needed, goes through the finally block that gives the requestor back.
		try
		{
			// lock the requestor while it is used
			try
			{
				// The requestor is borrowed before the try, so the finally block returns it even
				// when the lock is not acquired; lockReleaseAll is called in that case too.
				requestor.lockAcquire();

			} catch ( InterruptedException ex )
			{
				// The interrupt is wrapped because PRException is the only checked exception init
				// declares.
				throw new PRException("Couldn't acquire requestor lock", ex);
			}

			// Getting a requestor thread can change the current thread in ThreadContainer, so the
			// thread saved above is put back in finally.
			PRThread prThread = requestor.getThread("STANDARD");

			// get the service package data
			try
			{
				// The package is read on the borrowed requestor's thread, not on the thread that
				// called init.
				spPage = ServiceDeploymentUtils.getServicePackage(prThread, ServicePackage );
			}
			catch ( Exception ex )
			{
				throw new PRException( "Couldn't retrieve a package instance: " + ServicePackage, ex );
			}

			// if authentication is not required, do nothing
			if ( spPage.getBoolean("pyRequiresAuthentication") != true )
				return;

			// authentication required!
			try
			{
				// wrap in ServicePackage instance
				ServicePackage spData = new ServicePackageImpl( spPage );
				// authenticate
				ServiceAPI.setRequestorPrivileges( requestor, spData, true, UserID, Password);
			} catch (Exception ex)
			{
				// The listener key makes the message say which listener's credentials were
				// rejected; the cause keeps the underlying error.
				throw new PRException( "Authentication failed for listener: " + state.getListenerKeyDescription(), ex );
			}

		}

		finally
		{
			if ( requestor != null )
			{
				// Releases every lock on the requestor, not just the one taken here, before it
				// goes back to the pool.
				requestor.lockReleaseAll(); // release all locks
				// Returned only after lockReleaseAll, so the pool never gets back a locked
				// requestor from this method.
				PREngineProvider.getSession().returnRequestor(requestor);
			}
			// currentThread is null when the caller had no thread in ThreadContainer; then nothing
			// is put back.
			if (currentThread != null)
				ThreadContainer.put(currentThread); // restore the previous thread
		}
	}

	/**
	 * Cleanup the listener.
	 */
	protected void cleanup()
	{
		// Checks the flag set in init, so cleanup does nothing when remote logging was never
		// enabled; the flag is cleared so a second call is harmless.
		if (state.isRemoteLogging())
		{
			// The host and port read from the state are the same ones init used, and they identify
			// which appender to remove.
			LogHelper.removeSocketAppender(state.getLoggingHost(), state.getLoggingPort());
			state.setRemoteLogging(false);
		}
	}

	/**
	 * Bootstrap for listener run method.
	 * <ul>
	 * <li>Sets the diagnostic context key.</li>
	 * <li>Call the subclass run_ method</li>
	 * <li>Removes the diagnostic context key.</li>
	 * </ul>
	 */
	public final void run()
	{
		// set process key on created thread
		LogContext.push( state.getListenerKeyDescription() );

		// The stop handling in finally runs even if run_ throws, while the exception itself still
		// propagates out of run.
		try
		{
			// avoid building the string unless necessary
			if (oLog.isInfoEnabled())
				oLog.info("Starting " + getTypeTag() + " listener " + state.getListenerKeyDescription() );

			// call listener loop
			run_();
		}
		finally
		{
			// getTypeTag is called again for the stop message, so it should give the same tag it
			// gave at start.
			if (oLog.isInfoEnabled())
				oLog.info("Stopping " + getTypeTag() + " listener " + state.getListenerKeyDescription() );

			try
			{
				// An exception from exit processing is logged and swallowed, so LogContext.clear
				// always runs afterwards.
				ListenerWrapper.processLoopExit( state );
			}
			catch (Exception ex)
			{
				// Only ex.toString is logged, not the stack trace.
				oLog.error("Caught exception while removing " + getTypeTag() + " listener " + state.getListenerKeyDescription() + ", " + ex.toString());
			}

			// Clears the key pushed at the top of run, so later logging on this thread does not
			// carry this listener's key.
			LogContext.clear();
		}
	}


	/**
	 * Listener setup method. Called when the listener is being launched. Should get configuration data from the listener page.
	 * 
	 * @param prThread PRThread object on StartUp/ShutDown requestor.
	 * @throws PRException
	 */
	public abstract void setup( PRThread prThread ) throws PRException;

	/**
	 * Used by the ListenerState object to display info about different types of listeners.
	 * @return a short tag used in thread names and log messages.
	 */
	public abstract String getTypeTag();

	/**
	 * Listener loop method. Called on the listener thread.
	 * Should loop until isStopping() returns true.
	 */
	public abstract void run_();

	/**
	 * Loads a class by name, turning a ClassNotFoundException into a NoClassDefFoundError.
	 * 
	 * @param className
	 * @return the loaded class
	 */
	static Class classForName( String className )
	{
		try
		{
			// Used for the fixed class names of this class and ClipboardPage, in a static
			// initializer and in getInstance.
			return Class.forName( className );
		}
		catch (ClassNotFoundException e)
		{
			// Turns the checked exception into an Error, so it can be used in static field
			// initializers.
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}

}
