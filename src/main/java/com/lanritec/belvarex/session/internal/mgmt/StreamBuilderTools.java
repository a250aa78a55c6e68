package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.generation.external.vtable.RuleContainer;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.generation.external.stream.runtime.StreamBuilderWriter;
import com.lanritec.belvarex.monitor.external.runtime.ApplicationProfiler;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.util.JSPResponse;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRStackFrameNotTopException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.AutoStreamRuntimeImpl;
import com.lanritec.belvarex.session.external.mgmt.IStreamBuilderTools;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspTagException;

import org.apache.jasper.JasperException;
import org.apache.jasper.runtime.JspRuntimeLibrary;
import javax.servlet.http.Cookie;

/*
 * These are the tools needed by the JSPs to build the content.
 */

public class StreamBuilderTools
		extends Executable
		implements IStreamBuilderTools, PegaStreamAPI, JSPResponse
{
	
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

	public static final String VERSION = ModuleVersion.register ("$Id: StreamBuilderTools.java,v 1.67 2007/03/01 20:32:55 devuser Exp $");
	
	public static final String sDisplay = "Display";
	public static final String sInput = "Input";

	private static final LogHelper oLog = new LogHelper (StreamBuilderTools.class);
	
	public void initializeForResearch (Set aInputPropertyReferences)
	{
		setResearchMode (true);
		mPropertiesToCheckForUseInInputReferences = new HashSet (aInputPropertyReferences);
	}

	public StreamBuilderTools (IExecutable aCaller)
	{
		super (aCaller);
		// Legacy ShowMe flags from the requestor page
		if (aCaller.getThread().getRequestorPage().getString("pxShowMeStream").equals("true"))
		{
			mOldShowMe = true;
		}
		if (aCaller.getThread().getRequestorPage().getString("pxShowPropertyName").equals("true"))
		{
			mOldShowProperty = true;
		}
		if (aCaller.getThread().getRequestorPage().getString("pxShowDeclarativeProperty").equals("true"))
		{
			mOldShowDeclarativeProperty = true;
		}

		// ShowMe settings
		mIsShowMeInsertEnabled = PREngineProvider.getGen().getShowMeInsert().isEnabled(aCaller);
		mIsShowMePropertyEnabled = PREngineProvider.getGen().getShowMeProperty().isEnabled(aCaller);
		mIsShowMeDeclarativeEnabled = PREngineProvider.getGen().getShowMeDeclarative().isEnabled(aCaller);
		mIsShowMeFieldValueEnabled = PREngineProvider.getGen().getShowMeFieldValue().isEnabled(aCaller);

		// Propagate the Authenticator for URL signatures
		if (mThread.getRequestor().getAuthentication().isExternalAssignment())
		{
			mAuthentication = mThread.getRequestor().getAuthentication();
		}

		// A nested StreamBuilderTools inherits the caller's active property, preview mode and its
		// own copy of the saved values, so changes here do not reach the caller's map.
		if (aCaller instanceof StreamBuilderTools)
		{
			StreamBuilderTools sbt = (StreamBuilderTools) aCaller;
			mActive = sbt.mActive;
			mPreviewMode = sbt.mPreviewMode;
			if (sbt.mSaveValues != null)
			{
				mSaveValues = new HashStringMap (sbt.mSaveValues);
			}
		}
	} // ctor


	public boolean isResearchMode()
	{
		return mResearchMode;
	}
	public boolean setResearchMode (boolean aNewMode)
	{
		boolean oldValue = mResearchMode;
		mResearchMode = aNewMode;
		return oldValue;
	}

	public boolean researchPropertyReference (String aReferenceMode, String aPropRef)
	{
		if (! isResearchMode() || (aReferenceMode == null))
		{
			return false;
		}
		// Only input references are of interest
		if (! StringUtils.toLowerCase(null, aReferenceMode).equals("input"))
		{
			return false;
		}
		if (mPropertiesToCheckForUseInInputReferences.contains (aPropRef))
		{
			// Each matched property is removed, so a repeated reference to it returns false.
			mPropertiesToCheckForUseInInputReferences.remove (aPropRef);
			mMatchedInputProperty = true;
		} else {
			return false;
		}
		// Done only once every property of interest has been matched
		return mPropertiesToCheckForUseInInputReferences.size() == 0;
	}

	/**
	 * Fills the caller's set with the properties still unmatched and reports whether any input
	 * reference matched.
	 */
	public boolean matchedInputProperty (Set aRemainingPropertyReferences)
	{
		if (aRemainingPropertyReferences != null)
		{
			aRemainingPropertyReferences.clear();
			aRemainingPropertyReferences.addAll (mPropertiesToCheckForUseInInputReferences);
		}
		return mMatchedInputProperty;
	}

	/**
	 * After a stream body has been generated, call this method to retrieve the generated stream content.
	 * Not valid from push until pop operations
	 */
	public String getCurrentStream()
	{
		try
		{
			// The buffer is handed back to the factory as a String and the current slot is
			// cleared, so any append before a new buffer is installed fails on a null reference.
			return mCurrentWriter.getContent();
		}
		finally
		{
			mCurrentWriter = null;
		}
	}

	void discardCurrentStream()
	{
		try
		{
			// The buffer goes back to the factory unread and the current slot is cleared, as in
			// getCurrentStream.
			mCurrentWriter.discardContent();
		}
		finally
		{
			mCurrentWriter = null;
		}
	}

	/**
	 * Append a string. No HTML is removed or added.
	 * @param aSource
	 */
	public void appendString (String aSource)
	{
		mCurrentWriter.append (aSource);
	}

	/**
	 * Append a string, formatting to the current output buffer per the supplied format.
	 * @param aSource input string for formatting
	 * @param aFormat format specification (see formatInto)
	 */
	public void appendFormatted (String aSource, byte aFormat)
	{
		mCurrentWriter.append (formatInto (null, aSource, aFormat));
	}

	/**
	 * Return a formatted string.
	 * @param aSource input string for formatting
	 * @param aFormat format specification (see formatInto)
	 * @return String
	 */
	public String returnFormatted (String aSource, byte aFormat)
	{
		return formatInto (null, aSource, aFormat);
	}

	/**
	 * Given a set of keys, fetch the corresponding stream rule and execute it.
	 * @param aKeys the keys to select the stream
	 */
	public void appendStream (StringMap aKeys)
	{
		appendStream (aKeys, null);
	}

	/**
	 * Given a set of keys, fetch the corresponding stream rule and execute it.
	 * @param aKeys the keys to select the stream
	 * @param aParams optional stream parameters
	 */
	public void appendStream (StringMap aKeys, ParameterPage aParams)
	{
		appendStream (aKeys, null, false, aParams, null);
	}

	/**
	 * Given a set of keys, fetch the corresponding stream rule and execute it.
	 * @param aKeys the keys to select the stream
	 * @param aPage when specified, the page to use as the active page
	 * @param aMakeNewPrimary when true, override any existing primary page with aPage.
	 * @param aParamPage when specified, the page to use as the parameters page
	 * @param aWriter the writer for this stream; the underlying writer of a JspWriterImpl is used, otherwise the current buffer
	 */
	public void appendStream (StringMap aKeys, ClipboardPage aPage, boolean aMakeNewPrimary, ParameterPage aParamPage, Writer aWriter)
	{
		// Stream properties are saved and restored around the call, so changes made by the nested
		// stream do not leak to the caller.
		Map oldStreamProperties = getStreamProperties();
		try
		{
			appendStreamKeepProperties(aKeys,aPage, aMakeNewPrimary, aParamPage, aWriter);
		}
		finally
		{
			setStreamProperties(oldStreamProperties);
		}
	}

	/**
	 * Given a set of keys, fetch the corresponding stream rule and execute it.
	 * @param aKeys the keys to select the stream
	 * @param aPage when specified, the page to use as the active page
	 * @param aMakeNewPrimary when true, override any existing primary page with aPage.
	 * @param aParamPage when specified, the page to use as the parameters page
	 * @param aWriter the writer for this stream; the underlying writer of a JspWriterImpl is used, otherwise the current buffer
	 */
	public void appendStreamKeepProperties (StringMap aKeys, ClipboardPage aPage, boolean aMakeNewPrimary, ParameterPage aParamPage, Writer aWriter)
	{
		if ((aWriter != null) && (aWriter instanceof PrintWriter))
		{
			// A print writer target is where buffered content is flushed to the browser; any
			// other writer, including null, leaves the current stream writer as it is.
			mCurrentWriter.setWriter ((PrintWriter) aWriter);
		}

		// Say what we're appending
		if (! mAllowInput)
		{
			aKeys.putString ("pzInput", "NoInput"); 
		} else if (mModeInput)
		{
			aKeys.putString ("pzInput", "Input");
		}
		boolean prevAllowInput = mAllowInput;

		StringBuffer label = StringBufferFactory.acquire (128);
		label.append ("appendStream ").append (aKeys.getString("pxObjClass")).append(':');
		label.append (aKeys.getString("pyStreamName"));
		if (oLog.isDebugEnabled())
		{
			oLog.debug (label.toString());
		}

		PRStackFrame stackFrame;	// the stack information for this call
		// Push the stack, starting with the active page assignment
		if (aMakeNewPrimary)
		{
			stackFrame = pushStackFrame (label.substring(0,label.length()), aParamPage, aPage, true, false);
		} else {
			stackFrame = pushStackFrame (label.substring(0, label.length()), aParamPage, false, false);
		}

		// Suppress the property ShowMe while appending an HTML Property rule
		boolean resetOldShowProperty = false;
		if (includeShowProperty())
		{ 
			String ruleType =aKeys.getString("pxObjClass");
			if ((ruleType != null) && ruleType.equalsIgnoreCase("Rule-HTML-Property"))
			{
				// Property ShowMe is switched off while a Rule-HTML-Property stream runs and
				// switched back on afterwards, only if it was switched off here.
				setShowProperty (false);
				resetOldShowProperty = true;
			}
		}

		// Extra-space omission is turned off for the nested stream and restored in the finally
		// block.
		boolean bPrevOmit = mOmitExtraSpaces;
		// Do not omit extra spaces for the duration of this stream
		mOmitExtraSpaces = false;

		// Execute the rule
		Throwable exception = null;	// when something goes wrong, we report that first...
		try
		{
			StringBufferFactory.release (label);
			label = null;

			// Toss the stream processor the appropriate keys to find a stream to process
			StreamBuilder builder;
			StringMap keys = aKeys;

			// allow @baseclass to resolve here
			String specClass = aKeys.getString("pyClassName");
			if ((specClass == null) || (specClass.length() == 0))
			{
				// Resolve this to the current step class
				ClipboardPage stepPage = getStepPage();
				String stepClass;
				if (stepPage == null)
				{
					stepClass = null;
				} else {
					stepClass = stepPage.getClassName();
					if (stepClass == null)
					{
						stepClass = "";
					}
				}

				// With no step page, or a step page without a class name, the lookup falls back to
				// "@baseclass".
				if ((stepClass == null) || (stepClass.length() == 0))
				{
					specClass = "@baseclass";
				} else {
					specClass = stepClass;
				}
				// Place the alternate keys into a clone of the source
				keys = new HashStringMap (aKeys);
				keys.putString ("pyClassName", specClass);
			}

			// Pass along the (potentially augmented) keys used to execute this stream
			GeneratedJava genCode = PREngineProvider.getGen().get (this, keys, "Stream");
			if (genCode instanceof RuleContainer)
			{
				builder = (StreamBuilder) ((RuleContainer) genCode).borrowInstance (this);
			} else {
				builder = (StreamBuilder) genCode;
			}
			try
			{
				builder.execute();
			}
			finally
			{
				if (genCode instanceof RuleContainer)
				{
					((RuleContainer) genCode).returnInstance (builder);
				} else {
					PREngineProvider.getGen().resetFUAReusableInUse (mThread, genCode);
				}
			}
		}
		catch (FirstUseAssemblerException aErr)
		{
			exception = aErr;
		}
		catch (RuleNotFoundException aErr)
		{
			exception = aErr;
			oLog.error ("Could not find a rule when appending a stream", aErr);
		}
		catch (Throwable aErr)
		{
			exception = aErr;
			oLog.error ("Problem appending stream " + aKeys.getString("pzInsKey"), aErr);
		}
		finally
		{
			// Reset method's old value
			if (resetOldShowProperty)
			{
				setShowProperty (true);
			}
			// Restore the saved state
			mOmitExtraSpaces = bPrevOmit;
			mAllowInput = prevAllowInput;
			
			// Attach any execution error as the cause of a pop failure
			try
			{
				// The stack frame is popped even after a failure; if the frame is not on top, the
				// execution error is attached as the cause so the original problem is not lost.
				popStackFrame (stackFrame, false);
			}
			catch (PRStackFrameNotTopException aErr1)
			{
				if (exception != null)
				{
					// initCause may only be called once per exception, so only the first recorded
					// error is attached.
					aErr1.initCause (exception);
				}
				throw aErr1;
			}
		}
	}
	
	/**
	 * Given a property and (possibly null) stream name, build a stream to represent the property.
	 * @param aProperty the property (or active) for which to build a stream
	 * @param aStreamSpec the stream name to use; when empty, the property's stream name (or "Default") is used
	 * @param aWantInput indicates to use "Input" mode when generating the stream
	 */
	public void appendProperty (ClipboardProperty aProperty, String aStreamSpec, boolean aWantInput)
	{
		if (aProperty == null)
		{
			return;
		}

		if ((aStreamSpec == null) || (aStreamSpec.length() == 0))
		{
			aStreamSpec = ((EngineDictionary.I) getDictionary()).getStreamName (aProperty);
			if ((aStreamSpec == null) || (aStreamSpec.length() == 0))
			{
				aStreamSpec = "Default";
			}
		}
		// Input only when allowed and the property is modifiable and not special
		if (aWantInput)
		{
			// Input is dropped when input is disallowed, the property cannot be modified, or it is
			// special.
			if ((! mAllowInput) || (! aProperty.isModifiable()) ||
				aProperty.isSpecial())
			{
				aWantInput = false;
			}
		}

		// The keys to use for this stream
		StringMap keys = new HashStringMap();
		keys.putString ("pxObjClass", "Rule-HTML-Property");
		keys.putString ("pyStreamName", aStreamSpec);
		// The mode key uses the already reduced aWantInput, so a non-modifiable or special
		// property is always requested as "Display", never "Input".
		keys.putString ("pzInput", (mAllowInput ? (aWantInput ? "Input" : "Display") : "NoInput"));

		// Label for the stack frame
		StringBuffer label = StringBufferFactory.acquire (128);
		label.append ("appendProperty ").append (aProperty.getName()).append(':').append(aStreamSpec);
		if (aWantInput)
		{
			label.append(" Input");
		}
		if (oLog.isDebugEnabled())
		{
			oLog.debug (label.toString());
		}

		// Save some values to restore afterwards
		ClipboardProperty prevActive = mActive;
		boolean prevAllowInput = mAllowInput;
		boolean prevModeInput = mModeInput;
		// Manage the stack
		PRStackFrame stackFrame = pushStackFrame (label.substring(0,label.length()), null, false, false);

		// Stream properties are restored after execution
		Map prevStreamProperties = getStreamProperties();

		// Now perform the execution. (Be sure to use a finally clause to keep the stack sane.)
		Throwable exception = null;		// attached as the cause should popping the stack fail
		try
		{
			// Not needed any more
			StringBufferFactory.release (label);
			label = null;

			StreamBuilder builder = null;
			// Pass along the keys used to execute this stream
			GeneratedJava genCode = PREngineProvider.getGen().get (this, keys, "Stream");
			builder = (genCode instanceof RuleContainer) ?
				(StreamBuilder) ((RuleContainer) genCode).borrowInstance (this) : (StreamBuilder) genCode;
			// The active property and input mode are set only after the rule is obtained, so a
			// lookup failure leaves them untouched.
			mActive = aProperty;
			mModeInput = aWantInput;
			try
			{
				builder.execute();
			}
			finally
			{
				if (genCode instanceof RuleContainer)
				{
					((RuleContainer) genCode).returnInstance (builder);
				} else {
					PREngineProvider.getGen().resetFUAReusableInUse (mThread, genCode);
				}
			}
		}
		catch (FirstUseAssemblerException aErr)
		{
			exception = aErr;
		}
		catch (Throwable aErr)
		{
			exception = aErr;
			oLog.error ("Problem appending property " + aProperty.getName(), aErr);
		}
		finally
		{
			setStreamProperties(prevStreamProperties);
			try
			{
				popStackFrame (stackFrame, false);
			}
			catch (PRStackFrameNotTopException aErr1)
			{
				if (exception != null)
				{
					aErr1.initCause (exception);
				}
				throw aErr1;
			}
		}
		// These restores run only on normal completion; if popStackFrame throws, mActive,
		// mAllowInput and mModeInput keep the values set for the property stream.
		mActive = prevActive;
		mAllowInput = prevAllowInput;
		mModeInput = prevModeInput;
	}
	
	/**
	 * Append a URL, possibly including an appended signature (if indicated by authentication)
	 * @param aURL
	 */
	public void appendURL (String aURL)
	{
		String url = aURL;
		if (mAuthentication != null)
		{
			// The signature is computed over the URL without the pzSUS parameter, which is
			// appended after it with "&".
			url = aURL + "&pzSUS=" + mAuthentication.generateURLSignature (aURL);
		}
		mCurrentWriter.append (url);
	}

	/**
	 * Make aNewActive the active property, and return the previously
	 * active property (or null). It is the caller's responsibility to
	 * restore the previously active property when appropriate.
	 */
	public ClipboardProperty putActive (ClipboardProperty aNewActive)
	{
		ClipboardProperty prevActive = mActive;
		mActive = aNewActive;
		return prevActive;
	}

	/**
	 * Return the active property (or null if none is active).
	 */
	public ClipboardProperty getActive()
	{
		return mActive;
	}

	/**
	 * Return the name of the active property, or empty String if none.
	 */
	public String getActiveName()
	{
		if (mActive == null)
			return "";
		return mActive.getEntryHandle();
	}

	/**
	 * Return the value of the active property, or empty String if none or not scalar.
	 */
	public String getActiveValue()
	{
		if ((mActive != null) && mActive.isScalar())
			return mActive.toString();
		return "";
	}

	/**
	 * Set the specified "target" property, which may be a ClipboardProperty, 
	 * a String, or null (which sets the target to the active property).
	 * If a target property is specified, it is required to be scalar.
	 */
	public void putTarget (Object aTarget)
	{

		if (aTarget != null)
		{
			// A target that is already set may only be repeated with the same object; a different
			// one is logged and the target is cleared to null.
			if (mTarget != null)
			{
				if (mTarget != aTarget)
				{
					oLog.error("putTarget-ConflictingSpecifications\t" + mTarget +
							" (" + mTarget.getClass().getName() + ")" +
							"\t" + aTarget +
							" (" + aTarget.getClass().getName() + ")");
					aTarget = null;
				}
			} else if (! (aTarget instanceof String))
			{
				if (! (aTarget instanceof ClipboardProperty))
				{
					oLog.error("putTarget-InvalidClass\t" + aTarget.getClass().getName());
					aTarget = null;
				} else
				{
					ClipboardProperty tgt = (ClipboardProperty) aTarget;
					// An unresolved property is resolved through getMode first so isScalar gives a
					// real answer.
					if (((ClipboardPropertyAPI) tgt).isUnknown())
					{
						tgt.getMode();	// resolve it...
					}
					if (! tgt.isScalar())
					{
						oLog.error("putTarget-PropertyNotScalar\t" + tgt.getName());
						aTarget = null;
					}
				}
			}
		}

		// Passing null always clears the target, so getTargetName and getTargetValue fall back to
		// the active property.
		mTarget = aTarget;
	}

	/**
	 * Return name of the target property (if specified, otherwise
	 * the name of the active property is returned.  This is because
	 * it is often convenient for templates to be able to get the name of
	 * the "target" property without having to explicitly specify
	 * it when putActive() is called with the actual target.
	 * <p>
	 * If the target is specified (and thus is not the active property),
	 * and is a String, it is returned as specified. Otherwise, if it is
	 * not a String, then its name is returned.
	 */
	public String getTargetName()
	{
		if (mTarget == null)
			return getActiveName();

		if (mTarget instanceof String)
			return (String) mTarget;

		ClipboardProperty tgt = (ClipboardProperty) mTarget;
		return tgt.getEntryHandle();
	}

	/**
	 * Return value of the target property (if specified, otherwise
	 * the value of the active property is returned.  This is because
	 * it is often convenient for templates to be able to get the value of
	 * the "target" property without having to explicitly specify
	 * it when putActive() is called with the actual target.
	 */
	public String getTargetValue()
	{
		if (mTarget == null)
			return getActiveValue();

		// This will be null if target was specified as a String.
		if (mTarget instanceof String)
			return null;

		ClipboardProperty tgt = (ClipboardProperty) mTarget;
		return tgt.toString();
	}

	/** Allow putting some HTML to be saved in a named
	 * variable in the String map. This data can be extracted later
	 * when the entire stream has been built.
	 * <p>
	 * If aValue is null, then the specified String value (if any) is removed
	 * from the map.
	 */
	public void putSaveValue (String aName, String aValue)
	{
		if (aName == null)
			return;

		// The map is created only when a value is actually stored; removing from a missing map
		// does nothing.
		if ((mSaveValues == null) && (aValue != null))
		{
			mSaveValues = new HashStringMap();
		}

		// After the previous test, the map may still be null, if
		// there was no value, and none is being added. In that
		// case, we do nothing. On the other hand, if the map has been
		// created, then we do the operation requested.
		if (mSaveValues != null)
		{
			if (aValue == null)
			{
				mSaveValues.remove (aName);
			} else
			{
				mSaveValues.putString (aName, aValue);
			}
		}
	}

	/** Retrieve a saved value (or empty String if none).
	 */
	public String getSaveValue (String aName)
	{
		String value = null;
		if (mSaveValues != null)
		{
			value = mSaveValues.getString (aName);
		}
		// Return an empty String rather than null
		if (value == null)
		{
			value = "";
		}
		return value;
	}

	/**
	 * Return true if input is turned on for this JSP.
	 */
	public boolean hasInputEnabled()
	{
		return mAllowInput;
	}
	/**
	 * Turn off input for this JSP.
	 */
	public void disableInput()
	{
		mAllowInput = false;
	}
	/**
	 * Allow or disallow input.
	 */
	public void setInput (boolean aInput)
	{
		mAllowInput = aInput;
	}
	/**
	 * Indicates if the mode is "input" or "display"
	 */
	public boolean useModeInput()
	{
		return mModeInput;
	}
	
	public void setModeInput (boolean aEnabled)
	{
		mModeInput = aEnabled;
	}
	/**
	 * Return the value of pxShowMeStream, indicating whether or not to show
	 * the names of HTML streams.
	 */
	public boolean includeShowMe()
	{
		return mOldShowMe;
	}
	/**
	 * Return the value of pxShowPropertyName, indicating whether or not to show
	 * the name of the property.
	 */
	public boolean includeShowProperty()
	{
		return mOldShowProperty;
	}

	public void setShowProperty (boolean aValue)
	{
		mOldShowProperty = aValue;
	}

	/**
	 *	Return the value of pxShowDeclarativeProperty, indicating whether or not to show
	 * the name of the property for a declarative processing rule.
	 */
	public boolean includeShowDeclarativeProperty()
	{
		return mOldShowDeclarativeProperty;
	}

	/**
	 * Whether ShowMe for Display Property is enabled when requested
	 */
	public boolean isShowMePropertyEnabled()
	{
		return mIsShowMePropertyEnabled;
	}

	/**
	 * Whether ShowMe for Insert is enabled when requested
	 */
	public boolean isShowMeInsertEnabled()
	{
		return mIsShowMeInsertEnabled;
	}

	/**
	 * Whether ShowMe for Declarative Processing rules is enabled when requested
	 */
	public boolean isShowMeDeclarativeEnabled()
	{
		return mIsShowMeDeclarativeEnabled;
	}

	/**
	 * Whether ShowMe for field value scriptlets  is enabled when requested
	 */
	public boolean isShowMeFieldValueEnabled()
	{
		return mIsShowMeFieldValueEnabled;
	}

	/**
	 * Disable ShowMe entirely.
	 * @return Bitwise mask of the values which have been toggled
	 */
	public int disableShowMe()
	{
		// Each flag has its own hex digit: Insert 0x1, Property 0x10, Declarative 0x100,
		// FieldValue 0x1000; for example Insert and Declarative on gives 0x101.
		int prev = 0;
		if (mIsShowMeInsertEnabled)
		{
			prev |= 1;
			mIsShowMeInsertEnabled = false;
		}
		if (mIsShowMePropertyEnabled)
		{
			prev |= 0x10;
			mIsShowMePropertyEnabled = false;
		}
		if (mIsShowMeDeclarativeEnabled)
		{
			prev |= 0x100;
			mIsShowMeDeclarativeEnabled = false;
		}
		if (mIsShowMeFieldValueEnabled)
		{
			prev |= 0x1000;
			mIsShowMeFieldValueEnabled = false;
		}
		return prev;
	}

	/**
	 * Reverse of getting the bitwise mask of values when ShowMe is disabled
	 * @param aTypes
	 */
	public void enableShowMe (int aTypes)
	{
		// Passing the mask from disableShowMe restores exactly the flags it turned off; flags not
		// in the mask end up disabled.
		mIsShowMeInsertEnabled = (aTypes & 1) > 0;
		mIsShowMePropertyEnabled = (aTypes & 0x10) > 0;
		mIsShowMeDeclarativeEnabled = (aTypes & 0x100) > 0;
		mIsShowMeFieldValueEnabled = (aTypes & 0x1000) > 0;
	}

	/**
	 * Allows for late-binding of the on/off state of ShowMe for Insert. Returns
	 * previous value
	 * @param aIsEnabled
	 */
	public boolean enableShowMeInsert (boolean aIsEnabled)
	{
		boolean old = mIsShowMeInsertEnabled;
		mIsShowMeInsertEnabled = aIsEnabled;
		return old;
	}

	/**
	 * Allows for late-binding of the on/off state of ShowMe for Display Property. Returns
	 * previous value
	 * @param aIsEnabled
	 */
	public boolean enableShowMeProperty (boolean aIsEnabled)
	{
		boolean old = mIsShowMePropertyEnabled;
		mIsShowMePropertyEnabled = aIsEnabled;
		return old;
	}

	/**
	 * Allows for late-binding of the on/off state of ShowMe for Declarative Processing . Returns
	 * previous value
	 * @param aIsEnabled
	 */
	public boolean enableShowMeDeclarative (boolean aIsEnabled)
	{
		boolean old = mIsShowMeDeclarativeEnabled;
		mIsShowMeDeclarativeEnabled = aIsEnabled;
		return old;
	}

	/**
	 * Allows for late-binding of the on/off state of ShowMe for field value scriptlets . Returns
	 * previous value
	 * @param aIsEnabled
	 */
	public boolean enableShowMeFieldValue (boolean aIsEnabled)
	{
		boolean old = mIsShowMeFieldValueEnabled;
		mIsShowMeFieldValueEnabled = aIsEnabled;
		return old;
	}

	/*
	 * Return the "opposite" of a mode value.
	 * @param aValue the value provided to this method
	 * @return a "rotated" text value
	 */
	public String getOpposite (String aValue)
	{
		return PREngineProvider.getGen().getOpposite (aValue);
	}

	/**
	 * Format the input text string, adding it to the output buffer. Formats 1 to 4 replace
	 * line breaks with nothing, a space, <BR/> or a newline respectively, escape double quotes,
	 * ampersands and angle brackets, and (except format 1) turn <BR> and <BR/> tags into the
	 * line break. Any other format appends the text unchanged.
	 */
	public static final String formatInto (StringBuilder aTarget, String aSource, byte aFormat)
	{
		// With no target the text is formatted into a new builder and returned; with a target it
		// is appended there and null is returned.
		StringBuilder target = (aTarget == null) ? new StringBuilder (aSource.length() + 16) : aTarget;
		// These attributes of the object determine what substitutions to apply
		String lineBreak;
		// Any format outside 1 to 4 appends aSource verbatim with no escaping at all.
		switch (aFormat) {
			case 1:
				lineBreak = null;
				break;

			case 2:
				lineBreak = " ";
				break;

			case 3:
				lineBreak = "<BR/>";
				break;

			case 4:
				lineBreak = "\n";
				break;

			default:
				target.append (aSource);
				return (aTarget == null) ? target.toString() : null;
		}

		int last = 0;				// last character not output into target buffer yet
		int len = aSource.length();
		for (int idx = 0; idx < len; idx++)
		{
			int end = idx;
			String s;

			switch ( aSource.charAt (idx) )
			{
				case '\r':
					// Line break...
					if (lineBreak == null)
						continue;
					// Format this line break, consuming a trailing \n ...
					if (((end = idx + 1) >= len) || (aSource.charAt(end) != '\n'))
					{
						// Didn't have a trailing \n, just match on the \r
						end = idx;
					}
					s = lineBreak;
					break;

				case '\n':
					// Line break...
					if (lineBreak == null)
						continue;
					// Format this line break ...
					s = lineBreak;
					break;

				case '<':
					// If this is a <BR> or <BR/>, then replace it with the lineBreak text. Otherwise, replace it with &lt;
					s = "&lt;";
					// Only with a line-break format does "<br" qualify, matched
					// case-insensitively; with format 1 every "<" becomes "&lt;", so "<BR>" is
					// escaped rather than removed.
					if ((lineBreak != null) && aSource.regionMatches(true, idx + 1, "br", 0, 2))
					{
						end = idx + 3;		// move so that the next test starts after the <BR ...
						// Skip any whitespace after the <BR
						while ((end < len) && Character.isWhitespace (aSource.charAt(end)))
						{
							end ++;
						}
						if (end < len)
						{
							if (aSource.charAt(end) == '/')
							{
								end ++;
							}
							if (end < len)
							{
								if (aSource.charAt(end) == '>')
								{
									// We found the close; use the linebreak string...
									s = lineBreak;
									break;
								}
							}
						}
					}
					// Failed to find a proper ending tag...
					end = idx;
					break;

				case '>':
					s = "&gt;";
					break;

				case '"':
					s = "&quot;";
					break;
				case '&':
					s = "&amp;";
					break;

				default:
					// Go to the next character
					continue;
			}
			// Write out the quotable data
			if (idx > last)
			{
				// Unchanged text between replacements is copied in one substring rather than per
				// character.
				target.append (aSource.substring(last, idx));
			}
			// Write out the replacement
			target.append (s);
			// Prepare for the next token
			idx = end;
			// Resume scanning after the consumed token: end is the last consumed index, so for
			// "a<br/>b" with format 3 the tag at 1..5 becomes "<BR/>" and copying resumes at index
			// 6.
			last = idx + 1;
		}
		// Add the remainder of the data, if not empty...
		if (aSource.length() > last)
		{
			target.append (aSource.substring(last));
		}
		return (aTarget == null) ? target.toString() : null;
	}

	/**
	 * Return the subscript associated with the name of the active property.
	 *
	 * @return the subscript of the active property, without an enclosure parenthesis (or an
	 * empty String if none).
	 */
	public String thisSubscript()
	{
		// Fails with a null reference when no property is active.
		String name = getActive().getName();
		if ((name != null) && name.endsWith(")"))
		{
			// For a name such as "Lines(3)" this gives "3"; a name without "(" but ending in ")"
			// returns everything except the final character.
			return name.substring (name.indexOf('(') + 1, name.length() - 1);
		} else
		{
			return "";
		}
	}

	/*
	 * The base java class from which streams, HTML property rules, and HTML section rules are built or extended.
	 */
	private String mJspBaseClass;
	public void setJspBaseClass (String aJspBaseClass)
	{
		mJspBaseClass = aJspBaseClass;
	}
	public String getJspBaseClass()
	{
		return mJspBaseClass;
	}

	/*
	 * A collection of stream-level properties.
	 */
	private Map mStreamProperties;
	public void setStreamProperties (Map aStreamProperties)
	{
		mStreamProperties = aStreamProperties;
	}
	public Map getStreamProperties()
	{
		return mStreamProperties;
	}

	/*
	 * A collection of property definitions.
	 */
	private Map mPropertyDefinitions;
	public void setPropertyDefinitions (Map aPropertyDefinitions)
	{
		mPropertyDefinitions = aPropertyDefinitions;
	}
	public Map getPropertyDefinitions()
	{
		return mPropertyDefinitions;
	}


	/**
	 * Returns the interface intended for external non-Java users of this object, such as a JSP.
	 */
	public PublicAPI getPublicAPI()
	{
		return (PublicAPI) this;
	}


	/**
	 * Returns the interface intended for external non-Java users of this object, such as a JSP.
	 */
	public PegaAPI getPegaAPI()
	{
		return (PegaAPI) this;
	}

	/**
	 * Return the StreamBuilderToolKit interface.
	 */
	public com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit getToolsAPI()
	{
		return (com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit) this;
	}


	/**
	 * Not implemented; logs the call at debug level.
	 * @param aCookie Cookie to be stored with HttpServletResponse.
	 */
	public void addCookie(Cookie aCookie)
	{
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: addCookie(Cookie)", new Throwable());
		}
	}
	
	/**
	 * Not implemented; logs the call at debug level.
	 * @param aHeaderName the given header name
	 * @return always <code>false</code>
	 */
    public boolean containsHeader(String aHeaderName)
    {
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: containsHeader(String)", new Throwable());
		}
	    return false;
    }

    /**
	 * Not implemented; logs the call at debug level.
	 * @param aURL the URL to be encoded
	 * @return always null
	 */
    public String encodeURL(String aURL)
    {
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: encodeURL(String)", new Throwable());
		}
	    return null;
    }

    /**
	 * Not implemented; logs the call at debug level.
	 * @param aRedirectURL the URL to be encoded
	 * @return always null
	 */
    public String encodeRedirectURL(String aRedirectURL)
    {
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: encodeRedirectURL(String)", new Throwable());
		}
	    return null;
    }

    /**
	 * Same as {@link #encodeURL(String)}.
	 */
    public String encodeUrl(String aURL)
    {
    return encodeURL(aURL);
    }

    /**
	 * Same as {@link #encodeRedirectURL(String)}.
	 */
    public String encodeRedirectUrl(String aRedirectURL)
    {
    return encodeRedirectURL(aRedirectURL);
    }

    /**
	 * Not implemented; logs the call at debug level.
	 * @param aStatusCode the error status code
	 * @param aMessage descriptive message
	 */
    public void sendError(int aStatusCode, String aMessage)
		    throws IOException
    {
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: sendError(int, String)", new Throwable());
		}
    }

    /**
	 * Not implemented; logs the call at debug level.
	 * @param aStatusCode the error status code
	 */
    public void sendError(int aStatusCode)
		    throws IOException
    {
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: sendError(int)", new Throwable());
		}
    }

    /**
	 * Not implemented; logs the call at debug level.
	 * @param aRedirectURL the redirect location URL
	 */
    public void sendRedirect(String aRedirectURL)
		    throws IOException
    {
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: sendRedirect(String)", new Throwable());
		}
    }

    /**
	 * Not implemented; logs the call at debug level.
	 * @param aHeaderName the name of the header to set
	 * @param aDate the assigned date value
	 */
    public void setDateHeader(String aHeaderName, long aDate)
    {
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: setDateHeader(String, long)", new Throwable());
		}
    }

    /**
	 * Not implemented; logs the call at debug level.
	 * @param aHeaderName the name of the header to set
	 * @param aDate the additional date value
	 */
    public void addDateHeader(String aHeaderName, long aDate)
    {
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: addDateHeader(String, long)", new Throwable());
		}
    }

    /**
	 * Not implemented; logs the call at debug level.
	 * @param aHeaderName the name of the header
	 * @param aValue the header value
	 */
    public void setHeader(String aHeaderName, String aValue)
    {
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: setHeader(String, String)", new Throwable());
		}
    }

    /**
	 * Not implemented; logs the call at debug level.
	 * @param aHeaderName the name of the header
	 * @param aValue the additional header value
	 */
    public void addHeader(String aHeaderName, String aValue)
    {
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: addHeader(String, String)", new Throwable());
		}
    }

    /**
	 * Not implemented; logs the call at debug level.
	 * @param aHeaderName the name of the header
	 * @param aValue the assigned integer value
	 */
    public void setIntHeader(String aHeaderName, int aValue)
    {
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: setIntHeader(String, int)", new Throwable());
		}
    }

    /**
	 * Not implemented; logs the call at debug level.
	 * @param aHeaderName the name of the header
	 * @param aValue the assigned integer value
	 */
    public void addIntHeader(String aHeaderName, int aValue)
    {
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: addIntHeader(String, int)", new Throwable());
		}
    }

    /**
	 * Not implemented; logs the call at debug level.
	 * @param aStatusCode the status code
	 */
    public void setStatus(int aStatusCode)
    {
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: setStatus(int)", new Throwable());
		}
    }

    /**
	 * Not implemented; logs the call at debug level.
	 * @param aStatusCode the status code
	 * @param aMessage the status message
	 */
    public void setStatus(int aStatusCode, String aMessage)
    {
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: setStatus(int, String)", new Throwable());
		}
    }

	/**
	 * Always return "UTF-8".
	 */
    public String getCharacterEncoding()
    {
    	return "UTF-8";
    }

    /**
	 * Returns a {@link ServletOutputStream ServletOutputStream} writing into this
	 * object, created on first use.
	 * @return a {@link ServletOutputStream ServletOutputStream}
	 * @throws IOException
	 * @see #getWriter
	 */

    public ServletOutputStream getOutputStream()
		    throws IOException
    {
    	ServletOutputStream jspStream = mJSPOutputStream;

    	if (jspStream == null) 
    	{
    		// The stream is created lazily once and reused on later calls.
    		jspStream = mJSPOutputStream = PREngineProvider.getGen().createStringOutputStream(this);
    	}

    	return jspStream;
    }

    /**
	 * Returns the <code>PrintWriter</code> of the current stream, creating one
	 * over the current buffer if none has been set.
	 * @return a <code>PrintWriter</code> object for character data
	 * @exception IOException
	 * @see #getOutputStream
	 */
    public PrintWriter getWriter()
		    throws IOException
    {
    	PrintWriter writer = mCurrentPrintWriter;

		if (writer == null)
    	{
    		// A print writer is created over the current stream writer when none is set; every
    		// pushed stream starts without one.
    		writer = mCurrentPrintWriter = new PrintWriter (mCurrentWriter);
    	}

		return writer;
	}

    /**
	 * Not implemented; logs the call at debug level.
	 */
    public void setContentLength(int aLength)
    {
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: setContentLength(int)", new Throwable());
		}
    }

    /**
	 * Not implemented; logs the call at debug level.
	 * @param aMIMEType a <code>String</code> specifying the MIME
	 * type of the content
	 */
    public void setContentType(String aMIMEType)
    {
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: setContentType(String)", new Throwable());
		}
    }

    /**
	 * Not implemented; logs the call at debug level.
	 * @param aBufferSize the preferred buffer size
	 * @see #getBufferSize
	 */
    public void setBufferSize(int aBufferSize)
    {
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: setBufferSize(int)", new Throwable());
		}
    }

    /**
	 * Returns the capacity of the current buffer.
	 * @return the actual buffer size used
	 * @see #setBufferSize
	 */
    public int getBufferSize()
    {
    	// Reports the capacity of the current buffer, which is not the same as the length already
    	// written.
    	return mCurrentWriter.getBufferSize();
    }

    /**
	 * Not implemented; logs the call at debug level.
	 */
    public void flushBuffer()
		    throws IOException
    {
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: flushBuffer()", new Throwable());
		}
    }

    /**
	 * Not implemented; logs the call at debug level.
	 */
    public void resetBuffer()
    {
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: resetBuffer()", new Throwable());
		}
    }

    /**
	 * Not implemented; logs the call at debug level.
	 * @return always false
	 */
    public boolean isCommitted()
    {
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: isCommitted()", new Throwable());
		}
	    return false;
    }

    /**
	 * Not implemented; logs the call at debug level.
	 */
    public void reset()
    {
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: reset()", new Throwable());
		}
    }

    /**
	 * Not implemented; logs the call at debug level.
	 * @param aLocale the locale of the response
	 * @see #getLocale
	 */
    public void setLocale(Locale aLocale)
    {
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: setLocale(Locale)", new Throwable());
		}
    }

    /**
	 * Not implemented; logs the call at debug level and returns null.
	 * @see #setLocale
	 */
    public Locale getLocale()
    {
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: getLocale()", new Throwable());
		}
	    return null;
    }

	/**
	 * The map of strings which correspond to localized strings for client-side scripting.
	 */
	private Map mLocalizedStrings;

	public Map getLocalizedStrings()
	{
		return mLocalizedStrings;
	}

	public void setLocalizedStrings (Map aLocalizedStrings)
	{
		mLocalizedStrings = aLocalizedStrings;
	}

    /**
	 * Write a single character to the current writer.
	 */
    public void write (int aByte)
    {
    	mCurrentWriter.write (aByte);
    }

	/**
	 * The writer of the current stream, over its buffer (or straight to the browser while direct
	 * streaming); the outermost buffer starts with 60000 characters, pushed buffers with 10240.
	 * A print writer over it is made on demand by getWriter.
	 */
	private StreamBuilderWriter mCurrentWriter = PREngineProvider.getGen().createStreamBuilderWriter (null, StringBuilderFactory.acquire (60000));
	private PrintWriter mCurrentPrintWriter;

	// Enclosing streams' writers and print writers, top at index 0
	private ArrayList mStreamStack = new ArrayList();
	private ArrayList mPrintWriterStack = new ArrayList();

	/**
	 * The buffer of the current stream.
	 */
	public StringBuilder getCurrentStreamBuffer()
	{
		return mCurrentWriter.getBuffer();
	}

	/**
	 * Push the current stream and install a new buffer as the current one.
	 * @return the StringBuilder installed as the primary
	 */
	public StringBuilder pushStreamBody()
	{
		// The stack is kept with its top at index 0; push inserts there and pop removes from
		// there.
		mStreamStack.add (0, mCurrentWriter);
		mPrintWriterStack.add (0, mCurrentPrintWriter);

		mCurrentWriter = PREngineProvider.getGen().createStreamBuilderWriter (null, StringBuilderFactory.acquire (10240));
		mCurrentPrintWriter = null;

		return mCurrentWriter.getBuffer();
	}

	/**
	 * Pop the top of the stream stack, releasing the current buffer.
	 */
	public void popStreamBody()
	{
		// Popping with an empty stack would lose the original buffer, so it fails with a runtime
		// exception instead.
		if (mStreamStack.size() == 0)
		{
			throw new PRRuntimeException ("No streams currently in the stack; likely push/pop mismatch in JSP");
		}

		// The inner buffer is released before the outer one is restored; its contents are gone
		// unless they were already copied out.
		mCurrentWriter.discardContent();

		mCurrentWriter = (StreamBuilderWriter) mStreamStack.remove (0);
		mCurrentPrintWriter = (PrintWriter) mPrintWriterStack.remove (0);
	}
	
	/**
	 * Called at the beginning of any stream.
	 * Invokes tracing and profiling (when enabled).
	 * @param aRuleInUse the stream rule
	 * @return whether the stream body is to run: not for a requestor abandoned meanwhile
	 */
	public boolean streamProlog(RuleTraceInfo aRuleInUse)
	{
		if (mTracer != null)
		{
			PREngineProvider.getMon().getStreamEvent().logStreamBegin(mTracer, aRuleInUse, this);
		}

		if (mThread.getMonThreadState().getProfileThisThread())
		{
			if (mProfiler != null)
			{
				if (mProfilerStack == null)
				{
					mProfilerStack = new ArrayList();
				}
				// An enclosing stream's profiler is saved so nested streams each get their own and
				// the outer one is resumed in streamEpilog.
				mProfilerStack.add(mProfiler);
			}

			mProfiler = PREngineProvider.getMon().getApplicationProfilerFactory().acquire(this);
			// The start index is the current buffer length, so the stream's size is measured as
			// the difference from the end index.
			mProfiler.setStreamStartIndex(mCurrentWriter.getCurrentSize());
		}
		return mThread.getRequestor().getRequestorStatus() != -1;
	}

	/**
	 * Called at the end of any stream. Invokes tracing
	 * and profiling (when enabled).
	 * The order of calls to stream methods is (for example):
	 * <OL>
	 * <LI>streamProlog(...)
	 * <LI>streamProlog(...)
	 * <LI>streamEpilog(...)
	 * <LI>streamEpilog(...)
	 * </OL>
	 * May have an arbitrary number of levels of nesting.
	 * <p>The calling profiler is taken from the stack of profilers saved by
	 * streamProlog, or else from the calling StreamBuilderTools; the
	 * completed stream's size is added to it.
	 * @param aRuleInUse the stream rule
	 * @param aWasInlined whether the stream was inlined into its caller (reported to the profiler)
	 */
	public void streamEpilog(RuleTraceInfo aRuleInUse, boolean aWasInlined)
	{
		if (mTracer != null)
		{
			PREngineProvider.getMon().getStreamEvent().logStreamEnd(mTracer, aRuleInUse, this);
		}

		if (mProfiler != null)
		{
			ApplicationProfiler apCaller = null;
			boolean bResetProfilerMember = false;

			mProfiler.setStreamEndIndex(mCurrentWriter.getCurrentSize());

			// A saved outer profiler takes priority; otherwise the caller StreamBuilderTools'
			// profiler receives the child size.
			if((mProfilerStack != null) && (mProfilerStack.size() != 0))
			{
				// Use the prior one
				apCaller = (ApplicationProfiler)mProfilerStack.get(mProfilerStack.size() - 1);
				bResetProfilerMember = true;
			}
			else
			{
				if(mCaller instanceof StreamBuilderTools)
				{
					// Get the member variable
					apCaller = ((StreamBuilderTools)mCaller).mProfiler;
				}
			}

			if (apCaller != null)
			{
				apCaller.addToChildStreamSize( mProfiler.getCompleteStreamSize() );
			}

			mProfiler.reportStream(aRuleInUse.getInsKey(), aWasInlined);
			mProfiler.destroy();
			PREngineProvider.getMon().getApplicationProfilerFactory().release(mProfiler);
			// When the stack supplied the caller, it is popped and becomes current again;
			// otherwise the profiler is cleared, keeping prolog and epilog balanced.
			if(bResetProfilerMember)
			{
				// We used the stack, so pop it, and reset "mProfiler" using
				// the prior one.
				mProfilerStack.remove(mProfilerStack.size() - 1);
				mProfiler = apCaller;
			}
			else
			{
				// We used a member variable, so we can clear the member.
				mProfiler = null;
			}
		}
	}

	/**
	 * Used to get the "current" parent profiler in the caller chain.
	 * @return the parent profiler, or null if none
	 */
	public ApplicationProfiler getStreamCallerProfiler()
	{
		ApplicationProfiler apCaller = null;

		if((mProfilerStack != null) && (mProfilerStack.size() != 0))
		{
			// There is a current "active" stream call
			apCaller = (ApplicationProfiler)mProfilerStack.get(mProfilerStack.size() - 1);
		}
		else
		{
			if (getCaller() != null)
			{
				// Since there is no stream call on the stack, get the calling
				// action's profiler.
				apCaller = getCaller().getProfiler();
			}
		}

		return apCaller;
	}//getStreamCallerProfiler

	/**
	 * Whether a stream is being built in preview mode. Controlled by setPreviewMode and isPreviewMode.
	 */
	private boolean mPreviewMode = false;

	/**
	 * Sets the "previewing current clipboard" mode flag and returns the prior value. BUT you are responsible for
	 * restoring this to a prior value when popping your stackframe.
	 * @return PreviewMode
	 */
	public boolean setPreviewMode ( boolean aPreviewMode )
	{
		boolean oldPreviewMode = mPreviewMode;
		mPreviewMode = aPreviewMode;
		return oldPreviewMode;
	}

	/**
	 * Ask if StreamBuilder is in "preview" mode
	 * @return boolean
	 */
	public boolean isPreviewMode()
	{
		return mPreviewMode;
	}


	// ----- Research of input references across nested streams -----

	/**
	 * Takes over the research of a calling stream: the same mode and the properties still to be
	 * found, so that a nested stream's input references count for the caller.
	 */
	public void pushResearchData (StreamBuilderTools aCaller)
	{
		mResearchMode = aCaller.mResearchMode;
		mPropertiesToCheckForUseInInputReferences = aCaller.mPropertiesToCheckForUseInInputReferences;
		mMatchedInputProperty = aCaller.mMatchedInputProperty;
	}

	/**
	 * Hands the research result of this nested stream back to the calling stream.
	 */
	public void popResearchData (StreamBuilderTools aCaller)
	{
		aCaller.mPropertiesToCheckForUseInInputReferences = mPropertiesToCheckForUseInInputReferences;
		aCaller.mMatchedInputProperty = aCaller.mMatchedInputProperty || mMatchedInputProperty;
	}

	/**
	 * Ends research: input references are no longer checked.
	 */
	public void resetResearchMode()
	{
		mResearchMode = false;
		mPropertiesToCheckForUseInInputReferences = null;
		mMatchedInputProperty = false;
	}

	/**
	 * Sets input allowance and mode from the stream keys' pzInput: NoInput disallows input,
	 * Input asks for input mode, Display for display mode; blank or InputEnabled leave them.
	 */
	public void adjustInput (boolean aTopLevel, StringMap aKeys, long aMode, StreamBuilder aBuilder)
	{
		String input = (aKeys == null) ? null : aKeys.getString ("pzInput");
		if ((input == null) || (input.length() == 0) || input.equalsIgnoreCase ("InputEnabled"))
		{
			return;
		}
		if (input.equalsIgnoreCase ("NoInput"))
		{
			mAllowInput = false;
			mModeInput = false;
		} else if (input.equalsIgnoreCase ("Input"))
		{
			mModeInput = mAllowInput;
		} else if (input.equalsIgnoreCase ("Display"))
		{
			mModeInput = false;
		}
	}

	// ----- Live design view -----

	private boolean mLiveDesignViewMode = false;

	public boolean isLiveDesignViewMode()
	{
		return mLiveDesignViewMode;
	}

	public boolean setLiveDesignViewMode (boolean aLiveDesignViewMode)
	{
		boolean old = mLiveDesignViewMode;
		mLiveDesignViewMode = aLiveDesignViewMode;
		return old;
	}

	/**
	 * The text shown for a property in live design view: its name in place of its value,
	 * HTML-escaped when aFormatted.
	 */
	public String getLivePreviewText (ClipboardProperty aProperty, boolean aFormatted)
	{
		String text = "[" + aProperty.getName() + "]";
		return aFormatted ? formatInto (null, text, (byte) 1) : text;
	}

	// ----- Editable, only-once, alerts -----

	private boolean mEditable = false;

	public boolean hasEditableEnabled()
	{
		return mEditable;
	}

	public void setEditable (boolean aEditable)
	{
		mEditable = aEditable;
	}

	public boolean checkOnlyOnce (String aLabel)
	{
		return mThread.checkOnlyOnce (aLabel);
	}

	public Set getNewOnlyOnceNames()
	{
		return mThread.getNewOnlyOnceNames();
	}

	/**
	 * Alerts are always shown while the stream is previewed or shown in live design view.
	 */
	public boolean alwaysShowAlerts()
	{
		return mPreviewMode || mLiveDesignViewMode;
	}

	// ----- Cross-scripting filtered output and parameters -----

	public void appendCSF (String aSource)
	{
		mCurrentWriter.append (StringUtils.crossScriptingFilter (aSource));
	}

	public void appendParamCSF (String aName)
	{
		mCurrentWriter.append (getParamValueCSF (aName));
	}

	public String getParamValueCSF (String aName)
	{
		ParameterPage params = getParameterPage();
		String value = (params == null) ? null : params.getString (aName);
		return (value == null) ? "" : StringUtils.crossScriptingFilter (value);
	}

	/**
	 * The value of a parameter of the outermost stream of this rendering (found along the
	 * callers), or of this stream when no caller is a stream.
	 */
	public String getRootParamValue (String aName)
	{
		StreamBuilderTools root = this;
		for (IExecutable caller = getCaller(); caller != null; caller = caller.getCaller())
		{
			if (caller instanceof StreamBuilderTools)
			{
				root = (StreamBuilderTools) caller;
			}
		}
		ParameterPage params = root.getParameterPage();
		return (params == null) ? "" : params.getString (aName);
	}

	// ----- Show-Me Declarative: expression targets and missing properties -----

	private HashSet mExpressionTargets = null;
	private boolean mActiveInputPropertyNoted = false;
	private String mTrackMissingProperties = null;

	public void setExpressionTarget (String aPropName)
	{
		if (mExpressionTargets == null)
		{
			mExpressionTargets = new HashSet();
		}
		mExpressionTargets.add (aPropName);
	}

	public HashSet getExpressionTargets()
	{
		return mExpressionTargets;
	}

	public boolean isExpressionTarget (String aPropName)
	{
		return (mExpressionTargets != null) && mExpressionTargets.contains (aPropName);
	}

	/**
	 * Pushes the print writer's pending output into the current stream.
	 */
	public boolean flush()
	{
		int before = mCurrentWriter.getCurrentSize();
		if (mCurrentPrintWriter != null)
		{
			mCurrentPrintWriter.flush();
		}
		return mCurrentWriter.getCurrentSize() > before;
	}

	/**
	 * The string value of the property at a reference; a reference that cannot be resolved is a
	 * tag error.
	 */
	public String getValue (String aAddress) throws JspTagException
	{
		try
		{
			return getString (aAddress);
		}
		catch (RuntimeException e)
		{
			throw new JspTagException ("Bad property reference " + aAddress + ": " + e.getMessage());
		}
	}

	public void noteActiveInputProperty()
	{
		mActiveInputPropertyNoted = true;
	}

	/**
	 * When expression targets were registered and no active input property was noted, the
	 * property was not rendered in this stream; unless Show-Me Declarative is on this is logged.
	 */
	public void checkIfActivePropertyMissing()
	{
		if ((mExpressionTargets != null) && !mExpressionTargets.isEmpty() && !mActiveInputPropertyNoted
			&& !isShowMeDeclarativeEnabled() && oLog.isInfoEnabled())
		{
			oLog.info ("Active property " + getActiveName() + " referenced by a declarative expression is not present in the stream");
		}
		mActiveInputPropertyNoted = false;
	}

	public void setTrackMissingProperties (String aPropName)
	{
		mTrackMissingProperties = aPropName;
	}

	public boolean doTrackMissingProperties()
	{
		return mTrackMissingProperties != null;
	}

	// ----- Direct streaming -----

	private boolean mDirectStreamingStarted = false;

	/**
	 * Sends the current stream straight to the browser writer from now on, when the stream
	 * device allows it (setting streaming/direct, default true).
	 */
	public boolean enableDirectStreaming()
	{
		if (!PREngineProvider.getExec().getSettings().getAsBoolean ("streaming/direct", true))
		{
			return false;
		}
		return forceDirectStreaming();
	}

	public boolean forceDirectStreaming()
	{
		if (mDirectStreamingStarted)
		{
			return false;
		}
		mDirectStreamingStarted = true;
		mCurrentWriter.setDirectStreaming (true);
		return true;
	}

	public void disableDirectStreaming()
	{
		if (mCurrentWriter.getDirectStreaming())
		{
			mCurrentWriter.setDirectStreaming (false);
		}
	}

	public boolean isDirectStreamingEnabled()
	{
		return mCurrentWriter.getDirectStreaming();
	}

	public boolean isDirectStreaming()
	{
		return mDirectStreamingStarted;
	}

	public boolean flushToBrowser()
	{
		boolean hadData = mCurrentWriter.getCurrentSize() > 0;
		mCurrentWriter.flushToBrowser();
		return hadData;
	}

	// ----- JSP support -----

	private JspFactory mJSPFactory;

	public JspFactory getJSPFactory()
	{
		if (mJSPFactory == null)
		{
			mJSPFactory = PREngineProvider.getGen().createInternalJSPFactory();
		}
		return mJSPFactory;
	}

	/**
	 * The auto-generated stream runtime of this thread's rendering, made by the first stream that
	 * asks and shared with the nested ones.
	 */
	public IAutoStreamRuntime getAutoStreamRuntime()
	{
		IAutoStreamRuntime auto = mThread.getAutoStreamRuntimeContext();
		if (auto == null)
		{
			auto = new AutoStreamRuntimeImpl (mThread);
			mThread.setAutoStreamRuntimeContext (auto);
		}
		return auto;
	}

	// Bean introspection for JSP property tags, through the JSP runtime library

	public Object getValueFromBeanInfoPropertyEditor (Class aBeanClass, String aPropName, String aValue, Class aTargetClass)
	{
		try
		{
			return JspRuntimeLibrary.getValueFromBeanInfoPropertyEditor (aBeanClass, aPropName, aValue, aTargetClass);
		}
		catch (JasperException e)
		{
			throw new PRRuntimeException ("Cannot convert value of bean property " + aPropName, e);
		}
	}

	public Object getValueFromPropertyEditorManager (Class aTargetClass, String aPropName, String aValue)
	{
		try
		{
			return JspRuntimeLibrary.getValueFromPropertyEditorManager (aTargetClass, aPropName, aValue);
		}
		catch (JasperException e)
		{
			throw new PRRuntimeException ("Cannot convert value of bean property " + aPropName, e);
		}
	}

	public void introspect (Object aBean, ServletRequest aRequest)
	{
		try
		{
			JspRuntimeLibrary.introspect (aBean, aRequest);
		}
		catch (JasperException e)
		{
			throw new PRRuntimeException ("Cannot set bean properties from the request", e);
		}
	}

	public void introspectHelper (Object aBean, String aPropName, String aDefault, ServletRequest aRequest, String aEditorClassName, boolean aThrowException)
	{
		try
		{
			JspRuntimeLibrary.introspecthelper (aBean, aPropName, aDefault, aRequest, aEditorClassName, aThrowException);
		}
		catch (JasperException e)
		{
			throw new PRRuntimeException ("Cannot set bean property " + aPropName, e);
		}
	}

	public Object handleGetProperty (Object aBean, String aPropName)
	{
		try
		{
			return JspRuntimeLibrary.handleGetProperty (aBean, aPropName);
		}
		catch (JasperException e)
		{
			throw new PRRuntimeException ("Cannot get bean property " + aPropName, e);
		}
	}

	public void handleSetProperty (Object aBean, String aPropName, Object aValue)
	{
		try
		{
			JspRuntimeLibrary.handleSetProperty (aBean, aPropName, aValue);
		}
		catch (JasperException e)
		{
			throw new PRRuntimeException ("Cannot set bean property " + aPropName, e);
		}
	}

	public void handleSetProperty (Object aBean, String aPropName, int aValue)
	{
		handleSetProperty (aBean, aPropName, Integer.valueOf (aValue));
	}

	public void handleSetProperty (Object aBean, String aPropName, short aValue)
	{
		handleSetProperty (aBean, aPropName, Short.valueOf (aValue));
	}

	public void handleSetProperty (Object aBean, String aPropName, long aValue)
	{
		handleSetProperty (aBean, aPropName, Long.valueOf (aValue));
	}

	public void handleSetProperty (Object aBean, String aPropName, double aValue)
	{
		handleSetProperty (aBean, aPropName, Double.valueOf (aValue));
	}

	public void handleSetProperty (Object aBean, String aPropName, float aValue)
	{
		handleSetProperty (aBean, aPropName, Float.valueOf (aValue));
	}

	public void handleSetProperty (Object aBean, String aPropName, char aValue)
	{
		handleSetProperty (aBean, aPropName, Character.valueOf (aValue));
	}

	public void handleSetProperty (Object aBean, String aPropName, byte aValue)
	{
		handleSetProperty (aBean, aPropName, Byte.valueOf (aValue));
	}

	public void handleSetProperty (Object aBean, String aPropName, boolean aValue)
	{
		handleSetProperty (aBean, aPropName, Boolean.valueOf (aValue));
	}


	// ----- Conversions for generated stream code -----

	public String toString (Object aValue)
	{
		return (aValue == null) ? "" : aValue.toString();
	}

	public String toString (byte aValue)
	{
		return String.valueOf (aValue);
	}

	public String toString (boolean aValue)
	{
		return String.valueOf (aValue);
	}

	public String toString (short aValue)
	{
		return String.valueOf (aValue);
	}

	public String toString (int aValue)
	{
		return String.valueOf (aValue);
	}

	public String toString (float aValue)
	{
		return String.valueOf (aValue);
	}

	public String toString (long aValue)
	{
		return String.valueOf (aValue);
	}

	public String toString (double aValue)
	{
		return String.valueOf (aValue);
	}

	public String toString (char aValue)
	{
		return String.valueOf (aValue);
	}

	// ----- Response methods of later servlet versions: the stream keeps no headers, status or
	// content type (their setters above are not implemented either), so there is none to return.

	public int getStatus()
	{
		return SC_OK;
	}

	public String getHeader (String aHeaderName)
	{
		return null;
	}

	public java.util.Collection<String> getHeaders (String aHeaderName)
	{
		return java.util.Collections.emptyList();
	}

	public java.util.Collection<String> getHeaderNames()
	{
		return java.util.Collections.emptyList();
	}

	public String getContentType()
	{
		return null;
	}

	public void setCharacterEncoding (String aCharset)
	{
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: setCharacterEncoding(String)", new Throwable());
		}
	}

	public void setContentLengthLong (long aLength)
	{
		if (oLog.isDebugEnabled())
		{
			oLog.debug ("Unimplemented method call: setContentLengthLong(long)", new Throwable());
		}
	}

	// The properties to check for having been used at least once when researching the stream
	private Set mPropertiesToCheckForUseInInputReferences = null;
	// Indicator that we're interested in the Input references currently
	private boolean mResearchMode = false;
	// Indicator that the property/properties have been referenced
	private boolean mMatchedInputProperty = false;

	// The Clipboard Property reference for the active property (or null)
	private ClipboardProperty mActive;
	// Any other possible target of the fields
	private Object mTarget;
	// Data to be saved and written at the end of a stream build
	private StringMap mSaveValues = null;
	// Whether input is allowed, and whether the stream is in input mode
	private boolean mAllowInput = true;
	private boolean mModeInput = false;
	// Event Trace flag pxShowMeStream
	private boolean mOldShowMe = false;
	// Event Trace flag pxShowPropertyName
	private boolean mOldShowProperty = false;
	// Event Trace flag pxShowDeclarativeProperty
	private boolean mOldShowDeclarativeProperty = false;
	// Whether ShowMe is enabled in its various flavors
	private boolean mIsShowMeInsertEnabled = false;
	private boolean mIsShowMePropertyEnabled = false;
	private boolean mIsShowMeDeclarativeEnabled = false;
	private boolean mIsShowMeFieldValueEnabled = false;
	// Authenticator for signing URLs
	private IAuthentication mAuthentication = null;
	// Output stream created by getOutputStream()
	private ServletOutputStream mJSPOutputStream;
	// Whether extra spaces are omitted
	private boolean mOmitExtraSpaces = false;
	// Profilers of enclosing streams
	private ArrayList mProfilerStack;
}

// End of StreamBuilderTools.java
