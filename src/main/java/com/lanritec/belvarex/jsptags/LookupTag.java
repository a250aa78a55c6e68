package com.lanritec.belvarex.jsptags;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.generation.external.stream.runtime.jsp.ShowMe;
import com.lanritec.belvarex.generation.external.vtable.RuleContainer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.PositionalParameters;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.IStreamBuilderTools;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * JSP tag that writes a looked-up value: either a property read from a database instance (when
 * only a class name is given) or a localized field value for the tag's value or property,
 * optionally expanded with positional parameters.
 */
public class LookupTag extends PegaTagSupport
{
   private static final String VERSION = ModuleVersion.register("$Id: LookupTag.java 101239 2014-08-13 08:59:43Z devuser1 $");

	private static final long serialVersionUID = -728299605246427082L;
  private static final LogHelper oLog = new LogHelper(LookupTag.class);

  /**
   * Read once at class load, so changing the setting affects later lookups only after a reload;
   * setUseCache can still turn caching off for a single tag.
   */
  private static boolean gCacheLookup = PREngineProvider.getExec().getSettings().getAsBoolean("cache/enableForlookup", true);

  //Positional parameter object
  private PositionalParameters mPositionalParameters = null;

  //POJO property for parameters used with this tag
  private String mParameters = null;

  //POJO property for the output escaping mode
  private String mMode = null;

  //POJO property for the value of the tag
  private String mValue = null;

	// POJO property for attribute name
	private String mProperty = null;

	// POJO property for attribute class
	private String mClassName = null;

  //Flag to determine if this Tag should format the output through
  //  the property's stream
  private String mFormatOutput = null;

  /**
   * Stays true between uses; the database path resets it to true after a non-cached read, so
   * turning the cache off lasts for one doEndTag only.
   */
  private boolean mUseCache = true;

  //Must clean any instance variables in support of respooling
  public void cleanForReuse()
  {
    mParameters = null;
    mValue = null;
    mProperty = null;
    mClassName = null;
    mFormatOutput = null;
    mMode = null;
    mFieldValueRuleInfo.clear();
    mPositionalParameters = null;
  }

  /**
   * @param aParameters parameters for this tag
   */
  public void setParameters(String aParameters)
  {
    mParameters = aParameters;
  }

  public String getParameters()
  {
    return mParameters;
  }

  /**
   * Disables the use of property caching for the lookup tag. The default is true.
   * @param aUseCache  false indicates the tag should not use cache - hence a data retrieval
   */
  public void setUseCache(boolean aUseCache)
  {
    mUseCache = aUseCache;
  }

  public boolean getUseCache()
  {
    return mUseCache;
  }

  public void setValue(String aValue)
  {
    mValue = aValue;
  }

  public String getValue()
  {
    return mValue;
  }

	/**
	 * @param aProperty represents the name of the property to be used
	 *    to access selected data from the database or to be accessed
	 *    from the target class's clipboard.	If the property starts with a
	 *    period (.), then the property must be in the current clipboard.
	 */
	public void setProperty(String aProperty)
	{
		mProperty = aProperty;
	}

	public String getProperty()
	{
		return mProperty;
	}

	/**
	 * @param aClassName represents the name of the class in which
	 *    the property represented by the Property attribute is defined
	 */
	public void setClassName(String aClassName)
	{
		mClassName = aClassName;
	}

	public String getClassName()
	{
		return mClassName;
	}

  /**
   * Optional attribute whose value determines if the property's
   * stream should be used to format the output
   *
   * @param aFormatOutput "true" to render the property through its stream
   */
	public void setFormatOutput(String aFormatOutput)
	{
		mFormatOutput = aFormatOutput;
	}

	public String getFormatOutput()
	{
		return mFormatOutput;
	}


	/**
	 * @param aMode represents the escaping mode to be used for the output.  The modes are as follows:
	 *      <ul>
   *          <li>literal--no escaping is applied.</li>
   *          <li>normal--output is filtered for use in html code; this is the default.</li>
   *          <li>javascript--output is escaped for use inside a script string.</li>
   *       </ul>
   */
	public void setMode(String aMode)
	{
		mMode = aMode;
	}

	public String getMode()
	{
		return mMode;
	}

  /**
   * Filled in while field values are localized and read again by doShowMe; it is cleared in
   * cleanForReuse, not at the start of each tag use.
   */
  final RuleDependencyInformation mFieldValueRuleInfo = PREngineProvider.getGen().createRuleDependencyInfo();

  public int doStartTag() throws JspException
  {
    return Tag.EVAL_BODY_INCLUDE;
  }

  /**
   * Picks a source: a class name with no value means a database lookup; a null or non-empty value
   * means a field value lookup; an empty value skips the lookup and writes "".
   */
  public int doEndTag() throws JspException
  {
    String output = null;
    String value = getValue();
    boolean isFieldValue = false;

    if ((value == null) && (getClassName() != null))
    {
      output = getOutputFromDB();
    }
    else if ((value == null) || (value.length() > 0))
    {
      isFieldValue = true;
      //The value equates to a field value rule.
      //Attempt the lookup of the value in the
      //  clipboard

      //If the value is text marked up for use with op params
      //  then we have to go to a different method to do the processing
      output = getOutputFromFieldValue();
    }

    // An empty lookup result falls back to the raw value, or to "" when there is none, so the tag
    // never writes null.
    if( (output == null) || (output.length() == 0))
    {
      if( value == null)
      {
        output = "";
      }
      else
      {
        output = value;
      }
    }
    else if( ( (value == null) || (output.length() != value.length()) || !output.equals(value)) && (mPositionalParameters != null) )
    {
      //Expand positional parameters only when the lookup produced a string
      //  different from the original value
      output = applyPositionalParameters(output, value);
    }

    try
    {
       pageContext.getOut().write(output);

       if (isFieldValue)
       {
    	   this.doShowMe(getToolsAPI().getStreamProperties(), mFieldValueRuleInfo);
       }

    }
    catch (IOException ioEx)
    {
      oLog.error("Caught io exception while looking up " + getProperty());
      throw new JspException(ioEx.getMessage());
    }
    finally
    {
      // The "params" attribute from nested param tags is removed even when the write fails, so the
      // keys cannot leak into a later lookup tag on the page.
      pageContext.removeAttribute("params");
    }

    return Tag.EVAL_PAGE;
  }

  /**
   * Rebuilds the localized text by copying literal text and replacing each directive. A numeric
   * directive such as "1" becomes positional parameter 1; one starting with '.' is read as a
   * property; an optional stream name follows after the first space.
   */
  private String applyPositionalParameters(String aLocalizedVal, String aVal) throws JspException
  {
    String name = null;

    int len = aLocalizedVal.length();

    // The buffer starts at twice the input length to make room for substituted values.
    StringBuilder msgBuilder = StringBuilderFactory.acquire( len * 2);

    mPositionalParameters.reset(aLocalizedVal);

    do
    {
      msgBuilder.append(mPositionalParameters.getNextText());
      if (!mPositionalParameters.done())
      {
        //Handle property value and possible format string
        String formatter = "";
        String directive = mPositionalParameters.getNextDirective();
        name = directive;

        boolean isParameter = false;
        if (directive.length() > 0)
        {
          //Split the directive into name and formatter at the first space
          int pos = directive.indexOf(" ");
          if (pos > -1)
          {
            formatter = mPositionalParameters.getJustFormatter(directive, pos);
            name = mPositionalParameters.getJustDirective(directive, pos);
            // A formatter that still contains a space after splitting is dropped, and the
            // property's own stream is used in its place.
            if ((formatter != null) && (formatter.length() > 1) && (formatter.indexOf(" ") > -1))
            {
              formatter = "";
            }
          }

          isParameter = (name.length() > 0) && (name.charAt(0) != '.');
          if (isParameter)
          {
            try
            {
              //If we've got a number then we have a parameter
              Integer.parseInt(name);
              isParameter = true;
            }
            catch (NumberFormatException nfe)
            {
              //We have something that looks like a parameter but we don't know what it is
              //  so punt and return the old value
              isParameter = false;
              name = "";
              aLocalizedVal = aVal;
            }
          }
        }

        if (name.length() > 0)
        {
          ClipboardProperty prop = null;

          //If we've got a number then we have a parameter
          if (isParameter)
          {
            if (mPositionalParameters != null)
            {
              // The positional value is placed on a temporary page so it can be formatted through
              // a stream like any other clipboard property.
              ClipboardPage parentPage = getToolsAPI().createPage("@baseclass", "");
              parentPage.putString(".pyLabel", mPositionalParameters.getPositionalParameter(name));
              prop = parentPage.getProperty(".pyLabel");
            }
          }
          else
          {
            prop = getStreamTools().getProperty(name, getToolsAPI());
          }

          // A null formatter means the property's own stream; an empty one lets
          // doFormattedProperty look up the stream itself.
          if (formatter == null)
          {
            aVal = getFormattedString(prop);
          }
          else
          {
            aVal = getFormattedString(prop, formatter);
          }

          msgBuilder.append(aVal);
        }
      }
    }
    while (!mPositionalParameters.done());

    aLocalizedVal = StringBuilderFactory.exchangeForString(msgBuilder);
    
    return aLocalizedVal;
  }

  /**
   * Localizes the tag's value, or the named property when no value is given; with neither, or an
   * unknown property, the lookup error message is returned.
   */
  private String getOutputFromFieldValue() throws JspException
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("No database call needed to look up the property " + getProperty());
    }

    String localized = null;
    String msgKey = getValue();

    if (msgKey == null)
    {
      Map propDefs = this.getPropertyDefinitions();
      LiteweightPropertyDefinition lpd = null;

      ClipboardProperty prop = getToolsAPI().getIfPresent(getProperty());

      if ((prop != null) && (propDefs != null))
      {
        //We must know if we are in a step page.  If we are then we must retrieve the
        //   lpd using the step page class

        String classInPropertyDef = null;
        // A property starting with '.' is resolved against the step page class, so the definition
        // key matches the page the property came from.
        if (getProperty().startsWith("."))
        {
          ClipboardPage currentStepPage = getToolsAPI().getStepPage();
          
          if (currentStepPage != null)
          {
            classInPropertyDef = currentStepPage.getClassName();
          }
        }
        else
        {
          classInPropertyDef = prop.getParentPage().getClassName();
        }

        lpd = (LiteweightPropertyDefinition) propDefs.get( getStreamTools().getLocalizedHashKey( classInPropertyDef, getProperty() ));
      }

      if ((lpd != null) && (lpd.getUseForLocalization()))
      {
        IExecutable exec = (IExecutable) getToolsAPI();
        // a localizable property
        localized = exec.getLocalizedTextForString(getProperty(), prop.getStringValue(), parseMode(), mFieldValueRuleInfo);
        
          mFieldValueRuleInfo.setRequestedFieldValue(prop.getStringValue());
                      
      }
      else if (prop != null)
      {
        if ((getFormatOutput() != null) && getFormatOutput().equals("true"))
        {
          localized = getFormattedString(prop);
          
          mFieldValueRuleInfo.setRequestedFieldValue(prop.getStringValue());        
          
        }
        else
        {
          // The text is built as a tab, the bracketed class and property name, then the value, and
          // is passed to localization as the key.
          localized = StringUtils.concat(0, "\t[", prop.getParentPage().getClassName(), ".", prop.getName(), "]", prop.getStringValue());

        IExecutable exec = (IExecutable) getToolsAPI();
        localized =  exec.getLocalizedTextForString(getProperty(), localized, parseMode(),  mFieldValueRuleInfo);
        
        mFieldValueRuleInfo.setRequestedFieldValue(prop.getStringValue());  
        
        }

      }
      else
      {
        localized = renderErrorMessage();
      }
    }
    else
    {
      // The value is parsed for tab-delimited positional parameters before localization; the
      // parsed parameters are kept for applyPositionalParameters in doEndTag.
      mPositionalParameters = new PositionalParameters("\\t");
      msgKey = mPositionalParameters.extractPositionalParameters(msgKey);

      IExecutable exec = (IExecutable) getToolsAPI();


      localized =  exec.getLocalizedTextForString(getProperty(), msgKey, parseMode(), mFieldValueRuleInfo);
      
      mFieldValueRuleInfo.setRequestedFieldValue(msgKey);        

      
    }
    
    return (localized);
  }

  private String getFormattedString(ClipboardProperty aProp, String aStreamName) throws JspException
  {
    String formattedString = doFormattedProperty(aProp, aStreamName, getProperty(), null);
    return formattedString;
  }

  private String getFormattedString(ClipboardProperty aProp) throws JspException
  {
    String streamName = getThread().getDictionary().getStreamName(aProp);
    String formattedString = doFormattedProperty(aProp, streamName, getProperty(), null);

    return formattedString;
  }

  /**
   * Renders a property through a Rule-HTML-Property stream. When no stream is named, the choice
   * falls from the property definition, to the dictionary stream, to "Default". Returns null for a
   * null property.
   */
  private String doFormattedProperty(ClipboardProperty aProperty, String aStreamSpec, String aOriginalName, ParameterPage paramPage)
    throws JspTagException
  {
    IExecutable previousContext = getThread().retrieveContext();
    PRStackFrame stackFrame = null;
    LiteweightPropertyDefinition definition = null;

    try
    {
      //Do we allow push back into client properties
      boolean allowInput = getToolsAPI().hasInputEnabled();
      if (aProperty == null)
      {
        return null;
      }

      if ((aStreamSpec == null) || (aStreamSpec.length() == 0))
      {
        ClipboardPage parent = aProperty.getParentPage();
        if ((parent != null) && (getPropertyDefinitions() != null))
        {
          String indexName = getStreamTools().buildPropDefIndex(aOriginalName, parent.getClassName());
          definition = (LiteweightPropertyDefinition) getPropertyDefinitions().get(indexName);
        }

        if (definition != null)
        {
          aStreamSpec = definition.getRuleHTMLProperty();
        }

        if ((aStreamSpec == null) || (aStreamSpec.length() == 0))
        {
          aStreamSpec = getThread().getDictionary().getStreamName(aProperty);

          if ((aStreamSpec == null) || (aStreamSpec.length() == 0))
          {
            //Coerce default stream
            aStreamSpec = "Default";
          }
        }
      }

      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass", "Rule-HTML-Property");
      keys.putString("pyStreamName", aStreamSpec);
      // Streams render as display-only unless the current context allows input.
      keys.putString("pzInput", allowInput ? "Display" : "NoInput");

      //If there is a parameter page, then we have to push the parameter page
      //  on a new stack frame so the stream property resolves in its own context
      if (paramPage != null)
      {
        stackFrame = getToolsAPI().pushStackFrame(paramPage, getToolsAPI().getPrimaryPage(), true, false, PRStackFrame.Type.GET_STREAM, aStreamSpec, aStreamSpec);
      }
      else
      {
        stackFrame = getToolsAPI().pushStackFrame(null, getToolsAPI().getPrimaryPage(), true, false, PRStackFrame.Type.GET_STREAM, aStreamSpec, aStreamSpec);
      }

      IStreamBuilderTools context = PREngineProvider.getSession().ctorStreamBuilderTools(getThread().retrieveContext());

      GeneratedJava genCode = PREngineProvider.getGen().get(context, keys, "Stream");

      StreamBuilder thisBuilder;
      // A pooled rule container hands out an instance that must be returned after use; other
      // generated code instead has its in-use state reset.
      if (genCode instanceof RuleContainer)
      {
        thisBuilder = (StreamBuilder) ((RuleContainer) genCode).borrowInstance(context);
      }
      else
      {
        thisBuilder = (StreamBuilder) genCode;
      }

      context.putActive(aProperty);
      context.setModeInput(false);
      thisBuilder.execute();

      if (genCode instanceof RuleContainer)
      {
        ((RuleContainer) genCode).returnInstance(thisBuilder);
      }
      else
      {
        PREngineProvider.getGen().resetFUAReusableInUse(getThread(), genCode);
      }

      return (context.getCurrentStream());

    }
    catch (FirstUseAssemblerException fuaEx)
    {
      throw new JspTagException(fuaEx.toString());
    }
    finally
    {
      // The thread context and stack frame pushed here are restored even when stream assembly
      // fails.
      getThread().updateContext(previousContext);
      if (stackFrame != null)
      {
        getToolsAPI().popStackFrame(stackFrame, false);
      }
    }
  }

  /**
   * Looks up properties in the database
   */
  private String getOutputFromDB() throws JspException
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Looking up data in the database for the property " + getProperty() + " in the class " + getClassName());
    }

    ParamTag.StreamParameterList params = (ParamTag.StreamParameterList) pageContext.getAttribute("params");
    StringMap keys = getKeys(params);
    String output = null;


    String pxObjClass = (String) keys.get("pxObjClass");
    // For field value rules the key itself becomes the fallback output, filtered for the mode,
    // which is used when no instance is found.
    if (pxObjClass.equals("Rule-Obj-FieldValue"))
    {
      output = filterForDBLookup((String) keys.get("pyFieldValue"));
    }


    ClipboardPage instance = null;
    ClipboardPage tmpPageLocale = null;
    boolean isValid = false;
    try
    {
      //Do we have a locale class lookup?
      if (pxObjClass.equalsIgnoreCase("Rule-Obj-Class"))
      {
        String pyClassName = (String) keys.get("pyClassName");
        String value = PREngineProvider.getData().getEngineDictionary().fromDefinition(pyClassName, getProperty());
        if (value != null)
        {
          tmpPageLocale = getToolsAPI().createPage(pyClassName, "pyLocalePage");
          tmpPageLocale.putString(getProperty(), value);
          instance = tmpPageLocale;
          isValid = true;
        }
      }

      if (!isValid)
      {
        String[] reqProperties = {getProperty()}; //We only need one property

        if (gCacheLookup && getUseCache())
        {
          //In case the class name key is blank, we still need to populate it
          IPRThread thread = (IPRThread) ThreadContainer.get();
          if(thread != null)
          {
            // Rule-Message lookups with a blank pyClassName get "@baseclass", so the cache key is
            // complete.
            if("Rule-Message".equals(getClassName()) && StringUtils.isBlank(keys.getString("pyClassName")))
            {
              keys.putString("pyClassName", "@baseclass");
            }
            instance = thread.getGatewayPage(getClassName(), keys, reqProperties);
            isValid = (instance != null) && !instance.getBoolean("isNullPage");
          }
        }
        else
        {
          PegaDatabase db = (PegaDatabase)getToolsAPI().getDatabase();
          instance = db.openSelectedColumns(keys, reqProperties, false);
          isValid = (instance != null);
          mUseCache = true;
        }
      }

      if (isValid)
      {
        //Retrieve the value from the instance
        ClipboardProperty prop = instance.getIfPresent(getProperty());
        if (prop == null)
        {
          //If prop is null then this most likely means that the property didn't exist in the rule
          output = "";
        }
        else
        {
          Map propDefs = this.getPropertyDefinitions();
          LiteweightPropertyDefinition lpd = null;
          if (propDefs != null)
          {
            lpd = (LiteweightPropertyDefinition) propDefs.get( getStreamTools().getLocalizedHashKey( getClassName(), getProperty()) );
          }
          if ((lpd != null) && (lpd.getUseForLocalization()))
          {
            // a localizable property
            output = prop.getLocalizedText();

          }
          else if ((getFormatOutput() != null) && getFormatOutput().equals("true"))
          {
            output = getFormattedString(prop);
          }
          else
          {
            output = filterForDBLookup(prop.getStringValue());
          }
        }
      }
      else
      {
        if (params == null)
        {
          if (oLog.isWarnEnabled())
          {
            oLog.warn(getProperty() + "/" + getClassName() + " was not located in the database - no keys were supplied");
          }
        }
        else
        {
          if (oLog.isInfoEnabled())
          {
            oLog.info(getProperty() + "/" + getClassName() + " was not located in the database using the keys: ");
            oLog.info(params);
          }
        }

        if (output == null || output.length() == 0 )
        {
          output = renderErrorMessage();
        }
      }
    }
    catch (Exception dbEx)
    {
      String msg = "Caught db exception while looking up " + getProperty() + " in " + getClassName();
      oLog.error(msg);
      throw new JspException(StringUtils.concat(0,msg, "\n", dbEx.getMessage()));
    }
    finally
    {
      // The temporary locale page is removed from the clipboard on every exit path.
      if (tmpPageLocale != null)
      {
        tmpPageLocale.removeFromClipboard();
      }
    }

    return output;
  }

  /**
   * Mode codes come from parseMode: 0 literal, 1 normal (cross-site scripting filter), 5
   * javascript string escaping.
   */
  private String filterForDBLookup(String aInput) throws JspTagException
  {
    byte mode = parseMode();
    switch (mode)
    {
    case 0:
      //Literal mode: don't filter output
      return aInput;
    case 1:
      return StringUtils.crossScriptingFilter(aInput);
    case 5:
      return StringUtils.escapeIntoJavaString(aInput);
    }

    //Don't filter the output at all
    return aInput;
  }

  private StringMap getKeys(ParamTag.StreamParameterList aParams)
  {
    StringMap keys = new HashStringMap();

    if (aParams != null)
    {
      Iterator p = aParams.iterator();
      Map.Entry entry = null;
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Adding keys:");
      }
      while (p.hasNext())
      {
        entry = (Map.Entry) p.next();
        if (entry.getKey() != null && entry.getValue() != null)
        {
          keys.put(entry.getKey(), entry.getValue());
          if (oLog.isDebugEnabled())
          {
            oLog.debug(entry.getKey() + " = " + entry.getValue());
          }
        }
      }
    }
    // pxObjClass is added last, so it overrides any key with the same name from the params.
    keys.put("pxObjClass", getClassName());

    return keys;
  }

  /**
   * Creates an Error page and returns the localized lookup error message; failure to read it
   * raises a JspException.
   */
  private String renderErrorMessage() throws JspException
  {
    String output = null;

    getToolsAPI().createPage("@baseclass", "Error");
    try
    {
      output = getToolsAPI().getLocalizedTextForString("Error.pzLookupError", "ErrorMessage");
    }
    catch (Exception ex)
    {
      oLog.error("Exception caught while rendering RULE-OBJ-FIELDVALUE @BASECLASS PZLOOKUPERROR!ERRORMESSAGE " + ex.getMessage());
      throw new JspException("There was a problem accessing RULE-OBJ-FIELDVALUE @BASECLASS PZLOOKUPERROR!ERRORMESSAGE  in the database");
    }
    return output;

  }

	private void doShowMe(Map aIncludingStreamProperties, RuleDependencyInformation aRuleInfo)
	{
		ShowMe showMeFieldValue = PREngineProvider.getGen().getShowMeFieldValue();

		if (showMeFieldValue.shouldShowMeBePerformed(aIncludingStreamProperties, null, null, getToolsAPI()))
		{
			if (getToolsAPI().isShowMeFieldValueEnabled())
			{
				showMeFieldValue.doShowMe(getToolsAPI(), null, aRuleInfo, (Writer) pageContext.getAttribute(PageContext.OUT, PageContext.PAGE_SCOPE));
			}
		}
	}

	/**
	 * A null mode means normal escaping (1); an unknown mode throws instead of falling back.
	 */
	private byte parseMode() throws JspTagException
	{
		byte format = 0;

		if (getMode() == null)
		{
      //Normal escaping is the default if mode is not supplied
			format = 1;
		}
		else if (getMode().equalsIgnoreCase("literal"))
		{
			format = 0;
		}
		else if (getMode().equalsIgnoreCase("normal"))
		{
			format = 1;
		}
		else if (getMode().equalsIgnoreCase("javascript"))
		{
			format = 5;
		}
		else
		{
			// oops, invalid value
			throw new JspTagException("\"" + getMode() + " is not a valid input mode for the lookup tag");
		}
		
		return format;
	}
}
