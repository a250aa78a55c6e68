package com.lanritec.belvarex.jsptags;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.generation.external.stream.runtime.jsp.ShowMe;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.util.JSPResponse;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IStreamBuilderTools;

import java.io.Writer;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;

/**
 * Custom JSP tag handler for the pega_include tag.
 */
public class IncludeTag extends PegaTagSupport
{
	private static final String VERSION = ModuleVersion.register("$Id: IncludeTag.java 99841 2014-07-31 16:59:29Z JamieRivers $");

	private static final long serialVersionUID = -1048871165043470679L;

	/**
	 * Used for logging.
	 */
	private static final LogHelper oLog = new LogHelper(IncludeTag.class);

	/**
	 * Instance variable representing the name of the rule that is to be 
	 * included by the include tag.
	 */
	private String mName;

	/**
	 * Instance variable String representing the type of rule included 
	 * by the jsp tag.
	 */
	private String mType;

	/**
	 * Instance variable string representing the name of a property 
	 * that references the name of the rule to include.
	 */
	private String mRef;

	/**
	 * Instance variable representing a boolean value indicating if the streams
	 * included should be inlined or not.
	 */
	private boolean mInline;

	/**
	 * Instance variable representing the mode of the rule included by 
	 * this jsp tag.
	 */
	private String mMode; 	

	/**
	 * Instance variable containing the input (read-only vs read-write) of the
	 * include tag.
	 */
	private String mInput; 	

	/**
	 * Default constructor.
	 */
	public IncludeTag()
	{
		super();
	}


	/**
	 * Sets the name of the rule to include.
	 * 
	 * @param aName the name of the rule to include
	 * 
	 */
	public void setName(String aName)
	{
		mName = aName;
	}


	/**
	 * Gets the name of the rule to include.
	 * 
	 * @return value the name of the rule to include.
	 * 
	 */
	public String getName()
	{
		return mName;
	}


	/**
	 * Stores the unique rule type from either a searchfield value
	 * or a property of type standard.Id.
	 * 
	 * @param aType the unique rule type to include.
	 */
	public void setType(String aType)
	{
		mType = aType;
	}


	/**
	 * Returns the unique rule type from either a searchfield value
	 * or a property of type standard.Id.
	 * 
	 * @return the type of rule stored in this variable.
	 */
	public String getType()
	{
		return mType;
	}


	/**
	* Sets the property object that contains the value of either the unique type
	* or the name of the rule as a combo: unique type + abbreviated rule name.
	* 
	* @param aRef is string that contains value of either the unique type
	* or the name of the rule.
	*/
	public void setRef(String aRef)
	{
		mRef = aRef;
	}


	/**
	* Returns the property object that contains the value of either the unique type
	* or the name of the rule as a combo: unique type + abbreviated rule name.
	* 
	* @return mRef string that contains value of either the unique type
	* or the name of the rule.
	*/
	public String getRef()
	{
		return mRef;
	}


	/**
	 * Returns true if the include tag will inline the
	 * stream.
	 */
	public boolean getInline()
	{
		return mInline;
	}


	/**
	 * Sets whether the include tag will inline the
	 * stream.
	 * 
	 */
	public void setInline(boolean aInline)
	{
		mInline = aInline;
	}


	/**
	* Sets the mode of the rule to include since different stream types can be different for a jsp tag
	* this method provides a mechanism to set its mode which is used to then what type to pass while 
	* generating the stream/jsp includes.
	* 
	* @param aMode String which will be read-only or edit or view etc.
	*/
	public void setMode(String aMode)
	{
		// aMode must not be null. Setting the mode also fixes the input mode and the disable flag,
		// so the attribute order matters if setInput is also called.
		mMode = aMode;
		// mode also sets the matching input mode
		if (aMode.equalsIgnoreCase("noinput"))
		{
			setDisableInput(true);
			setInput("noinput");
		}
		else
		{
			setDisableInput(false);
			setInput("input");
		}
	}


	/**
	 * Returns the mode of the rule to include.
	 * 
	 * @return String which will be read-only or edit or view.
	 */
	public String getMode()
	{
		return mMode;
	}


	/**
	 * clean for reuse when in a pool.  
	 */
	@Override
	public void cleanForReuse()
	{
		mName = null;
		mType = null;
		mRef = null;
		mInput = null;
		mMode = null;
		// mInline is not reset here and can carry over between pooled uses.
		mDisableInput = false;
	}


	/**
	 * Method getInput
	 *
	 * @return String
	 */
	private String getInput()
	{
		return mInput;
	}


	/**
	 * Method setInput
	 *
	 * @param aInput
	 */
	private void setInput(String aInput)
	{
		mInput = aInput;
	}


	private boolean mDisableInput = false;

	/**
	 * Method getDisableInput
	 *
	 * @return boolean
	 */
	private boolean getDisableInput()
	{
		return mDisableInput;
	}


	/**
	 * Method setDisableInput
	 *
	 * @param aDisableInput
	 */
	private void setDisableInput(boolean aDisableInput)
	{
		mDisableInput = aDisableInput;
	}


	/**
	 * 0 means nothing is saved, 1 means input was enabled and -1 means it was disabled; only one
	 * save per tag is allowed at a time.
	 */
	private int savedInputState = 0;

	private void pushInputState(boolean state)
	{
		if (savedInputState == 0)
		{
			savedInputState = getToolsAPI().hasInputEnabled() ? 1 : -1;
			getToolsAPI().setInput(state);
		}
		else
		{
			// A second push without a pop fails, so the saved state is never overwritten.
			throw new PRRuntimeException("saveInputState - two saves in same context");
		}
	}

	private void popInputState()
	{
		// A pop without a matching push does nothing.
		if (savedInputState != 0)
		{
			getToolsAPI().setInput((savedInputState == 1));
			savedInputState = 0;
		}
	}


	/**
	 * Method getJSPStream
	 *
	 */
	private void getJSPStream() throws JspTagException
	{
		// Without input enabled, include in NoInput mode
		if (!getToolsAPI().hasInputEnabled())
		{
		  setInput("NoInput"); 
		}
		
		getStream(getType(), getInput());
	}


	/**
	 * Method getNonJSPStream
	 *
	 */
	private void getNonJSPStream() throws JspTagException
	{
		JSPResponse resp = (JSPResponse) pageContext.getResponse();
		boolean bContinueSearch = true;
		
		// Without input enabled, include in NoInput mode
		if (!getToolsAPI().hasInputEnabled())
		{
		  setInput("NoInput"); 
		}
		
		// -2 means no class code yet; the search walks up the parents until a code is found,
		// @BASECLASS is reached, or no parent remains.
		int classCode = -2;
		EngineClassDefinition.I cdiCurrent = PREngineProvider.getData().getClass(resp.getJspBaseClass());

		// Loop up the classes to get the class code for what we are actually including
		while ((classCode==-2) && bContinueSearch && (cdiCurrent!=null))
		{
			classCode = getStreamTools().assignClassCode(cdiCurrent);
			if (classCode == -2)
			{
				// Stop the search once the base class is reached
				if (cdiCurrent.getUCName().equals("@BASECLASS"))
				{
					bContinueSearch = false;
				}
				else
				{
					EngineClassDefinition.I cdiTemp = null;
					// Pattern inheritance and directed inheritance use different parents, so the
					// walk follows whichever one the class uses.
					if (cdiCurrent.usesPatternInheritance())
						{
						cdiTemp = (EngineClassDefinition.I) cdiCurrent.getPatternParent();
					}
					else
					{
						cdiTemp = (EngineClassDefinition.I) cdiCurrent.getDirectedParent();
					}

					cdiCurrent = cdiTemp ;
				}
			 }
		}

		String type = getStreamTools().assignType(getType(), classCode);
		String mode = getMode();
		// Assign the correct input mode
		assignInput(mode, type, classCode);
		getStream(type, getInput());

	}


	/**
	* Method getStream
	*
	*/
	private void getStream(String aType, String aInput) throws JspTagException
	{
	  // Restore the input mode and stream properties afterwards

	  boolean previousInputMode = getToolsAPI().hasInputEnabled();
	  // The input mode and the including stream's properties are captured first and restored in
	  // the outer finally, because the included stream replaces them.
	  Map includingStreamProperties = getToolsAPI().getStreamProperties();
	  try
	  {
		// Get necessary information for doing streaming.
		StringMap keys = new HashStringMap();

		String nameParam = null; // either reserved string reference or direct string value
		if (getRef() != null)
		{
			// get stream properties from property reference
			nameParam = getStreamTools().getValue(getRef(), getToolsAPI());
		}
		else
		{
			// get stream properties from name
			nameParam = getName();
		}

		// right now this is the rule type
		keys.putString("pxObjClass", aType);

		// XML and correspondence names are "stream.subtype"; for example "Main.Default" gives
		// stream "Main" with type "Default". A name without a dot adds no stream name at all.
		if (aType.equals("Rule-Obj-XML"))
			{
			// handle the two part XML keyed name
			int dotIndex = nameParam.indexOf(".");
			if (dotIndex != -1)
				{
				keys.putString("pyStreamName", nameParam.substring(0, dotIndex));
				keys.putString("pyXMLType", nameParam.substring(dotIndex + 1));
			}
		}
		else if (aType.equals("Rule-Obj-Corr") || aType.equals("Rule-Corr-Fragment"))
		{
			// handle the two part Correspondence keyed name
			int dotIndex = nameParam.indexOf(".");
			if (dotIndex != -1)
			{
				keys.putString("pyStreamName", nameParam.substring(0, dotIndex));
				keys.putString("pyCorrType", nameParam.substring(dotIndex + 1));
			}
		}
		else
		{
			String strName = null;
			byte stringType = getStreamTools().isReservedStringRef(nameParam);
			if (stringType == -1)
			{
				// name property is a constant string value e.g. <pega_include type="pyWeb" name="deco.html"/>
				// write it directly to property pyStreamName
				strName = nameParam;
				keys.putString("pyStreamName", nameParam);
			}
			else
			{
				// Name property is a reserved string reference e.g. <pega_include type="pyWeb" name="$protectedflow"/>
				// Resolve reserved string reference
				strName = getStreamTools().getStringValue(nameParam, getToolsAPI(), stringType);
				keys.putString("pyStreamName", strName);
			}

			if (aType.equalsIgnoreCase("Rule-Obj-FlowAction"))
			{
				// Flow actions also need the resolved name as pyActionName.
				keys.putString("pyActionName", strName);
			}
		}


		// Save the ShowMe flags to restore them afterwards
		boolean prevShowMeInsertEnabled = getToolsAPI().isShowMeInsertEnabled();
		// The ShowMe flags are saved before XML handling may turn them off, and are restored in
		// the inner finally even when the include fails.
		boolean prevShowMePropertyEnabled = getToolsAPI().isShowMePropertyEnabled();
		boolean prevShowMeDeclarativesEnabled = getToolsAPI().isShowMeDeclarativeEnabled();


		// pass the class name of the step page when there is one
		if (getPegaAPI().getStepPage() != null)
		{
			keys.putString("pyClassName", getPegaAPI().getStepPage().getClassName());
		}

		// if input was found, add it as a stream property pzInput
		if (aInput != null)
		{
			keys.putString("pzInput", aInput);
		}

		if (getDisableInput())
		{
			// This passes true, so a disabled-input flag ends up turning input on; the outer
			// finally restores the previous mode.
			getToolsAPI().setInput(getDisableInput());
		}

		// XML rules are included with ShowMe turned off
		if (keys.getString("pxObjClass").equals("Rule-Obj-XML"))
			{
			getToolsAPI().enableShowMeProperty(false);
			getToolsAPI().enableShowMeInsert(false);
			getToolsAPI().enableShowMeDeclarative(false);
		}

		try
		{
			// Pass the step page and enable auditing for the included stream
			((IStreamBuilderTools) getPegaAPI()).appendStreamKeepProperties(keys, getPegaAPI().getStepPage(), true,
			    createParamPage(),
			    (Writer) pageContext.getAttribute(PageContext.OUT, PageContext.PAGE_SCOPE));
			
			// Apply ShowMe to the included content if the including stream requires it
			Map includedStreamProperties = ((IStreamBuilderTools) getPegaAPI()).getStreamProperties();
	
			ShowMe showMeInsert = PREngineProvider.getGen().getShowMeInsert();
			
			// ShowMe is decided by comparing the including stream's properties, captured earlier,
			// with those of the included stream.
			if (showMeInsert.shouldShowMeBePerformed(includingStreamProperties, includedStreamProperties, null, getToolsAPI()))
			{
				showMeInsert.doShowMe(getToolsAPI(), getToolsAPI().getActive(), includedStreamProperties,
						(Writer) pageContext.getAttribute(PageContext.OUT, PageContext.PAGE_SCOPE));
			}
		}
		catch (Exception ex)
		{
			oLog.error("Received Exception Processing Include", ex);
			throw new JspTagException("Exception caught while including " + keys.toString() + ": " + ex.getMessage());
		}
		finally
		{
			getToolsAPI().enableShowMeProperty(prevShowMePropertyEnabled);
			getToolsAPI().enableShowMeInsert(prevShowMeInsertEnabled);
			getToolsAPI().enableShowMeDeclarative(prevShowMeDeclarativesEnabled);
		}
	  } finally {
		getToolsAPI().setStreamProperties(includingStreamProperties);
		getToolsAPI().setInput(previousInputMode);
	   }
	}


	/**
	 * Method assignInput
	 *
	 */
	private void assignInput(String aMode, String aType, int aClassCode)
	{
		// only applies to standard or noinput types, or when a mode is given
		if (aType.equalsIgnoreCase("standard") || aType.equalsIgnoreCase("noinput") || aMode != null)
		{
			// Codes 0, 1, 2 and 8 follow the mode or the input state; code 3 picks between
			// editable, no input and display. Other codes leave the input unchanged.
			switch (aClassCode)
			{
				case 0:
				case 1:
				case 2:
				case 8:
					if ("noinput".equalsIgnoreCase(aType) || !getToolsAPI().hasInputEnabled() || aMode != null)
					{
						if (aMode != null)
						{
							if ("NoInput".equalsIgnoreCase(aMode))
							{
								// The pushed state is not popped anywhere in this class, so a
								// second mode-based include on the same tag would throw.
								pushInputState(false);
								setInput("NoInput");
							}
							else
							{
								pushInputState(true);
								setInput("InputEnabled");
							}
						}
						else
						{
							setInput("NoInput");
							setDisableInput(true);
						}
					}
					break;
				case 3:
					if ("editable".equals(aMode))
					{
						setInput("InputEnabled");
					}
					else if (!getToolsAPI().hasInputEnabled())
					{
						setInput("NoInput");
					}
					else if (getToolsAPI().useModeInput())
					{
						setInput("InputEnabled");
					}
					else
					{
						setInput("Display");
					}
					break;
			}
		}
	}
	
	/**
	 * Method doStartTag
	 *
	 * @return int IncludeTag.EVAL_BODY_INCLUDE
	 *
	 * @exception JspException
	 */
	public int doStartTag() throws JspException
	{
		// The body is evaluated; the include itself is emitted in doEndTag.
		return EVAL_BODY_INCLUDE;
	}

	/**
	 * Method doEndTag
	 *
	 * @return int
	 * @exception JspException
	 */
	public int doEndTag() throws JspException
	{
		IAutoStreamRuntime auto = getToolsAPI().getAutoStreamRuntime();
		
		// The include reference is handed to the auto stream runtime rather than streamed here.
		auto.emitIncludeStreamReference(getName(), getRef(), getInput(), getType(), createParamPage());
		
		return EVAL_PAGE;
	}
}
