/*
 * Gives rule code a base class whose final helpers wrap one runtime tools handle, mTools.
 * Subclasses implement perform() and call the helpers to read and write parameters, run other
 * activities and when rules, assemble HTML, XML or correspondence streams, open and lock database
 * instances, and query class metadata. Every instance helper delegates to mTools, so a constructor
 * or cleanForReuse must set it before any helper runs. Clipboard pages and properties go back to
 * callers wrapped in Page and Property objects. Many lookup helpers log a failure and return an
 * unbound wrapper or false rather than throwing.
 */
package Pega;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

public abstract class Activity implements com.lanritec.belvarex.pub.runtime.Activity  {

	private static final String VERSION =
			ModuleVersion.register( "$Id: Activity.java 2 2009-06-15 21:25:41Z devuser $" );
	/**
	 * One logger is shared by all instances. Debug output is guarded by isDebugEnabled, so the
	 * message strings are only built when debug logging is on.
	 */
	private static final LogHelper oLog = new LogHelper( Activity.class );
	/**
	 * Runtime handle that every instance method delegates to. It is public and can be replaced
	 * through cleanForReuse, so one Activity object can be pointed at a different context between
	 * runs.
	 */
	public PegaAPI mTools;
	
	protected String mRuleSet = null;

	/**
	 * Rejects a null handle, so an object built through this constructor, or the PublicAPI one
	 * that chains to it, never starts with a null mTools.
	 */
	public Activity( PegaAPI aTools )
	{
		if( aTools == null )
			throw new PRRuntimeError( "PubicAPI argument is null; cannot construct new Activity." );
		cleanForReuse( aTools );
	}
	
	/**
	 * Only assigns the handle and does no null check, unlike the constructor. Callers reusing an
	 * instance must pass a non-null handle, or later helpers fail when they dereference mTools.
	 */
	public void cleanForReuse( PegaAPI aTools )
	{
		mTools = aTools;
	}
	
	/**
	 * The cast requires the PublicAPI argument to be a PegaAPI instance, or a ClassCastException
	 * is thrown. A null passes the cast and is then rejected by the chained constructor.
	 */
	public Activity( PublicAPI aTools )
	{
		this( (PegaAPI) aTools );
	}

	/**
	 * Shares the same handle reference as aContext, so both activities read and write the same
	 * parameter page, primary page and thread.
	 */
	public Activity( Activity aContext )
	{
		mTools = aContext.mTools;
	}

	/**
	 * Builds a new wrapper on every call around whatever page is primary at that moment. A later
	 * change of primary page is not reflected in wrappers returned earlier.
	 */
	public final Page getPrimaryPage()  {
		return new Page( mTools, mTools.getPrimaryPage() );
	}

	public final PublicAPI getPublicAPI()
	{
		return mTools;
	}

	// This method must be overridden by every activity rule.
	public abstract void perform();

	/**
	 * Resolves aReference against the current primary page and hands the resulting property object
	 * to the parameter page's define. defineParameterByValue instead passes a plain string.
	 */
	public final void defineParameterByReference( String aName, String aReference )
	{
		ClipboardProperty prop = mTools.getPrimaryPage().getProperty( aReference );
		mTools.getParameterPage().define( aName, prop );
	}

	public final void defineParameterByValue( String aName, String aValue )
	{
		mTools.getParameterPage().define( aName, aValue );
	}

	/**
	 * Use isParameterDefined when an undefined parameter must be told apart from one that is set
	 * to an empty string, since both return "" here.
	 */
	public final String getParameterValue( String aName )
	{
		String value = null;
		value = mTools.getParamValue( aName );
		if( value != null )
			return value;
		else
			return "";  // undefined parameters read as empty
	}
	
	public final boolean isParameterDefined( String aName )
	{
		return mTools.getParameterPage().isDefined( aName );
	}

	public final void removeParameter( String aName )
	{
		mTools.getParameterPage().remove( aName );
	}

	public final void setParameterValue( String aName, String aValue )
	{
		mTools.putParamValue( aName, aValue );
	}

	/**
	 * Fixes the rule class to Rule-Obj-Activity, so doActivitySpecial always takes its
	 * mTools.doActivity branch rather than doAction.
	 */
	public final void doActivity(
		String aClassName,
		String aActivityName,
		Page aNewPrimaryPage,
		ParameterPage aNewParmPage )
	{
		doActivitySpecial( aClassName, aActivityName, aNewPrimaryPage, aNewParmPage, "Rule-Obj-Activity" );
	}

	/** Do activity, activity rule class specified.
	 * @param aClassName Name of the class which contains the activity to be run.
	 *  If aClassName is null or empty, it uses the clipboard's primary page's class.
	 * @param aActivityName Name of the activity to be run.
	 * @param aNewPrimaryPage The page upon which the next activity will operate.
	 *  It will be the clipboard's new primary page.
	 *  If aNewPrimaryPage is null, aNewPrimaryPage will default to the existing clipboard's primary page.
	 * @param aNewParmPage A parameter page specifying the parameters expected by newly called Activity.
	 * @param ActivityPageClass Rule class of the activity; anything other than Rule-Obj-Activity is run as an action. */
	public final void doActivitySpecial(
			String aClassName,
			String aActivityName,
			Page aNewPrimaryPage,
			ParameterPage aNewParmPage, 
			String ActivityPageClass)
	{
		if( oLog.isDebugEnabled() )
			oLog.debug( "Running doActivity()" );

		// A null wrapper and a wrapper with no underlying page (getRefPage returning null) are
		// treated alike: both fall back to the current primary page.
		ClipboardPage primPage = aNewPrimaryPage == null ? null : aNewPrimaryPage.getRefPage();
		if( primPage == null )
			primPage = mTools.getPrimaryPage();   // primary page unspecified, so inherit from current activity

		// If they specified a class name, use it.  Otherwise use the class of the primary page.
		if( aClassName == null || aClassName.length() == 0 )
		{
			if( primPage != null )
				aClassName = primPage.getClassName();
			else
				aClassName = mTools.getPrimaryPage().getClassName();
		}

		// Set up the parameters
		if( oLog.isDebugEnabled() )
		{
			oLog.debug( "activity rule class = " + ActivityPageClass );
			oLog.debug( "activity class = " + aClassName );
			oLog.debug( "activity name = " + aActivityName );
		}
		// The rule to run is identified by three keys: its rule class, the applies-to class and
		// its name. For example, doActivity("", "Save", null, p) yields
		// pxObjClass=Rule-Obj-Activity, pyClassName=class of the current primary page, and
		// pyActivityName=Save.
		StringMap params = new HashStringMap();
		params.putString( "pxObjClass", ActivityPageClass );
		params.putString( "pyClassName", aClassName );
		params.putString( "pyActivityName", aActivityName );

		// The comparison ignores case, so "rule-obj-activity" also dispatches to doActivity.
		// ActivityPageClass must be non-null, because it is dereferenced here.
		if( ActivityPageClass.equalsIgnoreCase( "Rule-Obj-Activity" ) )
			mTools.doActivity( params, primPage, aNewParmPage );
		else
			mTools.doAction( params, primPage, aNewParmPage );
	}

	public final void endActivity()
	{
		mTools.terminateActivity();
	}

	/**
	 * Unlike doActivitySpecial, a null class name is not replaced by the primary page's class;
	 * pyClassName is simply left out of the request. A null or unbound aNewPrimaryPage is passed
	 * on to the stack frame as null.
	 */
	public final boolean evaluateWhen(
			String aClassName,
			String aWhenName,
			Page aNewPrimaryPage,
			ParameterPage aNewParmPage )
	{
		StringMap params = new HashStringMap();
		params.putString( "pxObjClass", "Rule-Obj-When" );
		if( aClassName != null )
			params.putString( "pyClassName", aClassName );
		params.putString( "pyBlockName", aWhenName );

		ClipboardPage primPage = aNewPrimaryPage == null ? null : aNewPrimaryPage.getRefPage();
		// The pushed frame carries the given parameter page and primary page while the when rule
		// runs. The finally block pops it even when evaluation throws, keeping pushes and pops
		// paired on the stack.
		PRStackFrame stackFrame =
				mTools.pushStackFrame( "Activity.evaluateWhen", aNewParmPage, primPage, false, false );
		try
		{
			return mTools.evaluateWhen( params );
		}
		finally
		{
			mTools.popStackFrame( stackFrame, false );
		}
	}

	/**
	 * Passes a null qualifier, so neither pyXMLType nor pyCorrType is set for XML or
	 * correspondence streams.
	 */
	public final String getStream( byte aStreamType, String aStreamName, ClipboardPage aPrimaryPage )
	{
		return getStream( aStreamType, aStreamName, null, aPrimaryPage );
	}

	public final String getStream(
		byte aStreamType,
		String aStreamName,
		String aQualifier,
		ClipboardPage aPrimaryPage )
	{
		StringMap params = new HashStringMap();

		// Stream type switch
		switch( aStreamType )
		{
			// Type 2 therefore ends with both pzInput=NoInput and the same pxObjClass as type 1.
			// showHTML chooses between 1 and 2 from its aPermitInput flag.
			case 2:
			{
				// HTML assembly without input; falls through to the HTML case.
				params.putString( "pzInput", "NoInput" );
			}
			case 1:
			{
				// HTML assembly.
				params.putString( "pxObjClass", "Rule-Obj-HTML" );
				break;
			}
			// A non-null qualifier is stored as the XML type. With a null qualifier only the rule
			// class and stream name identify the XML rule.
			case 8:
			{
				// XML assembly.
				params.putString( "pxObjClass", "Rule-Obj-XML" );
				if( aQualifier != null )
					params.putString( "pyXMLType", aQualifier );
				break;
			}
			// A non-null qualifier becomes the correspondence type, following the same pattern as
			// the XML case.
			case 6:
			{
				// Correspondence assembly.
				params.putString( "pxObjClass", "Rule-Obj-Corr" );
				if( aQualifier != null )
					params.putString( "pyCorrType", aQualifier );
				break;
			}
			// Any other code, including 0, throws before anything is sent to the runtime. The
			// message carries the rejected value after a tab.
			default:
			{
				throw new IllegalArgumentException( "getStream-BadStreamType\t" + aStreamType );
			}
		} // end switch

		// Parameters common to all stream types.
		params.putString( "pyStreamName", aStreamName );
		// The class stored in pyClassName comes from the given page, or from the current primary
		// page when none is given. If there is no page, or its class name is null or empty,
		// @baseclass is used; a page whose class is "" therefore assembles as @baseclass.
		ClipboardPage primPage = aPrimaryPage == null ? mTools.getPrimaryPage() : aPrimaryPage;
		String className = null;
		if( primPage == null ) {
			className = "@baseclass";
		} else {
			className = primPage.getClassName();

			// Fall back to @baseclass when the class name is null or empty.
			if( className == null )
				className = "@baseclass";
			else if( className.length() == 0 )
				className = "@baseclass";
		}
		params.putString( "pyClassName", className );
		return mTools.getStream( params, aPrimaryPage );
	}

	/**
	 * Any Exception from page creation is swallowed without logging, and a wrapper around null is
	 * returned. Callers detect the failure with isBound.
	 */
	public final Page createPage( String aObjClass, String aPageName )  {
		
		Page newPage;
		try
		{
			final ClipboardPage cbPage = mTools.getThread().createPage(aObjClass, aPageName);
			newPage = new Page( mTools, cbPage );
		}
		catch( Exception e )
		{
			newPage = new Page( mTools, null );  // unbound page on failure
		}
		return newPage;
	}

	/**
	 * Works like createPage: a failed lookup is swallowed silently and yields an unbound wrapper
	 * that isBound reports as false.
	 */
	public final Page getPage( String aPageName )  {
		
		Page newPage;
		try
		{
			final ClipboardPage cbPage = mTools.getThread().getPage( aPageName );
			newPage = new Page( mTools, cbPage );
		}
		catch( Exception e )
		{
			newPage = new Page( mTools, null );  // unbound page on failure
		}
		return newPage;
	}

	/**
	 * A failed lookup becomes a Property wrapping null. isDefined is the null-safe way to test the
	 * result.
	 */
	public final Property getProperty( String aReference )  {
		Property legacyProp;
		try
		{
			final ClipboardProperty prop = mTools.getProperty(aReference);
			legacyProp = new Property( prop, mTools );
		}
		catch( Exception e )
		{
			legacyProp = new Property( null, mTools );  // unbound property on failure
		}
		return legacyProp;
	}

	/**
	 * Null-safe check: a null reference and a wrapper with no page both count as unbound.
	 */
	public static final boolean isBound( Page aPage )
	{
		return aPage != null && aPage.isBound();
	}

	/**
	 * Null-safe check: a null reference returns false without consulting the property.
	 */
	public static final boolean isDefined( Property aProperty )
	{
		if( aProperty == null )
			return false;
		return aProperty.isDefined();
	}

	/**
	 * A stream error is logged together with the full input text, and the page is still returned
	 * wrapped. The log is the caller's only sign that parsing failed.
	 */
	public final Page loadXML( String aXMLStream )
	{
		final ClipboardPage newPage = mTools.getThread().getPage("");
		try
		{
			newPage.adoptXMLForm( aXMLStream );
		}
		catch( InvalidStreamError ise )
		{
			oLog.error( "loadXML '" + aXMLStream + "'", ise );
		}
		return new Page( mTools, newPage );
	}

	public final boolean pageExists( String aPageName )
	{
		return mTools.getThread().pageExists( aPageName );
	}

	public final Page showCache( String aPage )
	{
		throw new UnsupportedOperationException("Activity.showCache");
	}

	public final void palDataClear()
	{
		mTools.getThread().getPAL().clearStats();
	}

	/**
	 * aPhase is only checked so that a non-empty value can be warned about; it never filters the
	 * data. The named page, found through getPage, has its contents replaced by the thread's
	 * current performance statistics.
	 */
	public final Page palDataGet( String aPage, String aPhase )
	{
		if( aPhase != null && aPhase.length() > 0 )
			oLog.warn( "We no longer support obtaining PAL data for individual phases." );
		final ClipboardPage palData = mTools.getThread().getPAL().getStats();
		final Page resultPage = getPage( aPage );
		resultPage.getRefPage().replace( palData );
		return resultPage;
	}

	public final void palIncrement( String aProperty )
	{
		throw new UnsupportedOperationException("Activity.palIncrement");
	}

	public final void palStart( String aProperty, String aWall )
	{
		throw new UnsupportedOperationException("Activity.palStart");
	}

	public final void palStop( String aProperty )
	{
		throw new UnsupportedOperationException("Activity.palStop");
	}

	public final void cacheClear()
	{
		mTools.getDatabase().clearCache();
	}
	
	public final void cacheClearRules()  {
		throw new UnsupportedOperationException("Activity.cacheClearRules");
	}
	
	public final int storeCacheChanges()  {
		throw new UnsupportedOperationException("Activity.storeCacheChanges");
	}
	
	public final int applyCacheChanges( Page aPage )  {
		throw new UnsupportedOperationException("Activity.applyCacheChanges");
	}
	
	/**
	 * Only DatabaseException is caught, logged and mapped to false. Any other runtime exception
	 * from commit propagates to the caller.
	 */
	public final boolean commit()  {
		try
		{
			mTools.getDatabase().commit();
			return true;
		}
		catch( DatabaseException e )
		{
			oLog.error( "Error while attempting to commit", e );
			return false;	
		}
	}
	
	public final String lookupValue( String aReference, String aObjClass, Page aKeys )  {
		throw new UnsupportedOperationException("Activity.lookupValue");
	}

	/**
	 * Both objOpen overloads open with the security flag set to true, while the public
	 * openInstance overloads pass false. Apart from that flag they share the same code paths.
	 */
	public final Page objOpen( String aHandle )  {
		return openInstance( aHandle, true );
	}
	
	public final Page objOpen( Page aKeys, String aObjClass )  {
		return openInstance( aKeys, aObjClass, true );
	}
	
	public final Page openInstance( String aHandle )  {
		return openInstance( aHandle, false );
	}
	
	/**
	 * Any Exception during the open is logged with its stack trace and turned into an unbound
	 * page, so callers must test the result with isBound.
	 */
	private final Page openInstance( String aHandle, boolean aSecurity )  {
		Page newPage;
		try
		{
			final ClipboardPage instancePage = mTools.getDatabase().open( aHandle, aSecurity );
			newPage = new Page( mTools, instancePage );
		}
		catch( Exception ex )
		{
			oLog.error( "Problem opening an instance: " + ex, ex );
			newPage = new Page( mTools, null );
		}
		return newPage;
	}
	
	public final Page openInstance( Page aKeys, String aObjClass )  {
		return openInstance( aKeys, aObjClass, false );
	}
	
	/**
	 * Writes aObjClass into the key page's pxObjClass before opening, so the open runs against
	 * that class.
	 */
	private final Page openInstance( Page aKeys, String aObjClass, boolean aSecurity )  {
		Page newPage;
		try
		{
			// If writing the class throws, the current class is read back, and an error is logged
			// only when it differs from aObjClass. The open then goes ahead with whatever class
			// the page already holds.
			try  {
				aKeys.getRefPage().putString( "pxObjClass", aObjClass );
			} catch( Exception e ) {
				final String oldClass = aKeys.getRefPage().getString( "pxObjClass" );
				if( !aObjClass.equals( oldClass ) )
					oLog.error( "Trying to change pxObjClass from \"" + oldClass + "\" to \"" + aObjClass + "\"", e );
			}
			
			final ClipboardPage instancePage = mTools.getDatabase().open( aKeys.getRefPage(), aSecurity );
			newPage = new Page( mTools, instancePage );
		}
		catch( Exception ex )
		{
			oLog.error( "Problem opening an instance: " + ex, ex );
			newPage = new Page( mTools, null );
		}
		return newPage;
	}

	public final boolean rollback()  {
		throw new UnsupportedOperationException("Activity.rollback");
	}
	
	public final Page schema2Page( String aClassName )
	{
		throw new UnsupportedOperationException("Activity.schema2Page");
	}

	/**
	 * Removes the accumulated XML stream and return file from the thread page and empties the HTTP
	 * response headers page. Call it before sendData to start a fresh response, because sendData
	 * appends to what is already there.
	 */
	public final void clearData()  {
		final ClipboardPage threadPage = mTools.getThread().getThreadPage();
		threadPage.remove( "pyXMLStream" );
		threadPage.remove( "pyReturnFile" );
		final ClipboardPage headerPage = mTools.getRequestor().getRequestorPage().getPage( "pyHTTPResponseHeaders" );
		headerPage.clear();
	}
	
	/**
	 * Appends to the existing pyXMLStream rather than replacing it: a stream holding "<a/>"
	 * followed by sendData(t, "<b/>") ends as "<a/><b/>". Each call also sets pxHandler in the
	 * response headers to aTargetName.
	 */
	public final void sendData(String aTargetName, String aData)  {
		final ClipboardPage threadPage = mTools.getThread().getThreadPage();
		final StringBuffer allData = new StringBuffer();
		
		allData.append( threadPage.getString( "pyXMLStream" ) );
		allData.append( aData );
		
		threadPage.putString( "pyXMLStream", allData.toString() );
		final ClipboardPage headerPage = mTools.getRequestor().getRequestorPage().getPage( "pyHTTPResponseHeaders" );
		headerPage.putString( "pxHandler", aTargetName );
	}
	
	/**
	 * Unlike sendData, this replaces pyXMLStream with the page's XML form, discarding earlier
	 * content, and then sets pxHandler the same way.
	 */
	public final void sendPage( String aTargetName, Page aPage )
	{
		mTools.getThread().getThreadPage().putString( "pyXMLStream", aPage.getRefPage().getXML() );
		final ClipboardPage headerPage = mTools.getRequestor().getRequestorPage().getPage( "pyHTTPResponseHeaders" );
		headerPage.putString( "pxHandler", aTargetName );
	}
	
	public final void showHTML(
		String aStreamName,
		Page aPrimaryPage,
		String aFrameName,
		boolean aPermitInput )
	{
        // aPermitInput=true selects stream type 1 (plain HTML). false selects type 2, which
        // getStream marks with pzInput=NoInput.
        final byte streamType;
        if( aPermitInput )
        	streamType = 1;
        else
        	streamType = 2;   /* no inputs */

		// Set the primary page to be used by the stream assembly tool
        final ClipboardPage primPage = aPrimaryPage == null ? mTools.getPrimaryPage() : aPrimaryPage.getRefPage();
        
        // Update the frame property in the Thread page
        final ClipboardPage threadPage = mTools.getThread().getThreadPage();
        // A null or empty frame name becomes STANDARD before it is stored.
        if( aFrameName == null || "".equals( aFrameName ) )
        	aFrameName = "STANDARD";
        // The frame is written to the thread page before assembly starts. The assembled text is
        // then stored in pxHTMLStream rather than returned to the caller.
        threadPage.putString( "pyHTMLFrame", aFrameName );
        
        // Assemble with the primary page as root.
        final String stream = getStream( streamType, aStreamName, primPage );
        
        // Store the stream on the thread page
		threadPage.putString( "pxHTMLStream", stream );
	}
	
	public final void showClipboard()  {
		throw new UnsupportedOperationException("Activity.showClipboard");
	}

	/**
	 * DatabaseException is logged and mapped to false. The final true argument is passed unchanged
	 * to the database layer, as in RDBOpen and RDBSave.
	 */
	public final boolean RDBDelete( String aObjClass, String aRequestType, String aAccess )
	{
		try
		{
			mTools.getDatabase().deleteRDB( aObjClass, aRequestType, aAccess, true );
			return true;
		}
		catch( DatabaseException ex )
		{
			oLog.error( "Problem performing an RDB delete: " + ex.getMessage(), ex );
			return false;
		}
	}

	/**
	 * Unlike RDBDelete and RDBSave, any Exception is caught here and turned into an unbound page
	 * rather than a boolean.
	 */
	public final Page RDBOpen( String aObjClass, String aRequestType, String aAccess )
	{
		Page newPage;
		try
		{
			final ClipboardPage instancePage = mTools.getDatabase().openRDB( aObjClass, aRequestType, aAccess, true );
			newPage = new Page( mTools, instancePage );
		}
		catch( Exception ex )
		{
			oLog.error( "Problem performing an RDB open: " + ex, ex );
			newPage = new Page( mTools, null );
		}
		return newPage;
	}

	public final boolean RDBSave( String aObjClass, String aRequestType, String aAccess )
	{
		try
		{
			mTools.getDatabase().saveRDB( aObjClass, aRequestType, aAccess, true);
			return true;
		}
		catch( DatabaseException ex )
		{
			oLog.error( "Problem performing an RDB save: " + ex.getMessage(), ex );
			return false;
		}
	}

	/**
	 * A false result can mean either that the lock manager refused the lock or that a
	 * DatabaseException was logged. Only the log tells the two apart.
	 */
	public final boolean getLock( String aHandle, boolean aUnlockOnCommit )  {
		try
		{
			return mTools.getDatabase().getLockManager().lock( aHandle, aUnlockOnCommit );
		}
		catch( DatabaseException e )
		{	
			oLog.error( "Error while attempting to obtain a lock", e );
			return false;	
		}
	}

	public final boolean getLock( Page aPage, boolean aUnlockOnCommit )  {
		try
		{
			return mTools.getDatabase().getLockManager().lock( aPage.getRefPage(), aUnlockOnCommit );
		}
		catch( DatabaseException e )
		{
			oLog.error( "Error while attempting to obtain a lock", e );
			return false;
		}	
	}

	/**
	 * unLock passes false and unLockIfOwned passes true as the lock manager's second argument. In
	 * every overload a DatabaseException is logged and reported as false.
	 */
	public final boolean unLock( String aHandle )
	{
		try
		{
			return mTools.getDatabase().getLockManager().unlock( aHandle, false );   /* does not check ownership */
		}
		catch( DatabaseException e )
		{	
			oLog.error( "Error while attempting to release a lock", e );
			return false;	
		}
	}

	public final boolean unLock( Page aPage )
	{
		try
		{
			return mTools.getDatabase().getLockManager().unlock( aPage.getRefPage(), false );   /* does not check ownership */
		}
		catch( DatabaseException e )
		{	
			oLog.error( "Error while attempting to release a lock", e );
			return false;	
		}
	}
	

	public final boolean unLockIfOwned( String aHandle )  {
		try
		{
			return mTools.getDatabase().getLockManager().unlock( aHandle, true );   /* checks ownership */
		}
		catch( DatabaseException e )
		{	
			oLog.error( "Error while attempting to release a lock", e );
			return false;	
		}
	}

	public final boolean unLockIfOwned( Page aPage )  {
		try
		{
			return mTools.getDatabase().getLockManager().unlock( aPage.getRefPage(), true );   /* checks ownership */
		}
		catch( DatabaseException e )
		{	
			oLog.error( "Error while attempting to release a lock", e );
			return false;	
		}
	}
	
	/**
	 * Releases all locks through the requestor-wide call. It returns true unless that call throws
	 * DatabaseException.
	 */
	public final boolean unLock()  {
		try
		{
			mTools.getDatabase().getLockManager().unlockForRequestor();
			return true;
		}
		catch( DatabaseException e )
		{	
			oLog.error( "Error while attempting to release a lock", e );
			return false;	
		}
	}

	public final void requestorCleanup()  {
		throw new UnsupportedOperationException("Activity.requestorCleanup");
	}
	
	/**
	 * Reduces the class's database product name to one of three tokens: exactly "Oracle" gives
	 * "Oracle", any name starting with "DB2" (for example "DB2/NT") gives "DB2", and anything else
	 * gives "odbc".
	 */
	public final String getClassAccess( String aObjClass )
	{
		if( oLog.isDebugEnabled() )
			oLog.debug( "getClassAccess: " + aObjClass );
		final ClassDefinition objClass = mTools.getDatabase().getClassDef( aObjClass );
		// For an unknown class, the message Database-BadClassDef with the class name is added to
		// the activity status at level 30, and "" is returned.
		if( objClass == null )
		{
			mTools.getThread().getActivityStatus().add(
				30, "Database-BadClassDef", aObjClass );
			oLog.error( "Trying to get class access for invalid class \"" + aObjClass + "\"." );
			return "";
		}
		try 
		{
			final String dbProductName = objClass.getDBProductName( mTools );
			if( dbProductName.equals( "Oracle" ) )
				return "Oracle";
			else if( dbProductName.startsWith( "DB2" ) )
				return "DB2";
			else
				return "odbc";   // something else.
		}
		catch( ConfigurationException ex )
		{
			oLog.error( "Problem with class or database configuration when trying to get the database product name associated with a class: " + ex.getMessage(), ex );
		}
		catch( DatabaseException ex )
		{
			oLog.error( "Problem with the database when trying to get the database product name associated with a class: " + ex.getMessage(), ex );
		}
		// Reached only after a ConfigurationException or DatabaseException has been logged, so ""
		// signals failure here as well as for an unknown class.
		return "";   // default value
	}
	
	/**
	 * Returns the directed parent's name, or "" when the class is unknown or has no directed
	 * parent.
	 */
	public final String getParentOf( String aObjClass )
	{
		ClassDefinition oneClassDef = mTools.getDatabase().getClassDef( aObjClass );
		if( oneClassDef != null ) {
			oneClassDef = oneClassDef.getDirectedParent();
			if( oneClassDef != null )
				return oneClassDef.getName();
		}
		
		return "";
	}
	
	/**
	 * A class that the database knows is returned unchanged. Otherwise the database's first real
	 * pattern ancestor is named, or null is returned when there is none.
	 */
	public final String getRealClassFrom( String aObjClass )
	{
		final ClassDefinition classDef = mTools.getDatabase().getClassDef( aObjClass );
		if( classDef == null ) {
			final ClassDefinition ancestor = mTools.getDatabase().getFirstRealPatternAncestor( aObjClass );
			if( ancestor == null )
				return null;
			else
				return ancestor.getName();
		} else {
			return aObjClass;
		}
	}

	/**
	 * Looks the parent up in the thread's dictionary rather than the database. The answer comes
	 * from isAncestorOf, whereas isTheParentOf compares only the directed parent.
	 */
	public final boolean isAParentOf( String aObjClass, String aParent )
	{
		return mTools.getThread().getDictionary().getClassInfo(aParent).isAncestorOf(aObjClass);
	}

	/**
	 * True only when aObjClass is known, has a directed parent, and that parent's name equals
	 * aParent by case-sensitive String.equals.
	 */
	public final boolean isTheParentOf( String aObjClass, String aParent )
	{
		final ClassDefinition possibleChild = mTools.getDatabase().getClassDef( aObjClass );
		if( possibleChild == null )
			return false;
		final ClassDefinition realParent = possibleChild.getDirectedParent();
		if( realParent == null )
			return false;
		return realParent.getName().equals( aParent );
	}
	
	public final void getCacheCounts()  {
		throw new UnsupportedOperationException("Activity.getCacheCounts");
	}
	
	public final boolean processHTTPRequest( String aQuery, String aPost )  {
		throw new UnsupportedOperationException("Activity.processHTTPRequest [1]");
	}
	
	public final boolean processHTTPRequest(
		String aQuery,
		String aPost,
		ParameterPage aParameters )
	{
		throw new UnsupportedOperationException("Activity.processHTTPRequest [2]");
	}
	
	public final String encryptPW( String pw )
	{
		return mTools.getPRCrypto().encrypt( pw );
	}
	
	public final String encryptString( String aString )  {
		throw new UnsupportedOperationException("Activity.encryptString");
	}
	
	/**
	 * Returns null both for an unknown class and after a logged DatabaseException, so callers
	 * cannot tell the two cases apart from the result.
	 */
	public final String class2TableName( String aObjClass )
	{
		try
		{
			final ClassDefinition objClass = mTools.getDatabase().getClassDef( aObjClass );
			if( objClass == null )
			{
				oLog.error( "Trying to get the table for an invalid class: \"" + aObjClass + "\"." );
				return null;
			}
			return objClass.getTableName( mTools );
		}
		catch( DatabaseException ex )
		{
			oLog.error( "Problem getting the table for a class: " + ex.getMessage(), ex );
			return null;
		}
	}
	
	public final String getRequestorPropertyValue( String aProperty, String aRequestor, String aThread )  {
		throw new UnsupportedOperationException("Activity.getRequestorPropertyValue");
	}

	public final boolean setRequestorPropertyValue( String aProperty, String aValue, String aRequestor, String aThread )  {
		throw new UnsupportedOperationException("Activity.setRequestorPropertyValue");
	}
	
	public final boolean copyRequestorPage( String aToPage, String aFromPage, String aRequestor, String aThread )  {
		throw new UnsupportedOperationException("Activity.copyRequestorPage");
	}

	public final boolean copyRequestorProperty( String aToPage, String aFromProperty, String aRequestor, String aThread )  {
		throw new UnsupportedOperationException("Activity.copyRequestorProperty");
	}
	
	public final String getAssignExternalSignature()  {
		throw new UnsupportedOperationException("Activity.getAssignExternalSignature");
	}
	
	public final boolean haveClassPrivilege(
		String aPrivilege, String aClassName, Page aPage )
	{
		throw new UnsupportedOperationException("Activity.haveClassPrivilege");
	}
	
	public final String externalAuthentication(
		String aUserId, String aPassword )
	{
		throw new UnsupportedOperationException("Activity.externalAuthentication");
	}
	
	/**
	 * Non-static inner class, so each instance needs an enclosing Activity (created as
	 * activity.new ParameterPage()). defineByValue, getValue and setValue map onto the base page's
	 * define, getString and putString.
	 */
	public final class ParameterPage extends com.lanritec.belvarex.pub.runtime.ParameterPage
	{
		public final void defineByReference( String aName, String aReference )
		{
			throw new UnsupportedOperationException( "Activity.ParameterPage.defineByReference" );
		}
		public final void defineByValue( String aName, String aValue )
		{
			define( aName, aValue );
		}
		public final String getValue( String aName )
		{
			return getString( aName );
		}
		public final void setValue( String aName, String aValue )
		{
			putString( aName, aValue );
		}
	}
	
	/**
	 * aParameters=null queues the activity with the current parameter page. The primary page is
	 * looked up by name on the thread when the entry is added, and aWhichList is passed through
	 * unchanged.
	 */
	public final void activityListAdd(
		byte aWhichList,
		String aClassName,
		String aActivityName,
		String aPrimaryPageName,
		ParameterPage aParameters )
	{
		final StringBuffer realActivityName; 
		final StringBuffer realClassName;
		
		if( oLog.isDebugEnabled() )
			oLog.debug( "activityListAdd(): aClassName=" + aClassName + " aActivityName=" + aActivityName );
		
		realActivityName = new StringBuffer();
		realClassName = new StringBuffer();
		if( aClassName != null )
		{
			realActivityName.insert( 0, aActivityName );
			realClassName.insert( 0, aClassName );
		}
		
		final ClipboardPage primaryPage = mTools.getThread().getPage( aPrimaryPageName );
		if( aParameters == null )
			mTools.getThread().appendActivity(
				aWhichList,
				realClassName.toString(),
				realActivityName.toString(),
				primaryPage,
				mTools.getParameterPage() );
		else
			mTools.getThread().appendActivity(
					aWhichList,
					realClassName.toString(),
					realActivityName.toString(),
					primaryPage,
					aParameters );
	}
	
	/**
	 * Pages are collected into a list first: the thread's named pages in the key set's iteration
	 * order, then the requestor page, then the node page. The enumeration therefore holds the
	 * number of names plus two entries, and pages created afterwards are not included.
	 */
	public final PageEnumeration allNamedPages()
	{
		final LinkedList ll = new LinkedList();
		final Set keySet = mTools.getThread().getPageNames();
		final Iterator i = keySet.iterator();
		while( i.hasNext() )
		{
			final String pageName = (String) i.next();
			final ClipboardPage page = mTools.getThread().getPage( pageName );
			ll.add( page );
		}
		ll.add( mTools.getThread().getRequestorPage() );
		ll.add( mTools.getThread().getNodePage() );
		return new jPageEnumeration( mTools, ll.iterator() );
	}
	
	/**
	 * Wraps each element in a new Page as it is read. nextPage returns null when the list is
	 * exhausted instead of throwing. The constructor is package-private, so instances come from
	 * allNamedPages.
	 */
	public static class jPageEnumeration extends PageEnumeration
	{   // this is a wrapper for a list iterator
		Iterator mIter;
		PublicAPI mTools;
		jPageEnumeration( PegaAPI aTools, Iterator aIter )
		{
			mIter = aIter;
			mTools = aTools;
		}
		public boolean hasNext()
		{
			return mIter.hasNext();
		}
		public Page nextPage()
		{
			if( !mIter.hasNext() )
				return null;

			return new Page( mTools, (ClipboardPage)mIter.next() );
		}
	}
	
	public final void callCxx( String aLibrary, String aProgram, Page aPage )  {
		oLog.error("jContext.callCxx unsupported: " + aLibrary + " : " + aProgram);
	}
	
	/**
	 * A null argument and a wrapper with no page both fall back to the primary page. After a
	 * logged DatabaseException, rc is still null and is stored anyway, which clears any earlier
	 * ruleset context.
	 */
	public final void editRule( Page aRuleInstance )
	{
		RulesetContext rc;
		
		ClipboardPage theRule = null;
		if( aRuleInstance != null )   // could have been bound incorrectly.	
			theRule = aRuleInstance.getRefPage();
		if( theRule == null )
			theRule = mTools.getPrimaryPage();

		rc = null;
		try  {
			rc = mTools.getDatabase().getRulesetContext( theRule );
		} catch( DatabaseException ex ) {
			oLog.error( "Problem creating an \"edit rule\" context: " + ex.getMessage(), ex );
		}
		mTools.setRulesetContext( rc );
	}
	
	public final ObjectScope getObjectScope()
	{
		return new ObjectScope();
	}
	
	/**
	 * Needs a ruleset context already set, for example by editRule or haveClass. The closest
	 * version is returned only when isBasisOf confirms it for aRuleInstance; otherwise, and on
	 * DatabaseException, an unbound page is returned.
	 */
	public final Page getRuleBasis(
		Page aRuleInstance )
	{
		final ClipboardPage basisPage;
		
		try
		{
			final RulesetContext rc = mTools.getRulesetContext();
			if( rc == null )
			{
				oLog.error( "Trying to get a rule basis when not editing a rule." );
				return new Page( mTools, null );
			}
			basisPage = rc.getClosestVersion( aRuleInstance.getRefPage() );
			if( rc.isBasisOf( basisPage, aRuleInstance.getRefPage() ))
				return new Page( mTools, basisPage );
			else
				return new Page( mTools, null );
		}
		catch( DatabaseException ex )
		{
			oLog.error( "Problem getting a rule basis: " + ex.getMessage(), ex );
			return new Page( mTools, null );
		}
	}
	
	/**
	 * Opens the keys through the current ruleset context. It needs that context set beforehand, as
	 * getRuleBasis does, and logs and returns an unbound page when it is missing or the open
	 * fails.
	 */
	public final Page getRuleSample(
		Page aKeys )
	{
		final ClipboardPage samplePage;

		try
		{
			final RulesetContext rc = mTools.getRulesetContext();
			if( rc == null )
			{
				oLog.error( "Trying to get a rule sample when not editing a rule." );
				return new Page( mTools, null );
			}
			samplePage = rc.open( aKeys.getRefPage() );
			return new Page( mTools, samplePage );
		}
		catch( DatabaseException ex )
		{
			oLog.error( "Problem getting a rule sample: " + ex.getMessage(), ex );
			return new Page( mTools, null );
		}
	}

	/**
	 * When no ruleset context exists, one is built from the primary page and stored on mTools, so
	 * later calls and getRuleBasis reuse it. A DatabaseException becomes a PRRuntimeException
	 * carrying only its message.
	 */
	public final boolean haveClass( String aClassName )  {
		
		RulesetContext rc = mTools.getRulesetContext();
		if( rc == null )
		{   // create one from the primary page and keep it.
			Page theRule = new Page( mTools, mTools.getPrimaryPage() );
			try
			{
				rc = mTools.getDatabase().getRulesetContext( theRule.getRefPage() );
				mTools.setRulesetContext( rc );
			}
			catch( DatabaseException ex )
			{
				oLog.error( "Error retrieving ruleset context", ex );
				throw new PRRuntimeException( "Problem creating a \"haveClass\" context: " + ex.getMessage() );
			}
		}
		
		return rc.isClassVisible( aClassName );
	}

	public final void performInputFieldEdit( String aReference )  {
		throw new UnsupportedOperationException( "jContext.performInputFieldEdit" );
	}

	public final void removeUserPages( Vector aKeepPages )
	{
		mTools.getRequestor().removeAllPages( aKeepPages );
	}

	public final boolean runBatchRequestor(
		ParameterPage aParameters,
		String aActivityProcess,
		String aActivityDequeue,
		String aUserName,
		String aPassword )
	{
		final String activityClass;
		final String activityName;
		int idx = aActivityProcess.indexOf( '.' );
		if( idx < 0 ) {
			activityClass = "@baseclass";
			activityName = aActivityProcess;
		} else {
			activityClass = aActivityProcess.substring( 0, idx );
			activityName = aActivityProcess.substring( idx + 1 );
		}
		
		if( aUserName == null || aUserName.length() == 0 )
			aParameters.remove( "pzUserName" );
		else
			aParameters.putString( "pzUserName", aUserName );
		if( aPassword == null || aPassword.length() == 0 )
			aParameters.remove( "pzPassword" );
		else
			aParameters.putString( "pzPassword", aPassword );
		
		/* TBD: call aActivityDequeue to produce all pages for batch input */
		mTools.getRequestor().queueBatchActivity( activityClass, activityName, aParameters );
		
		return true;
	}

	/**
	 * An unbound aPageList throws InvalidParameterException. aStringList's clipboard property is
	 * passed on without a bound check.
	 */
	public final boolean sortPageList(
		Property aPageList,
		Property aStringList,
		String[][] aSortSpecs )
	{
		final ClipboardProperty prop = aPageList.getClipboardProperty();
		if( prop == null )
			throw new InvalidParameterException( "aPageList", this.getClass().getName(), "sortPageList(Property, Property, String[][])", "must be bound" );
		return mTools.sortPageList( prop, aStringList.getClipboardProperty(), aSortSpecs );
	}

	/**
	 * Identical to insertionSortD except for the leading flag, which is true here and false there.
	 */
	public final void insertionSort( String[][] strData, int nSortPos, String strDataType )
	{
		mTools.insertionSort( true, strData, nSortPos, strDataType );
	}

	public final void insertionSortD( String[][] strData, int nSortPos, String strDataType )
	{
		mTools.insertionSort( false, strData, nSortPos, strDataType );
	}
	
	public final PageEnumeration uniquePagesFromList(
		Property aStringList,
		String aSelectEmbedded )
	{
		throw new UnsupportedOperationException( "jContext.uniquePagesFromList" );
	}
	
	public final boolean validateGeneratedJava( Page aPage )  {
		throw new UnsupportedOperationException( "Use V3 API checkJavaGeneration instead" );
	}
	
	public final void addStatusInfo( String aMsgDescr )  {
		throw new UnsupportedOperationException( "jContext.addStatusInfo" );
	}
	
	public final void exceptionReporter( Throwable aException )  {
		throw new UnsupportedOperationException( "jContext.exceptionReporter" );
	}
	
	public final String getRunningStatusLog()  {
		throw new UnsupportedOperationException( "jContext.getRunningStatusLog" );
	}
	
	public final String getMethodStatusLog()  {
		throw new UnsupportedOperationException( "jContext.getMethodStatusLog" );
	}
	
	public final String getCumulativeStatusLog()  {
		throw new UnsupportedOperationException( "jContext.getCumulativeStatusLog" );
	}
	
	public final String getMessageText( String aMsgDescr )  {
		throw new UnsupportedOperationException( "jContext.getMessageText" );
	}
	
	/**
	 * aStatus is only logged. The step status is cleared whatever value is passed.
	 */
	public final void resetReturnStatus( int aStatus )
	{
		if( oLog.isDebugEnabled() )
			oLog.debug( "resetReturnStatus: " + aStatus );
		mTools.getStepStatus().clear();
	}
	
	public final void setReturnStatus( int aStatus, String aMsgDescr )
	{
		if( oLog.isDebugEnabled() )
			oLog.debug( "setReturnStatus: " + aStatus + "= " + aMsgDescr );
		// Maps the status codes to three values: every WARN code becomes 20, GOOD becomes -1, and
		// any other value becomes 30. For example, WARN_MISSING (-3) gives 20, FAIL_LOCKED (8)
		// gives 30, and an unlisted 99 also gives 30.
		final ProcessingStatus ps = mTools.getStepStatus();
		int v3Status;
		switch( aStatus )
		{
			case WARN_WITHERRORS:
			case WARN_REPEAT:
			case WARN_DUPLICATE:
			case WARN_NOTFOUND:
			case WARN_MISSING:
			case WARN_INTERNALREASON:
			case WARN:
				v3Status = 20;
				break;
			case GOOD:
				v3Status = -1;
				break;
			default:
				v3Status = 30;
		}
		
		String msgName = null;
		String msgParams = null;
		int pos = -1;
		// Splits at the first tab only: "Msg\tA\tB" gives name "Msg" and params "A\tB", while text
		// without a tab gives params "". aMsgDescr must be non-null.
		if( (pos = aMsgDescr.indexOf( "\t" )) > -1 ) {  // split "name<TAB>params"
			msgName = aMsgDescr.substring( 0, pos );
			msgParams = aMsgDescr.substring( pos + 1 );
		} else if( pos == -1 ) {
			msgName = aMsgDescr;
			msgParams = "";
		}
		// The fields are set on the step status object obtained above, and that object is then
		// passed back to the step status's own set.
		ps.set( v3Status, msgName, msgParams );
		mTools.getStepStatus().set( ps );
	}
	
	public final void traceReturnStatus( int aStatus, String aMsgDescr )  {
		throw new UnsupportedOperationException( "jContext.traceReturnStatus" );
	}
	
	/**
	 * Accepts every call: it ignores all four arguments and returns true.
	 */
	public final boolean activityProlog(
		String aJavaClassName,
		boolean aInputMayStart,
		boolean aAuthenticatedOnly,
		String aActivityRoles )
	{
		return true;
	}
	
	public final void activityEpilog( String aJavaClassName ) {}
	
	public final void activityStepProlog( String aJavaClassName, int aStep ) {}
	public final void activityStepProlog( String aJavaClassName, int aStep, String aStepMethod ) {}
	
	public final void activityStepNextIteration(
		String aJavaClassName,
		int aStep,
		int aIndex,
		boolean aSkipped )
	{
		throw new UnsupportedOperationException( "jContext.activityStepNextIteration" );
	}
	
	public final void activityStepFinishPreconditions( String aJavaClassName, int aStep ) {}
	public final void activityStepFinishMethod( String aJavaClassName, int aStep ) {}
	public final void activityStepFinishTransitions( String aJavaClassName, int aStep ) {}
	public final void activityStepEpilog( String aJavaClassName, int aStep ) {}
	
	public final void activityStepExceptionHandler(
		Throwable aException,
		String aJavaClassName,
		int aStep )
	{
		throw new UnsupportedOperationException( "jContext.activityStepExceptionHandler" );
	}
	
	public final void inputEditProlog( String aJavaClassName ) {}
	public final void inputEditEpilog( String aJavaClassName ) {}
	
	public final void modelProlog( String aJavaClassName ) {}
	public final void modelEpilog( String aJavaClassName ) {}
	
	public final void whenBlockProlog( String aJavaClassName ) {}
	public final void whenBlockEpilog( String aJavaClassName, boolean aValue ) {}
	
	public final boolean securitySet(
		Property aRolesRef,
		byte aRolesFunction,
		Property aRuleSetsRef,
		byte aRuleSetsFunction,
		String aUserAuthenticated,
		String aUserId,
		String aUserName,
		int aSetFailCount ) {
		if( oLog.isDebugEnabled() )
			oLog.debug( "securitySet: aUserAuth=" + aUserAuthenticated + ", aUserId=" + aUserId + ", aUserName=" + aUserName );
		
		/* TBD: set roles and rulesets */
		/* TBD: countdown to lock account! */
		return true;
	}
	
	public final boolean setRuleSetUpdate( String aRuleSetName, String aRuleSetVersion, String aVersionPassword )
	{
		throw new UnsupportedOperationException( "jContext.setRuleSetUpdate" );
	}
	
	/**
	 * Reads the request URI from the requestor page of the thread's requestor.
	 */
	public final String getURI()
	{
		return mTools.getThread().getRequestor().getRequestorPage().getString("pxReqURI");
	}
	
	public final String getScheme()
	{
		throw new UnsupportedOperationException( "jContext.getScheme" );
	}

	public final String getHost()
	{
		throw new UnsupportedOperationException( "jContext.getHost" );
	}

	public final String getPort()
	{
		throw new UnsupportedOperationException( "jContext.getPort" );
	}

	public final String getPath()
	{
		throw new UnsupportedOperationException( "jContext.getPath" );
	}

	public final String getResource()
	{
		throw new UnsupportedOperationException( "jContext.getResource" );
	}
	
	final void UnwindStacked() {
		throw new UnsupportedOperationException( "jContext.UnwindStacked" );
	}
	
	private boolean CheckActivitySecurity(
		boolean aInputMayStart,
		boolean aAuthenticatedOnly,
		String aActivityRoles
	)
	{
		throw new UnsupportedOperationException( "jContext.CheckActivitySecurity" );
	}
	
	private int CheckStatus( int aStatus )
	{
		throw new UnsupportedOperationException( "jContext.CheckStatus" );
	}
	
	public static final byte LIST_CURRENT = 0;
	public static final byte LIST_ACTIVITY = 1;
	public static final byte LIST_WORKFLOW = 2;
	
	/**
	 * Zero is GOOD, negative values are warnings and positive values are failures. setReturnStatus
	 * maps every negative code listed here to 20 and every positive one to 30.
	 */
	public static final int GOOD = 0;
	public static final int WARN = -1;
	public static final int WARN_INTERNALREASON = -2;
	public static final int WARN_MISSING = -3;
	public static final int WARN_NOTFOUND = -4;
	public static final int WARN_DUPLICATE = -5;
	public static final int WARN_WITHERRORS = -6;
	public static final int WARN_REPEAT = -7;
	public static final int FAIL = 1;
	public static final int FAIL_INTERNALREASON = 2;
	public static final int FAIL_MISSING = 3;
	public static final int FAIL_NOTFOUND = 4;
	public static final int FAIL_DUPLICATE = 5;
	public static final int FAIL_FORMAT = 6;
	public static final int FAIL_DATATYPE = 7;
	public static final int FAIL_LOCKED = 8;
	public static final int FAIL_CAPABILITY = 9;
	public static final int FAIL_SECURITY = 10;
	public static final int FAIL_EXPRESSION = 11;
	public static final int FAIL_TIMEOUT = 12;
	public static final int FAIL_RESERVEDNAME = 13;
	public static final byte ROLES_NONE = 0;
	public static final byte ROLES_APPEND = 1;
	public static final byte ROLES_DELETE = 2;
	public static final byte ROLES_REPLACE = 3;
	public static final byte RULESETS_NONE = 0;
	public static final byte RULESETS_PREPEND = 1;
	public static final byte RULESETS_APPEND = 2;
	public static final byte RULESETS_DELETE = 3;
	public static final byte RULESETS_DELETEUPTO = 4;
	public static final byte RULESETS_REPLACE = 5;
}
